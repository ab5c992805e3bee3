/*
 * Defines the states the reader reports for its switch, as fixed instances holding their codes.
 * Each constructor call adds its instance to valuesByCode, and Parse() uses that map to turn a
 * code from a response back into the shared instance. NOT_SPECIFIED is null and cannot be parsed.
 * OFF is the real released state, read from "off".
 */
package com.uk.tsl.rfid.asciiprotocol.enumerations;

import java.util.HashMap;

/**
 * The state of the reader's switch (trigger).
 */
public class SwitchState extends EnumerationBase
{

    /** Not specified: the option is left out. */
    public static final SwitchState NOT_SPECIFIED = null;

    /** The switch is released */
    public static final SwitchState OFF = new SwitchState("off", "The switch is released");

    /** The switch is held after a single press */
    public static final SwitchState SINGLE = new SwitchState("single", "The switch is held after a single press");

    /** The switch is held after a double press */
    public static final SwitchState DOUBLE = new SwitchState("double", "The switch is held after a double press");

    /**
     * Maps each code to its single instance. The map is separate from SwitchAction's, so the
     * shared code "off" gives each class its own OFF.
     */
    private static HashMap<String, SwitchState> valuesByCode;

    private SwitchState(String inCode, String inDescription)
    {
        super(inCode, inDescription);

        // Created here, not by an initializer, because the constants above are built before
        // this field's declaration would run.
        if (valuesByCode == null)
        {
            valuesByCode = new HashMap<String, SwitchState>();
        }

        // The code is the key, so each state must have a distinct code.
        valuesByCode.put(inCode, this);

    }

    /**
     * Trims, then matches the code exactly; an unknown code throws IllegalArgumentException.
     */
    public static final SwitchState Parse(String inString)
    {
        // A null input throws NullPointerException here, not IllegalArgumentException.
        final String cleaned = inString.trim();
        if (!valuesByCode.containsKey(cleaned))
        {
            throw new IllegalArgumentException(String.format("'%s' is not recognised as a value of %s", inString, SwitchState.class.getName()));
        }

        // Example: "double\r" trims to "double" and returns DOUBLE, while "Double" throws.
        return valuesByCode.get(cleaned);
    }

    /**
     * Null sits at index 0, and this array must come after the constants.
     */
    public static final SwitchState[] PRIVATE_VALUES =
    {
                    NOT_SPECIFIED, OFF, SINGLE, DOUBLE
    };

    /** @return the constant values */
    public static final SwitchState[] getValues()
    {
        // Returns the shared array, not a copy; index 0 is null.
        return PRIVATE_VALUES;
    }

}
