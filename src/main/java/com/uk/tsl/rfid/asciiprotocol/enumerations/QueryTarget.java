/*
 * Defines the two inventoried-flag targets a query can look for, as fixed instances holding their
 * command codes. Each constructor call adds its instance to valuesByCode, and Parse() uses that
 * map to turn a code back into the shared instance. NOT_SPECIFIED is null, so it leaves the option
 * out and cannot be parsed.
 */
package com.uk.tsl.rfid.asciiprotocol.enumerations;

import java.util.HashMap;

/**
 * The inventoried flag value a query looks for.
 */
public class QueryTarget extends EnumerationBase
{

    /** Not specified: the option is left out. */
    public static final QueryTarget NOT_SPECIFIED = null;

    /** Query tags in state A */
    public static final QueryTarget TARGET_A = new QueryTarget("a", "Query tags in state A");

    /** Query tags in state B */
    public static final QueryTarget TARGET_B = new QueryTarget("b", "Query tags in state B");

    /**
     * Maps each code to its single instance. Only the constructor fills it, while the class is
     * initialised.
     */
    private static HashMap<String, QueryTarget> valuesByCode;

    private QueryTarget(String inCode, String inDescription)
    {
        super(inCode, inDescription);

        // Created here, not by an initializer, because the constants above are built before
        // this field's declaration would run.
        if (valuesByCode == null)
        {
            valuesByCode = new HashMap<String, QueryTarget>();
        }

        // The single-letter codes are the keys, so each must be unique.
        valuesByCode.put(inCode, this);

    }

    /**
     * Trims, then matches the code exactly; an unknown code throws IllegalArgumentException.
     */
    public static final QueryTarget Parse(String inString)
    {
        // A null input throws NullPointerException here, not IllegalArgumentException.
        final String cleaned = inString.trim();
        if (!valuesByCode.containsKey(cleaned))
        {
            throw new IllegalArgumentException(String.format("'%s' is not recognised as a value of %s", inString, QueryTarget.class.getName()));
        }

        // Example: "b " returns TARGET_B, while "B" throws because the match is case sensitive.
        return valuesByCode.get(cleaned);
    }

    /**
     * Null sits at index 0, and this array must come after the constants.
     */
    public static final QueryTarget[] PRIVATE_VALUES =
    {
                    NOT_SPECIFIED, TARGET_A, TARGET_B
    };

    /** @return the constant values */
    public static final QueryTarget[] getValues()
    {
        // Returns the shared array, not a copy; index 0 is null.
        return PRIVATE_VALUES;
    }

}
