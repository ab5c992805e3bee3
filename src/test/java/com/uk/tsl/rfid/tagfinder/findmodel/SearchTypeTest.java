/*
 * Checks SearchType.getValueForIndex: 0 gives UNIQUE and 1 gives PREFIX, and any index outside
 * 0..1, negative ones included, gives null.
 */
package com.uk.tsl.rfid.tagfinder.findmodel;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class SearchTypeTest {
    @Test
    public void valueForIndexIsNullOutsideTheSpinnersRange() {
        assertSame(SearchType.UNIQUE, SearchType.getValueForIndex(0));
        assertSame(SearchType.PREFIX, SearchType.getValueForIndex(1));
        assertNull(SearchType.getValueForIndex(-1));
        assertNull(SearchType.getValueForIndex(2));
    }
}
