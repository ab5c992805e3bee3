/*
 * Checks that typeFromDescription maps each display name to its EncodingType constant and returns
 * null for an unlisted name or for null.
 */
package com.uk.tsl.rfid.tagfinder.findmodel;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class EncodingTypeTest {
    @Test
    public void typeFromDescriptionFindsEachTypeAndNullForAnyOther() {
        assertSame(EncodingType.HEX, EncodingType.typeFromDescription("Hex"));
        assertSame(EncodingType.ASCII, EncodingType.typeFromDescription("ASCII"));
        assertSame(EncodingType.SGTIN_96, EncodingType.typeFromDescription("SGTIN-96"));
        assertSame(EncodingType.GRAI_96, EncodingType.typeFromDescription("GRAI-96"));
        // A name outside the enum gives null rather than an exception.
        assertNull(EncodingType.typeFromDescription("SGTIN-198"));
        assertNull(EncodingType.typeFromDescription(null));
    }
}
