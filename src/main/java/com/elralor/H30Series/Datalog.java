package com.elralor.H30Series;

/**
 * A datalog stored on the meter: its file name, its description and whether it is checked in the list.
 */
public class Datalog {

    private String title;
    private String description;
    private boolean checked;

    public Datalog(String title, String description) {
        this.title = title;
        this.description = description;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
