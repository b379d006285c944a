/*
 * Robolectric tests of AnalyzerActivity against the `meter` of MeterTest. open() starts the screen
 * and waits until the spectrum view is laid out. close() ends it and also runs after each test.
 * The tests read the labels and marks, draw the spectrum into bitmaps and scan their pixels and
 * written texts, drive the ruler, pinches and swipes with touch events they build, check the
 * intents started by the change buttons, and check versionCompare and the remote mode chosen from
 * the stored meter version.
 */
package com.elralor.H30Series;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * Native graphics make Canvas put real pixels in the bitmaps, which the pixel scans below depend
 * on.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AnalyzerTest extends MeterTest {

    private ActivityController<AnalyzerActivity> controller;
    private AnalyzerActivity screen;

    /** Opens the analyzer as the home screen does and waits for the first spectrum to be drawn. */
    private void open() {
        controller = Robolectric.buildActivity(AnalyzerActivity.class).setup();
        screen = controller.get();
        // The spectrum is taken as drawn once the span label ends in "MHz" and the draw area holds
        // exactly one child with a nonzero width.
        waitFor(() -> text(R.id.span).endsWith("MHz") && draw().getChildCount() == 1
                && draw().getChildAt(0).getWidth() > 0);
    }

    @After
    public void close() {
        if (controller != null) {
            controller.pause().stop().destroy();
            controller = null;
        }
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private LinearLayout draw() {
        return screen.findViewById(R.id.draw);
    }

    private View spectrum() {
        return draw().getChildAt(0);
    }

    private int mark(int icon) {
        // Gives the resource id the icon's drawable was made from, so it can be compared with
        // R.drawable.ok or R.drawable.ko.
        return shadowOf(((ImageView) screen.findViewById(icon)).getDrawable()).getCreatedFromResId();
    }

    /** Draws the spectrum view into a bitmap and returns the texts it wrote; pixels go to the bitmap. */
    private List<String> drawnTexts(Bitmap bitmap) {
        List<String> texts = new ArrayList<>();
        // drawText is overridden to record each string and still draw it, so the same pass yields
        // both texts and pixels.
        spectrum().draw(new Canvas(bitmap) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                texts.add(text);
                super.drawText(text, x, y, paint);
            }
        });
        return texts;
    }

    /** Two fingers moving from apart to close together along a line at height y. */
    private static void pinchIn(View view, float y) {
        long t = SystemClock.uptimeMillis();
        MotionEvent.PointerProperties[] props = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        props[1].id = 1;
        // Puts pointer index 1 in the action, so POINTER_DOWN and POINTER_UP refer to the second
        // finger.
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        int[] actions = {MotionEvent.ACTION_POINTER_DOWN | second, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE,
                MotionEvent.ACTION_POINTER_UP | second};
        // The two fingers' x positions for each event: 300 px apart at first, then 240, then 200
        // twice, so the distance only shrinks.
        float[][] fingers = {{10, 310}, {40, 280}, {60, 260}, {60, 260}};
        // The first finger goes down by itself before the two-pointer events.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, y, 0));
        for (int i = 0; i < actions.length; i++) {
            MotionEvent.PointerCoords a = new MotionEvent.PointerCoords(), b = new MotionEvent.PointerCoords();
            a.x = fingers[i][0];
            b.x = fingers[i][1];
            a.y = b.y = y;
            // The events are 20 ms apart, and each carries both pointers on the same row y.
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * (i + 1), actions[i], 2, props,
                    new MotionEvent.PointerCoords[]{a, b}, 0, 0, 1, 1, 0, 0, 0, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 60, y, 0));
    }

    /** A quick finger stroke from (x1, y1) to (x2, y2). */
    private static void swipe(View view, float x1, float y1, float x2, float y2) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x1, y1, 0));
        // Three moves at a quarter, half and three quarters of the way; for 250 to 50 these are x
        // = 200, 150 and 100, then the finger lifts at 50 after 40 ms.
        for (int i = 1; i <= 3; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE,
                    x1 + (x2 - x1) * i / 4, y1 + (y2 - y1) * i / 4, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, x2, y2, 0));
    }

    @Test
    public void showsTheChannelItsReadingsAndItsSpectrum() {
        open();
        assertEquals("CH 2", text(R.id.textChannel));
        assertEquals("55.2500 MHz", text(R.id.frequency)); // the analog channel's video carrier
        assertEquals("Cable US", text(R.id.channelPlanLabel));
        waitFor(() -> text(R.id.profile).equals("Standard"));
        assertEquals("Span 10 MHz", text(R.id.span));
        assertEquals("Level", text(R.id.param1));
        assertEquals("14.4", text(R.id.value1));
        assertEquals("dBmV", text(R.id.units1));
        assertEquals(R.drawable.ok, mark(R.id.icon1));
        assertEquals("8.5", text(R.id.value2));
        assertEquals(R.drawable.ok, mark(R.id.icon2)); // V/A within 6.0 to 17.0 dB

        Bitmap bitmap = bitmap();
        List<String> texts = drawnTexts(bitmap);
        // Only three strings are written on the plain spectrum, the level labels 30, 10 and -10.
        assertEquals(List.of("30", "10", "-10"), texts); // level labels, in dBmV, from the reference level
        int traced = 0;
        // Columns in the left 5/6 of the bitmap are counted if they hold any white pixel; for a
        // width of 600, more than 450 of the 500 columns must be counted.
        for (int x = 0; x < bitmap.getWidth() * 5 / 6; x++) {
            for (int y = 0; y < bitmap.getHeight(); y++) {
                if (bitmap.getPixel(x, y) == Color.WHITE) {
                    traced++;
                    break;
                }
            }
        }
        assertTrue("the trace crosses the screen: " + traced, traced > bitmap.getWidth() * 5 / 6 * 0.9);
        close();
    }

    private Bitmap bitmap() {
        return Bitmap.createBitmap(spectrum().getWidth(), spectrum().getHeight(), Bitmap.Config.ARGB_8888);
    }

    /** Drags the ruler's cursor to (x, y) and returns what it reads there: frequency in MHz and level. */
    private float[] rulerAt(int x, int y) {
        long t = SystemClock.uptimeMillis();
        // A lone ACTION_MOVE, with no DOWN before it, moves the ruler's cursor.
        spectrum().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x, y, 0));
        for (String s : drawnTexts(bitmap())) {
            // Both parts must parse as floats, so the frequency has to be followed straight by
            // "MHz " with no space, or read[1] would be empty.
            if (s.contains("MHz ")) {
                String[] read = s.replace("MHz ", " ").split(" ");
                return new float[]{Float.parseFloat(read[0]), Float.parseFloat(read[1])};
            }
        }
        throw new AssertionError("no ruler reading");
    }

    /** Drags the ruler over x = from .. to, as a user looks for a peak: its x and the frequency read there. */
    private float[] peak(int from, int to) {
        // best holds x, frequency and level; starting at a level of -1000 lets any real reading
        // replace it.
        float[] best = {0, 0, -1000};
        for (int x = from; x <= to; x++) {
            float[] read = rulerAt(x, spectrum().getHeight() / 2);
            // Strict > keeps the leftmost of several equal maxima.
            if (read[1] > best[2]) {
                best = new float[]{x, read[0], read[1]};
            }
        }
        return best;
    }

    /** Columns of the drawn spectrum in which the given colour covers most of the height. */
    private static List<Integer> lines(Bitmap b, int color) {
        List<Integer> xs = new ArrayList<>();
        for (int x = 0; x < b.getWidth(); x++) {
            int n = 0;
            for (int y = 0; y < b.getHeight(); y++) {
                n += b.getPixel(x, y) == color ? 1 : 0;
            }
            // A column counts as a line when more than three quarters of its pixels have exactly
            // this colour.
            if (n > b.getHeight() * 3 / 4) {
                xs.add(x);
            }
        }
        return xs;
    }

    @Test
    public void rulerReadsTheAudioCarrierOnItsPeakWhereTheGreenDotStands() {
        open();
        View ruler = screen.findViewById(R.id.rulerButton);
        // The first pass uses the 10 MHz span; the pinch at its end widens the span to 20 MHz for
        // the second pass.
        for (int span : new int[]{10, 20}) {
            int w = spectrum().getWidth(), h = spectrum().getHeight();
            Bitmap plain = bitmapDrawn();
            // The dot's position is the mean x of its green pixels.
            float dot = 0, n = 0; // the green audio-carrier dot, drawn while the ruler is off
            for (int x = 0; x < w; x++) {
                for (int y = 0; y < h; y++) {
                    int c = plain.getPixel(x, y);
                    if (Color.green(c) > 150 && Color.red(c) < 100 && Color.blue(c) < 100) {
                        dot += x;
                        n++;
                    }
                }
            }
            ruler.performClick();
            assertTrue(ruler.isSelected());
            // CH 2: video carrier 55.25 MHz in the middle, audio carrier 4.5 MHz above it
            float audioX = w * (0.5f + 4.5f / span), step = (float) span / 264;
            // The search covers w/20 on each side of audioX, clamped to the last column; for the
            // example above that is x = 540 to 599.
            float[] peak = peak((int) (audioX - w / 20f), Math.min(w - 1, (int) (audioX + w / 20f)));
            // 55.25 + 4.5 = 59.75 MHz, allowed to be off by 1.5 steps.
            assertEquals(59.75, peak[1], 1.5 * step); // read from the left edge of the peak's point
            // The peak the ruler finds must lie within 2 px of the green dot's mean x.
            assertEquals(peak[0], dot / n, 2);

            int y = h / 2;
            rulerAt((int) peak[0], y);
            Bitmap bitmap = bitmap();
            // The level is read linearly from 30 at the top down by 50 over the height; at y = h/2
            // it reads 5.00 dBmV.
            assertTrue(drawnTexts(bitmap).contains(String.format("%.2f dBmV", 30 - 50 * ((float) y / h))));
            assertEquals(Color.GREEN, bitmap.getPixel((int) peak[0], h - 3));
            assertEquals(Color.YELLOW, bitmap.getPixel(3, y));
            ruler.performClick();
            assertFalse(ruler.isSelected());
            // Once the ruler is off, a fresh draw writes no frequency reading.
            assertFalse(drawnTexts(bitmap).stream().anyMatch(s -> s.contains("MHz")));
            if (span == 10) {
                pinchIn(spectrum(), h / 2f);
                waitFor(() -> text(R.id.span).equals("Span 20 MHz"));
            }
        }
        close();
    }

    @Test
    public void rulerDraggedToAndPastTheRightEdgeReadsTheLastPoint() {
        open();
        screen.findViewById(R.id.rulerButton).performClick();
        int w = spectrum().getWidth(), y = spectrum().getHeight() / 2;
        // The level read at the last column is compared with readings at w and 40 px past it,
        // which must all be the same.
        float last = rulerAt(w - 1, y)[1];
        float[] edge = rulerAt(w, y);
        assertEquals(60.25, edge[0], 0.01); // CH 2's video carrier 55.25 MHz plus half the 10 MHz span
        assertEquals(last, edge[1], 0.001);
        assertEquals(last, rulerAt(w + 40, y)[1], 0.001);
        close();
    }

    @Test
    public void bandwidthLinesFrameTheDigitalChannel() {
        open();
        // Five steps up from CH 2 reach CH 95.
        for (String ch : new String[]{"CH 3", "CH 4", "CH 5", "CH 6", "CH 95"}) {
            screen.findViewById(R.id.buttonChannelUp).performClick();
            waitFor(() -> text(R.id.textChannel).equals(ch));
        }
        waitFor(() -> lines(bitmapDrawn(), Color.YELLOW).size() > 0); // drawn as a digital channel
        // idle is called for 1500 before the bitmap is drawn.
        idle(1500); // and its spectrum read
        Bitmap b = bitmapDrawn();
        // The search starts at 9/20 and 11/20 of the width, e.g. 270 and 330 for 600, then moves
        // outward while the trace's top stays within 1 px of its height at the right start.
        int left = b.getWidth() * 9 / 20, right = b.getWidth() * 11 / 20; // either side of the centre dot
        int top = traceTop(b, right); // the channel's flat top, followed out to its edges
        while (Math.abs(traceTop(b, left - 1) - top) <= 1) {
            left--;
        }
        while (Math.abs(traceTop(b, right + 1) - top) <= 1) {
            right++;
        }
        List<Integer> lines = lines(b, Color.YELLOW);
        // Pixels per MHz at the 10 MHz span; the yellow lines must lie just outside the flat top,
        // less than half a MHz from it, and 6 MHz apart within 3 px.
        float mhz = b.getWidth() / 10f; // span 10 MHz; 6 MHz channel, flat to 0.25 MHz from its edges
        int first = lines.get(0), last = lines.get(lines.size() - 1);
        assertTrue(lines + " " + left, first < left && left - first < mhz / 2);
        assertTrue(lines + " " + right, last > right && last - right < mhz / 2);
        assertEquals(6 * mhz, last - first, 3);
        close();
    }

    private static int traceTop(Bitmap b, int x) {
        int y = 0;
        // When a column has no white pixel, the bottom row is returned.
        while (y < b.getHeight() - 1 && b.getPixel(x, y) != Color.WHITE) {
            y++;
        }
        return y;
    }

    private Bitmap bitmapDrawn() {
        Bitmap b = bitmap();
        drawnTexts(b);
        return b;
    }

    @Test
    public void channelButtonsStepThroughThePlan() {
        open();
        // Going down from the first channel wraps round to the plan's last channel.
        screen.findViewById(R.id.buttonChannelDown).performClick(); // from the first to the last channel
        waitFor(() -> text(R.id.textChannel).equals("CH 135"));
        waitFor(() -> text(R.id.param1).equals("Power"));
        assertEquals("867.0000 MHz", text(R.id.frequency));
        assertEquals("-20.4", text(R.id.value1));
        assertEquals(R.drawable.ko, mark(R.id.icon1)); // below the profile's digital level
        screen.findViewById(R.id.buttonChannelUp).performClick();
        waitFor(() -> text(R.id.textChannel).equals("CH 2"));
        screen.findViewById(R.id.buttonChannelUp).performClick();
        waitFor(() -> text(R.id.textChannel).equals("CH 3"));
        close();
    }

    @Test
    public void swipesChangeTheChannelAndTheProfile() {
        open();
        swipe(spectrum(), 250, 60, 50, 60); // right to left on the spectrum: next channel
        waitFor(() -> text(R.id.textChannel).equals("CH 3"));
        View readings = screen.findViewById(R.id.gestures);
        swipe(readings, 100, 10, 100, 200); // downwards on the readings: previous channel
        waitFor(() -> text(R.id.textChannel).equals("CH 2"));
        swipe(readings, 50, 40, 250, 40); // left to right on the readings: next profile
        waitFor(() -> text(R.id.profile).equals("Strict"));
        close();
    }

    @Test
    public void changeButtonsOpenTheirScreensForTheMeter() {
        open();
        int[] buttons = {R.id.buttonChange, R.id.buttonChangeProfile, R.id.buttonChangePlan, R.id.buttonChangeSpan};
        Class<?>[] screens = {ChangeChannelActivity.class, ChangeProfileActivity.class,
                ChangeChannelPlanActivity.class, ChangeSpanActivity.class};
        for (int i = 0; i < buttons.length; i++) {
            screen.findViewById(buttons[i]).performClick();
            Intent next = shadowOf(screen).getNextStartedActivity();
            assertEquals(screens[i].getName(), next.getComponent().getClassName());
            assertEquals("127.0.0.1", next.getStringExtra("host"));
        }
        close();
    }

    @Test
    public void remoteModeFollowsTheStoredMeterVersion() throws Exception {
        // remoteMode is read from the meter's private field through reflection.
        Field mode = meter.getClass().getDeclaredField("remoteMode"); // the app cannot show it
        mode.setAccessible(true);
        // The expected modes are 0x02 with no version stored, 0x04 for 1.30 and 0x02 for 1.9.
        String[] versions = {null, "1.30", "1.9"}; // none stored: taken as 1.24
        int[] modes = {0x02, 0x04, 0x02};
        for (int i = 0; i < versions.length; i++) {
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                    .edit().putString("h30_version", versions[i]).commit();
            open();
            int expected = modes[i];
            waitFor(() -> {
                try {
                    // The reflective read can throw a checked exception, which the lambda turns
                    // into an AssertionError.
                    return mode.getInt(meter) == expected;
                } catch (IllegalAccessException e) {
                    throw new AssertionError(e);
                }
            });
            close();
        }
    }

    @Test
    public void versionsCompareNumberByNumber() {
        // Parts compare as numbers, so 9 < 24, where a string comparison would put "1.9" after
        // "1.24".
        assertTrue(AppUtils.versionCompare("1.9", "1.24") < 0);
        assertTrue(AppUtils.versionCompare("1.30", "1.24") > 0);
        assertTrue(AppUtils.versionCompare("2.0", "1.24") > 0);
        assertEquals(0, AppUtils.versionCompare("1.24", "1.24"));
        // A missing part reads as 0, so a trailing ".0" changes nothing.
        assertEquals(0, AppUtils.versionCompare("1.24", "1.24.0"));
        assertTrue(AppUtils.versionCompare("1.24", "1.24.1") < 0);
    }
}
