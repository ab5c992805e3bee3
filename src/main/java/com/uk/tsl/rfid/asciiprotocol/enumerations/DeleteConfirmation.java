/*
 * Defines the one confirmation value a delete command accepts, as a fixed instance holding its
 * command code. The constructor adds YES to valuesByCode, and Parse() uses that map to turn a code
 * back into the same instance. NOT_SPECIFIED is null, so leaving it selected simply omits the
 * option, and it can never be parsed.
 */
package com.uk.tsl.rfid.asciiprotocol.enumerations;

import java.util.HashMap;

/**
 * Confirmation that a file is to be deleted.
 */
public class DeleteConfirmation extends EnumerationBase
{

    /** Not specified: the option is left out. */
    public static final DeleteConfirmation NOT_SPECIFIED = null;

    /** Yes - delete the file */
    public static final DeleteConfirmation YES = new DeleteConfirmation("yes", "Yes - delete the file");

    /**
     * Maps each code to its single instance. Only the constructor fills it, while the class is
     * initialised.
     */
    private static HashMap<String, DeleteConfirmation> valuesByCode;

    private DeleteConfirmation(String inCode, String inDescription)
    {
        super(inCode, inDescription);

        // Created here, not by an initializer, because the constants above are built before
        // this field's declaration would run.
        if (valuesByCode == null)
        {
            valuesByCode = new HashMap<String, DeleteConfirmation>();
        }

        // The code is the key, so a second constant with the same code would replace the first.
        valuesByCode.put(inCode, this);

    }

    /**
     * Trims, then matches the code exactly; an unknown code throws IllegalArgumentException.
     */
    public static final DeleteConfirmation Parse(String inString)
    {
        // A null input throws NullPointerException here, not IllegalArgumentException.
        final String cleaned = inString.trim();
        if (!valuesByCode.containsKey(cleaned))
        {
            throw new IllegalArgumentException(String.format("'%s' is not recognised as a value of %s", inString, DeleteConfirmation.class.getName()));
        }

        // Example: "yes\n" trims to "yes" and returns YES, while "YES" or "no" throws.
        return valuesByCode.get(cleaned);
    }

    /**
     * Null sits at index 0, and this array must come after the constants.
     */
    public static final DeleteConfirmation[] PRIVATE_VALUES =
    {
                    NOT_SPECIFIED, YES
    };

    /** @return the constant values */
    public static final DeleteConfirmation[] getValues()
    {
        // The shared array is returned as is, so element 0 is always null.
        return PRIVATE_VALUES;
    }

}
