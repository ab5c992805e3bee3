/*
 * Defines the fixed set of identifier encodings and finds one by its stored description;
 * getDescriptions and typeFromDescription both walk the same private array, so its order is the
 * order of the identifier type list.
 */
package com.uk.tsl.rfid.tagfinder.findmodel;

import com.uk.tsl.util.DescribedItem;

/**
 * The EncodingType identifies how the target identifier is written in the transponder's EPC.
 * The description is the stored preference value and the encoding named by external find requests.
 */
public class EncodingType extends DescribedItem
{
	public static final EncodingType HEX = new EncodingType( "Hex" );
	public static final EncodingType ASCII = new EncodingType( "ASCII" );
	public static final EncodingType SGTIN_96 = new EncodingType( "SGTIN-96" );
	public static final EncodingType GRAI_96 = new EncodingType( "GRAI-96" );

	/**
	 * Only these instances are listed or returned by lookup; an EncodingType built elsewhere
	 * through the public constructor is never found by typeFromDescription.
	 */
	private static final EncodingType[] PRIVATE_VALUES = { HEX, ASCII, SGTIN_96, GRAI_96 };

	public EncodingType(String theDescription )
	{
		super(theDescription);
	}

	/**
	 * @return the descriptions of the supported values, HEX, ASCII, SGTIN-96, GRAI-96 (the order of the identifier type list)
	 */
	public static String[] getDescriptions()
	{
		// A new array is built on each call, so a caller may change it without affecting the
		// values.
		String[] descriptions = new String[PRIVATE_VALUES.length];
		for( int i = 0; i < PRIVATE_VALUES.length; i++ )
		{
			descriptions[i] = PRIVATE_VALUES[i].getDescription();
		}
		return descriptions;
	}

	/**
	 * @return the type with exactly this description or null when there is none
	 */
	public static EncodingType typeFromDescription(String description)
	{
		for( EncodingType type : PRIVATE_VALUES )
		{
			// The match is exact and case-sensitive: "hex" or null finds nothing and the method
			// returns null.
			if( type.getDescription().equals(description) )
			{
				return type;
			}
		}
		return null;
	}
}
