/*
 * Represents the reconnection modes as constants carrying a code and a description, with a lookup
 * from code to constant. The constructor fills the lookup during class initialisation, so Parse
 * finds every coded constant as soon as the class can be used.
 */
package com.uk.tsl.rfid.asciiprotocol.enumerations;

import java.util.HashMap;

public class ReconnectionMode extends EnumerationBase
{

    /** The s not specified. */
    public static final ReconnectionMode NOT_SPECIFIED = null;

    /** The v none. */
    public static final ReconnectionMode NONE = new ReconnectionMode("off", "The value is specified as Off");

    /** The v rfcomm. */
    public static final ReconnectionMode RFCOMM = new ReconnectionMode("rfc", "The value is specified as RFCOMM");

    /** The v iap. */
    public static final ReconnectionMode IAP = new ReconnectionMode("iap", "The value is specified as IAP");

    private static HashMap<String, ReconnectionMode> valuesByCode;

    private ReconnectionMode(String inCode, String inDescription)
    {
        super(inCode, inDescription);

        if (valuesByCode == null)
        {
            valuesByCode = new HashMap<String, ReconnectionMode>();
        }

        valuesByCode.put(inCode, this);

    }

    public static final ReconnectionMode Parse(String inString)
    {
        final String cleaned = inString.trim();
        // NONE uses the code "off", so Parse(" off") returns NONE; NOT_SPECIFIED has no code and
        // is never matched.
        if (!valuesByCode.containsKey(cleaned))
        {
            throw new IllegalArgumentException(String.format("'%s' is not recognised as a value of %s", inString, ReconnectionMode.class.getName()));
        }

        return valuesByCode.get(cleaned);
    }

    public static final ReconnectionMode[] PRIVATE_VALUES =
    {
                    NOT_SPECIFIED, NONE, RFCOMM, IAP
    };

    /** @return the constant values */
    public static final ReconnectionMode[] getValues()
    {
        // Returns the same array object on each call, so a change a caller makes to it is seen by
        // later callers.
        return PRIVATE_VALUES;
    }

}
