/*
 * Holds the three authentication chip states as constants, each with the code text it is parsed
 * from and a description. The constructors fill a shared code map that Parse searches after
 * trimming its input, and getValues returns all three constants.
 */
package com.uk.tsl.rfid.asciiprotocol.enumerations;

import java.util.HashMap;

public class AuthenticationChipState extends EnumerationBase
{

    /** The chip is Not Present */
    public static final AuthenticationChipState NOT_PRESENT = new AuthenticationChipState("Not fitted", "The chip is Not Present");

    /** The Chip Passed */
    public static final AuthenticationChipState PASSED = new AuthenticationChipState("Passed", "The chip Passed");

    /** The Chip Failed */
    public static final AuthenticationChipState FAILED = new AuthenticationChipState("Failed", "The chip Failed");

    private static HashMap<String, AuthenticationChipState> valuesByCode;

    private AuthenticationChipState(String inCode, String inDescription)
    {
        super(inCode, inDescription);

        // The map is created on first use because the constants above are constructed before this
        // class's later static fields are reached.
        if (valuesByCode == null)
        {
            valuesByCode = new HashMap<String, AuthenticationChipState>();
        }

        valuesByCode.put(inCode, this);

    }

    public static final AuthenticationChipState Parse(String inString)
    {
        final String cleaned = inString.trim();
        // Codes contain capitals and a space, and matching is exact after trimming, so " Not
        // fitted " gives NOT_PRESENT while "not fitted" throws.
        if (!valuesByCode.containsKey(cleaned))
        {
            throw new IllegalArgumentException(String.format("'%s' is not recognised as a value of %s", inString, AuthenticationChipState.class.getName()));
        }

        return valuesByCode.get(cleaned);
    }

    public static final AuthenticationChipState[] PRIVATE_VALUES =
    {
                    NOT_PRESENT, PASSED, FAILED
    };

    /** @return the constant values */
    public static final AuthenticationChipState[] getValues()
    {
        return PRIVATE_VALUES;
    }

}
