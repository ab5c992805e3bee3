/*
 * Converts numbers held as strings between binary and other radixes through BigInteger,
 * left-padding results with zeros to a minimum length and returning null when the result needs
 * more digits than that.
 */
package com.uk.tsl.util;

import java.math.BigInteger;

/**
 * Utilities to convert numerical values between different radix.
 */
public class RadixConverter {

    public static int parseBinaryToInt(String value) {
        return new BigInteger(value, 2).intValue();
    }

    public static String toBinaryPadded(int minimumLength, int fromRadix, String value) {

        // E.g. toBinaryPadded(8, 16, "A") gives "1010", padded to "00001010"; "1FF" needs 9 bits,
        // so the same call returns null.
        String result = new BigInteger(value, fromRadix).toString(2);
        if( result.length() > minimumLength){
            return null;
        }else if( result.length() == minimumLength) {
            return  result;
        }else {
            // The format right-aligns the result in a field of minimumLength spaces, which are
            // then turned into zeros.
            return String.format("%" + minimumLength + "s", result).replace(' ', '0');
        }
    }

    public static String decimalToBinary(int minimumLength, String value) {

        return toBinaryPadded(minimumLength, 10, value);
    }

    public static String toRadixPadded(int minimumLength, int radix, String value) {

        // BigInteger writes hex in lowercase, e.g. binaryToHex(4, "11111111") gives "00ff".
        String result = new BigInteger(value, 2).toString(radix);
        if( result.length() > minimumLength){
            return null;
        }else if( result.length() == minimumLength) {
            return  result;
        }else {
            return String.format("%" + minimumLength + "s", result).replace(' ', '0');
        }
    }

    public static String hexToBinary(int minimumLength, String value) {

        return toBinaryPadded(minimumLength, 16, value);
    }

    public static String binaryToDecimal(int minimumLength, String value) {

        return toRadixPadded(minimumLength, 10, value);
    }

    public static String binaryToHex(int minimumLength, String value) {

        return toRadixPadded(minimumLength, 16, value);
    }
}
