package com.elralor.H30Series;

import android.app.Activity;
import android.widget.ArrayAdapter;

import java.util.ArrayList;

/**
 * Shows the names of the meter's profiles, one cell each, in the grid of the change screen.
 */
public class SimpleProfileAdapter extends ArrayAdapter<String> {

    public SimpleProfileAdapter(Activity activity, ArrayList<String> list) {
        super(activity, R.layout.grid_item, list);
    }
}
