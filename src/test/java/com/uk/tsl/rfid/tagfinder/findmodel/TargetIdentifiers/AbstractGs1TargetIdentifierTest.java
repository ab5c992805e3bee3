/*
 * Tests the SGTIN-96 and GRAI-96 target identifiers. Each is given a GS1 company prefix, a filter
 * and a value, then checked for value validity, for the hex EPC it encodes and for decoding that
 * EPC back to the value. Company prefixes of 6, 7 and 12 digits exercise several partitions. The
 * validity messages and the static prefix and filter checks are tested as well.
 */
package com.uk.tsl.rfid.tagfinder.findmodel.TargetIdentifiers;

import static com.uk.tsl.rfid.tagfinder.findmodel.TargetIdentifiers.AbstractGs1TargetIdentifier.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AbstractGs1TargetIdentifierTest {
    /**
     * A 96-bit SGTIN EPC as 24 hex digits; the first case below encodes to it.
     */
    private static final String SGTIN = "3074257BF7194E4000001A85";

    /**
     * Sets prefix, filter and value in that order and returns the same identifier, so each case
     * fits on one line.
     */
    private static AbstractGs1TargetIdentifier id(AbstractGs1TargetIdentifier id, String prefix, String filter, String value) {
        id.setGs1CompanyPrefix(prefix);
        id.setEpcFilter(filter);
        id.setValue(value);
        return id;
    }

    private static AbstractGs1TargetIdentifier sgtin(String prefix, String filter, String value) {
        return id(new Sgtin96TargetIdentifier(), prefix, filter, value);
    }

    private static AbstractGs1TargetIdentifier grai(String prefix, String filter, String value) {
        return id(new Grai96TargetIdentifier(), prefix, filter, value);
    }

    @Test
    public void encodesAndDecodesAtSeveralPartitions() {
        // Each SGTIN value is a 14-digit GTIN followed by a serial. 274877906943 is 2^38 - 1, the
        // largest 38-bit serial, and the next number up is rejected further down.
        AbstractGs1TargetIdentifier[] ids = {
                sgtin("0614141", "3", "806141411234586789"),
                sgtin("061414112345", "1", "806141411234581"),
                sgtin("061414", "0", "80614141123458274877906943"),
                grai("0614141", "3", "00614141123452400"),
                grai("061414112345", "0", "006141411234525"),
                grai("061414", "0", "006141411234525")};
        // The expected EPCs, in the same order as ids; the SGTIN ones start with header 30 and the
        // GRAI ones with 33.
        String[] epcs = {SGTIN, "3020393243F1660000000001", "30183BF99EF2367FFFFFFFFF",
                "3374257BF40C0E4000000190", "3300393243F1640000000005", "33183BF9806DB64000000005"};
        for (int i = 0; i < ids.length; i++) {
            assertTrue(ids[i].value(), ids[i].isValueValid());
            assertEquals(epcs[i], ids[i].epcHex());
            assertEquals(96, ids[i].epcBitLength());
            // Decoding must return exactly the value string, so the round trip loses nothing.
            assertEquals(ids[i].value(), ids[i].valueFromHexEpc(epcs[i]));
        }
        // A GTIN with no serial fills only 8 + 3 + 3 + 44 = 58 bits, so epcHex gives 15 hex digits
        // (58 / 4 = 14.5, rounded up), a prefix shared by every serial of that GTIN.
        AbstractGs1TargetIdentifier everySerial = sgtin("0614141", "3", "80614141123458");
        assertEquals("3074257BF7194E4", everySerial.epcHex());
        assertEquals(58, everySerial.epcBitLength());
    }

    @Test
    public void valueNeedsTheCheckDigitCompanyPrefixAndASerialInRange() {
        // Changing the check digit from 8 to 9 gives a message naming the expected digit.
        assertEquals("The GTIN check digit should be 8", sgtin("0614141", "3", "806141411234596789").valueValidityMessage());
        assertEquals("The GTIN does not hold the company prefix 0614142",
                sgtin("0614142", "3", "806141411234586789").valueValidityMessage());
        assertEquals("The GRAI must start with 0", grai("0614141", "3", "10614141123459").valueValidityMessage());
        assertEquals("The serial number cannot start with 0", sgtin("0614141", "3", "8061414112345806789").valueValidityMessage());
        assertFalse(sgtin("0614141", "3", "80614141123458274877906944").isValueValid());
        // Thirteen digits cannot hold a whole 14-digit GTIN.
        assertFalse(sgtin("0614141", "3", "8061414112345").isValueValid());
    }

    @Test
    public void epcOfAnotherHeaderOrPartitionHasNoValueWhateverItsFilterAndCompanyPrefix() {
        // The prefix and filter set on the identifier do not limit decoding: a 6-digit prefix with
        // filter 1 still decodes this 7-digit-prefix EPC.
        assertEquals("806141411234586789", sgtin("061414", "1", "").valueFromHexEpc(SGTIN));
        assertNull(grai("0614141", "3", "").valueFromHexEpc(SGTIN));
        // 0x7C carries partition bits 111, which no prefix length uses, so nothing decodes.
        assertNull(sgtin("0614141", "3", "").valueFromHexEpc("307C257BF7194E4000001A85"));
        // 22 hex digits fall short of 96 bits.
        assertNull(sgtin("0614141", "3", "").valueFromHexEpc(SGTIN.substring(0, 22)));
    }

    @Test
    public void companyPrefixAndFilterValidity() {
        assertEquals(EMPTY, gs1CompanyPrefixValidityCode(""));
        assertEquals(EMPTY, gs1CompanyPrefixValidityCode(null));
        assertEquals(NOT_DIGITS, gs1CompanyPrefixValidityCode("06141A"));
        // Valid prefixes run from 6 to 12 digits, so both 5 and 13 digits give WRONG_LENGTH.
        assertEquals(WRONG_LENGTH, gs1CompanyPrefixValidityCode("06141"));
        assertEquals(WRONG_LENGTH, gs1CompanyPrefixValidityCode("0614141123456"));
        assertEquals(VALID, gs1CompanyPrefixValidityCode("061414"));
        assertEquals(VALID, gs1CompanyPrefixValidityCode("061414112345"));

        // A filter must be one digit from 0 to 7.
        assertTrue(isEpcFilterValid("0") && isEpcFilterValid("7"));
        for (String bad : new String[] {"8", "", "A", "10", null}) {
            assertFalse(bad, isEpcFilterValid(bad));
        }
        // An invalid filter such as 9 is stored as 0.
        assertEquals("0", sgtin("0614141", "9", "").epcFilter());
    }
}
