/*
 * The home screen starts with page 1 of ScreenSlidePageFragment and offers two menu entries, one
 * opening DiscoveryActivity and the other PrefsActivity.
 */
package com.elralor.H30Series;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuItem;

/**
 * The home screen: the page of apps, and a menu that opens Discovery and Settings.
 */
public class MainActivity extends FragmentActivity {

    /**
     * The ids given to the two menu entries, which onOptionsItemSelected compares against.
     */
    private static final int MENU_DISCOVERY = 1;
    private static final int MENU_SETTINGS = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The chosen language is applied to the resources before any fragment loads its text.
        Language.updateLanguage(this);
        // A recreated activity gets back the fragment it already held, so the page is added only
        // on a first start; otherwise a second copy would sit over it.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, ScreenSlidePageFragment.newInstance(1)).commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, MENU_DISCOVERY, Menu.NONE, R.string.h30_discovery);
        menu.add(Menu.NONE, MENU_SETTINGS, Menu.NONE, R.string.settings);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any item other than MENU_DISCOVERY opens the settings.
        startActivity(new Intent(this, item.getItemId() == MENU_DISCOVERY ? DiscoveryActivity.class : PrefsActivity.class));
        return true;
    }
}
