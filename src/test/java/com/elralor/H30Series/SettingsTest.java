/*
 * Drives the app's settings screen, PrefsActivity, under Robolectric and checks what each setting
 * changes on other screens: the header list, the host that AboutActivity then reads a serial from,
 * the delete confirmation seen in DatalogsActivity, the language MainActivity restarts in, and the
 * meter version stored when settings are left. The private helpers open PrefsActivity (optionally
 * on one fragment), find that fragment, tap its rows, and wait for lists or queued background
 * tasks. All tests share the application's default SharedPreferences through prefs, so the host
 * and version tests set or remove their key before acting.
 */
package com.elralor.H30Series;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class SettingsTest extends MeterTest {

    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    @Test
    public void showsItsThreeHeaders() {
        // With no fragment extra, PrefsActivity shows its header list, whose rows are Meter,
        // Language and Options in that order.
        ListView headers = open(null).get().getListView();
        assertEquals(3, headers.getAdapter().getCount());
        String[] titles = {"Meter", "Language", "Options"};
        for (int i = 0; i < 3; i++) {
            assertEquals(titles[i], title(headers, i));
        }
    }

    @Test
    public void deviceSetsTheHostTheNextScreenReaches() {
        // Removing the key first means the value asserted below can only have come from the
        // dialog.
        prefs.edit().remove("host").commit();
        ActivityController<PrefsActivity> device = open(PrefsActivity.PrefsFragment.class);
        // Row 0 of the device fragment is the host preference, so the tap opens its edit dialog,
        // which the next lines fill in and confirm.
        click(device, 0);
        ((EditTextPreference) fragment(device).findPreference("host")).getEditText().setText("127.0.0.1");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
        assertEquals("127.0.0.1", prefs.getString("host", null));

        ActivityController<AboutActivity> about = Robolectric.buildActivity(AboutActivity.class).setup();
        TextView serial = about.get().findViewById(R.id.productSN);
        // AboutActivity fills the serial from the host in the background, so the test polls until
        // the text is no longer empty.
        waitFor(() -> serial.getText().length() > 0);
        assertEquals("SN0001234", serial.getText().toString());
        // Ending the activity's lifecycle keeps it from running on into later tests.
        about.pause().stop().destroy();
    }

    @Test
    public void deleteConfirmationsDecideWhetherADeleteAsksFirst() {
        ActivityController<PrefsActivity> options = open(PrefsActivity.PrefsOptionsFragment.class);
        // Row 2 toggles delete confirmations; the first tap leaves them off, which the unchanged
        // latest dialog below proves.
        click(options, 2);
        ListView logs = openDatalogs(2);
        Dialog before = ShadowDialog.getLatestDialog();
        logs.getAdapter().getView(0, null, logs).findViewById(R.id.deleteDatalog).performClick();
        // The same latest dialog means the delete asked nothing, and the list drops from 2 rows to
        // 1.
        assertSame(before, ShadowDialog.getLatestDialog());
        assertEquals(1, logs.getAdapter().getCount());

        click(options, 2);
        // A fresh DatalogsActivity is needed to see the second tap's setting; it waits for the one
        // datalog left.
        logs = openDatalogs(1);
        logs.getAdapter().getView(0, null, logs).findViewById(R.id.deleteDatalog).performClick();
        assertEquals("Do you want to delete this datalog?",
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        // The count stays at 1 because the delete only runs once the dialog is confirmed.
        assertEquals(1, logs.getAdapter().getCount());
    }

    @Test
    public void choosingALanguageRestartsHomeInThatLanguage() {
        View about = chooseLanguage("Español").findViewById(R.id.buttonAbout);
        assertEquals("Acerca de", about.getContentDescription());
        // A new settings screen shows the Language header as "Idioma", so the choice was stored
        // and not just applied once.
        assertEquals("Idioma", title(open(null).get().getListView(), 1));
        RuntimeEnvironment.setQualifiers("en"); // the app starts again later on a device in English
        ActivityController<AboutActivity> info = Robolectric.buildActivity(AboutActivity.class).setup();
        // Even with the device qualifiers set to English, the about text stays in Spanish, so the
        // app applies its stored language itself.
        assertEquals("Web del medidor", ((TextView) info.get().findViewById(R.id.h30microsite)).getText().toString());
        info.pause().stop().destroy();

        about = chooseLanguage("English").findViewById(R.id.buttonAbout);
        assertEquals("About", about.getContentDescription());
    }

    @Test
    public void leavingReadsTheMeterVersionAndKeepsItWithNoMeter() {
        prefs.edit().putString("h30_version", "0.9").commit();
        // Pausing and stopping the settings screen starts a version read, which replaces the
        // seeded "0.9" with "1.30".
        open(null).pause().stop();
        waitFor(() -> "1.30".equals(prefs.getString("h30_version", null)));

        meter.stop();
        prefs.edit().putString("h30_version", "0.9").commit();
        open(null).pause().stop();
        // Waiting for the queued tasks keeps the assertion from passing only because the read has
        // not run yet.
        finishBackgroundWork();
        assertEquals("0.9", prefs.getString("h30_version", null));
    }

    /** Picks the entry in the language list the way its dialog does; returns the home screen it started. */
    private MainActivity chooseLanguage(String entry) {
        ActivityController<PrefsActivity> settings = open(PrefsActivity.PrefsLanguageFragment.class);
        ListPreference language = (ListPreference) fragment(settings).findPreference("language");
        // The entry text is passed as the new value, and it is stored only when the listener
        // accepts it.
        if (language.getOnPreferenceChangeListener().onPreferenceChange(language, entry)) { // callChangeListener
            language.setValue(entry);
        }
        // The listener is expected to start MainActivity and finish settings; Robolectric records
        // that intent here.
        Intent home = shadowOf(settings.get()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        assertTrue(settings.get().isFinishing());
        // Building MainActivity from the same intent keeps any extras or flags the app put on it.
        return Robolectric.buildActivity(MainActivity.class, home).setup().get();
    }

    private static ActivityController<PrefsActivity> open(Class<?> fragment) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PrefsActivity.class);
        if (fragment != null) {
            // EXTRA_SHOW_FRAGMENT makes PreferenceActivity show that fragment at once instead of
            // the headers.
            intent.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, fragment.getName());
        }
        ActivityController<PrefsActivity> settings = Robolectric.buildActivity(PrefsActivity.class, intent).setup();
        idle(0); // the fragment is added from the main looper
        return settings;
    }

    private static PreferenceFragment fragment(ActivityController<PrefsActivity> settings) {
        // Only meaningful when open() was given a fragment class; with the header list there may
        // be no fragment, and get(0) then throws.
        return (PreferenceFragment) settings.get().getFragmentManager().getFragments().get(0);
    }

    /** Taps the preference at position in the fragment's list. */
    private static void click(ActivityController<PrefsActivity> settings, int position) {
        ListView list = fragment(settings).getView().findViewById(android.R.id.list);
        // The row view comes from the adapter, and the position is passed as the item id too.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    private ListView openDatalogs(int rows) {
        ListView list = Robolectric.buildActivity(DatalogsActivity.class).setup().get().findViewById(R.id.datalogList);
        // The list fills in the background, so the test polls until it holds exactly rows entries.
        waitFor(() -> list.getAdapter().getCount() == rows);
        return list;
    }

    private static String title(ListView headers, int position) {
        View row = headers.getAdapter().getView(position, null, headers);
        return ((TextView) row.findViewById(android.R.id.title)).getText().toString();
    }

    /** Waits until the app's queued background tasks have run and posted their results. */
    private static void finishBackgroundWork() {
        CountDownLatch done = new CountDownLatch(1);
        // SERIAL_EXECUTOR runs tasks one at a time in submission order, so the latch counts down
        // only after every AsyncTask queued on it before.
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        waitFor(() -> done.getCount() == 0);
        // Running the main looper then delivers the results those tasks posted.
        idle(0);
    }
}
