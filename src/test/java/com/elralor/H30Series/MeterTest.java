package com.elralor.H30Series;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;

import java.util.function.BooleanSupplier;

import meter.MeterStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Base of the tests that run the app's screens against the meter stand-in, started fresh for each
 * test on this machine, with the host setting pointing at it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class MeterTest {

    protected MeterStandIn meter;

    @Before
    public void startMeter() {
        meter = MeterStandIn.start();
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putString("host", "127.0.0.1").putBoolean("help_gestures", false)
                .putBoolean("first_channel_info", false).putBoolean("first_analyzer", false).commit();
    }

    @After
    public void stopMeter() {
        meter.stop();
    }

    /** Runs the main looper until the condition holds, as the app's background tasks post their results. */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in 10 s");
            }
            idle(50);
        }
    }

    /** Runs the main looper for the given time, as background threads post to it. */
    protected static void idle(long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        } while (System.currentTimeMillis() < end);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
