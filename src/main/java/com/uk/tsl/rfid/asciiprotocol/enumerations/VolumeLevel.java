/*
 * Defines the low, medium and high volume levels as constants with short codes and descriptions,
 * and parses a code into the matching level. Constructors run in declaration order during class
 * initialisation, and each records its level in a shared map used by Parse.
 */
package com.uk.tsl.rfid.asciiprotocol.enumerations;

import java.util.HashMap;

public class VolumeLevel extends EnumerationBase
{

    /** The level is not specified */
    public static final VolumeLevel NOT_SPECIFIED = null;

    /** The (Low) level */
    public static final VolumeLevel LOW = new VolumeLevel("low", "A low volume level");

    /** The (Medium) level */
    public static final VolumeLevel MEDIUM = new VolumeLevel("med", "A medium volume level");

    /** The (High) level */
    public static final VolumeLevel HIGH = new VolumeLevel("hig", "A high volume level");

    private static HashMap<String, VolumeLevel> valuesByCode;

    private VolumeLevel(String inCode, String inDescription)
    {
        super(inCode, inDescription);

        if (valuesByCode == null)
        {
            valuesByCode = new HashMap<String, VolumeLevel>();
        }

        valuesByCode.put(inCode, this);

    }

    public static final VolumeLevel Parse(String inString)
    {
        final String cleaned = inString.trim();
        if (!valuesByCode.containsKey(cleaned))
        {
            // Thrown for any text that is not exactly "low", "med" or "hig" after trimming, for
            // example "high" or "MED".
            throw new IllegalArgumentException(String.format("'%s' is not recognised as a value of %s", inString, VolumeLevel.class.getName()));
        }

        return valuesByCode.get(cleaned);
    }

    public static final VolumeLevel[] PRIVATE_VALUES =
    {
                    NOT_SPECIFIED, LOW, MEDIUM, HIGH
    };

    /** @return the constant values */
    public static final VolumeLevel[] getValues()
    {
        // Yields four entries, the first of them null.
        return PRIVATE_VALUES;
    }

}
