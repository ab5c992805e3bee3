/*
 * Defines the transponder memory banks as fixed instances of a type-safe enumeration, each holding
 * the code used in command lines. Each constructor call adds its instance to valuesByCode, which
 * Parse() uses to turn a code from a response back into that same shared instance. NOT_SPECIFIED
 * is null, so it is never in the map and cannot be parsed.
 */
package com.uk.tsl.rfid.asciiprotocol.enumerations;

import java.util.HashMap;

/**
 * The memory banks of a UHF transponder.
 */
public class Databank extends EnumerationBase
{

    /** Not specified: the option is left out. */
    public static final Databank NOT_SPECIFIED = null;

    /** The reserved bank (passwords) */
    public static final Databank RESERVED = new Databank("res", "The reserved bank (passwords)");

    /** The EPC bank (CRC, PC then the EPC) */
    public static final Databank EPC = new Databank("epc", "The EPC bank (CRC, PC then the EPC)");

    /** The TID bank */
    public static final Databank TID = new Databank("tid", "The TID bank");

    /** The user bank */
    public static final Databank USER = new Databank("usr", "The user bank");

    /**
     * Maps each code to its single instance. Only the constructor fills it, while the class is
     * initialised.
     */
    private static HashMap<String, Databank> valuesByCode;

    private Databank(String inCode, String inDescription)
    {
        super(inCode, inDescription);

        // Created here, not by an initializer, because the constants above are built before
        // this field's declaration would run.
        if (valuesByCode == null)
        {
            valuesByCode = new HashMap<String, Databank>();
        }

        // A repeated code would overwrite the earlier entry, so the codes must stay unique.
        valuesByCode.put(inCode, this);

    }

    /**
     * Trims, then matches the code exactly; an unknown code throws IllegalArgumentException.
     */
    public static final Databank Parse(String inString)
    {
        // A null input throws NullPointerException here, not IllegalArgumentException.
        final String cleaned = inString.trim();
        if (!valuesByCode.containsKey(cleaned))
        {
            throw new IllegalArgumentException(String.format("'%s' is not recognised as a value of %s", inString, Databank.class.getName()));
        }

        // Example: " epc " trims to "epc" and returns EPC, while "EPC" throws because the match is
        // case sensitive.
        return valuesByCode.get(cleaned);
    }

    /**
     * Null sits at index 0, and this array must come after the constants.
     */
    public static final Databank[] PRIVATE_VALUES =
    {
                    NOT_SPECIFIED, RESERVED, EPC, TID, USER
    };

    /** @return the constant values */
    public static final Databank[] getValues()
    {
        // Returns the shared array itself, not a copy, so it always starts with null.
        return PRIVATE_VALUES;
    }

}
