package com.elralor.H30Series;

import android.app.Activity;
import android.widget.ArrayAdapter;

import java.util.ArrayList;

/**
 * Shows the names of the meter's channels, one cell each, in the grid of the change screen.
 */
public class SimpleChannelAdapter extends ArrayAdapter<String> {

    public SimpleChannelAdapter(Activity activity, ArrayList<String> list) {
        super(activity, R.layout.grid_item, list);
    }
}
