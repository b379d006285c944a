/*
 * Tests the quality profile list and the screen of one profile against the meter started by
 * MeterTest. The list waits for an exact row count, and its rows are read after a forced 800x2000
 * layout; edit, delete and copy go through the alert dialogs the rows and buttons open. The
 * profile screen opens with the extras its list passes. Each field is typed and then blurred to
 * run its range check, and a save is checked by opening the profile again. The controller field
 * holds the latest activity, so each test can tear it down.
 */
package com.elralor.H30Series;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Both classes replace Robolectric's own shadows, so TabHost and TabSpec run the framework code.
 */
@Config(shadows = {QualityProfilesTest.RealTabHost.class, QualityProfilesTest.RealTabSpec.class})
public class QualityProfilesTest extends MeterTest {

    /** ShadowTabHost adds no tab indicators: the real TabHost code runs instead. */
    @Implements(TabHost.class)
    public static class RealTabHost extends org.robolectric.shadows.ShadowViewGroup {
    }

    // With no shadowed methods, every TabSpec method runs its real code.
    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }

    // Set by openList and openProfile to the activity last built; stop() ends that one.
    private ActivityController<?> controller;

    // Waiting for the exact count means each test names how many profiles it expects; any other
    // count runs into the 10 s limit.
    private ListView openList(int count) {
        controller = Robolectric.buildActivity(QualityProfilesActivity.class).setup();
        ListView list = ((Activity) controller.get()).findViewById(R.id.profileListView);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == count);
        return list;
    }

    private static View row(ListView list, int i) {
        // Measuring and laying out the list at 800x2000 px makes it create its row views, so
        // getChildAt(i) returns the real row; doing this on every call picks up adapter changes.
        list.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 800, 2000);
        return list.getChildAt(i);
    }

    private static String str(View v) {
        return ((TextView) v).getText().toString();
    }

    private static String title(ListView list, int i) {
        return str(row(list, i).findViewById(R.id.profileTitle));
    }

    private static ViewGroup buttons(ListView list, int i) {
        // Holds Edit and Delete for user profiles and nothing for fixed ones.
        return row(list, i).findViewById(R.id.buttonLayout);
    }

    private static void click(int which) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle(); // the dialog posts its button's action
    }

    private void rename(ListView list, String name, String shortName) {
        // Taps Edit on row 2, the user profile.
        buttons(list, 2).getChildAt(0).performClick();
        ViewGroup form = (ViewGroup) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        ((EditText) form.getChildAt(1)).setText(name);
        ((EditText) form.getChildAt(3)).setText(shortName);
        click(DialogInterface.BUTTON_POSITIVE);
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    private void stop() {
        controller.pause().stop().destroy();
    }

    @Test
    public void listShowsFixedAndUserProfilesWithEditAndDeleteOnUserOnes() {
        ListView list = openList(3);
        assertEquals("Standard", title(list, 0));
        assertEquals("fixed", str(row(list, 1).findViewById(R.id.profileType)));
        assertEquals("My profile", title(list, 2));
        // Fixed profiles get no buttons.
        assertEquals(0, buttons(list, 0).getChildCount());
        assertEquals(0, buttons(list, 1).getChildCount());
        assertEquals("Edit", str(buttons(list, 2).getChildAt(0)));
        assertEquals("Delete", str(buttons(list, 2).getChildAt(1)));
        stop();
    }

    @Test
    public void renameShowsAndKeepsTheNewName() {
        ListView list = openList(3);
        // The name holds an ampersand, and a list opened again must show it unchanged.
        rename(list, "Roof & mast", "ROOF");
        assertEquals("Roof & mast", title(list, 2));
        stop();
        assertEquals("Roof & mast", title(openList(3), 2));
        stop();
    }

    @Test
    public void renameWithAnEmptyNameShowsItsToastAndKeepsTheName() {
        ListView list = openList(3);
        rename(list, "", "ROOF");
        // The empty name is refused, and the old title stays.
        assertEquals("The name cannot be empty", toast());
        assertEquals("My profile", title(list, 2));
        stop();
    }

    @Test
    public void deleteAsksFirstAndRemovesTheProfile() {
        ListView list = openList(3);
        buttons(list, 2).getChildAt(1).performClick();
        assertEquals("Do you want to delete this profile?",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        click(DialogInterface.BUTTON_POSITIVE);
        // The row goes only after the meter answers, so the test waits for the count.
        waitFor(() -> list.getAdapter().getCount() == 2);
        stop();
        // With My profile gone, the list has 2 rows and row 1 is Strict.
        assertEquals("Strict", title(openList(2), 1));
        stop();
    }

    @Test
    public void withoutConfirmationsDeleteRunsAtOnceAndAFailedOneKeepsTheRow() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("confirmation_delete", false).commit();
        ListView list = openList(3);
        // The meter stops after the list has loaded, so the delete request fails.
        meter.stop();
        buttons(list, 2).getChildAt(1).performClick();
        // The first dialog shown is the progress one, with no question before it.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog); // no question
        waitFor(() -> "The profile could not be deleted".equals(toast()));
        assertEquals("My profile", title(list, 2));
        stop();
    }

    @Test
    public void newCopiesTheChosenProfile() {
        ListView list = openList(3);
        ((Activity) controller.get()).findViewById(R.id.newProfile).performClick();
        // The new-profile dialog's view is a spinner of profiles to copy from.
        Spinner spinner = (Spinner) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        assertEquals("Strict", spinner.getAdapter().getItem(1));
        spinner.setSelection(1);
        click(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> {
            // idleFor moves the looper clock on by 500 ms at each check, so delayed posts of the
            // copy also run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            return list.getAdapter().getCount() == 4;
        });
        assertEquals("Strict (copy)", title(list, 3));
        // The copy is a user profile with both buttons.
        assertEquals(2, buttons(list, 3).getChildCount());
        stop();
    }

    @Test
    public void withNoMeterTheListShowsNoContent() {
        meter.stop();
        controller = Robolectric.buildActivity(QualityProfilesActivity.class).setup();
        View noContent = ((Activity) controller.get()).findViewById(R.id.noContent);
        // With no reply from the meter, the empty note shows.
        waitFor(() -> noContent.getVisibility() == View.VISIBLE);
        stop();
    }

    // ---- profile screen ----

    private Activity openProfile(int id, String name, boolean editable) {
        // Opens ProfileInfoActivity with the extras the list passes, then waits for the digital
        // tilt units, which the load fills in.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProfileInfoActivity.class)
                .putExtra("host", "http://127.0.0.1/").putExtra("profile", id)
                .putExtra("profile_name", name).putExtra("editable", editable);
        controller = Robolectric.buildActivity(ProfileInfoActivity.class, intent).setup();
        Activity a = (Activity) controller.get();
        waitFor(() -> text(a, R.id.tiltDigUnits).length() > 0);
        return a;
    }

    private static String text(Activity a, int id) {
        return str(a.findViewById(id));
    }

    /** Types a value and leaves the field, which runs the screen's check. */
    private static void type(Activity a, int id, String value) {
        EditText field = a.findViewById(id);
        field.setText(value);
        // Calling the focus listener with false acts as leaving the field.
        field.getOnFocusChangeListener().onFocusChange(field, false);
    }

    // Sends a down, a midway move and an up at y 100 over 40 ms, so 600 to 100 is a left swipe
    // that passes x 350.
    private static void swipe(View view, float fromX, float toX) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 100, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 100, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, toX, 100, 0));
    }

    @Test
    public void fixedProfileShowsBothTabsReadOnlyAndSwipesBetweenThem() {
        Activity a = openProfile(0, "Standard", false);
        assertEquals("Standard", text(a, R.id.profileInfo));
        assertEquals("dBmV", text(a, R.id.levelUnits));
        assertEquals("0.0", text(a, R.id.minLevelPicker));
        assertEquals("20.0", text(a, R.id.maxLevelPicker));
        assertEquals("%", text(a, R.id.humUnits));
        assertEquals("-15.0", text(a, R.id.minPowerPicker));
        assertEquals("BER", text(a, R.id.berUnits));
        assertEquals("1.0E-8", text(a, R.id.minBerPicker));
        assertEquals("30.0", text(a, R.id.minMerPicker));
        for (int bar : new int[]{R.id.barLevel, R.id.barHum, R.id.barPower, R.id.barTiltDig}) {
            // Each bar container holds exactly one child.
            assertEquals(1, ((ViewGroup) a.findViewById(bar)).getChildCount());
        }
        assertEquals(View.GONE, a.findViewById(R.id.saveProfileButton).getVisibility());
        // A fixed profile hides Save and disables its fields.
        assertFalse(a.findViewById(R.id.maxLevelPicker).isEnabled());

        TabHost tabs = a.findViewById(R.id.tabHost);
        // A left swipe on the analog tab goes to tab 1, and a right swipe on the digital tab goes
        // back to 0.
        swipe(a.findViewById(R.id.analogLayout), 600, 100);
        assertEquals(1, tabs.getCurrentTab());
        swipe(a.findViewById(R.id.digitalLayout), 100, 600);
        assertEquals(0, tabs.getCurrentTab());
        stop();
    }

    @Test
    public void outOfRangeValuesArePutBackWithTheirToast() {
        Activity a = openProfile(2, "My profile", true); // level -2.0 .. 22.0, tolerance 3.0
        // 21 is above 22.0 minus 3.0, so the minimum is put back to that limit, 19.0.
        type(a, R.id.minLevelPicker, "21");
        assertEquals("The minimum level cannot be greater than the maximum minus the tolerance",
                toast());
        assertEquals("19.0", text(a, R.id.minLevelPicker));
        // With the minimum now 19.0, 10 is below 19.0 plus 3.0, so the maximum goes back to 22.0.
        type(a, R.id.maxLevelPicker, "10");
        assertEquals("The maximum level cannot be less than the minimum plus the tolerance", toast());
        assertEquals("22.0", text(a, R.id.maxLevelPicker));
        type(a, R.id.toleranceCnPicker, "50"); // min C/N 43.0
        assertEquals("The C/N tolerance cannot be greater than the minimum C/N", toast());
        // A refused tolerance is reset to 0.
        assertEquals("0", text(a, R.id.toleranceCnPicker));
        type(a, R.id.tolerancePowerPicker, "16"); // power -15.0 .. 15.0: two bands of 16 do not fit
        assertEquals("The power tolerance is too large", toast());
        assertEquals("0", text(a, R.id.tolerancePowerPicker));
        // Clearing the toasts lets assertNull show that the accepted value raised none.
        ShadowToast.reset();
        type(a, R.id.maxLevelPicker, "30");
        assertNull(toast());
        // An accepted value keeps its text as typed, not reformatted to 30.0.
        assertEquals("30", text(a, R.id.maxLevelPicker));
        stop();
    }

    @Test
    public void aClearedOrHalfTypedValueIsLeftAsItIsUntilItIsANumber() {
        Activity a = openProfile(2, "My profile", true);
        // An empty maximum is no number, so it is neither checked nor put back.
        type(a, R.id.maxLevelPicker, "");
        type(a, R.id.minLevelPicker, "5"); // checked against the cleared maximum
        // A lone minus sign or dot stays in the field with no toast.
        type(a, R.id.toleranceCnPicker, "-");
        type(a, R.id.minMerPicker, ".");
        assertNull(toast());
        assertEquals("5", text(a, R.id.minLevelPicker));
        assertEquals("-", text(a, R.id.toleranceCnPicker));
        // Against minimum 5 and tolerance 3, 6 is below 8, so the maximum becomes 5 plus 3, 8.0,
        // not its old 22.0.
        type(a, R.id.maxLevelPicker, "6");
        assertEquals("The maximum level cannot be less than the minimum plus the tolerance", toast());
        assertEquals("8.0", text(a, R.id.maxLevelPicker));
        stop();
    }

    @Test
    public void aProfileLoadedAgainAfterAStopKeepsOneBarEach() {
        Activity a = openProfile(2, "My profile", true);
        ((TextView) a.findViewById(R.id.tiltDigUnits)).setText(""); // the reload sets it again
        controller.pause().stop().restart().resume(); // restart() starts it again
        waitFor(() -> text(a, R.id.tiltDigUnits).length() > 0);
        for (int bar : new int[]{R.id.barLevel, R.id.barCn, R.id.barVa, R.id.barTilt, R.id.barCso, R.id.barCtb,
                R.id.barHum, R.id.barPower, R.id.barCnDig, R.id.barMer, R.id.barTiltDig}) {
            // Each of the eleven bar containers still holds exactly one child after the second
            // load.
            assertEquals(1, ((ViewGroup) a.findViewById(bar)).getChildCount());
        }
        stop();
    }

    @Test
    public void saveShowsItsToastAndTheValuesComeBack() {
        Activity a = openProfile(2, "My profile", true);
        type(a, R.id.toleranceLevelPicker, "11"); // level -2.0 .. 22.0: two bands of 11 fit
        // Blurring a field that holds its own value raises no toast.
        type(a, R.id.tolerancePowerPicker, text(a, R.id.tolerancePowerPicker)); // left as it is
        assertNull(toast());
        type(a, R.id.maxLevelPicker, "25.5");
        type(a, R.id.minMerPicker, "32.0");
        a.findViewById(R.id.saveProfileButton).performClick();
        // The save waits for the meter's reply and then its toast.
        waitFor(() -> "Profile saved".equals(toast()));
        stop();
        // A new screen reads the profile back from the meter.
        a = openProfile(2, "My profile", true);
        // Typed values come back with one decimal, and untouched ones keep their earlier values.
        assertEquals("25.5", text(a, R.id.maxLevelPicker));
        assertEquals("11.0", text(a, R.id.toleranceLevelPicker));
        assertEquals("3.0", text(a, R.id.tolerancePowerPicker));
        assertEquals("32.0", text(a, R.id.minMerPicker));
        assertEquals("1.0E-8", text(a, R.id.minBerPicker));
        stop();
    }

    @Test
    public void saveWithNoMeterShowsTheNotSavedToast() {
        Activity a = openProfile(2, "My profile", true);
        // The meter stops after the profile has loaded, so only the save fails.
        meter.stop();
        a.findViewById(R.id.saveProfileButton).performClick();
        waitFor(() -> "The profile could not be saved".equals(toast()));
        stop();
    }

    @Test
    public void infoShowsThePicture() {
        Activity a = openProfile(0, "Standard", false);
        a.findViewById(R.id.infoButton).performClick();
        View layout = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        // The info dialog shows layout_root, whose first child is an image with a drawable.
        assertEquals(R.id.layout_root, layout.getId());
        assertNotNull(((ImageView) ((ViewGroup) layout).getChildAt(0)).getDrawable());
        stop();
    }
}
