package com.uk.tsl.util;

/**
 * Very simple utility to check that a string contains only hex digits
 */
public class HexChecker {

    /**
     * An empty string returns true.
     */
    public static boolean isHexDigits(String value){
        boolean result = true;
        String what = "0123456789ABCDEFabcdef";
        for (int i = 0; i < value.length(); i += 1) {
            if (!what.contains(value.subSequence(i, i + 1))) {
                return false;
            }
        }
        return result;
    }


    /**
     * True only when the string is non-null, its length is a multiple of 4, and every 4-character
     * group parses as base 16. An empty string returns true.
     */
    public static boolean isHexBlocks(String hex ) {

        boolean result = false;


        if (hex != null && hex.length() % 4 == 0) {
            try {
                String temp = new String(hex);

                for (int i = 0; i < hex.length() / 4; i += 1) {
                    String next = temp.substring(0, 4);
                    temp = temp.substring(4);

                    // The parsed value is unused. Only a parse exception matters here.
                    int toInt = Integer.parseInt(next, 16);
                }
                result = true;   // No exception, we have a good hex word string
            } catch (Exception e) {
                result = false;
            }
        }
        return result;
    }

}
