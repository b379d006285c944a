/*
 * Decodes one fixed-layout 140-byte channel measurement record from a byte array into Java fields.
 * The base constructor reads a common header of channel number, frequency, bandwidth, two 11-byte
 * names, an offset and a type byte at position 45. Each nested subclass calls super(data) first,
 * so the header is filled before it reads its own 4-byte words from byte 46 onward.
 * SpectrumChannelMeasure skips a 36-byte span that ExtendedChannelMeasure decodes word by word.
 * Serializer turns the byte slices into numbers and strings, MeasureUtils formats them as text,
 * and no setters exist, so the fields stay fixed once constructed.
 */
package com.elralor.H30Series;

import java.io.IOException;
import java.io.Serializable;
import java.util.Arrays;

public class ChannelMeasure implements Serializable {

    /**
     * Length of one record. Both subclasses end their last read at SIZE_IN_BYTES - 2, which is
     * byte 138, so the final two bytes are never decoded.
     */
    public static final int SIZE_IN_BYTES = 140;
    public static final byte ANALOG = 0x00;
    public static final byte DIGITAL = 0x01;

    /**
     * Offset where the common header begins, so the first four bytes of the array are not read
     * here. Each subclass declares its own START of 46, and inside those classes that field hides
     * this constant.
     */
    public static final int START = 4;

    /**
     * Taken from the fixed position 45 rather than from the running index of the constructor.
     */
    private byte measureType;
    private int channelNumber;
    private double frequency;
    private double bw;
    private String channelName;
    private String channelPlan;
    private double offset;

    /**
     * Walks a running index from START across the header: channel number at 4-5, frequency at 6-9,
     * bandwidth at 10-13, name at 14-24, plan at 25-35 and offset at 36-39. A null array throws
     * NullPointerException. A short array throws ArrayIndexOutOfBoundsException either in
     * copyOfRange, once a start index passes the end, or at data[45]. A slice that only runs past
     * the end is zero-padded by copyOfRange.
     */
    public ChannelMeasure(byte[] data) throws IOException {
        int index = START;

        // Each field is copied into its own small array, so Serializer only sees that field's
        // bytes and the running index alone decides where the next field starts.
        channelNumber = Serializer.getShort(Arrays.copyOfRange(data, index, index + 2));
        index += 2;

        // The raw unsigned value is divided by one million, so 474000000 becomes 474.0. The
        // bandwidth below is scaled the same way.
        frequency = Serializer.getUnsignedInt(Arrays.copyOfRange(data, index, index + 4)) / 1E06;
        index += 4;

        bw = Serializer.getUnsignedInt(Arrays.copyOfRange(data, index, index + 4)) / 1E06;
        index += 4;

        channelName = Serializer.getString(Arrays.copyOfRange(data, index, index + 11), 11);
        index += 11;

        // The name took 11 bytes starting at 14, so the plan starts at 25 and ends at 35.
        channelPlan = Serializer.getString(Arrays.copyOfRange(data, index, index + 11), 11);
        index += 11;

        // Unlike frequency and bw, the offset is kept unscaled even though it is stored as a
        // double. The index is not advanced because the next read uses a fixed position.
        offset = Serializer.getUnsignedInt(Arrays.copyOfRange(data, index, index + 4));

        // Bytes 40 to 44 are passed over, and this byte sits just before the subclass words that
        // begin at 46.
        measureType = data[45];
    }

    public byte getMeasureType() {
        return measureType;
    }

    public int getChannelNumber() {
        return channelNumber;
    }

    public double getFrequency() {
        return frequency;
    }

    public double getBw() {
        return bw;
    }

    public String getChannelName() {
        return channelName;
    }

    public String getChannelPlan() {
        return channelPlan;
    }

    public double getOffset() {
        return offset;
    }

    @Override
    public String toString() {
        return "ChannelMeasure{" +
                "measureType=" + measureType +
                ", channelNumber=" + channelNumber +
                ", frequency=" + frequency +
                ", bw=" + bw +
                ", channelName='" + channelName + '\'' +
                ", channelPlan='" + channelPlan + '\'' +
                ", offset=" + offset +
                '}';
    }

    /**
     * Adds level and quality readings from bytes 46 to 137 on top of the header that super(data)
     * has already decoded from the same array.
     */
    public static class SpectrumChannelMeasure extends ChannelMeasure {

        /**
         * This instance field hides the outer static START, so index begins at 46 in this
         * constructor, not at 4.
         */
        private final int START = 46;

        private long power;
        private long digitalCn;

        private long levelV;
        private long levelA;
        private long analogCn;
        private long va;
        private long ctb;
        private long cso;
        private long hum;
        private long volt;
        private long ac;
        private long tilt;
        private long temp;
        private long audioCarrier;

        public SpectrumChannelMeasure(byte[] data) throws IOException {
            super(data);
            int index = START;

            // Consecutive 4-byte words: power at 46-49 and digitalCn at 50-53.
            power = Serializer.getUnsignedInt(Arrays.copyOfRange(data, index, index + 4));
            index += 4;

            digitalCn = Serializer.getUnsignedInt(Arrays.copyOfRange(data, index, index + 4));
            index += 4;

            // Bytes 54 to 89 form nine words that ExtendedChannelMeasure decodes as cber through
            // mode. Skipping all 36 bytes keeps levelV at byte 90 in both layouts, so the analog
            // fields line up word for word.
            index += 36; //empty fields

            // From here the offsets match ExtendedChannelMeasure: levelV at 90, levelA at 94, and
            // so on in steps of four up to temp at 130.
            levelV = Serializer.getUnsignedInt(Arrays.copyOfRange(data, index, index + 4));
            index += 4;

            levelA = Serializer.getUnsignedInt(Arrays.copyOfRange(data, index, index + 4));
            index += 4;

            analogCn = Serializer.getUnsignedInt(Arrays.copyOfRange(data, index, index + 4));
            index += 4;

            va = Serializer.getUnsignedInt(Arrays.copyOfRange(data, index, index + 4));
            index += 4;

            ctb = Serializer.getUnsignedInt(Arrays.copyOfRange(data, index, index + 4));
            index += 4;

            cso = Serializer.getUnsignedInt(Arrays.copyOfRange(data, index, index + 4));
            index += 4;

            hum = Serializer.getUnsignedInt(Arrays.copyOfRange(data, index, index + 4));
            index += 4;

            volt = Serializer.getUnsignedInt(Arrays.copyOfRange(data, index, index + 4));
            index += 4;

            ac = Serializer.getUnsignedInt(Arrays.copyOfRange(data, index, index + 4));
            index += 4;

            tilt = Serializer.getUnsignedInt(Arrays.copyOfRange(data, index, index + 4));
            index += 4;

            temp = Serializer.getUnsignedInt(Arrays.copyOfRange(data, index, index + 4));
            index += 4;

            // index is 134 at this point and the end is SIZE_IN_BYTES - 2 = 138, so this is also a
            // 4-byte slice. Bytes 138 and 139 are left unread.
            audioCarrier = Serializer.getUnsignedInt(Arrays.copyOfRange(data, index, SIZE_IN_BYTES - 2));
        }

        public long getPower() {
            return power;
        }

        /**
         * The cast to int keeps the low 32 bits, so an unsigned value above 2147483647 reaches the
         * formatter as a negative number; 4294967295 is passed as -1. The same cast applies in
         * every String getter below.
         */
        public String getPowerString() {
            return MeasureUtils.powerToString((int) power);
        }

        public long getDigitalCn() {
            return digitalCn;
        }

        public String getDigitalCnString() {
            return MeasureUtils.cnToString((int) digitalCn);
        }

        public long getLevelV() {
            return levelV;
        }

        /**
         * Both video and audio levels reuse the power formatter rather than a separate one.
         */
        public String getLevelVString() {
            return MeasureUtils.powerToString((int) levelV);
        }

        public long getLevelA() {
            return levelA;
        }

        public String getLevelAString() {
            return MeasureUtils.powerToString((int) levelA);
        }

        public long getAnalogCn() {
            return analogCn;
        }

        public String getAnalogCnString() {
            return MeasureUtils.cnToString((int) analogCn);
        }

        public long getVa() {
            return va;
        }

        public String getVaString() {
            return MeasureUtils.vaToString((int) va);
        }

        public long getCtb() {
            return ctb;
        }

        public String getCtbString() {
            return MeasureUtils.ctbToString((int) ctb);
        }

        public long getCso() {
            return cso;
        }

        public String getCsoString() {
            return MeasureUtils.csoToString((int) cso);
        }

        public long getHum() {
            return hum;
        }

        public String getHumString() {
            return MeasureUtils.humToString((int) hum);
        }

        public long getVolt() {
            return volt;
        }

        public long getAc() {
            return ac;
        }

        public long getTilt() {
            return tilt;
        }

        public String getTiltString() {
            return MeasureUtils.tiltToString((int) tilt);
        }

        public long getTemp() {
            return temp;
        }

        public long getAudioCarrier() {
            return audioCarrier;
        }

        @Override
        public String toString() {
            // Joins the base header and the digital and analog groups, each on its own line,
            // inside one outer brace pair.
            return "SpectrumChannelMeasure{\n" + super.toString() + "\n" +
                    toStringDigital() + "\n" +
                    toStringAnalog() +
                    '}';
        }

        public String toStringDigital() {
            return "Digital={" +
                    "power=" + power +
                    ", digitalCn=" + digitalCn +
                    '}';
        }

        public String toStringAnalog() {
            return "Analog={" +
                    "levelV=" + levelV +
                    ", levelA=" + levelA +
                    ", analogCn=" + analogCn +
                    ", va=" + va +
                    ", ctb=" + ctb +
                    ", cso=" + cso +
                    ", hum=" + hum +
                    ", volt=" + volt +
                    ", ac=" + ac +
                    ", tilt=" + tilt +
                    ", temp=" + temp +
                    ", audioCarrier=" + audioCarrier +
                    '}';
        }
    }

    /**
     * Same record as SpectrumChannelMeasure, but the span from 54 to 89 is decoded instead of
     * skipped, so every word from 46 to 137 is read.
     */
    public static class ExtendedChannelMeasure extends ChannelMeasure {

        public static final int MODE_CBER = 0;
        public static final int MODE_PREPOST = 1;

        /**
         * Hides the outer START in the same way the spectrum subclass does, so decoding here also
         * begins at byte 46.
         */
        private final int START = 46;

        private long power;
        private long digitalCn;
        private long cber;
        private long preber;
        private long postber;
        private long mer;
        private long digitalBw;
        private long sr;
        private long status;
        private long modulation;
        private long mode;
        private long levelV;
        private long levelA;
        private long analogCn;
        private long va;
        private long ctb;
        private long cso;
        private long hum;
        private long volt;
        private long ac;
        private long tilt;
        private long temp;
        private long audioCarrier;

        /**
         * Reads 23 consecutive 4-byte words, 92 bytes, from 46 to 138. The first eleven, power
         * through mode, end at byte 89, and the analog words from levelV onward take the same
         * offsets as in SpectrumChannelMeasure.
         */
        public ExtendedChannelMeasure(byte[] data) throws IOException {
            super(data);
            int index = START;

            power = Serializer.getUnsignedInt(Arrays.copyOfRange(data, index, index + 4));
            index += 4;

            digitalCn = Serializer.getUnsignedInt(Arrays.copyOfRange(data, index, index + 4));
            index += 4;

            // The three bit-error words sit at 54-57, 58-61 and 62-65, each later split by 100 in
            // its String getter.
            cber = Serializer.getUnsignedInt(Arrays.copyOfRange(data, index, index + 4));
            index += 4;

            preber = Serializer.getUnsignedInt(Arrays.copyOfRange(data, index, index + 4));
            index += 4;

            postber = Serializer.getUnsignedInt(Arrays.copyOfRange(data, index, index + 4));
            index += 4;

            mer = Serializer.getUnsignedInt(Arrays.copyOfRange(data, index, index + 4));
            index += 4;

            digitalBw = Serializer.getUnsignedInt(Arrays.copyOfRange(data, index, index + 4));
            index += 4;

            sr = Serializer.getUnsignedInt(Arrays.copyOfRange(data, index, index + 4));
            index += 4;

            status = Serializer.getUnsignedInt(Arrays.copyOfRange(data, index, index + 4));
            index += 4;

            modulation = Serializer.getUnsignedInt(Arrays.copyOfRange(data, index, index + 4));
            index += 4;

            // mode ends at byte 89, exactly where SpectrumChannelMeasure resumes after its 36-byte
            // skip.
            mode = Serializer.getUnsignedInt(Arrays.copyOfRange(data, index, index + 4));
            index += 4;

            levelV = Serializer.getUnsignedInt(Arrays.copyOfRange(data, index, index + 4));
            index += 4;

            levelA = Serializer.getUnsignedInt(Arrays.copyOfRange(data, index, index + 4));
            index += 4;

            analogCn = Serializer.getUnsignedInt(Arrays.copyOfRange(data, index, index + 4));
            index += 4;

            va = Serializer.getUnsignedInt(Arrays.copyOfRange(data, index, index + 4));
            index += 4;

            ctb = Serializer.getUnsignedInt(Arrays.copyOfRange(data, index, index + 4));
            index += 4;

            cso = Serializer.getUnsignedInt(Arrays.copyOfRange(data, index, index + 4));
            index += 4;

            hum = Serializer.getUnsignedInt(Arrays.copyOfRange(data, index, index + 4));
            index += 4;

            volt = Serializer.getUnsignedInt(Arrays.copyOfRange(data, index, index + 4));
            index += 4;

            ac = Serializer.getUnsignedInt(Arrays.copyOfRange(data, index, index + 4));
            index += 4;

            tilt = Serializer.getUnsignedInt(Arrays.copyOfRange(data, index, index + 4));
            index += 4;

            temp = Serializer.getUnsignedInt(Arrays.copyOfRange(data, index, index + 4));
            index += 4;

            // The index is 134 here and the end is 138, so the last word has the same four bytes
            // as in the spectrum layout.
            audioCarrier = Serializer.getUnsignedInt(Arrays.copyOfRange(data, index, SIZE_IN_BYTES - 2));
        }

        public long getPower() {
            return power;
        }

        public String getPowerString() {
            return MeasureUtils.powerToString((int) power);
        }

        public long getDigitalCn() {
            return digitalCn;
        }

        public String getDigitalCnString() {
            return MeasureUtils.cnToString((int) digitalCn);
        }

        public long getCber() {
            return cber;
        }

        public String getCberString() {
            // Splits the stored value at base 100 before formatting: a cber of 345 gives 3 and 45.
            // The division and remainder run on the long, and each result is then cast to int.
            return MeasureUtils.cberToString((int) (cber / 100), (int) (cber % 100));
        }

        public long getPreber() {
            return preber;
        }

        public String getPreberString() {
            // Uses the same base-100 split and the same formatter as cber, so a preber of 1207 is
            // passed as 12 and 7.
            return MeasureUtils.cberToString((int) (preber / 100), (int) (preber % 100));
        }

        public long getPostber() {
            return postber;
        }

        public String getPostberString() {
            // Uses the same split once more: a postber of 99 gives 0 and 99.
            return MeasureUtils.cberToString((int) (postber / 100), (int) (postber % 100));
        }

        public long getMer() {
            return mer;
        }

        public String getMerString() {
            return MeasureUtils.merToString((int) mer);
        }

        public long getDigitalBw() {
            return digitalBw;
        }

        public long getSr() {
            return sr;
        }

        public long getStatus() {
            return status;
        }

        public long getModulation() {
            return modulation;
        }

        public long getMode() {
            return mode;
        }

        public long getLevelV() {
            return levelV;
        }

        public String getLevelVString() {
            return MeasureUtils.powerToString((int) levelV);
        }

        public long getLevelA() {
            return levelA;
        }

        public String getLevelAString() {
            return MeasureUtils.powerToString((int) levelA);
        }

        public long getAnalogCn() {
            return analogCn;
        }

        public String getAnalogCnString() {
            return MeasureUtils.cnToString((int) analogCn);
        }

        public long getVa() {
            return va;
        }

        public String getVaString() {
            return MeasureUtils.vaToString((int) va);
        }

        public long getCtb() {
            return ctb;
        }

        public String getCtbString() {
            return MeasureUtils.ctbToString((int) ctb);
        }

        public long getCso() {
            return cso;
        }

        public String getCsoString() {
            return MeasureUtils.csoToString((int) cso);
        }

        public long getHum() {
            return hum;
        }

        public String getHumString() {
            return MeasureUtils.humToString((int) hum);
        }

        public long getVolt() {
            return volt;
        }

        public long getAc() {
            return ac;
        }

        public long getTilt() {
            return tilt;
        }

        public String getTiltString() {
            return MeasureUtils.tiltToString((int) tilt);
        }

        public long getTemp() {
            return temp;
        }

        public long getAudioCarrier() {
            return audioCarrier;
        }

        @Override
        public String toString() {
            return "ExtendedChannelMeasure{\n" + super.toString() + "\n" +
                    toStringDigital() + "\n" +
                    toStringAnalog() +
                    '}';
        }

        /**
         * Besides power and digitalCn, lists the nine words that SpectrumChannelMeasure skips, in
         * the order they appear in the array.
         */
        public String toStringDigital() {
            return "Digital={" +
                    "power=" + power +
                    ", digitalCn=" + digitalCn +
                    ", cber=" + cber +
                    ", preber=" + preber +
                    ", postber=" + postber +
                    ", mer=" + mer +
                    ", digitalBw=" + digitalBw +
                    ", sr=" + sr +
                    ", status=" + status +
                    ", modulation=" + modulation +
                    ", mode=" + mode +
                    '}';
        }

        public String toStringAnalog() {
            return "Analog={" +
                    "levelV=" + levelV +
                    ", levelA=" + levelA +
                    ", analogCn=" + analogCn +
                    ", va=" + va +
                    ", ctb=" + ctb +
                    ", cso=" + cso +
                    ", hum=" + hum +
                    ", volt=" + volt +
                    ", ac=" + ac +
                    ", tilt=" + tilt +
                    ", temp=" + temp +
                    ", audioCarrier=" + audioCarrier +
                    '}';
        }
    }
}
