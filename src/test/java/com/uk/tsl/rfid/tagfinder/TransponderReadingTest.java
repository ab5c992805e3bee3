/*
 * Unit checks of TransponderReading's signal scaling. The points tested fit (rssi + 80) / 50,
 * clamped to 0..1, and NO_SIGNAL gives 0.
 */
package com.uk.tsl.rfid.tagfinder;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.Date;

public class TransponderReadingTest {
    @Test
    public void rssiIsNormalisedBetweenTheLimitsAndClamped() {
        assertEquals(0.0, new TransponderReading(new Date(), -80).getNormalisedRssi(), 1e-9);
        assertEquals(0.5, new TransponderReading(new Date(), -55).getNormalisedRssi(), 1e-9);
        assertEquals(1.0, new TransponderReading(new Date(), -30).getNormalisedRssi(), 1e-9);
        // -10 would give 1.4 without clamping, so this shows the upper clamp.
        assertEquals(1.0, new TransponderReading(new Date(), -10).getNormalisedRssi(), 1e-9);
        assertEquals(0.0, new TransponderReading(new Date(), TransponderReading.NO_SIGNAL).getNormalisedRssi(), 1e-9);
    }

    @Test
    public void adjustedRssiIsKeptApartAndNoSignalStaysNoSignal() {
        // The third argument is a separate adjusted RSSI, scaled on its own: (-60 + 80) / 50 = 0.4
        // and (-45 + 80) / 50 = 0.7.
        TransponderReading reading = new TransponderReading(new Date(), -60, -45);
        assertEquals(0.4, reading.getNormalisedRssi(), 1e-9);
        assertEquals(0.7, reading.getAdjustedNormalisedRssi(), 1e-9);
        // A reading with no signal reports NO_SIGNAL as its adjusted RSSI, whatever adjusted value
        // was given.
        assertEquals(TransponderReading.NO_SIGNAL,
                new TransponderReading(new Date(), TransponderReading.NO_SIGNAL, -40).getAdjustedRssi(), 1e-9);
    }
}
