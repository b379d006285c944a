package com.elralor.H30Series;

/**
 * A channel plan of the meter: its title, its type ("user" or fixed) and its position in the meter's list.
 */
public class ChannelPlan {

    private String title;
    private String type;
    private int id;

    public ChannelPlan(String title, String type, int id) {
        this.title = title;
        this.type = type;
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getType() {
        return type;
    }
}
