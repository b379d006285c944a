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

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AnalyzerTest extends MeterTest {

    private ActivityController<AnalyzerActivity> controller;
    private AnalyzerActivity screen;

    /** Opens the analyzer as the home screen does and waits for the first spectrum to be drawn. */
    private void open() {
        controller = Robolectric.buildActivity(AnalyzerActivity.class).setup();
        screen = controller.get();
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
        return shadowOf(((ImageView) screen.findViewById(icon)).getDrawable()).getCreatedFromResId();
    }

    /** Draws the spectrum view into a bitmap and returns the texts it wrote; pixels go to the bitmap. */
    private List<String> drawnTexts(Bitmap bitmap) {
        List<String> texts = new ArrayList<>();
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
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        int[] actions = {MotionEvent.ACTION_POINTER_DOWN | second, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE,
                MotionEvent.ACTION_POINTER_UP | second};
        float[][] fingers = {{10, 310}, {40, 280}, {60, 260}, {60, 260}};
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, y, 0));
        for (int i = 0; i < actions.length; i++) {
            MotionEvent.PointerCoords a = new MotionEvent.PointerCoords(), b = new MotionEvent.PointerCoords();
            a.x = fingers[i][0];
            b.x = fingers[i][1];
            a.y = b.y = y;
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * (i + 1), actions[i], 2, props,
                    new MotionEvent.PointerCoords[]{a, b}, 0, 0, 1, 1, 0, 0, 0, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 60, y, 0));
    }

    /** A quick finger stroke from (x1, y1) to (x2, y2). */
    private static void swipe(View view, float x1, float y1, float x2, float y2) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x1, y1, 0));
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

        Bitmap bitmap = Bitmap.createBitmap(spectrum().getWidth(), spectrum().getHeight(), Bitmap.Config.ARGB_8888);
        List<String> texts = drawnTexts(bitmap);
        assertEquals(List.of("30", "10", "-10"), texts); // level labels, in dBmV, from the reference level
        int traced = 0;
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

    @Test
    public void rulerShowsFrequencyAndLevelWhereTheUserTouches() {
        open();
        View ruler = screen.findViewById(R.id.rulerButton);
        ruler.performClick();
        assertTrue(ruler.isSelected());
        View view = spectrum();
        int x = view.getWidth() / 4, y = view.getHeight() / 2;
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, x, y, 0));
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        List<String> texts = drawnTexts(bitmap);
        // Span 10 MHz around 55.25 MHz; levels from 30 dBmV at the top to -20 at the bottom
        String freq = String.format("%.2fMHz ", 55.25 + 10 * ((float) x / view.getWidth()) - 5);
        assertTrue(texts.toString(), texts.stream().anyMatch(s -> s.startsWith(freq) && s.endsWith(" dBmV")));
        assertTrue(texts.toString(), texts.contains(String.format("%.2f dBmV", 30 - 50 * ((float) y / view.getHeight()))));
        assertEquals(Color.GREEN, bitmap.getPixel(x, view.getHeight() - 3));
        assertEquals(Color.YELLOW, bitmap.getPixel(3, y));

        ruler.performClick();
        assertFalse(ruler.isSelected());
        assertFalse(drawnTexts(bitmap).stream().anyMatch(s -> s.contains("MHz")));
        close();
    }

    @Test
    public void pinchChangesTheSpan() {
        open();
        assertEquals("Span 10 MHz", text(R.id.span));
        pinchIn(spectrum(), spectrum().getHeight() / 2f);
        waitFor(() -> text(R.id.span).equals("Span 20 MHz"));
        close();
    }

    @Test
    public void channelButtonsStepThroughThePlan() {
        open();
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
        Field mode = meter.getClass().getDeclaredField("remoteMode"); // the app cannot show it
        mode.setAccessible(true);
        String[] versions = {null, "1.30", "1.9"}; // none stored: taken as 1.24
        int[] modes = {0x02, 0x04, 0x02};
        for (int i = 0; i < versions.length; i++) {
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                    .edit().putString("h30_version", versions[i]).commit();
            open();
            int expected = modes[i];
            waitFor(() -> {
                try {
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
        assertTrue(AppUtils.versionCompare("1.9", "1.24") < 0);
        assertTrue(AppUtils.versionCompare("1.30", "1.24") > 0);
        assertTrue(AppUtils.versionCompare("2.0", "1.24") > 0);
        assertEquals(0, AppUtils.versionCompare("1.24", "1.24"));
        assertEquals(0, AppUtils.versionCompare("1.24", "1.24.0"));
        assertTrue(AppUtils.versionCompare("1.24", "1.24.1") < 0);
    }
}
