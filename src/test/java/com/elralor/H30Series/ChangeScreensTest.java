/*
 * Tests the four change screens (channel, profile, channel plan and span) against the meter held
 * by MeterTest. Each selection test opens a screen with an Intent carrying the meter's address,
 * waits for the grid's names, checks that wrapped cell text breaks only after a space, taps a cell
 * and checks the toast shown as the screen closes. It then opens Channel Info or Analyzer afresh
 * to confirm the meter now reports the choice. The static helpers open, names and tap are also
 * used by ChannelInfoTest to move the meter to another channel or plan. The last test stops the
 * meter and expects every grid to stay without an adapter and every screen to stay open.
 */
package com.elralor.H30Series;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.Intent;
import android.text.Layout;
import android.widget.GridView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * Native graphics gives the cells real text measurement, which the line-break check in choose
 * reads through each cell's Layout.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChangeScreensTest extends MeterTest {

    /** Opens a change screen as Channel Info and Analyzer do, with the meter's address in "host". */
    static Activity open(Class<? extends Activity> screen) {
        // The screens read the meter's address from the "host" extra.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("host", "127.0.0.1");
        // setup runs the screen through create, start and resume before it is returned.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** The names the grid shows once the meter's list has come. */
    static List<String> names(Activity screen) {
        GridView grid = screen.findViewById(R.id.list);
        // The adapter stays null until the meter's list arrives;
        // withNoMeterTheGridsStayEmptyAndOpen relies on it never being set.
        waitFor(() -> grid.getAdapter() != null);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            names.add((String) grid.getAdapter().getItem(i));
        }
        return names;
    }

    /** Taps the cell at position and waits until the screen has closed. */
    static void tap(Activity screen, int position) {
        // Called only to wait for the adapter, so the click below lands on a filled grid.
        names(screen);
        ((GridView) screen.findViewById(R.id.list)).performItemClick(null, position, position);
        // A selection finishes the screen, so closing marks the tap as handled.
        waitFor(screen::isFinishing);
    }

    /** What a Channel Info screen opened now shows in the views ids, once it has measured. */
    private static List<String> channelInfo(int... ids) {
        // Opened with no extras, so it shows whatever channel the meter is on now.
        ActivityController<ChannelInfoActivity> c = Robolectric.buildActivity(ChannelInfoActivity.class).setup();
        List<String> texts = new ArrayList<>();
        for (int id : ids) {
            TextView view = c.get().findViewById(id);
            // Each view is empty until its measure arrives, so each id is waited on separately.
            waitFor(() -> view.length() > 0);
            texts.add(view.getText().toString());
        }
        // Takes the screen through its whole lifecycle before the texts are returned.
        c.pause().stop().destroy();
        return texts;
    }

    /** Lists the screen's names and taps the one at position, whose toast shows as the screen closes. */
    private static void choose(Class<? extends Activity> type, List<String> names, int position, String toast) {
        Activity screen = open(type);
        assertEquals(names, names(screen));
        GridView grid = screen.findViewById(R.id.list);
        // Lets the grid lay out its children, which are counted and read next.
        idle(0);
        assertFalse(grid.getChildCount() == 0);
        for (int i = 0; i < grid.getChildCount(); i++) { // a name breaks between words only
            Layout cell = ((TextView) grid.getChildAt(i)).getLayout();
            // Checks every line but the last: e.g. "My profile" split over two lines must end its
            // first line with "My ", the space before the line end.
            for (int line = 0; line < cell.getLineCount() - 1; line++) {
                assertEquals(cell.getText().toString(), ' ', cell.getText().charAt(cell.getLineEnd(line) - 1));
            }
        }
        tap(screen, position);
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void changeChannelSelectsTheTappedChannel() {
        // Position 8 of the list is "116".
        choose(ChangeChannelActivity.class, List.of("2", "3", "4", "5", "6", "95", "14", "15", "116", "135"), 8,
                "Channel 116");
        // A fresh Channel Info screen shows the chosen channel with its "CH " prefix.
        assertEquals(List.of("CH 116"), channelInfo(R.id.textChannel));
    }

    @Test
    public void changeProfileSelectsTheTappedProfile() {
        // Position 2 is "My profile".
        choose(ChangeProfileActivity.class, List.of("Standard", "Strict", "My profile"), 2, "Profile My profile");
        assertEquals(List.of("My profile"), channelInfo(R.id.profile));
    }

    @Test
    public void changePlanSelectsTheTappedPlanAtItsFirstChannel() {
        // Position 1 is "Cable EU"; switching plans also moves the meter to that plan's first
        // channel, E5.
        choose(ChangeChannelPlanActivity.class, List.of("Cable US", "Cable EU", "My plan"), 1,
                "Channel plan Cable EU");
        assertEquals(List.of("Cable EU", "CH E5"), channelInfo(R.id.channelPlanLabel, R.id.textChannel));
    }

    @Test
    public void changeSpanSelectsTheTappedSpan() {
        // Position 5 is "50 MHz".
        choose(ChangeSpanActivity.class, List.of("1 MHz", "2 MHz", "5 MHz", "10 MHz", "20 MHz", "50 MHz",
                "100 MHz"), 5, "Span 50 MHz");
        ActivityController<AnalyzerActivity> c = Robolectric.buildActivity(AnalyzerActivity.class).setup();
        TextView span = c.get().findViewById(R.id.span);
        // The Analyzer's span label shows the new span once the meter reports it.
        waitFor(() -> span.getText().toString().equals("Span 50 MHz"));
        c.pause().stop().destroy();
    }

    @Test
    public void withNoMeterTheGridsStayEmptyAndOpen() {
        meter.stop();
        for (Class<? extends Activity> type : List.of(ChangeChannelActivity.class, ChangeProfileActivity.class,
                ChangeChannelPlanActivity.class, ChangeSpanActivity.class)) {
            Activity screen = open(type);
            // Gives 300 ms for any reply to arrive before the grid is checked.
            idle(300);
            assertNull(((GridView) screen.findViewById(R.id.list)).getAdapter());
            assertFalse(screen.isFinishing());
        }
    }
}
