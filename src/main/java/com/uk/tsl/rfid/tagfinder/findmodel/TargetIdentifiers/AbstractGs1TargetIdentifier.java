/*
 * Checks a GS1 key-plus-serial value against a configured company prefix and filter, encodes it as
 * the 96-bit EPC (or the 58-bit key part when there is no serial) used for selection, and decodes
 * 96-bit EPCs back into these fields. The setters accept any string, and validity is judged only
 * by validityMessage; epcHex relies on a valid value and prefix. decode serves both
 * valueFromHexEpc, which only reads, and setFromHexEpc, which replaces the filter, prefix and
 * value together.
 */
package com.uk.tsl.rfid.tagfinder.findmodel.TargetIdentifiers;

import com.uk.tsl.util.CheckDigits;
import com.uk.tsl.util.DecimalChecker;
import com.uk.tsl.util.HexChecker;
import com.uk.tsl.util.RadixConverter;

import app.util.StringUtils;

/**
 * Base of the 96-bit identifiers of the GS1 EPC Tag Data Standard (SGTIN-96, GRAI-96).
 *
 * The value is the 14-digit GS1 key (a GTIN, or a GRAI: "0", company prefix, asset type, check digit) followed by the
 * serial number. Without the serial the value gives only the leading 58 EPC bits (every serial of the key).
 * The EPC is: header (8 bits) | filter (3) | partition (3) | company prefix + reference (44) | serial (38), where the
 * partition follows from the length of the configured company prefix and the reference is the key's first digit
 * followed by its digits between the company prefix and the check digit.
 */
public abstract class AbstractGs1TargetIdentifier implements ITargetIdentifier, IGs1CompanyPrefixProvider
{
	/** Validity codes of the company prefix (indexes of R.array.gs1_company_prefix_validity_descriptions) */
	public static final int VALID = 0;
	public static final int EMPTY = 1;
	public static final int NOT_DIGITS = 2;
	public static final int WRONG_LENGTH = 3;

	/** The company prefix bits for the partition values 0..6 (12..6 digits); the reference has the rest of the 44 bits */
	private static final int[] COMPANY_PREFIX_BITS = { 40, 37, 34, 30, 27, 24, 20 };
	/** The largest serial number (2^38 - 1) */
	private static final String MAXIMUM_SERIAL = "274877906943";

	/**
	 * The header hex is compared with the first two digits of a decoded EPC and forms the first 8
	 * bits of an encoded one.
	 */
	private final String mHeader;
	private final String mKeyName;
	private final boolean mKeyStartsWithZero;

	/**
	 * An empty value is invalid until one is set.
	 */
	private String mValue = "";
	private String mCompanyPrefix = "";
	/**
	 * Starts at the lowest filter, which is also the value used while the set filter is invalid.
	 */
	private String mEpcFilter = "0";

	/**
	 * @param header the EPC header as two hex digits
	 * @param keyName the name of the 14-digit key, for messages
	 * @param keyStartsWithZero true when the key's first digit must be 0
	 */
	protected AbstractGs1TargetIdentifier(String header, String keyName, boolean keyStartsWithZero)
	{
		mHeader = header;
		mKeyName = keyName;
		mKeyStartsWithZero = keyStartsWithZero;
	}

	/**
	 * @return the validity code of a GS1 company prefix: 6 to 12 decimal digits
	 */
	public static int gs1CompanyPrefixValidityCode(String prefix)
	{
		// The checks run in order, so the length test applies only to digits: "" gives EMPTY,
		// "06141A" gives NOT_DIGITS, and "06141" gives WRONG_LENGTH.
		if( StringUtils.isEmpty(prefix) )
		{
			return EMPTY;
		}
		if( !DecimalChecker.isDecimalDigits(prefix) )
		{
			return NOT_DIGITS;
		}
		return prefix.length() < 6 || prefix.length() > 12 ? WRONG_LENGTH : VALID;
	}

	public static boolean isGs1CompanyPrefixValid(String prefix)
	{
		return gs1CompanyPrefixValidityCode(prefix) == VALID;
	}

	/**
	 * @return true for an EPC filter of one decimal digit 0 to 7
	 */
	public static boolean isEpcFilterValid(String filter)
	{
		// Only a single character from '0' to '7' passes; "8", "01" and null fail.
		return filter != null && filter.length() == 1 && filter.charAt(0) >= '0' && filter.charAt(0) <= '7';
	}

	public void setGs1CompanyPrefix(String prefix)
	{
		// Null becomes "", so the later length and startsWith calls always have a string.
		mCompanyPrefix = prefix == null ? "" : prefix;
	}

	@Override
	public String gs1CompanyPrefix()
	{
		return mCompanyPrefix;
	}

	public int gs1CompanyPrefixValidityCode()
	{
		return gs1CompanyPrefixValidityCode(mCompanyPrefix);
	}

	public boolean isGs1CompanyPrefixValid()
	{
		return isGs1CompanyPrefixValid(mCompanyPrefix);
	}

	public void setEpcFilter(String filter)
	{
		// Null becomes "", which is invalid, so epcFilter then returns "0".
		mEpcFilter = filter == null ? "" : filter;
	}

	/**
	 * @return the filter, or "0" while the filter set is not valid
	 */
	public String epcFilter()
	{
		return isEpcFilterValid() ? mEpcFilter : "0";
	}

	public boolean isEpcFilterValid()
	{
		return isEpcFilterValid(mEpcFilter);
	}

	@Override
	public String value()
	{
		return mValue;
	}

	@Override
	public void setValue(String value)
	{
		mValue = value == null ? "" : value;
	}

	/**
	 * @return null when the value is valid, otherwise the reason
	 */
	private String validityMessage()
	{
		// Only the first failing test is reported. Later tests rely on the earlier ones, for
		// example the 13-digit substring needs at least 14 digits.
		if( mValue.length() == 0 )
		{
			return "Enter the " + mKeyName + " and serial number";
		}
		if( !DecimalChecker.isDecimalDigits(mValue) )
		{
			return "Use only the digits 0-9";
		}
		if( mValue.length() < 14 )
		{
			return "Enter the 14 digits of the " + mKeyName + " first";
		}
		if( !isGs1CompanyPrefixValid() )
		{
			return "Set a valid GS1 company prefix";
		}
		// The first 13 digits give the check digit that must be the 14th.
		String checkDigit = CheckDigits.computeCheckDigit(mValue.substring(0, 13));
		if( mValue.charAt(13) != checkDigit.charAt(0) )
		{
			return "The " + mKeyName + " check digit should be " + checkDigit;
		}
		// The company prefix must follow the key's first digit: the prefix "0614141" is found in
		// "80614141123458".
		if( !mValue.startsWith(mCompanyPrefix, 1) )
		{
			return "The " + mKeyName + " does not hold the company prefix " + mCompanyPrefix;
		}
		if( mKeyStartsWithZero && mValue.charAt(0) != '0' )
		{
			return "The " + mKeyName + " must start with 0";
		}
		String serial = mValue.substring(14);
		// An empty serial (a key-only value) and the serial "0" pass; "05" fails.
		if( serial.length() > 1 && serial.charAt(0) == '0' )
		{
			return "The serial number cannot start with 0";
		}
		// Equal-length digit strings compare like numbers, so "274877906944" is rejected, while
		// any serial of 11 or fewer digits passes this test.
		if( serial.length() > MAXIMUM_SERIAL.length() || serial.length() == MAXIMUM_SERIAL.length() && serial.compareTo(MAXIMUM_SERIAL) > 0 )
		{
			return "The serial number cannot be above " + MAXIMUM_SERIAL;
		}
		return null;
	}

	@Override
	public boolean isValueValid()
	{
		return validityMessage() == null;
	}

	@Override
	public String valueValidityMessage()
	{
		String message = validityMessage();
		// A valid value gives "" rather than null.
		return message == null ? "" : message;
	}

	@Override
	public String epcHex()
	{
		// Valid input is required, because the partition indexes the table and the substrings
		// assume a 14-digit key. For example, prefix "0614141" with value "806141411234586789"
		// gives partition 5, 24 prefix bits, reference "8"+"12345" in 20 bits and serial 6789 in
		// 38 bits.
		int partition = 12 - mCompanyPrefix.length();
		int prefixBits = COMPANY_PREFIX_BITS[partition];
		String reference = mValue.charAt(0) + mValue.substring(1 + mCompanyPrefix.length(), 13);
		String serial = mValue.substring(14);
		// Without a serial the 58 bits are padded to whole hex digits
		String bits = RadixConverter.hexToBinary(8, mHeader)
				+ RadixConverter.decimalToBinary(3, epcFilter())
				+ RadixConverter.decimalToBinary(3, Integer.toString(partition))
				+ RadixConverter.decimalToBinary(prefixBits, mCompanyPrefix)
				+ RadixConverter.decimalToBinary(44 - prefixBits, reference)
				+ (serial.length() > 0 ? RadixConverter.decimalToBinary(38, serial) : "00");
		// 96 bits give 24 hex digits; 58 bits plus the two pad bits give 15.
		return RadixConverter.binaryToHex(bits.length() / 4, bits).toUpperCase();
	}

	@Override
	public int epcBitLength()
	{
		// 58 bits cover the header, filter, partition, company prefix and reference; a serial adds
		// the last 38.
		return mValue.length() > 14 ? 96 : 58;
	}

	/**
	 * @return { filter, company prefix, value } of a 96-bit EPC of this encoding, or null when it is not one
	 */
	private String[] decode(String hexEpc)
	{
		// The EPC must be exactly 24 hex digits (96 bits), and the header is compared
		// case-insensitively with its first two digits.
		if( hexEpc == null || hexEpc.length() != 24 || !HexChecker.isHexDigits(hexEpc) || !hexEpc.regionMatches(true, 0, mHeader, 0, 2) )
		{
			return null;
		}
		String bits = RadixConverter.hexToBinary(96, hexEpc);
		// Bits 11 to 13 hold the partition; the value 7 has no table entry and is rejected.
		int partition = RadixConverter.parseBinaryToInt(bits.substring(11, 14));
		if( partition > 6 )
		{
			return null;
		}
		int prefixBits = COMPANY_PREFIX_BITS[partition];
		// null when the number has more digits than the partition allows
		String prefix = RadixConverter.binaryToDecimal(12 - partition, bits.substring(14, 14 + prefixBits));
		// The reference gets the digits that the prefix leaves: partition 5 gives 6 digits.
		String reference = RadixConverter.binaryToDecimal(1 + partition, bits.substring(14 + prefixBits, 58));
		// When the key must start with 0, the reference's first digit, which becomes the key's
		// first digit, must be '0'.
		if( prefix == null || reference == null || mKeyStartsWithZero && reference.charAt(0) != '0' )
		{
			return null;
		}
		// The key is rebuilt as in the value: the reference "812345" and the prefix "0614141" give
		// "8"+"0614141"+"12345", 13 digits before the check digit.
		String key = reference.charAt(0) + prefix + reference.substring(1);
		String filter = Integer.toString(RadixConverter.parseBinaryToInt(bits.substring(8, 11)));
		// 38 bits always fit a long. Leading zeros are dropped, so an all-zero serial becomes "0",
		// which validityMessage accepts.
		String serial = Long.toString(Long.parseLong(bits.substring(58), 2));
		// The check digit is computed rather than read, so a decoded value always passes the
		// check-digit test.
		return new String[] { filter, prefix, key + CheckDigits.computeCheckDigit(key) + serial };
	}

	/**
	 * @return the value of a 96-bit EPC of this encoding, whatever its filter and company prefix, otherwise null
	 */
	@Override
	public String valueFromHexEpc(String hexEpc)
	{
		String[] fields = decode(hexEpc);
		return fields != null ? fields[2] : null;
	}

	/**
	 * Takes the filter, company prefix and value from a 96-bit EPC of this encoding
	 *
	 * @return false, changing nothing, when the EPC is not of this encoding
	 */
	public boolean setFromHexEpc(String hexEpc)
	{
		// The filter, company prefix and value are replaced only together and only after a
		// successful decode.
		String[] fields = decode(hexEpc);
		if( fields == null )
		{
			return false;
		}
		mEpcFilter = fields[0];
		mCompanyPrefix = fields[1];
		mValue = fields[2];
		return true;
	}
}
