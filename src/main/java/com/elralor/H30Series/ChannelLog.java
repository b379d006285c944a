/*
 * Holds one logged channel measurement as plain string fields plus one nested measurement block,
 * and lets it cross Android component boundaries through Parcelable. A ChannelLog carries a
 * DigitalInfo or an AnalogInfo, and its type string, compared to DIGITAL, decides which one a
 * reader such as ChannelLogAdapter uses. Each block stores its readings as ParamInfo objects that
 * pair a value string with a check string and a bar count. Every class writes its fields in
 * writeToParcel and reads them back in its Parcel constructor in the same order, and each class's
 * CREATOR is what readParcelable uses to rebuild the nested objects. Values are stored exactly as
 * given, and no class here parses or validates them.
 */
package com.elralor.H30Series;

import android.os.Parcel;
import android.os.Parcelable;

public class ChannelLog implements Parcelable {

    /**
     * All five are stored as given; only type drives behaviour elsewhere, since the adapter
     * compares it against DIGITAL to pick which block to display.
     */
    private String plan, name, frequency, offset, type;
    /**
     * Only the block matching type is read by the adapter, so the other may stay null;
     * writeParcelable and readParcelable carry a null through the parcel as null.
     */
    private DigitalInfo digitalInfo;
    private AnalogInfo analogInfo;

    /**
     * Compared with equals against type; the adapter treats any type other than DIGITAL, ANALOG
     * included, as analog.
     */
    public static final String
            ANALOG = "ANALOG",
            DIGITAL = "DIGITAL";

    /**
     * Leaves every field null, so the setters must at least fill type before the adapter displays
     * the record, because it calls equals on it.
     */
    public ChannelLog() {
        //do nothing
    }

    public ChannelLog(String plan, String name, String frequency, String offset, String type, DigitalInfo digitalInfo, AnalogInfo analogInfo) {
        this.plan = plan;
        this.name = name;
        this.frequency = frequency;
        this.offset = offset;
        this.type = type;
        this.digitalInfo = digitalInfo;
        this.analogInfo = analogInfo;
    }

    /**
     * Reads in exactly the order writeToParcel writes: five strings, then the digital block, then
     * the analog block. Changing the order on one side only would make every later field read the
     * wrong bytes.
     */
    public ChannelLog(Parcel in) {
        plan = in.readString();
        name = in.readString();
        frequency = in.readString();
        offset = in.readString();
        type = in.readString();
        // Passing the nested type's class loader lets readParcelable find DigitalInfo.CREATOR; the
        // AnalogInfo read below works the same way.
        digitalInfo = in.readParcelable(DigitalInfo.class.getClassLoader());
        analogInfo = in.readParcelable(AnalogInfo.class.getClassLoader());
    }

    /**
     * Used whenever a parcel holding a ChannelLog is read, including the readParcelable calls of
     * any enclosing object; newArray only allocates an array of nulls.
     */
    public static final Creator<ChannelLog> CREATOR = new Creator<ChannelLog>() {
        @Override
        public ChannelLog createFromParcel(Parcel in) {
            return new ChannelLog(in);
        }

        @Override
        public ChannelLog[] newArray(int size) {
            return new ChannelLog[size];
        }
    };

    public String getPlan() {
        return plan;
    }

    public void setPlan(String plan) {
        this.plan = plan;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFrequency() {
        return frequency;
    }

    public void setFrequency(String frequency) {
        this.frequency = frequency;
    }

    public String getOffset() {
        return offset;
    }

    public void setOffset(String offset) {
        this.offset = offset;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * Delegates to the nested blocks' own toString, so a missing block prints as null.
     */
    @Override
    public String toString() {
        return "ChannelLog{" +
                "plan='" + plan + '\'' +
                ", name='" + name + '\'' +
                ", frequency='" + frequency + '\'' +
                ", offset='" + offset + '\'' +
                ", type='" + type + '\'' +
                ", digitalInfo=" + digitalInfo +
                ", analogInfo=" + analogInfo +
                '}';
    }

    public DigitalInfo getDigitalInfo() {
        return digitalInfo;
    }

    public void setDigitalInfo(DigitalInfo digitalInfo) {
        this.digitalInfo = digitalInfo;
    }

    public AnalogInfo getAnalogInfo() {
        return analogInfo;
    }

    public void setAnalogInfo(AnalogInfo analogInfo) {
        this.analogInfo = analogInfo;
    }

    /**
     * Returns 0 because no field holds a file descriptor.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The incoming flags are not forwarded; each nested block is written with flags 0. This
     * sequence is the contract the Parcel constructor reads back.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(plan);
        dest.writeString(name);
        dest.writeString(frequency);
        dest.writeString(offset);
        dest.writeString(type);
        dest.writeParcelable(digitalInfo, 0);
        dest.writeParcelable(analogInfo, 0);
    }

//    ------------------------------------------------------------------------------------------------------------------------

    public static class DigitalInfo implements Parcelable {

        /**
         * Stored and displayed as given; status and mode are the two the adapter branches on,
         * status against LOCK and mode against ANNEXA.
         */
        private String profile, date, bw, mode, status, modulation, sr;
        /**
         * Each reading is a ParamInfo, so its value, check result and bar count travel and parcel
         * together.
         */
        private ParamInfo power, cn, mer, cber, preber, postber;

        /**
         * Matched against mode: the adapter shows cber for ANNEXA and preber plus postber for any
         * other mode.
         */
        public static final String
                ANNEXA = "ANNEXA",
                ANNEXB = "ANNEXB";

        public DigitalInfo() {
            //do nothing
        }

        /**
         * Arguments follow the parcel order (profile, date, power, cn, bw, ...) rather than the
         * field declaration order, so positional calls must match this signature.
         */
        public DigitalInfo(String profile, String date, ParamInfo power, ParamInfo cn, String bw, String mode,
                           String status, String modulation, String sr, ParamInfo mer, ParamInfo cber, ParamInfo preber, ParamInfo postber) {
            this.profile = profile;
            this.date = date;
            this.power = power;
            this.cn = cn;
            this.bw = bw;
            this.mode = mode;
            this.status = status;
            this.modulation = modulation;
            this.sr = sr;
            this.mer = mer;
            this.cber = cber;
            this.preber = preber;
            this.postber = postber;
        }

        /**
         * Interleaves strings and readings: two strings, two ParamInfo, five strings, four
         * ParamInfo; writeToParcel must keep the same sequence.
         */
        public DigitalInfo(Parcel in) {
            profile = in.readString();
            date = in.readString();
            power = in.readParcelable(ParamInfo.class.getClassLoader());
            cn = in.readParcelable(ParamInfo.class.getClassLoader());
            bw = in.readString();
            mode = in.readString();
            status = in.readString();
            modulation = in.readString();
            sr = in.readString();
            mer = in.readParcelable(ParamInfo.class.getClassLoader());
            cber = in.readParcelable(ParamInfo.class.getClassLoader());
            preber = in.readParcelable(ParamInfo.class.getClassLoader());
            postber = in.readParcelable(ParamInfo.class.getClassLoader());
        }

        public static final Creator<DigitalInfo> CREATOR = new Creator<DigitalInfo>() {
            @Override
            public DigitalInfo createFromParcel(Parcel in) {
                return new DigitalInfo(in);
            }

            @Override
            public DigitalInfo[] newArray(int size) {
                return new DigitalInfo[size];
            }
        };

        public String getProfile() {
            return profile;
        }

        public void setProfile(String profile) {
            this.profile = profile;
        }

        public String getDate() {
            return date;
        }

        public void setDate(String date) {
            this.date = date;
        }

        public ParamInfo getPower() {
            return power;
        }

        public void setPower(ParamInfo power) {
            this.power = power;
        }

        public ParamInfo getCn() {
            return cn;
        }

        public void setCn(ParamInfo cn) {
            this.cn = cn;
        }

        public String getBw() {
            return bw;
        }

        public void setBw(String bw) {
            this.bw = bw;
        }

        public String getMode() {
            return mode;
        }

        public void setMode(String mode) {
            this.mode = mode;
        }

        public String getStatus() {
            return status;
        }

        public void setStatus(String status) {
            this.status = status;
        }

        public String getModulation() {
            return modulation;
        }

        public void setModulation(String modulation) {
            this.modulation = modulation;
        }

        public String getSr() {
            return sr;
        }

        public void setSr(String sr) {
            this.sr = sr;
        }

        public ParamInfo getMer() {
            return mer;
        }

        public void setMer(ParamInfo mer) {
            this.mer = mer;
        }

        public ParamInfo getCber() {
            return cber;
        }

        public void setCber(ParamInfo cber) {
            this.cber = cber;
        }

        public ParamInfo getPreber() {
            return preber;
        }

        public void setPreber(ParamInfo preber) {
            this.preber = preber;
        }

        public ParamInfo getPostber() {
            return postber;
        }

        public void setPostber(ParamInfo postber) {
            this.postber = postber;
        }

        /**
         * Each ParamInfo is rendered inside quotes through its own toString, so nested braces
         * appear within the quoted values.
         */
        @Override
        public String toString() {
            return "DigitalInfo{" +
                    "profile='" + profile + '\'' +
                    ", date='" + date + '\'' +
                    ", power='" + power + '\'' +
                    ", cn='" + cn + '\'' +
                    ", bw='" + bw + '\'' +
                    ", mode='" + mode + '\'' +
                    ", status='" + status + '\'' +
                    ", modulation='" + modulation + '\'' +
                    ", sr='" + sr + '\'' +
                    ", mer='" + mer + '\'' +
                    ", cber='" + cber + '\'' +
                    ", preber='" + preber + '\'' +
                    ", postber='" + postber + '\'' +
                    '}';
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Mirrors the Parcel constructor field for field; readings go through writeParcelable so
         * ParamInfo.CREATOR can rebuild them.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(profile);
            dest.writeString(date);
            dest.writeParcelable(power, 0);
            dest.writeParcelable(cn, 0);
            dest.writeString(bw);
            dest.writeString(mode);
            dest.writeString(status);
            dest.writeString(modulation);
            dest.writeString(sr);
            dest.writeParcelable(mer, 0);
            dest.writeParcelable(cber, 0);
            dest.writeParcelable(preber, 0);
            dest.writeParcelable(postber, 0);
        }
    }

//    ------------------------------------------------------------------------------------------------------------------------

    public static class AnalogInfo implements Parcelable {

        /**
         * There is no status or mode here, so the adapter always shows all four analog readings,
         * in the order level, audio, va, cn.
         */
        private String profile, date, bw;
        private ParamInfo level, audio, va, cn;

        public AnalogInfo() {
            //do nothing
        }

        /**
         * In both this signature and the parcel order, the four readings come before bw.
         */
        public AnalogInfo(String profile, String date, ParamInfo level, ParamInfo audio, ParamInfo va, ParamInfo cn, String bw) {
            this.profile = profile;
            this.date = date;
            this.level = level;
            this.audio = audio;
            this.va = va;
            this.cn = cn;
            this.bw = bw;
        }

        /**
         * Order: two strings, four readings, then bw last, the same sequence writeToParcel below
         * uses.
         */
        public AnalogInfo(Parcel in) {
            profile = in.readString();
            date = in.readString();
            level = in.readParcelable(ParamInfo.class.getClassLoader());
            audio = in.readParcelable(ParamInfo.class.getClassLoader());
            va = in.readParcelable(ParamInfo.class.getClassLoader());
            cn = in.readParcelable(ParamInfo.class.getClassLoader());
            bw = in.readString();
        }

        public static final Creator<AnalogInfo> CREATOR = new Creator<AnalogInfo>() {
            @Override
            public AnalogInfo createFromParcel(Parcel in) {
                return new AnalogInfo(in);
            }

            @Override
            public AnalogInfo[] newArray(int size) {
                return new AnalogInfo[size];
            }
        };

        public String getProfile() {
            return profile;
        }

        public void setProfile(String profile) {
            this.profile = profile;
        }

        public String getDate() {
            return date;
        }

        public void setDate(String date) {
            this.date = date;
        }

        public ParamInfo getLevel() {
            return level;
        }

        public void setLevel(ParamInfo level) {
            this.level = level;
        }

        public ParamInfo getAudio() {
            return audio;
        }

        public void setAudio(ParamInfo audio) {
            this.audio = audio;
        }

        public ParamInfo getVa() {
            return va;
        }

        public void setVa(ParamInfo va) {
            this.va = va;
        }

        public ParamInfo getCn() {
            return cn;
        }

        public void setCn(ParamInfo cn) {
            this.cn = cn;
        }

        public String getBw() {
            return bw;
        }

        public void setBw(String bw) {
            this.bw = bw;
        }

        @Override
        public String toString() {
            return "AnalogInfo{" +
                    "profile='" + profile + '\'' +
                    ", date='" + date + '\'' +
                    ", level='" + level + '\'' +
                    ", audio='" + audio + '\'' +
                    ", va='" + va + '\'' +
                    ", cn='" + cn + '\'' +
                    ", bw='" + bw + '\'' +
                    '}';
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Must stay in step with the Parcel constructor; moving bw ahead of the readings on one
         * side only would corrupt every read after it.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(profile);
            dest.writeString(date);
            dest.writeParcelable(level, 0);
            dest.writeParcelable(audio, 0);
            dest.writeParcelable(va, 0);
            dest.writeParcelable(cn, 0);
            dest.writeString(bw);
        }

    }

//    ------------------------------------------------------------------------------------------------------------------------

    public static class ParamInfo implements Parcelable {

        /**
         * check is compared by the adapter against fail, pass and warning; bars is an int with no
         * range check.
         */
        private String value, check;
        private int bars;

        /**
         * Leaves bars at its default 0, so a reading built this way parcels and prints bars=0.
         */
        public ParamInfo(String value, String check) {
            this.value = value;
            this.check = check;
        }

        public ParamInfo(String value, String check, int bars) {
            this.value = value;
            this.check = check;
            this.bars = bars;
        }

        /**
         * Reads value, check and bars in the order writeToParcel writes them; readInt pairs with
         * writeInt.
         */
        public ParamInfo(Parcel in) {
            value = in.readString();
            check = in.readString();
            bars = in.readInt();
        }

        public static final Creator<ParamInfo> CREATOR = new Creator<ParamInfo>() {
            @Override
            public ParamInfo createFromParcel(Parcel in) {
                return new ParamInfo(in);
            }

            @Override
            public ParamInfo[] newArray(int size) {
                return new ParamInfo[size];
            }
        };

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }

        public String getCheck() {
            return check;
        }

        public void setCheck(String check) {
            this.check = check;
        }

        public int getBars() {
            return bars;
        }

        public void setBars(int bars) {
            this.bars = bars;
        }

        @Override
        public String toString() {
            return "ParamInfo{" +
                    "value='" + value + '\'' +
                    ", check='" + check + '\'' +
                    ", bars=" + bars +
                    '}';
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(value);
            dest.writeString(check);
            dest.writeInt(bars);
        }
    }
}
