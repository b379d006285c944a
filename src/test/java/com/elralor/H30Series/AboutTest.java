/*
 * Robolectric tests of AboutActivity against the `meter` set up by MeterTest. The first test
 * checks the seven fields against fixed values and taps each of the three links to check the URL
 * it opens. The second test stops `meter` before the screen opens and expects every field to say
 * "NO CONTENT". Each test ends the activity's lifecycle itself.
 */
package com.elralor.H30Series;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class AboutTest extends MeterTest {

    /**
     * The views of the seven fields, in the same order as the expected values in each test.
     */
    private static final int[] FIELDS = {R.id.productSN, R.id.mainboardSN, R.id.keyboardSN, R.id.supplyboardSN,
            R.id.mac, R.id.softwareVersion, R.id.zone};

    @Test
    public void showsWhatTheMeterHoldsAndThreeLinks() {
        ActivityController<AboutActivity> controller = Robolectric.buildActivity(AboutActivity.class).setup();
        Activity about = controller.get();
        String[] expected = {"SN0001234", "MB0005678", "KB0009012", "PS0003456", "00:1A:2B:3C:4D:5E", "1.30", "Zone 1"};
        // The fields are compared only after every one of them shows some text, so a field still
        // empty cannot fail the comparison early.
        waitFor(() -> Arrays.stream(FIELDS).allMatch(id -> text(about, id).length() > 0));
        for (int i = 0; i < FIELDS.length; i++) {
            assertEquals(expected[i], text(about, FIELDS[i]));
        }
        // Each row holds the link's view, the string it must show and the string holding the URL
        // it must open.
        int[][] links = {{R.id.h30microsite, R.string.h30microsite, R.string.url_h30microsite},
                {R.id.quickguide, R.string.quick_guide, R.string.url_quick_guide},
                {R.id.usermanual, R.string.user_manual, R.string.url_user_manual}};
        for (int[] link : links) {
            TextView view = about.findViewById(link[0]);
            Spanned shown = (Spanned) view.getText();
            assertEquals(about.getString(link[1]), shown.toString());
            // The first URLSpan of the text gets the click, which starts an activity; its intent's
            // data must be the link's URL.
            shown.getSpans(0, shown.length(), URLSpan.class)[0].onClick(view); // a tap on the link
            assertEquals(about.getString(link[2]), shadowOf(about).getNextStartedActivity().getDataString());
        }
        controller.pause().stop().destroy();
    }

    @Test
    public void withNoMeterReachableFieldsSayNoContent() {
        meter.stop();
        ActivityController<AboutActivity> controller = Robolectric.buildActivity(AboutActivity.class).setup();
        Activity about = controller.get();
        for (int id : FIELDS) {
            // Each field is waited on by itself, because fields may fill in at different times.
            waitFor(() -> text(about, id).equals("NO CONTENT"));
        }
        controller.pause().stop().destroy();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
