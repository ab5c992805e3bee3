/*
 * Pulls a colon-separated MAC address or a dashed serial number out of free text, dropping any
 * MAC: or SN: prefix. Each method returns the first match, or null if there is none.
 */
package com.uk.tsl.device;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DeviceIdParser
{
    private static int MAC_GROUP = 2;
    private static int SERIAL_GROUP = 2;

    public static String extractMacAddress(String text)
    {
        Pattern pattern = Pattern.compile("(MAC:)*([0-9a-fA-F][0-9a-fA-F](:[0-9a-fA-F][0-9a-fA-F]){5})");
        Matcher matcher = pattern.matcher(text);
        // Group 2 excludes the prefix. For example, "x MAC:0a:1b:2c:3d:4e:5f" yields
        // "0A:1B:2C:3D:4E:5F".
        return matcher.find() ? matcher.group(MAC_GROUP).toUpperCase() : null;
    }

    public static String extractSerialNumber(String text)
    {
        Pattern pattern = Pattern.compile("(SN:)*((([0-9]{2}|IH)[0-9]{2}[A-Za-z]*)-(([A-Za-z])-)*(([A-Za-z]{2})-)*([0-9a-zA-Z]{6}))");
        Matcher matcher = pattern.matcher(text);
        // For example, "SN:1234-AB-xyz123" yields "1234-AB-xyz123": the digits 12 and 34, the
        // segment AB-, then six alphanumerics.
        return matcher.find() ? matcher.group(SERIAL_GROUP) : null;
    }
}
