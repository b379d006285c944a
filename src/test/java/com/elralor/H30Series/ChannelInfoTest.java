/*
 * Tests Channel Info against the meter from MeterTest: measures and their quality marks, the bars
 * view, channel stepping by buttons and swipes, profile swipes, datalog save, screen capture,
 * first-visit help, the change buttons and the behaviour with the meter stopped. Each test opens
 * the screen through open, which keeps the controller so close can tear it down after the test or
 * partway through, letting a second open start clean. Row checks go through assertRows, which
 * compares label and value texts and the resource id each mark icon was made from. Some tests
 * first tap a change screen through ChangeScreensTest helpers so the meter sits on another channel
 * or plan before opening.
 */
package com.elralor.H30Series;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

public class ChannelInfoTest extends MeterTest {

    /**
     * Drawable ids of the three marks, compared with the id each icon's drawable was created from.
     */
    private static final int OK = R.drawable.ok, WARN = R.drawable.warning, KO = R.drawable.ko;
    /**
     * Null when no screen is open, which close checks before tearing down.
     */
    private ActivityController<ChannelInfoActivity> controller;
    private Activity screen;

    /** Opens Channel Info; with a name, waits until it shows that channel and a profile. */
    private void open(String name) {
        controller = Robolectric.buildActivity(ChannelInfoActivity.class).setup();
        screen = controller.get();
        // A null name skips the wait, for a test where no channel will ever show.
        if (name != null) {
            // Both the channel line and the profile must be filled before rows are read.
            waitFor(() -> text(R.id.textChannel).equals("CH " + name) && text(R.id.profile).length() > 0);
        }
    }

    @After
    public void close() {
        if (controller != null) {
            controller.pause().stop().destroy();
            // Cleared so a test that closed its screen itself is not torn down again after it
            // ends.
            controller = null;
        }
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
    }

    private void waitForChannel(String name) {
        waitFor(() -> text(R.id.textChannel).equals("CH " + name));
    }

    private int mark(int row) {
        int[] icons = {R.id.icon1, R.id.icon2, R.id.icon3, R.id.icon4, R.id.icon5};
        // Rows are numbered from 1, so row 1 reads icon1.
        return shadowOf(((ImageView) screen.findViewById(icons[row - 1])).getDrawable()).getCreatedFromResId();
    }

    /** Rows as label, value, mark (0: not checked), e.g. "Power", "-3.1", OK. */
    private void assertRows(Object... rows) {
        int[] ids = {R.id.param1, R.id.value1, R.id.param2, R.id.value2, R.id.param3, R.id.value3,
                R.id.param4, R.id.value4, R.id.param5, R.id.value5};
        // Each row takes three arguments: label, value and mark.
        for (int r = 0; r < rows.length / 3; r++) {
            // Compares label and value as one string, e.g. "Power -3.1", so a failure shows both.
            assertEquals(rows[3 * r] + " " + rows[3 * r + 1], text(ids[2 * r]) + " " + text(ids[2 * r + 1]));
            if ((int) rows[3 * r + 2] != 0) {
                assertEquals(rows[3 * r].toString(), rows[3 * r + 2], mark(r + 1));
            }
        }
        // Five rows take 15 arguments; with fewer, e.g. 12 for the four analog rows, the fifth row
        // must be hidden.
        assertEquals(rows.length < 15 ? View.GONE : View.VISIBLE, screen.findViewById(R.id.value5).getVisibility());
    }

    /** The bars: a view of the named class drawn into the draw area. */
    private void waitForBars(String view) {
        ViewGroup draw = screen.findViewById(R.id.draw);
        // The bars are identified by the simple class name of the draw area's first child.
        waitFor(() -> draw.getChildCount() > 0 && draw.getChildAt(0).getClass().getSimpleName().equals(view));
    }

    @Test
    public void analogChannelShowsItsMeasuresMarksAndBars() {
        open("2");
        // Frequency, plan and profile joined by spaces into one string.
        assertEquals("55.2500 MHz Cable US Standard",
                text(R.id.frequency) + " " + text(R.id.channelPlanLabel) + " " + text(R.id.profile));
        assertRows("Video", "14.4", OK, "Audio", "5.9", OK, "V/A", "8.5", OK, "C/N", "44.6", WARN);
        waitForBars("AnalogView");
    }

    @Test
    public void digitalChannelsShowPrePostBerInAnnexBAndCberInAnnexA() {
        // Position 6 in the channel list is "14", a digital channel.
        ChangeScreensTest.tap(ChangeScreensTest.open(ChangeChannelActivity.class), 6);
        open("14");
        assertEquals("123.0000 MHz", text(R.id.frequency));
        // Annex B gives a fifth row, split into pre- and post-BER.
        assertRows("Power", "-3.1", OK, "C/N", "34.6", OK, "MER", "32.7", WARN, "PrBER", "<1.0E-8", OK,
                "PtBER", "<1.0E-8", OK);
        waitForBars("DigitalView");
        // Closed before the meter is moved to another plan, so the next open starts fresh.
        close();

        // Plan position 1 is "Cable EU"; channel position 3 in it is then "21".
        ChangeScreensTest.tap(ChangeScreensTest.open(ChangeChannelPlanActivity.class), 1);
        ChangeScreensTest.tap(ChangeScreensTest.open(ChangeChannelActivity.class), 3);
        open("21");
        // Four rows with a combined CBER, so the fifth row stays hidden.
        assertRows("Power", "-1.3", OK, "C/N", "35.8", OK, "MER", "34.1", OK, "CBER", "2.5E-7", WARN);
    }

    @Test
    public void repliesArrivingInTwoSegmentsAreReadWhole() {
        meter.splitReplies = true; // as over a slow wireless link
        open("2"); // the measure and the profile record, each read across its two segments
        assertRows("Video", "14.4", OK, "Audio", "5.9", OK, "V/A", "8.5", OK, "C/N", "44.6", WARN);
        click(R.id.buttonSave);
        // Waits for any toast, then checks its text.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Datalog saved", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void channelButtonsMeasureTheNextAndPreviousChannelAndRepeatWhileHeld() {
        open("2");
        click(R.id.buttonChannelUp);
        waitForChannel("3");
        click(R.id.buttonChannelDown);
        waitForChannel("2");
        // Down from the first wraps to the last channel, digital, above the passband: unlocked
        click(R.id.buttonChannelDown);
        waitForChannel("135");
        assertRows("Power", "-20.4", KO, "C/N", "16.4", KO, "MER", "___", KO, "PrBER", "___", KO,
                "PtBER", "___", KO);

        View up = screen.findViewById(R.id.buttonChannelUp);
        up.performLongClick(); // from the last (9) to 0, 1, 2: a step every 50 ms
        // Keeps the button held for 100 ms of main-looper time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // Releasing the button ends the repeat.
        up.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        waitForChannel("4");
        // After 500 ms more the channel must still be 4, proving the release stopped the steps.
        idle(500);
        assertEquals("CH 4", text(R.id.textChannel));
    }

    /** A fling over the meter screen from (x, y) by (dx, dy) pixels in 50 ms. */
    private void swipe(float x, float y, float dx, float dy) {
        View view = screen.findViewById(R.id.screen);
        long t = SystemClock.uptimeMillis();
        // Six events 10 ms apart: one DOWN, four MOVEs and one UP.
        for (int i = 0; i <= 5; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i < 5 ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_UP;
            // Each event moves a fifth of the way, e.g. dy -200 moves y by -40 per step.
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, action, x + dx * i / 5, y + dy * i / 5, 0));
        }
    }

    @Test
    public void verticalSwipesChangeTheChannelAndHorizontalOnesTheProfile() {
        open("2");
        // Swiping up moves to the next channel, swiping down to the previous one.
        swipe(100, 300, 0, -200);
        waitForChannel("3");
        swipe(100, 100, 0, 200);
        waitForChannel("2");

        // Swiping right selects the next profile, swiping left the previous one.
        swipe(50, 150, 200, 0);
        assertEquals("Next profile", ShadowToast.getTextOfLatestToast());
        waitFor(() -> text(R.id.profile).equals("Strict"));
        waitFor(() -> mark(4) == KO); // the stricter limits judge the same measures worse
        // Video, OK under Standard, is a warning under Strict.
        assertEquals(WARN, mark(1));
        swipe(250, 150, -200, 0);
        assertEquals("Previous profile", ShadowToast.getTextOfLatestToast());
        waitFor(() -> text(R.id.profile).equals("Standard"));
    }

    @Test
    public void saveStoresADatalogThatDatalogsThenLists() {
        open("2");
        click(R.id.buttonSave);
        waitFor(() -> "Datalog saved".equals(ShadowToast.getTextOfLatestToast()));
        ListView list = Robolectric.buildActivity(DatalogsActivity.class).setup().get().findViewById(R.id.datalogList);
        // The new datalog is expected last of three, at index 2.
        waitFor(() -> list.getAdapter().getCount() == 3);
        assertEquals("Cable US CH 2", ((Datalog) list.getAdapter().getItem(2)).getDescription());
    }

    private void capture() {
        click(R.id.screenCapture);
        // Answers the dialog the capture button opens with its negative button.
        ShadowAlertDialog.getLatestAlertDialog().getButton(Dialog.BUTTON_NEGATIVE).performClick();
        idle(0);
    }

    @Test
    public void captureSavesAPngOnlyWhenExternalStorageIsMounted() throws Exception {
        open("2");
        capture();
        // Before storage is marked mounted, the image is refused with this toast.
        assertEquals("Image not saved: external storage is not available", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        capture();
        File dir = new File(Environment.getExternalStorageDirectory(), "h30app");
        assertEquals("Image saved in: " + dir.getAbsolutePath(), ShadowToast.getTextOfLatestToast());
        // Only one PNG may be in the folder after the single mounted capture.
        File[] png = dir.listFiles((d, name) -> name.endsWith(".png"));
        assertEquals(1, png.length);
        // Bytes 1 to 3 of a PNG file's signature spell "PNG".
        assertEquals("PNG", new String(Files.readAllBytes(png[0].toPath()), 1, 3, "US-ASCII"));
    }

    @Test
    public void gestureHelpShowsOnTheFirstVisitOnly() {
        // Removing both keys makes the screen treat this open as the first visit.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .remove("first_channel_info").remove("help_gestures").commit();
        open("2");
        Dialog help = ShadowDialog.getLatestDialog();
        assertTrue(help instanceof HelpDialog && help.isShowing());
        // A touch ending on the help dismisses it.
        help.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        assertFalse(help.isShowing());
        close();
        open("2");
        assertFalse(ShadowDialog.getLatestDialog() instanceof HelpDialog);
    }

    @Test
    public void changeButtonsOpenTheirScreensForThisMeter() {
        open("2");
        int[] buttons = {R.id.buttonChange, R.id.buttonChangeProfile, R.id.buttonChangePlan};
        Class<?>[] screens = {ChangeChannelActivity.class, ChangeProfileActivity.class,
                ChangeChannelPlanActivity.class};
        for (int i = 0; i < buttons.length; i++) {
            click(buttons[i]);
            // Each click's started Intent is taken from the queue, so each loop pass reads the one
            // its own click started.
            Intent next = shadowOf(screen).getNextStartedActivity();
            assertEquals(screens[i].getName(), next.getComponent().getClassName());
            // The meter's address is passed on to the change screen.
            assertEquals("127.0.0.1", next.getStringExtra("host"));
        }
    }

    @Test
    public void withNoMeterNothingIsMeasuredNorSavedAndTheUserIsTold() {
        meter.stop();
        open(null);
        click(R.id.buttonSave);
        // Gives a full second for the save attempt to fail.
        idle(1000);
        Dialog loading = ShadowDialog.getLatestDialog();
        // The loading dialog was shown and has been dismissed.
        assertTrue(loading instanceof ProgressDialog && !loading.isShowing());
        assertEquals("", text(R.id.textChannel));
        assertEquals("No meters found. Check that the meter is on and connected to the same Wi-Fi network.",
                ShadowToast.getTextOfLatestToast());
    }
}
