package com.elralor.H30Series;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.graphics.*;
import android.os.*;
import android.preference.PreferenceManager;
import android.view.*;
import android.widget.*;

import java.io.File;
import java.nio.file.Files;
import java.util.*;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.*;

/**
 * Native graphics make draw() and PNG compression produce real pixels, which greenBars and the
 * saved-image checks read.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DatalogsTest extends MeterTest {

    @Test
    public void listsEachDatalogWithItsDescription() {
        // Each entry is the file name and its description joined by texts(), in the order the list
        // adapter holds them.
        assertEquals(List.of("LOG001.xml Street cabinet", "LOG002.xml Home outlet"), datalogs(openDatalogs()));
    }

    @Test
    public void editChangesTheDescriptionEvenToEmptyAndTheListReadAgainShowsIt() {
        // Both values run in one test, so the second round starts with LOG002's description
        // already emptied by the first; the second value holds an ampersand, a character that XML
        // text must escape.
        for (String description : new String[]{"", "Pole 7 & tap"}) {
            Activity a = openDatalogs();
            row(a, R.id.datalogList, 1).findViewById(R.id.editDatalog).performClick();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            ((EditText) shadowOf(dialog).getView()).setText(description);
            press(dialog, BUTTON_POSITIVE);
            // The open list shows the change at once; with an empty description texts() still adds
            // the separator, giving "LOG002.xml ".
            assertEquals("LOG002.xml " + description, datalogs(a).get(1));
            // A freshly opened screen reads the list again, so this shows the new description was
            // kept and not only drawn.
            assertEquals(List.of("LOG001.xml Street cabinet", "LOG002.xml " + description),
                    datalogs(openDatalogs()));
        }
    }

    @Test
    public void deleteAsksFirstWhileConfirmationsAreOn() {
        Activity a = openDatalogs();
        // Negative comes first: its question must leave both rows, which the size check in the
        // second round proves before Positive deletes row 0.
        for (int button : new int[]{BUTTON_NEGATIVE, BUTTON_POSITIVE}) {
            row(a, R.id.datalogList, 0).findViewById(R.id.deleteDatalog).performClick();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("Do you want to delete this datalog?", shadowOf(dialog).getMessage().toString());
            assertEquals(2, datalogs(a).size());
            press(dialog, button);
        }
        // Row 0, LOG001, is gone both from the open list and from a list read again.
        assertEquals(List.of("LOG002.xml Home outlet"), datalogs(a));
        assertEquals(List.of("LOG002.xml Home outlet"), datalogs(openDatalogs()));
    }

    @Test
    public void deleteDoesNotAskWhileConfirmationsAreOff() {
        // commit() writes the setting synchronously, so the screen opened next already reads
        // confirmations as off.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("confirmation_delete", false).commit();
        Activity a = openDatalogs();
        // Counting the shown dialogs before and after the tap shows that no question appeared.
        int dialogs = ShadowDialog.getShownDialogs().size();
        row(a, R.id.datalogList, 1).findViewById(R.id.deleteDatalog).performClick();
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
        assertEquals(List.of("LOG001.xml Street cabinet"), datalogs(openDatalogs()));
    }

    @Test
    public void deleteAllEmptiesTheMeterAfterItsQuestionAndTheEmptyNoteShows() {
        Activity a = openDatalogs();
        // On a fresh list, this button's question is about all datalogs.
        a.findViewById(R.id.deleteSelected).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Do you want to delete all datalogs?", shadowOf(dialog).getMessage().toString());
        press(dialog, BUTTON_POSITIVE);
        assertEquals(0, datalogs(a).size());

        Activity again = openDatalogs();
        // The list read again is empty, so it shows its empty note instead of rows.
        assertEquals(View.VISIBLE, again.findViewById(R.id.noContent).getVisibility());
        again.findViewById(R.id.deleteSelected).performClick(); // nothing left to select
        assertEquals("No items selected", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void openingADatalogListsItsChannelsWithValuesAndMarks() {
        Activity a = openDatalogs();
        ((ListView) a.findViewById(R.id.datalogList)).performItemClick(row(a, R.id.datalogList, 0), 0, 0);
        Intent opened = shadowOf(a).getNextStartedActivity();
        assertEquals("http://127.0.0.1/", opened.getStringExtra("host"));
        Activity log = openDatalog(opened);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < ((ListView) log.findViewById(R.id.channelList)).getCount(); i++) {
            View r = row(log, R.id.channelList, i);
            // List rows have no separate units view, so params gets null units and the units sit
            // in the value text, as in "Level: 14.4 dBmV".
            rows.add(texts(r, R.id.name, R.id.type, R.id.plan, R.id.frequency)
                    + params(r, "parameter", "valueDatalog", null, "iconDatalog"));
        }
        // Marks are drawable entry names (ok, warning, ko); a row lists only the parameters whose
        // labels are visible and non-empty, so analog and digital channels show different counts.
        assertEquals(List.of(
                "CH2 ANALOG Cable US 55.25 MHz | Level: 14.4 dBmV ok | Audio: 5.9 dBmV ok | V/A: 8.5 dB ok"
                        + " | C/N: 44.6 dB warning",
                "CH95 DIGITAL Cable US 93.00 MHz | Power: -0.4 dBmV ok | C/N: 36.4 dB ok | MER: 34.8 dB ok"
                        + " | PreBER: 3.5E-7 warning | PostBER: <1.0E-8 ok",
                "CH135 DIGITAL Cable US 867.00 MHz | Power: -20.4 dBmV ko | C/N: 16.4 dB ko",
                "CH21 DIGITAL Cable EU 474.00 MHz | Power: -1.3 dBmV ok | C/N: 35.8 dB ok | MER: 34.1 dB ok"
                        + " | CBER: 2.5E-7 warning"), rows);
    }

    @Test
    public void sendButtonOffersTheXmlByMail() {
        // Built directly with logIntent, skipping the list screen.
        Activity log = openDatalog(logIntent("LOG002.xml"));
        log.findViewById(R.id.sendXML).performClick();
        Intent chooser = shadowOf(log).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The mail intent travels inside the chooser as its EXTRA_INTENT.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        String xml = mail.getStringExtra(Intent.EXTRA_TEXT);
        // The XML itself is the failure message, so a mismatch shows the full text sent.
        assertTrue(xml, xml.startsWith("<?xml") && xml.contains("Home outlet") && xml.endsWith("</datalog>\n"));
    }

    @Test
    public void aDatalogTheMeterNoLongerHoldsShowsTheEmptyNote() {
        // LOG009.xml is not among the meter's datalogs, so loading yields no channels.
        Activity log = openDatalog(logIntent("LOG009.xml"));
        assertEquals(View.VISIBLE, log.findViewById(R.id.noContent).getVisibility());
    }

    @Test
    public void tappedChannelShowsItsMeterScreenWithValuesMarksAndBarsInsideItsWindow() {
        // setQualifiers keeps the phone configuration for the rest of the test, so the CH135 check
        // after the loop also runs on it.
        for (String phone : new String[]{null, "w360dp-h640dp-xxhdpi"}) { // the start screen, a 1080x1920 phone
            if (phone != null) {
                RuntimeEnvironment.setQualifiers(phone);
            }
            View digital = showChannel(1);
            // On this screen units are a separate view; BER values have empty units, so " " plus
            // empty units plus " " before the mark gives the double space.
            assertEquals("CH95 93.00 MHz Cable US Standard | Power -0.4 dBmV ok | C/N 36.4 dB ok | MER 34.8 dB ok"
                    + " | PreBER 3.5E-7  warning | PostBER <1.0E-8  ok", screenText(digital));
            // A digital screen draws one bar column, with 9 green bars for CH95; the analog one
            // draws two columns, 11 and 10.
            assertArrayEquals(new int[]{9}, greenBars(digital));
            View analog = showChannel(0);
            assertEquals("CH2 55.25 MHz Cable US Standard | Video 14.4 dBmV ok | Audio 5.9 dBmV ok | V/A 8.5 dB ok"
                    + " | C/N 44.6 dB warning", screenText(analog));
            assertArrayEquals(new int[]{11, 10}, greenBars(analog));
        }
        assertEquals("CH135 867.00 MHz Cable US Standard | Power -20.4 dBmV ko | C/N 16.4 dB ko",
                screenText(showChannel(2)));
    }

    @Test
    public void backFromTheChannelScreenClosesItAndItsActivity() {
        showChannel(1);
        // showChannel leaves the channel dialog as the latest one shown.
        Dialog d = ShadowDialog.getLatestDialog();
        d.onBackPressed();
        // idle(0) still runs the looper once, so the dismissal and finish that back posts take
        // effect.
        idle(0);
        assertFalse(d.isShowing());
        // Closing the dialog also finishes the activity that owns it.
        assertTrue(d.getOwnerActivity().isFinishing());
    }

    @Test
    public void saveButtonWritesThePngToExternalStorage() throws Exception {
        View screen = showChannel(1);
        // With storage reported removed the save cannot succeed; in both rounds the save button's
        // question is answered with its negative button, and the outcome toast follows.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        screen.findViewById(R.id.savePNG).performClick();
        press(ShadowAlertDialog.getLatestAlertDialog(), BUTTON_NEGATIVE);
        assertEquals("Image not saved: external storage is not available", ShadowToast.getTextOfLatestToast());
        // After a save attempt the button hides itself, so the second round must bring it back
        // first.
        assertEquals(View.GONE, screen.findViewById(R.id.savePNG).getVisibility());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        screen.performClick(); // a tap on the screen brings the button back
        screen.findViewById(R.id.savePNG).performClick();
        press(ShadowAlertDialog.getLatestAlertDialog(), BUTTON_NEGATIVE);
        // Images go into an h30app folder under external storage, named from the datalog and the
        // channel, here LOG001_CH95.png.
        File dir = new File(Environment.getExternalStorageDirectory(), "h30app");
        assertEquals("Image saved in: " + dir.getAbsolutePath(), ShadowToast.getTextOfLatestToast());
        byte[] png = Files.readAllBytes(new File(dir, "LOG001_CH95.png").toPath());
        // Bytes 1 to 3 of every PNG file's signature are the ASCII letters PNG.
        assertEquals("PNG", new String(png, 1, 3, "US-ASCII"));
        Bitmap saved = BitmapFactory.decodeByteArray(png, 0, png.length); // the screen as the window shows it
        // The image has the screen view's own pixel size, not the window's.
        assertEquals(screen.getWidth() + "x" + screen.getHeight(), saved.getWidth() + "x" + saved.getHeight());
    }

    @Test
    public void parserKeepsTheChannelsReadBeforeABrokenDocument() {
        // The input ends mid-tag inside a second channel, and the first channel has no frequency
        // and a non-numeric bars value.
        List<ChannelLog> logs = DatalogXMLParser.parseXML("<datalog><channel name=\"9\" type=\"DIGITAL\"><digital>"
                + "<power value=\"1.0 dBmV\" check=\"pass\" bars=\"x\"/></digital></channel><channel name=\"10\"><ana");
        // Only the complete first channel survives the broken second one; the missing frequency
        // reads as an empty string and the unreadable bars as 0.
        assertEquals(1, logs.size());
        assertEquals("9", logs.get(0).getName());
        assertEquals("", logs.get(0).getFrequency());
        assertEquals(0, logs.get(0).getDigitalInfo().getPower().getBars());
    }

    /**
     * Opens the datalog list and waits until the background load has filled rows or shown the
     * empty note.
     */
    private static Activity openDatalogs() {
        Activity a = Robolectric.buildActivity(DatalogsActivity.class).setup().get();
        waitFor(() -> datalogs(a).size() > 0 || a.findViewById(R.id.noContent).getVisibility() == View.VISIBLE);
        return a;
    }

    /**
     * Starts the channel list directly, with the host already in the URL form that the list screen
     * passes on.
     */
    private static Intent logIntent(String file) {
        return new Intent(RuntimeEnvironment.getApplication(), DatalogChannelListActivity.class)
                .putExtra("host", "http://127.0.0.1/").putExtra("datalog", file);
    }

    /**
     * Opens one datalog's channel list and waits until it has an adapter or shows its empty note.
     */
    private static Activity openDatalog(Intent intent) {
        Activity a = Robolectric.buildActivity(DatalogChannelListActivity.class, intent).setup().get();
        waitFor(() -> ((ListView) a.findViewById(R.id.channelList)).getAdapter() != null
                || a.findViewById(R.id.noContent).getVisibility() == View.VISIBLE);
        return a;
    }

    // Taps a channel of LOG001 and opens what it starts, the intent parcelled as Android delivers it
    private static View showChannel(int position) {
        Activity log = openDatalog(logIntent("LOG001.xml"));
        ((ListView) log.findViewById(R.id.channelList)).performItemClick(row(log, R.id.channelList, position),
                position, position);
        // Writing the started intent to a Parcel and reading it back sends every extra through
        // parcelling, so the info screen sees only what survives that trip.
        Parcel p = Parcel.obtain();
        shadowOf(log).getNextStartedActivity().writeToParcel(p, 0);
        // Reading must start from position 0, where the write began.
        p.setDataPosition(0);
        Intent sent = Intent.CREATOR.createFromParcel(p);
        assertEquals(DatalogInfoActivity.class.getName(), sent.getComponent().getClassName());
        DatalogInfoActivity info = Robolectric.buildActivity(DatalogInfoActivity.class, sent).setup().get();
        // Lets the fragment that holds the channel screen show its dialog.
        idle(0);
        // The screen is a dialog fragment added under the tag "channel".
        Dialog d = ((ChannelInfoScreenFragment) info.getSupportFragmentManager().findFragmentByTag("channel"))
                .getDialog();
        assertTrue(d.isShowing());
        return d.findViewById(R.id.screenLayout);
    }

    /** Asserts that the view lies inside the screen and the screen inside its window, its text whole on a line. */
    private static void assertShown(View screen, View v) {
        // Both locations are window-relative, so the view, the screen and the root view's size
        // compare in one frame.
        int[] at = new int[2], top = new int[2];
        v.getLocationInWindow(at);
        screen.getLocationInWindow(top);
        Rect window = new Rect(0, 0, screen.getRootView().getWidth(), screen.getRootView().getHeight());
        Rect inScreen = new Rect(top[0], top[1], top[0] + screen.getWidth(), top[1] + screen.getHeight());
        Rect r = new Rect(at[0], at[1], at[0] + v.getWidth(), at[1] + v.getHeight());
        // An empty rect also fails, so a view measured to zero size counts as not shown.
        assertTrue(r + " in " + inScreen, !r.isEmpty() && inScreen.contains(r) && window.contains(inScreen));
        if (v instanceof TextView) {
            // The first layout line ending at the text's length means nothing wrapped: a
            // 5-character label must end that line at 5.
            assertEquals(((TextView) v).length(), ((TextView) v).getLayout().getLineEnd(0));
        }
    }

    private static String screenText(View v) {
        // Every visible part of the five parameter slots must lie inside the screen before the
        // text is read; text views with no text are skipped, while image views are checked
        // whenever visible.
        for (int n = 1; n <= 5; n++) {
            for (String part : new String[]{"param", "value", "units", "icon"}) {
                View shown = v.findViewById(id(part + n));
                if (shown.getVisibility() == View.VISIBLE && !(shown instanceof TextView && ((TextView) shown).length() == 0)) {
                    assertShown(v, shown);
                }
            }
        }
        // The header comes first, such as "CH95 93.00 MHz Cable US Standard", then one " | " part
        // per shown parameter.
        return texts(v, R.id.textChannel, R.id.frequency, R.id.channelPlan, R.id.profile)
                + params(v, "param", "value", "units", "icon");
    }

    /**
     * Builds " | label value[ units] mark" for each of slots 1 to 5 whose label is non-empty and
     * visible in a visible row, leaving units out when null; ids are found by name, so param
     * "parameter" with n 3 looks up parameter3.
     */
    private static String params(View root, String param, String value, String units, String icon) {
        StringBuilder s = new StringBuilder();
        for (int n = 1; n <= 5; n++) {
            TextView label = root.findViewById(id(param + n));
            if (label.getVisibility() == View.VISIBLE && ((View) label.getParent()).getVisibility() == View.VISIBLE
                    && label.getText().length() > 0) {
                s.append(" | ").append(label.getText()).append(' ').append(texts(root, id(value + n)))
                        .append(units == null ? "" : " " + texts(root, id(units + n))).append(' ')
                        .append(mark(root.findViewById(id(icon + n))));
            }
        }
        return s.toString();
    }

    /**
     * Looks up a view id by its resource name in the app's package.
     */
    private static int id(String name) {
        return RuntimeEnvironment.getApplication().getResources().getIdentifier(name, "id", "com.elralor.H30Series");
    }

    // Draws the screen's bar graph as its window lays it out and counts the green bars in each column
    private static int[] greenBars(View screen) {
        // The graph is the first child of the draw container.
        View graph = ((ViewGroup) screen.findViewById(R.id.draw)).getChildAt(0);
        assertShown(screen, graph);
        assertShown(screen, screen.findViewById(R.id.savePNG));
        int w = graph.getWidth(), h = graph.getHeight();
        // Draws the laid-out graph into an ARGB bitmap so its pixels can be read.
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        graph.draw(new Canvas(b));
        // An AnalogView graph has two bar columns; any other view has one.
        int[] counts = new int[graph.getClass().getSimpleName().equals("AnalogView") ? 2 : 1];
        for (int c = 0; c < counts.length; c++) {
            // Each column is sampled down its centre, x = w(2c+1)/(2n): with w 300 and two
            // columns, x is 75 and 225; y starts at 1 so the pixel above always exists.
            for (int y = 1, x = w * (2 * c + 1) / (2 * counts.length); y < h; y++) {
                // A green pixel under a non-green one starts a bar, so each green run between gaps
                // counts once.
                counts[c] += b.getPixel(x, y) == Color.GREEN && b.getPixel(x, y - 1) != Color.GREEN ? 1 : 0;
            }
        }
        return counts;
    }

    /**
     * Clicks a dialog button and runs the looper so the action the dialog posts happens before the
     * test goes on.
     */
    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        idle(0);
    }

    /**
     * Reads every row of the datalog list as "file description".
     */
    private static List<String> datalogs(Activity a) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < ((ListView) a.findViewById(R.id.datalogList)).getAdapter().getCount(); i++) {
            out.add(texts(row(a, R.id.datalogList, i), R.id.datalogText, R.id.datalogDescription));
        }
        return out;
    }

    /**
     * Builds row i fresh from the adapter with no recycled view, so it works whether or not the
     * list has laid out its children.
     */
    private static View row(Activity a, int listId, int i) {
        ListView list = a.findViewById(listId);
        return list.getAdapter().getView(i, null, list);
    }

    /**
     * Joins the texts with one space, added only once something is written: "" and "x" give "x",
     * while "LOG002.xml" and "" give "LOG002.xml ".
     */
    private static String texts(View v, int... ids) {
        StringBuilder s = new StringBuilder();
        for (int id : ids) {
            s.append(s.length() > 0 ? " " : "").append(((TextView) v.findViewById(id)).getText());
        }
        return s.toString();
    }

    /**
     * Returns the resource entry name of the drawable the icon was created from, such as ok,
     * warning or ko.
     */
    private static String mark(View icon) {
        int res = shadowOf(((ImageView) icon).getDrawable()).getCreatedFromResId();
        return icon.getResources().getResourceEntryName(res);
    }
}
