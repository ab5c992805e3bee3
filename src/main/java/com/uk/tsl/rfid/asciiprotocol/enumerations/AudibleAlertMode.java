/*
 * Holds the audible alert modes as constants, each pairing a protocol code with a description, and
 * turns codes back into constants. Each constructor call adds its constant to a shared code map
 * that Parse reads. NOT_SPECIFIED is null, so getValues lists it but Parse never returns it.
 */
package com.uk.tsl.rfid.asciiprotocol.enumerations;

import java.util.HashMap;

public class AudibleAlertMode extends EnumerationBase
{

    /** The s not specified. */
    public static final AudibleAlertMode NOT_SPECIFIED = null;

    /** The v per round. */
    public static final AudibleAlertMode PER_ROUND = new AudibleAlertMode("off", "alert sound for each round returning tags");

    /** The v per tag. */
    public static final AudibleAlertMode PER_TAG = new AudibleAlertMode("on", "alert sound for each tag returned");

    /**
     * Left without an initializer because static fields are set in textual order, so an
     * initializer here would run after the constants and discard their entries.
     */
    private static HashMap<String, AudibleAlertMode> valuesByCode;

    private AudibleAlertMode(String inCode, String inDescription)
    {
        super(inCode, inDescription);

        if (valuesByCode == null)
        {
            valuesByCode = new HashMap<String, AudibleAlertMode>();
        }

        valuesByCode.put(inCode, this);

    }

    public static final AudibleAlertMode Parse(String inString)
    {
        final String cleaned = inString.trim();
        if (!valuesByCode.containsKey(cleaned))
        {
            throw new IllegalArgumentException(String.format("'%s' is not recognised as a value of %s", inString, AudibleAlertMode.class.getName()));
        }

        return valuesByCode.get(cleaned);
    }

    public static final AudibleAlertMode[] PRIVATE_VALUES =
    {
        NOT_SPECIFIED, PER_ROUND, PER_TAG
    };

    /** @return the constant values */
    public static final AudibleAlertMode[] getValues()
    {
        return PRIVATE_VALUES;
    }

}
