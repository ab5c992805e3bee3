/*
 * Defines the actions the reader's switch can be set to run, as fixed instances holding their
 * command codes. Each constructor call adds its instance to valuesByCode, and Parse() uses that
 * map to turn a code back into the shared instance. NOT_SPECIFIED is null, so it leaves the option
 * out and cannot be parsed. OFF is a real value that is written as "off", unlike NOT_SPECIFIED.
 */
package com.uk.tsl.rfid.asciiprotocol.enumerations;

import java.util.HashMap;

/**
 * The action the reader runs when its switch (trigger) is pressed.
 */
public class SwitchAction extends EnumerationBase
{

    /** Not specified: the option is left out. */
    public static final SwitchAction NOT_SPECIFIED = null;

    /** No action */
    public static final SwitchAction OFF = new SwitchAction("off", "No action");

    /** Perform an inventory */
    public static final SwitchAction INVENTORY = new SwitchAction("inv", "Perform an inventory");

    /** Scan a barcode */
    public static final SwitchAction BARCODE = new SwitchAction("bar", "Scan a barcode");

    /** Find a tag */
    public static final SwitchAction FIND = new SwitchAction("fnd", "Find a tag");

    /**
     * Maps each code to its single instance. The map belongs to this class alone, so SwitchState
     * can also use "off" without a clash.
     */
    private static HashMap<String, SwitchAction> valuesByCode;

    private SwitchAction(String inCode, String inDescription)
    {
        super(inCode, inDescription);

        // Created here, not by an initializer, because the constants above are built before
        // this field's declaration would run.
        if (valuesByCode == null)
        {
            valuesByCode = new HashMap<String, SwitchAction>();
        }

        // The code is the key, so a duplicate code would replace the earlier constant.
        valuesByCode.put(inCode, this);

    }

    /**
     * Trims, then matches the code exactly; an unknown code throws IllegalArgumentException.
     */
    public static final SwitchAction Parse(String inString)
    {
        // A null input throws NullPointerException here, not IllegalArgumentException.
        final String cleaned = inString.trim();
        if (!valuesByCode.containsKey(cleaned))
        {
            throw new IllegalArgumentException(String.format("'%s' is not recognised as a value of %s", inString, SwitchAction.class.getName()));
        }

        // Example: "bar" returns BARCODE, while "barcode" or "INV" throws because only the exact
        // code matches.
        return valuesByCode.get(cleaned);
    }

    /**
     * Null sits at index 0, and this array must come after the constants.
     */
    public static final SwitchAction[] PRIVATE_VALUES =
    {
                    NOT_SPECIFIED, OFF, INVENTORY, BARCODE, FIND
    };

    /** @return the constant values */
    public static final SwitchAction[] getValues()
    {
        // Returns the shared array, not a copy; index 0 is null.
        return PRIVATE_VALUES;
    }

}
