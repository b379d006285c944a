package com.elralor.H30Series;

/**
 * The two keys a channel is searched by: its name and its frequency.
 */
public class FilterKey {

    private String key1;
    private String key2;

    public FilterKey(String key1, String key2) {
        this.key1 = key1;
        this.key2 = key2;
    }

    public String getKey1() {
        return key1;
    }

    public String getKey2() {
        return key2;
    }
}
