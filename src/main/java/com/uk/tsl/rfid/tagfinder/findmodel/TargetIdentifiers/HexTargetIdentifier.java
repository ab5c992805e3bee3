/*
 * Holds a target EPC typed directly as hex digits, stored upper-case so that epcHex can return it
 * unchanged. Each digit stands for four EPC bits, so "3074" gives 16 bits. isValueValid needs at
 * least one digit and only hex digits. valueFromHexEpc returns an EPC read from a tag upper-cased,
 * or null when it is empty or holds a non-hex character.
 */
package com.uk.tsl.rfid.tagfinder.findmodel.TargetIdentifiers;

import com.uk.tsl.rfid.tagfinder.findmodel.EncodingType;
import com.uk.tsl.util.HexChecker;

import app.util.StringUtils;

/**
 * A target identifier given as the hex digits of the EPC
 */
public class HexTargetIdentifier implements ITargetIdentifier
{
	private String mValue = "";

	@Override
	public String value()
	{
		return mValue;
	}

	@Override
	public void setValue(String value)
	{
		mValue = value == null ? "" : value.toUpperCase();
	}

	@Override
	public boolean isValueValid()
	{
		return mValue.length() > 0 && HexChecker.isHexDigits(mValue);
	}

	@Override
	public String valueValidityMessage()
	{
		return mValue.length() == 0 ? "Enter the EPC in hex" : "Use only the hex digits 0-9 and A-F";
	}

	@Override
	public EncodingType encodingType()
	{
		return EncodingType.HEX;
	}

	@Override
	public String valueFromHexEpc(String hexEpc)
	{
		return !StringUtils.isEmpty(hexEpc) && HexChecker.isHexDigits(hexEpc) ? hexEpc.toUpperCase() : null;
	}

	@Override
	public String epcHex()
	{
		return mValue;
	}

	@Override
	public int epcBitLength()
	{
		return mValue.length() * 4;
	}
}
