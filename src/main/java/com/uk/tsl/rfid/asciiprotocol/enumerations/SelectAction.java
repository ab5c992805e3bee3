/*
 * Defines the eight Gen2 select actions as fixed instances whose command code is the action number
 * written as a string. Each constructor call adds its instance to valuesByCode, and Parse() uses
 * that map to turn a code from a response back into the shared instance. NOT_SPECIFIED is null, so
 * it leaves the option out and cannot be parsed. The values array lists the actions in number
 * order after the null.
 */
package com.uk.tsl.rfid.asciiprotocol.enumerations;

import java.util.HashMap;

/**
 * The Gen2 select actions (the code is the action number). Each name gives what happens to the matching tags and then to the non-matching tags.
 */
public class SelectAction extends EnumerationBase
{

    /** Not specified: the option is left out. */
    public static final SelectAction NOT_SPECIFIED = null;

    /** Matching: assert SL or set A; non-matching: deassert SL or set B */
    public static final SelectAction ASSERT_SET_A_DEASSERT_SET_B = new SelectAction("0", "Matching: assert SL or set A; non-matching: deassert SL or set B");

    /** Matching: assert SL or set A; non-matching: do nothing */
    public static final SelectAction ASSERT_SET_A_DO_NOTHING = new SelectAction("1", "Matching: assert SL or set A; non-matching: do nothing");

    /** Matching: do nothing; non-matching: deassert SL or set B */
    public static final SelectAction DO_NOTHING_DEASSERT_SET_B = new SelectAction("2", "Matching: do nothing; non-matching: deassert SL or set B");

    /** Matching: negate SL or toggle A/B; non-matching: do nothing */
    public static final SelectAction NEGATE_TOGGLE_DO_NOTHING = new SelectAction("3", "Matching: negate SL or toggle A/B; non-matching: do nothing");

    /** Matching: deassert SL or set B; non-matching: assert SL or set A */
    public static final SelectAction DEASSERT_SET_B_NOT_ASSERT_SET_A = new SelectAction("4", "Matching: deassert SL or set B; non-matching: assert SL or set A");

    /** Matching: deassert SL or set B; non-matching: do nothing */
    public static final SelectAction DEASSERT_SET_B_DO_NOTHING = new SelectAction("5", "Matching: deassert SL or set B; non-matching: do nothing");

    /** Matching: do nothing; non-matching: assert SL or set A */
    public static final SelectAction DO_NOTHING_ASSERT_SET_A = new SelectAction("6", "Matching: do nothing; non-matching: assert SL or set A");

    /** Matching: do nothing; non-matching: negate SL or toggle A/B */
    public static final SelectAction DO_NOTHING_NEGATE_TOGGLE = new SelectAction("7", "Matching: do nothing; non-matching: negate SL or toggle A/B");

    /**
     * Maps each code, "0" to "7", to its single instance. Only the constructor fills it, while the
     * class is initialised.
     */
    private static HashMap<String, SelectAction> valuesByCode;

    private SelectAction(String inCode, String inDescription)
    {
        super(inCode, inDescription);

        // Created here, not by an initializer, because the constants above are built before
        // this field's declaration would run.
        if (valuesByCode == null)
        {
            valuesByCode = new HashMap<String, SelectAction>();
        }

        // The code is the key, so each action number must appear only once.
        valuesByCode.put(inCode, this);

    }

    /**
     * Trims, then matches the code exactly; an unknown code throws IllegalArgumentException.
     */
    public static final SelectAction Parse(String inString)
    {
        // A null input throws NullPointerException here, not IllegalArgumentException.
        final String cleaned = inString.trim();
        if (!valuesByCode.containsKey(cleaned))
        {
            // Unknown input includes any number outside 0 to 7, such as "8", and the message
            // quotes the untrimmed input.
            throw new IllegalArgumentException(String.format("'%s' is not recognised as a value of %s", inString, SelectAction.class.getName()));
        }

        // The match is on the string, not the number: " 3" returns NEGATE_TOGGLE_DO_NOTHING, but
        // "03" throws.
        return valuesByCode.get(cleaned);
    }

    /**
     * Null sits at index 0, and this array must come after the constants.
     */
    public static final SelectAction[] PRIVATE_VALUES =
    {
                    NOT_SPECIFIED, ASSERT_SET_A_DEASSERT_SET_B, ASSERT_SET_A_DO_NOTHING, DO_NOTHING_DEASSERT_SET_B, NEGATE_TOGGLE_DO_NOTHING, DEASSERT_SET_B_NOT_ASSERT_SET_A, DEASSERT_SET_B_DO_NOTHING, DO_NOTHING_ASSERT_SET_A, DO_NOTHING_NEGATE_TOGGLE
    };

    /** @return the constant values */
    public static final SelectAction[] getValues()
    {
        // Returns the shared array, not a copy. Because null sits at index 0, action number n is
        // at index n + 1: index 4 holds NEGATE_TOGGLE_DO_NOTHING, whose code is "3".
        return PRIVATE_VALUES;
    }

}
