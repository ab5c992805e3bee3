package com.uk.tsl.util;

/**
 * Utilities to calculate and return various check digits.
 */
public class CheckDigits {

    /**
     * Returns the check digit of the given input string according to the GS1 UPCA/EAN modulo 10 algorithm.
     * @param value the string for which to calculate
     * @return the calculated single digit or null for invalid input
     */
    public static String checkDigitStrict(String value)
    {
        // Only 7 or 13 characters are accepted.
        if (value != null && (value.length() == 7 || value.length() == 13)) {
            return computeCheckDigit(value);
        }
        return null;
    }

    /**
     * Returns the check digit of the given input string according to the GS1 UPCA/EAN modulo 10 algorithm.
     * It allows for, but ignores, initial padding characters.  It also allows 7-digit strings as UPCE equivalents,
     * but beware of dubious results from this algorithm
     * @param value the string for which to calculate
     * @return the calculated single digit or null for invalid input
     */
    public static String checkDigitLoose(String value)
    {
        // Accepts 7 characters or 11 to 13 characters.
        if (value != null && (value.length() == 7 ||  value.length() >= 11 && value.length() <= 13)) {
            return computeCheckDigit(value);
         }
        return null;
    }


    public static String  computeCheckDigit(String value)
    {
        if (value == null)
            return null;
        if (value.length() > 13)
            return null;

        try
        {
            // Left-pads to 13 digits so the weights line up from the right. Even indexes
            // (including the last) weigh 3, and odd indexes weigh 1. For example, "1" becomes
            // "0000000000001", and 3 * 1 = 3 gives check digit "7".
            int missingChars = (13 - value.length());
            value = "0000000000000".substring(0, missingChars) + value;


            int odd = 0;
            int even = 0;

            for (int i = 0; i < value.length(); i += 2) {
                even += Integer.parseInt(value.substring(i, i + 1));
            }
            for (int i = 1; i < value.length(); i += 2) {
                odd += Integer.parseInt(value.substring(i, i + 1));
            }

            int remainder = (3 * even + odd) % 10;
            String checkDigit = remainder == 0 ? "0" : Integer.toString(10 - remainder);
            return checkDigit;
        }
        catch (NumberFormatException e) {
            return null;
        }
    }
}
