/*
 * Lists the Bluetooth modes as constants built from a short code and a description, with a
 * code-to-constant map that the constructor fills and Parse reads. getValues gives NOT_SPECIFIED,
 * which is null, followed by the three coded modes in declaration order.
 */
package com.uk.tsl.rfid.asciiprotocol.enumerations;

import java.util.HashMap;

public class BluetoothMode extends EnumerationBase
{

    /** The s not specified. */
    public static final BluetoothMode NOT_SPECIFIED = null;

    /** The v spp. */
    public static final BluetoothMode SPP = new BluetoothMode("spp", "SPP mode");

    /** The v HID. */
    public static final BluetoothMode HID = new BluetoothMode("hid", "HID Mode");

    /** The v HII. */
    public static final BluetoothMode HII = new BluetoothMode("hii", "Apple HID Mode");

    private static HashMap<String, BluetoothMode> valuesByCode;

    private BluetoothMode(String inCode, String inDescription)
    {
        super(inCode, inDescription);

        if (valuesByCode == null)
        {
            valuesByCode = new HashMap<String, BluetoothMode>();
        }

        // A second constant with an existing code would replace the first in the map, so Parse
        // would return only the later one.
        valuesByCode.put(inCode, this);

    }

    public static final BluetoothMode Parse(String inString)
    {
        final String cleaned = inString.trim();
        if (!valuesByCode.containsKey(cleaned))
        {
            // The message quotes the input as given, before trimming.
            throw new IllegalArgumentException(String.format("'%s' is not recognised as a value of %s", inString, BluetoothMode.class.getName()));
        }

        return valuesByCode.get(cleaned);
    }

    public static final BluetoothMode[] PRIVATE_VALUES =
    {
                    NOT_SPECIFIED, SPP, HID, HII
    };

    /** @return the constant values */
    public static final BluetoothMode[] getValues()
    {
        return PRIVATE_VALUES;
    }

}
