package com.uk.tsl.util;

/**
 * Very simple utility to check that a string contains only decimal digits
 */
public class DecimalChecker {

    /**
     * An empty string returns true.
     */
    public static boolean isDecimalDigits(String value){
        boolean result = true;
        String what = "0123456789";
        for (int i = 0; i < value.length(); i += 1) {
            if (!what.contains(value.subSequence(i, i + 1))) {
                return false;
            }
        }
        return result;
    }
}
