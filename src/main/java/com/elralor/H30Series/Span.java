package com.elralor.H30Series;

/**
 * A span of the spectrum analyzer: its id on the meter and its label, e.g. "10 MHz".
 */
public class Span {

    private int id;
    private String value;

    public Span(int id, String value) {
        this.id = id;
        this.value = value;
    }

    public int getId() {
        return id;
    }

    public String getValue() {
        return value;
    }

    /**
     * @return The width of the span in MHz, read from the number at the start of its label.
     */
    public float getFloatValue() {
        return Float.parseFloat(value.trim().split(" ")[0]);
    }
}
