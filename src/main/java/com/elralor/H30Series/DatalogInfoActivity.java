package com.elralor.H30Series;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

/**
 * Shows one channel of a datalog on a screen styled like the meter's.
 */
public class DatalogInfoActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Language.updateLanguage(this);
        if (savedInstanceState == null) {
            ChannelLog channel = getIntent().getParcelableExtra("channel");
            ChannelInfoScreenFragment.newInstance(channel, getIntent().getStringExtra("file"))
                    .show(getSupportFragmentManager(), "channel");
        }
    }
}
