package com.elralor.H30Series;

import java.util.Arrays;

/**
 * One 17-byte quality mark of a profile record: minimum, maximum and tolerance as signed 4-byte
 * little-endian numbers at bytes 0, 4 and 8, in the units of the measurement they judge; the last
 * five bytes are not used.
 */
public class ProfileQualityMark
{
    private long min;
    private long max;
    private long tolerance;

    public ProfileQualityMark(byte[] data)
    {
        min = (int) Serializer.getUnsignedInt(Arrays.copyOfRange(data, 0, 4));
        max = (int) Serializer.getUnsignedInt(Arrays.copyOfRange(data, 4, 8));
        tolerance = (int) Serializer.getUnsignedInt(Arrays.copyOfRange(data, 8, 12));
    }

    public long getMin()
    {
        return min;
    }

    public long getMax()
    {
        return max;
    }

    public long getTolerance()
    {
        return tolerance;
    }

    @Override
    public String toString()
    {
        return "ProfileQualityMark{" + "min=" + min + ", max=" + max + ", tolerance=" + tolerance + '}';
    }
}
