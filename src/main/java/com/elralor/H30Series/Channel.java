package com.elralor.H30Series;

/**
 * A channel of a channel plan: its name, frequency, bandwidth and video offset in MHz.
 */
public class Channel {

    private String id;
    private float frequency;
    private float bw;
    private float offset;

    public Channel(String id, float frequency, float bw, float offset) {
        this.id = id;
        this.frequency = frequency;
        this.bw = bw;
        this.offset = offset;
    }

    public String getId() {
        return id;
    }

    public float getFrequency() {
        return frequency;
    }

    public float getBw() {
        return bw;
    }

    public float getOffset() {
        return offset;
    }
}
