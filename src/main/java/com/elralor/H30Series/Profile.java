package com.elralor.H30Series;

/**
 * A quality profile of the meter: its position in the meter's list, its names and its type ("fixed" or "user").
 */
public class Profile {

    private int id;
    private String name;
    private String shortName;
    private String type;

    public Profile(int id, String name, String shortName, String type) {
        this.id = id;
        this.name = name;
        this.shortName = shortName;
        this.type = type;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setShortName(String shortName) {
        this.shortName = shortName;
    }

    public String getType() {
        return type;
    }
}
