/*
 * Defines a three-way option value: YES and NO are instances holding the codes "on" and "off", and
 * NOT_SPECIFIED is null. Each constructor call adds its instance to valuesByCode, and Parse() uses
 * that map to turn a code back into the shared instance. A response can therefore only ever parse
 * to YES or NO.
 */
package com.uk.tsl.rfid.asciiprotocol.enumerations;

import java.util.HashMap;

/**
 * A yes/no value for a command option; NOT_SPECIFIED leaves the option out.
 */
public class TriState extends EnumerationBase
{

    /** Not specified: the option is left out. */
    public static final TriState NOT_SPECIFIED = null;

    /** Yes - the option is on */
    public static final TriState YES = new TriState("on", "Yes - the option is on");

    /** No - the option is off */
    public static final TriState NO = new TriState("off", "No - the option is off");

    /**
     * Maps "on" and "off" to their instances. Only the constructor fills it, while the class is
     * initialised.
     */
    private static HashMap<String, TriState> valuesByCode;

    private TriState(String inCode, String inDescription)
    {
        super(inCode, inDescription);

        // Created here, not by an initializer, because the constants above are built before
        // this field's declaration would run.
        if (valuesByCode == null)
        {
            valuesByCode = new HashMap<String, TriState>();
        }

        // The code is the key, so YES and NO must keep different codes.
        valuesByCode.put(inCode, this);

    }

    /**
     * Trims, then matches the code exactly; an unknown code throws IllegalArgumentException.
     */
    public static final TriState Parse(String inString)
    {
        // A null input throws NullPointerException here, not IllegalArgumentException.
        final String cleaned = inString.trim();
        if (!valuesByCode.containsKey(cleaned))
        {
            throw new IllegalArgumentException(String.format("'%s' is not recognised as a value of %s", inString, TriState.class.getName()));
        }

        // Example: "on" returns YES and " off" returns NO, while "yes" throws because the code,
        // not the name, is matched.
        return valuesByCode.get(cleaned);
    }

    /**
     * Null sits at index 0, and this array must come after the constants.
     */
    public static final TriState[] PRIVATE_VALUES =
    {
                    NOT_SPECIFIED, YES, NO
    };

    /** @return the constant values */
    public static final TriState[] getValues()
    {
        // Returns the shared array, not a copy; index 0 is null.
        return PRIVATE_VALUES;
    }

}
