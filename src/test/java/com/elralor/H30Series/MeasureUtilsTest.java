/*
 * Checks that MeasureUtils.powerToString shows levels in dBmV with one decimal and their sign, and
 * shows values beyond 70.0 or below -60.0 as >70.0 and <-60.0.
 */
package com.elralor.H30Series;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MeasureUtilsTest {

    @Test
    public void levelsAreShownInDbmvWithTheirSignAndClippedToTheMeterRange() {
        assertEquals("45.0", MeasureUtils.powerToString(1050));
        assertEquals("-0.4", MeasureUtils.powerToString(596));
        assertEquals("-12.5", MeasureUtils.powerToString(475));
        assertEquals(">70.0", MeasureUtils.powerToString(1400));
        assertEquals("<-60.0", MeasureUtils.powerToString(-10));
    }
}
