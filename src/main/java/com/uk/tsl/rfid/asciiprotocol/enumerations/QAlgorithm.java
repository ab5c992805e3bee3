/*
 * Defines the inventory Q algorithm choices as fixed instances, each holding its command code.
 * Each constructor call adds its instance to valuesByCode, and Parse() uses that map to turn a
 * code from a response back into the shared instance. NOT_SPECIFIED is null, so it leaves the
 * option out and can never be parsed.
 */
package com.uk.tsl.rfid.asciiprotocol.enumerations;

import java.util.HashMap;

/**
 * The Q algorithm used for an inventory.
 */
public class QAlgorithm extends EnumerationBase
{

    /** Not specified: the option is left out. */
    public static final QAlgorithm NOT_SPECIFIED = null;

    /** The Q value stays fixed */
    public static final QAlgorithm FIXED = new QAlgorithm("fix", "The Q value stays fixed");

    /** The Q value adapts to the tag population */
    public static final QAlgorithm DYNAMIC = new QAlgorithm("dyn", "The Q value adapts to the tag population");

    /**
     * Maps each code to its single instance. Only the constructor fills it, while the class is
     * initialised.
     */
    private static HashMap<String, QAlgorithm> valuesByCode;

    private QAlgorithm(String inCode, String inDescription)
    {
        super(inCode, inDescription);

        // Created here, not by an initializer, because the constants above are built before
        // this field's declaration would run.
        if (valuesByCode == null)
        {
            valuesByCode = new HashMap<String, QAlgorithm>();
        }

        // The codes "fix" and "dyn" are the keys, so they must stay distinct.
        valuesByCode.put(inCode, this);

    }

    /**
     * Trims, then matches the code exactly; an unknown code throws IllegalArgumentException.
     */
    public static final QAlgorithm Parse(String inString)
    {
        // A null input throws NullPointerException here, not IllegalArgumentException.
        final String cleaned = inString.trim();
        if (!valuesByCode.containsKey(cleaned))
        {
            throw new IllegalArgumentException(String.format("'%s' is not recognised as a value of %s", inString, QAlgorithm.class.getName()));
        }

        // Example: " dyn" trims to "dyn" and returns DYNAMIC, while "fixed" throws because only
        // the exact code matches.
        return valuesByCode.get(cleaned);
    }

    /**
     * Null sits at index 0, and this array must come after the constants.
     */
    public static final QAlgorithm[] PRIVATE_VALUES =
    {
                    NOT_SPECIFIED, FIXED, DYNAMIC
    };

    /** @return the constant values */
    public static final QAlgorithm[] getValues()
    {
        // Returns the shared array, not a copy; index 0 is null.
        return PRIVATE_VALUES;
    }

}
