/*
 * Runs the meter discovery screen against the meter the base class starts. One round finds the
 * meter, and a tap stores it as the host; a round with the meter stopped ends in the no-devices
 * question; refresh searches again. Each test waits on the progress dialog, which shows during a
 * search and closes when it ends, and it tears down its activity controller at the end.
 */
package com.elralor.H30Series;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import meter.MeterStandIn;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Each discovery round waits 5 s for replies, so the tests keep to five rounds. */
public class DiscoveryTest extends MeterTest {

    @Test
    public void listsTheMeterAndTappingItSelectsIt() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // Both settings are removed first, so the values checked after the tap can only come from
        // the selection.
        prefs.edit().remove("host").remove("h30_version").commit();
        ActivityController<DiscoveryActivity> controller = Robolectric.buildActivity(DiscoveryActivity.class).setup();
        DiscoveryActivity discovery = controller.get();
        ListView list = discovery.findViewById(R.id.h30list);
        // The progress dialog closes when the search round ends.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("127.0.0.1 SN0001234 00:1A:2B:3C:4D:5E 1.30", text(row, R.id.ipAddress) + " "
                + text(row, R.id.serial) + " " + text(row, R.id.mac) + " " + text(row, R.id.version));

        list.performItemClick(row, 0, 0);
        // The toast is the h30_with_ip string followed by the address.
        assertEquals(discovery.getString(R.string.h30_with_ip) + "127.0.0.1", ShadowToast.getTextOfLatestToast());
        assertEquals("127.0.0.1", prefs.getString("host", null));
        assertEquals("1.30", prefs.getString("h30_version", null));
        // Selecting a meter closes the discovery screen.
        assertTrue(discovery.isFinishing());
        // Tearing the controller down ends the activity before the meter stops in @After.
        controller.pause().stop().destroy();
    }

    @Test
    public void withNoMeterSaysNoneFoundAndRefreshSearchesAgain() {
        // The meter is stopped before the screen opens, so the first round gets no reply.
        meter.stop();
        ActivityController<DiscoveryActivity> controller = Robolectric.buildActivity(DiscoveryActivity.class).setup();
        ListView list = controller.get().findViewById(R.id.h30list);
        // ProgressDialog is an AlertDialog too, so the wait skips it and stops at the next alert,
        // the no-devices question.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        AlertDialog none = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(none.isShowing());
        assertEquals(controller.get().getString(R.string.no_devices_found), shadowOf(none).getMessage().toString());
        assertEquals(0, list.getAdapter().getCount());
        // Dismisses the question so that refresh can be tapped.
        none.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();

        // The new meter is kept in the field so that @After stops it.
        meter = MeterStandIn.start();
        controller.get().findViewById(R.id.refresh).performClick();
        // Refresh starts a search at once, with a new progress dialog.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("127.0.0.1", text(list.getAdapter().getView(0, null, list), R.id.ipAddress));
        controller.pause().stop().destroy();
    }

    @Test
    public void refreshWithTheMeterGoneEmptiesTheListWhileItSearches() {
        ActivityController<DiscoveryActivity> controller = Robolectric.buildActivity(DiscoveryActivity.class).setup();
        ListView list = controller.get().findViewById(R.id.h30list);
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        // getChildCount counts laid-out row views, unlike the adapter count.
        assertEquals(1, list.getChildCount());

        meter.stop();
        controller.get().findViewById(R.id.refresh).performClick();
        // Half a second into a round that waits 5 s, the search is still running.
        idle(500);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(list.getAdapter().getCount(), list.getCount());
        // The adapter and the list agree and no rows are laid out, so the list is emptied when the
        // search starts, not when it ends.
        assertEquals(0, list.getChildCount());
        waitFor(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        assertEquals(0, list.getCount());
        controller.pause().stop().destroy();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
