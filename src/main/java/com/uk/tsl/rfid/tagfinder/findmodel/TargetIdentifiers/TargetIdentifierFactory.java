/*
 * Maps an EncodingType to a new, empty identifier. ASCII, SGTIN-96 and GRAI-96 each get their own
 * class, and every other encoding falls through to HexTargetIdentifier.
 */
package com.uk.tsl.rfid.tagfinder.findmodel.TargetIdentifiers;

import com.uk.tsl.rfid.tagfinder.findmodel.EncodingType;

/**
 * Creates target identifiers
 */
public class TargetIdentifierFactory
{
	/**
	 * @return a new identifier for the given encoding; a Hex identifier when the encoding is null
	 */
	public static ITargetIdentifier createInstance(EncodingType encodingType)
	{
		if( encodingType == EncodingType.ASCII )
		{
			return new AsciiTargetIdentifier();
		}
		else if( encodingType == EncodingType.SGTIN_96 )
		{
			return new Sgtin96TargetIdentifier();
		}
		else if( encodingType == EncodingType.GRAI_96 )
		{
			return new Grai96TargetIdentifier();
		}
		// Because the checks use ==, a null encoding matches no branch and ends up here with no
		// null check.
		return new HexTargetIdentifier();
	}
}
