/*
 * Represents whether a block permalock operation reads or writes, as constants keyed by the codes
 * "rd" and "wr". Constructing each constant records it in a shared map, which Parse consults. The
 * null NOT_SPECIFIED sits first in the values array but cannot be produced by Parse.
 */
package com.uk.tsl.rfid.asciiprotocol.enumerations;

import java.util.HashMap;

public class BlockPermalockMode extends EnumerationBase
{

    /** The mode is not specified */
    public static final BlockPermalockMode NOT_SPECIFIED = null;

    /** Read the Block Permalock state */
    public static final BlockPermalockMode READ = new BlockPermalockMode("rd", "The operation will Read the Block Permalock state");

    /** Write the Block Permalock state */
    public static final BlockPermalockMode WRITE = new BlockPermalockMode("wr", "The operation will write the Block Permalock state");

    private static HashMap<String, BlockPermalockMode> valuesByCode;

    private BlockPermalockMode(String inCode, String inDescription)
    {
        super(inCode, inDescription);

        if (valuesByCode == null)
        {
            valuesByCode = new HashMap<String, BlockPermalockMode>();
        }

        valuesByCode.put(inCode, this);

    }

    public static final BlockPermalockMode Parse(String inString)
    {
        // A null input fails here with a NullPointerException rather than the
        // IllegalArgumentException below, and surrounding whitespace is removed, so " wr " parses
        // to WRITE.
        final String cleaned = inString.trim();
        if (!valuesByCode.containsKey(cleaned))
        {
            throw new IllegalArgumentException(String.format("'%s' is not recognised as a value of %s", inString, BlockPermalockMode.class.getName()));
        }

        return valuesByCode.get(cleaned);
    }

    public static final BlockPermalockMode[] PRIVATE_VALUES =
    {
                    NOT_SPECIFIED, READ, WRITE
    };

    /** @return the constant values */
    public static final BlockPermalockMode[] getValues()
    {
        return PRIVATE_VALUES;
    }

}
