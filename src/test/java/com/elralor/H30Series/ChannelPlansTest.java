/*
 * Tests the channel plan list screen and the plan detail screen against the meter from MeterTest:
 * listing, renaming and deleting plans, and listing, searching, adding, editing, deleting and
 * saving channels. Every screen is started through start, which records its controller in open so
 * closeScreens tears all of them down after each test. Tests often open a second copy of a screen
 * to read what the meter now holds rather than what the first screen keeps in memory. Rows become
 * strings through rows, which joins chosen TextViews with the texts of visible buttons, so one
 * assertEquals covers labels, values and the actions a row offers. Dialog answers go through
 * press, so their effects land before the next check.
 */
package com.elralor.H30Series;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SearchView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import meter.MeterStandIn;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class ChannelPlansTest extends MeterTest {

    /**
     * Controllers of every screen started in the current test.
     */
    private final List<ActivityController<?>> open = new ArrayList<>();

    @After
    public void closeScreens() {
        for (ActivityController<?> c : open) c.pause().stop().destroy();
    }

    @Test
    public void listShowsFixedAndUserPlansWithEditAndDeleteOnUserOnesOnly() {
        Activity screen = openList(3);
        // A "-" ending means the row shows no buttons, as on fixed plans.
        assertEquals(List.of("Cable US fixed -", "Cable EU fixed -", "My plan user Edit Delete"), plans(screen));
        AbsListView list = screen.findViewById(R.id.channelPlanList);
        // The row view is passed as the clicked view, with position and id both 2.
        list.performItemClick(row(list, 2), 2, 2);
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(ChannelPlanInfoActivity.class.getName(), next.getComponent().getClassName());
        // The plan's index, name and editable flag travel as extras to the plan screen.
        assertEquals(2, next.getIntExtra("plan", -1));
        assertEquals("My plan", next.getStringExtra("plan_name"));
        assertTrue(next.getBooleanExtra("editable", false));
    }

    @Test
    public void renameShowsAndReadsBackCutToTenCharactersAndEmptyNameToasts() {
        Activity screen = openList(3);
        // "Roof top plan 2" has 15 characters and is cut to its first ten, "Roof top p".
        rename(screen, "Roof top plan 2");
        assertEquals("Roof top p user Edit Delete", plans(screen).get(2));
        // A freshly opened list shows the cut name too, so the meter stored it.
        assertEquals("Roof top p user Edit Delete", plans(openList(3)).get(2));
        // An empty name is refused with a toast and the stored name stays.
        rename(screen, "");
        assertEquals(str(R.string.name_empty), ShadowToast.getTextOfLatestToast());
        assertEquals("Roof top p user Edit Delete", plans(openList(3)).get(2));
    }

    @Test
    public void deleteAsksFirstAndRemovesThePlanOnYes() {
        Activity screen = openList(3);
        button(rowOf(screen, 2), "Delete").performClick();
        assertEquals(str(R.string.delete_channel_plan_question), shadowOf(dialog()).getMessage());
        // Answering no keeps all three plans on the meter.
        press(dialog(), AlertDialog.BUTTON_NEGATIVE);
        assertEquals(3, plans(openList(3)).size());
        button(rowOf(screen, 2), "Delete").performClick();
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        // The open list refreshes itself after the delete.
        waitFor(() -> plans(screen).size() == 2);
        assertEquals(List.of("Cable US fixed -", "Cable EU fixed -"), plans(openList(2)));
    }

    @Test
    public void withConfirmationOffDeleteGoesStraightToTheMeterAndWithoutMeterToastsAndListsNothing() {
        // Turns off the delete confirmation for this test.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putBoolean("confirmation_delete", false).commit();
        Activity screen = openList(3);
        // Stopped after the list has loaded, so the delete request itself fails.
        meter.stop();
        button(rowOf(screen, 2), "Delete").performClick();
        // The latest dialog is the progress one, so no question was shown.
        assertTrue(dialog() instanceof ProgressDialog); // no question asked
        waitFor(() -> str(R.string.channel_plan_not_deleted).equals(ShadowToast.getTextOfLatestToast()));
        // The failed delete leaves the list as it was.
        assertEquals(3, plans(screen).size());
        Activity again = start(ChannelPlansActivity.class, null);
        // A list opened with no meter shows its no-content view.
        waitFor(() -> again.findViewById(R.id.noContent).getVisibility() == View.VISIBLE);
        // Puts a newly started meter back into the shared field.
        meter = MeterStandIn.start();
    }

    @Test
    public void fixedPlanListsChannelsInMhzWithoutAddSaveOrDelete() {
        // Plan 0 is fixed and has ten channels.
        Activity screen = openPlan(0, "Cable US", false, 10);
        assertEquals("Cable US", ((TextView) screen.findViewById(R.id.editChannelPlan)).getText().toString());
        // Row 4 is CH6; its "-" ending shows fixed channels have no delete button.
        assertEquals("CH6 85.0 6.0 0.0125 -", channels(screen).get(4));
        assertEquals("CH135 867.0 6.0 0.0 -", channels(screen).get(9));
        // A fixed plan hides the add and save actions.
        assertEquals(View.GONE, screen.findViewById(R.id.addChannel).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.saveChannelPlan).getVisibility());
    }

    @Test
    public void searchKeepsChannelsWhoseNameOrFrequencyStartsWithIt() {
        Activity screen = openPlan(0, "Cable US", false, 10);
        search(screen, "6", 3); // 63.0 MHz, 69.0 MHz and channel 6
        assertEquals(List.of("CH3", "CH4", "CH6"), names(screen));
        // "1" keeps four channels.
        search(screen, "1", 4);
        assertEquals(List.of("CH14", "CH15", "CH116", "CH135"), names(screen));
        // An empty query brings back all ten channels.
        search(screen, "", 10);
    }

    @Test
    public void addPutsTheNewChannelInTheGrid() {
        Activity screen = openPlan(2, "My plan", true, 3);
        // The name "61" is shown as "CH61" and the frequency 447 as 447.0, at the end of the grid.
        add(screen, "61", "447", "6", "0.5");
        assertEquals("CH61 447.0 6.0 0.5 Delete", channels(screen).get(3));
    }

    @Test
    public void editShowsTheChannelAndClampsValuesPastTheirLimits() {
        Activity screen = openPlan(2, "My plan", true, 3);
        AlertDialog edit = tapChannel(screen, 1);
        assertEquals("183.0", ((EditText) edit.findViewById(R.id.frequencyEditDialog)).getText().toString());
        // Each value is past its limit: the name is cut to eight characters, "ABCDEFGH", the
        // frequency 5000 and bandwidth 9999 both come back as 4294.967, and the offset 150 as
        // 100.0.
        fill(edit, "ABCDEFGHIJ", "5000", "9999", "150");
        press(edit, AlertDialog.BUTTON_POSITIVE);
        assertEquals("CHABCDEFGH 4294.967 4294.967 100.0 Delete", channels(screen).get(1));
    }

    @Test
    public void deleteRemovesAChannelAlsoWhileFiltered() {
        Activity screen = openPlan(2, "My plan", true, 3);
        search(screen, "1", 2); // 177.0 and 183.0 MHz
        // Deletes the first filtered channel, the one at 177.0 MHz.
        deleteChannel(screen, 0);
        assertEquals(List.of("CH8"), names(screen));
        search(screen, "4", 1); // 441.0 MHz: the keys stayed in step with the channels
        // Confirming the edit dialog with its values unchanged still counts as an edit.
        tapChannel(screen, 0);
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        add(screen, "61", "447", "6", "0");
        deleteChannel(screen, 1); // a channel added and one edited while filtered go too
        deleteChannel(screen, 0);
        // With the filter cleared only CH8 is left of the whole plan.
        search(screen, "", 1);
        assertEquals(List.of("CH8"), names(screen));
    }

    @Test
    public void saveShowsToastAndTheReopenedPlanHoldsTheChanges() {
        Activity screen = openPlan(2, "My plan", true, 3);
        tapChannel(screen, 0);
        // Name "7A", a frequency past its limit, bandwidth 7 and offset -1.25.
        fill(dialog(), "7A", "5000", "7", "-1.25");
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        // An empty offset is stored as 0.0.
        add(screen, "61", "447", "6", "");
        deleteChannel(screen, 1);
        save(screen, R.string.channel_plan_saved);
        // The reopened plan shows the edited first channel, the untouched one and the added one.
        assertEquals(List.of("CH7A 4294.967 7.0 -1.25 Delete", "CH60 441.0 6.0 0.0 Delete",
                "CH61 447.0 6.0 0.0 Delete"), channels(openPlan(2, "My plan", true, 3)));
    }

    @Test
    public void savingAPlanWithNoChannelsShowsTheErrorAndKeepsThePlan() {
        Activity screen = openPlan(2, "My plan", true, 3);
        // Deletes all three channels, always from the top.
        for (int i = 0; i < 3; i++) deleteChannel(screen, 0);
        save(screen, R.string.error_saving_channel_plan);
        // The reopened plan still holds its three channels, so the failed save changed nothing.
        assertEquals(3, channels(openPlan(2, "My plan", true, 3)).size());
    }

    @Test
    public void aLoneDotOrSignInANumberToastsAndChangesNothing() {
        Activity screen = openPlan(2, "My plan", true, 3);
        List<String> before = channels(screen);
        // A lone dot as the frequency is not a number.
        add(screen, "61", ".", "6", "0");
        assertEquals(str(R.string.invalid_number), ShadowToast.getTextOfLatestToast());
        // Cleared so the next check cannot be met by the toast just shown.
        ShadowToast.reset();
        tapChannel(screen, 0);
        // A lone minus sign as the offset is not a number either.
        fill(dialog(), "7", "177", "6", "-");
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(str(R.string.invalid_number), ShadowToast.getTextOfLatestToast());
        assertEquals(before, channels(screen));
    }

    @Test
    public void unsavedEditsStayWhenTheUserLeavesAndComesBack() {
        Activity screen = openPlan(2, "My plan", true, 3);
        add(screen, "61", "447", "6", "0");
        // Takes the latest screen through leaving and coming back, without destroying it.
        open.get(open.size() - 1).pause().stop().restart().start().resume();
        idle(1000); // time enough for a reload of the plan to come
        // The unsaved added channel is still in the grid.
        assertEquals("CH61 447.0 6.0 0.0 Delete", channels(screen).get(3));
    }

    @Test
    public void aFixedPlanOpenedOverAUserPlanLeavesItsChannelsDeletable() {
        Activity mine = openPlan(2, "My plan", true, 3);
        // A fixed plan screen opened on top of the user plan screen.
        openPlan(0, "Cable US", false, 10);
        // Every row of the user plan keeps its Delete button.
        assertTrue(channels(mine).stream().allMatch(row -> row.endsWith(" Delete")));
        deleteChannel(mine, 0);
        assertEquals(2, channels(mine).size());
    }

    @Test
    public void savingWithoutMeterBeforeThePlanLoadedShowsTheError() {
        meter.stop();
        // With no meter the plan never loads, so the wait is for an empty grid.
        Activity screen = openPlan(2, "My plan", true, 0);
        save(screen, R.string.error_saving_channel_plan);
    }

    // ---- helpers ----

    private Activity start(Class<? extends Activity> type, Intent intent) {
        // setup runs the screen through create, start and resume.
        ActivityController<? extends Activity> c = Robolectric.buildActivity(type, intent).setup();
        open.add(c);
        return c.get();
    }

    private Activity openList(int count) {
        Activity screen = start(ChannelPlansActivity.class, null);
        // Waits until the meter's plans fill the list.
        waitFor(() -> plans(screen).size() == count);
        return screen;
    }

    /** The plan screen with the extras ChannelPlansActivity passes. */
    private Activity openPlan(int plan, String name, boolean editable, int count) {
        // Here the host extra holds a URL rather than a bare address.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChannelPlanInfoActivity.class)
                .putExtra("host", "http://127.0.0.1/").putExtra("plan", plan)
                .putExtra("plan_name", name).putExtra("editable", editable);
        Activity screen = start(ChannelPlanInfoActivity.class, intent);
        // Waits until the meter's channels fill the grid.
        waitFor(() -> channels(screen).size() == count);
        return screen;
    }

    private static View row(AbsListView list, int i) {
        // Asks the adapter for row i with no view to reuse, so the row need not be on screen.
        return list.getAdapter().getView(i, null, list);
    }

    private static View rowOf(Activity screen, int i) {
        return row(screen.findViewById(R.id.channelPlanList), i);
    }

    /** Each row as "title type buttons", buttons "-" when there are none. */
    private static List<String> plans(Activity screen) {
        // Rows read as title, type and buttons, e.g. "Cable US fixed -".
        return rows(screen.findViewById(R.id.channelPlanList), R.id.channelPlanText, R.id.channelPlanDescription);
    }

    /** Each grid item as "title frequency bandwidth offset buttons". */
    private static List<String> channels(Activity screen) {
        return rows(screen.findViewById(R.id.channelList), R.id.channelText, R.id.valueFrequency, R.id.valueBw,
                R.id.valueOffset);
    }

    private static List<String> names(Activity screen) {
        // The first word of each row, e.g. "CH6".
        return channels(screen).stream().map(r -> r.split(" ")[0]).toList();
    }

    private static List<String> rows(AbsListView list, int... ids) {
        List<String> rows = new ArrayList<>();
        // A missing adapter gives an empty list, which a wait for zero rows relies on.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            View row = row(list, i);
            String text = "";
            // Each text gets a trailing space, so the buttons part follows after a space.
            for (int id : ids) text += ((TextView) row.findViewById(id)).getText() + " ";
            List<String> buttons = buttons(row).stream().map(v -> v.getText().toString()).toList();
            // E.g. "CH61 447.0 6.0 0.0 Delete" for a user channel, "... -" for a fixed one.
            rows.add(text + (buttons.isEmpty() ? "-" : String.join(" ", buttons)));
        }
        return rows;
    }

    /** The buttons shown in a row. */
    private static List<Button> buttons(View view) {
        List<Button> found = new ArrayList<>();
        // Only visible buttons count, so hidden actions such as a fixed row's Delete are left out.
        if (view instanceof Button && view.getVisibility() == View.VISIBLE) found.add((Button) view);
        // Walks the view tree depth-first, collecting buttons in layout order.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            found.addAll(buttons(((ViewGroup) view).getChildAt(i)));
        }
        return found;
    }

    private static Button button(View row, String text) {
        // Fails the test with an exception when the row has no visible button with this text.
        return buttons(row).stream().filter(v -> v.getText().toString().equals(text)).findFirst().get();
    }

    private static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Dialog buttons send their click through the main looper. */
    private static void press(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        // Runs the looper so the click's effects land before the next check.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String str(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    private static void rename(Activity screen, String name) {
        button(rowOf(screen, 2), "Edit").performClick();
        // The rename form's second child is the name field.
        ViewGroup form = (ViewGroup) shadowOf(dialog()).getView();
        ((EditText) form.getChildAt(1)).setText(name);
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
    }

    private static void search(Activity screen, String text, int count) {
        ((SearchView) screen.findViewById(R.id.searchChannel)).setQuery(text, false);
        waitFor(() -> channels(screen).size() == count);
    }

    private static void fill(AlertDialog dialog, String... values) {
        int[] ids = {R.id.channelEditDialog, R.id.frequencyEditDialog, R.id.bwEditDialog, R.id.videoOffsetEditDialog};
        // Fields in order: name, frequency, bandwidth and offset.
        for (int i = 0; i < 4; i++) ((EditText) dialog.findViewById(ids[i])).setText(values[i]);
    }

    private static void add(Activity screen, String name, String freq, String bw, String offset) {
        screen.findViewById(R.id.addChannel).performClick();
        // The title shows that the add dialog, not an edit dialog, is open.
        assertEquals(str(R.string.add_channel), shadowOf(dialog()).getTitle().toString());
        fill(dialog(), name, freq, bw, offset);
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
    }

    private static AlertDialog tapChannel(Activity screen, int i) {
        AbsListView grid = screen.findViewById(R.id.channelList);
        grid.performItemClick(row(grid, i), i, i);
        return dialog();
    }

    private static void deleteChannel(Activity screen, int i) {
        AbsListView grid = screen.findViewById(R.id.channelList);
        // Delete asks first, so the confirmation's positive button is pressed.
        row(grid, i).findViewById(R.id.deleteChannel).performClick();
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
    }

    private static void save(Activity screen, int toast) {
        // Cleared so a toast from earlier cannot satisfy the wait.
        ShadowToast.reset();
        screen.findViewById(R.id.saveChannelPlan).performClick();
        waitFor(() -> str(toast).equals(ShadowToast.getTextOfLatestToast()));
    }
}
