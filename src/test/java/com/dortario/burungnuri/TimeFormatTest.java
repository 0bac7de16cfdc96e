/*
 * Checks that TimeFormat shows milliseconds as minutes and two-digit seconds, dropping leftover
 * milliseconds and clamping negatives.
 */
package com.dortario.burungnuri;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TimeFormatTest {
    @Test
    public void minutesAndPaddedSeconds() {
        // 83999 ms is 83 whole seconds, so it shows 1:23 rather than rounding up to 1:24.
        assertEquals("1:23", TimeFormat.format(83999));
        assertEquals("10:05", TimeFormat.format(605000));
        assertEquals("0:00", TimeFormat.format(-1));
    }
}
