/*
 * Decodes one fixed-layout binary profile record into typed fields in the constructor and exposes
 * them read-only. Fields are read in sequence using a running offset. After 4 skipped bytes come
 * an unsigned 4-byte id, fixed-width text of 20, 10 and 5 bytes, unsigned 4-byte version and
 * units, then twelve 17-byte quality mark blocks, each passed to ProfileQualityMark. Integer and
 * string decoding is left to Serializer, and the last block ends at byte 255.
 */
package com.elralor.H30Series;

import java.util.Arrays;

public class ProfileInfo
{
    public final static String OK = "pass";
    public final static String WARNING = "warning";
    public final static String FAIL = "fail";

    private long id;
    private String name;
    private String shortName;
    private String iconName;
    private long version;
    private long units;
    
    //QUALITY MARKS
    private ProfileQualityMark levelAnalog;
    private ProfileQualityMark CNAnalog;
    private ProfileQualityMark VA;
    private ProfileQualityMark TiltAnalog;
    private ProfileQualityMark CSO;
    private ProfileQualityMark CTB;
    private ProfileQualityMark HUM;
    private ProfileQualityMark levelDigital;
    private ProfileQualityMark CNDigital;
    private ProfileQualityMark MER;
    private ProfileQualityMark BER;
    private ProfileQualityMark TiltDigital;
    
    /**
     * Byte width of each quality mark block; all twelve blocks have this size.
     */
    private final static int QUALITY_MARK_SIZE = 17;
    /**
     * Offset of the id; the first four bytes of data are not decoded here.
     */
    private final static int START = 4;
    
    public ProfileInfo(byte[] data)
    {
        // Arrays.copyOfRange pads with zero bytes when data ends before the requested end, but
        // throws ArrayIndexOutOfBoundsException once a start offset is past data.length, so a
        // short record fails partway through decoding.
        id = Serializer.getUnsignedInt(Arrays.copyOfRange(data, START, START + 4));
        
        int previous = START + 4;
        // Covers bytes 8 to 27; the width is also passed to Serializer.getString.
        name = Serializer.getString(Arrays.copyOfRange(data, previous, previous + 20), 20);
       
        previous = previous + 20;
        shortName = Serializer.getString(Arrays.copyOfRange(data, previous, previous + 10), 10);
        
        previous = previous + 10;
        // Offsets so far are name 8 to 27, short name 28 to 37 and icon name 38 to 42.
        iconName = Serializer.getString(Arrays.copyOfRange(data, previous, previous + 5), 5);
        
        previous = previous + 5;
        version = Serializer.getUnsignedInt(Arrays.copyOfRange(data, previous, previous + 4));
        
        previous = previous + 4;
        // Version occupies bytes 43 to 46 and units bytes 47 to 50.
        units = Serializer.getUnsignedInt(Arrays.copyOfRange(data, previous, previous + 4));
        
        previous = previous + 4;
        // Quality marks begin at byte 51 (4+4+20+10+5+4+4), and each block moves previous forward
        // by 17.
        levelAnalog = new ProfileQualityMark(Arrays.copyOfRange(data, previous, previous + QUALITY_MARK_SIZE));
        
        previous = previous + QUALITY_MARK_SIZE;
        CNAnalog = new ProfileQualityMark(Arrays.copyOfRange(data, previous, previous + QUALITY_MARK_SIZE));
    
        previous = previous + QUALITY_MARK_SIZE;
        VA = new ProfileQualityMark(Arrays.copyOfRange(data, previous, previous + QUALITY_MARK_SIZE));
    
        previous = previous + QUALITY_MARK_SIZE;
        TiltAnalog = new ProfileQualityMark(Arrays.copyOfRange(data, previous, previous + QUALITY_MARK_SIZE));
    
        previous = previous + QUALITY_MARK_SIZE;
        CSO = new ProfileQualityMark(Arrays.copyOfRange(data, previous, previous + QUALITY_MARK_SIZE));
    
        previous = previous + QUALITY_MARK_SIZE;
        CTB = new ProfileQualityMark(Arrays.copyOfRange(data, previous, previous + QUALITY_MARK_SIZE));
    
        previous = previous + QUALITY_MARK_SIZE;
        HUM = new ProfileQualityMark(Arrays.copyOfRange(data, previous, previous + QUALITY_MARK_SIZE));
    
        previous = previous + QUALITY_MARK_SIZE;
        levelDigital = new ProfileQualityMark(Arrays.copyOfRange(data, previous, previous + QUALITY_MARK_SIZE));
    
        previous = previous + QUALITY_MARK_SIZE;
        CNDigital = new ProfileQualityMark(Arrays.copyOfRange(data, previous, previous + QUALITY_MARK_SIZE));
    
        previous = previous + QUALITY_MARK_SIZE;
        MER = new ProfileQualityMark(Arrays.copyOfRange(data, previous, previous + QUALITY_MARK_SIZE));
    
        previous = previous + QUALITY_MARK_SIZE;
        BER = new ProfileQualityMark(Arrays.copyOfRange(data, previous, previous + QUALITY_MARK_SIZE));
    
        previous = previous + QUALITY_MARK_SIZE;
        // The twelfth block starts at 51 + 11*17 = 238 and ends just before byte 255.
        TiltDigital = new ProfileQualityMark(Arrays.copyOfRange(data, previous, previous + QUALITY_MARK_SIZE));
    }
    
    public long getId()
    {
        return id;
    }
    
    public String getName()
    {
        return name;
    }
    
    public String getShortName()
    {
        return shortName;
    }
    
    public String getIconName()
    {
        return iconName;
    }
    
    public long getVersion()
    {
        return version;
    }
    
    public long getUnits()
    {
        return units;
    }
    
    public ProfileQualityMark getLevelAnalog()
    {
        return levelAnalog;
    }
    
    public ProfileQualityMark getCNAnalog()
    {
        return CNAnalog;
    }
    
    public ProfileQualityMark getVA()
    {
        return VA;
    }
    
    public ProfileQualityMark getTiltAnalog()
    {
        return TiltAnalog;
    }
    
    public ProfileQualityMark getCSO()
    {
        return CSO;
    }
    
    public ProfileQualityMark getCTB()
    {
        return CTB;
    }
    
    public ProfileQualityMark getHUM()
    {
        return HUM;
    }
    
    public ProfileQualityMark getLevelDigital()
    {
        return levelDigital;
    }
    
    public ProfileQualityMark getCNDigital()
    {
        return CNDigital;
    }
    
    public ProfileQualityMark getMER()
    {
        return MER;
    }
    
    public ProfileQualityMark getBER()
    {
        return BER;
    }
    
    public ProfileQualityMark getTiltDigital()
    {
        return TiltDigital;
    }

    @Override
    public String toString()
    {
        // Prints every field, relying on ProfileQualityMark.toString for the twelve blocks.
        return "ProfileInfo{" + "id=" + id + ", name='" + name + '\'' + ", shortName='" + shortName + '\'' + ", iconName='" + iconName + '\'' + ", version=" + version + ", units=" + units + ", levelAnalog=" + levelAnalog + ", CNAnalog=" + CNAnalog + ", VA=" + VA + ", TiltAnalog=" + TiltAnalog + ", CSO=" + CSO + ", CTB=" + CTB + ", HUM=" + HUM + ", levelDigital=" + levelDigital + ", CNDigital=" + CNDigital + ", MER=" + MER + ", BER=" + BER + ", TiltDigital=" + TiltDigital + '}';
    }
    
}
