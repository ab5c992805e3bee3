/*
 * Gives the start and stop actions of a command as constants whose codes are "art" and "op", and
 * converts those codes back to constants. Each constant adds itself to a shared map when
 * constructed, and Parse trims its input before an exact, case-sensitive lookup in that map.
 */
package com.uk.tsl.rfid.asciiprotocol.enumerations;

import java.util.HashMap;

public class StartStop extends EnumerationBase
{

    /** The s not specified. */
    public static final StartStop NOT_SPECIFIED = null;

    /** The s start the command's action. */
    public static final StartStop START = new StartStop("art", "Start the command's action");

    /** The v stop the command's action */
    public static final StartStop STOP = new StartStop("op", "Stop the command's action");

    private static HashMap<String, StartStop> valuesByCode;

    private StartStop(String inCode, String inDescription)
    {
        super(inCode, inDescription);

        if (valuesByCode == null)
        {
            valuesByCode = new HashMap<String, StartStop>();
        }

        valuesByCode.put(inCode, this);

    }

    public static final StartStop Parse(String inString)
    {
        final String cleaned = inString.trim();
        if (!valuesByCode.containsKey(cleaned))
        {
            throw new IllegalArgumentException(String.format("'%s' is not recognised as a value of %s", inString, StartStop.class.getName()));
        }

        return valuesByCode.get(cleaned);
    }

    /**
     * Index 0 holds null for NOT_SPECIFIED, so code that iterates over these values must allow for
     * a null element.
     */
    public static final StartStop[] PRIVATE_VALUES =
    {
                    NOT_SPECIFIED, START, STOP
    };

    /** @return the constant values */
    public static final StartStop[] getValues()
    {
        return PRIVATE_VALUES;
    }

}
