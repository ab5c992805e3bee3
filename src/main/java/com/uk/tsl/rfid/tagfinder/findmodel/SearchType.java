/*
 * Defines the two search types and gives each one an index that must equal its position in the
 * private array.
 */
package com.uk.tsl.rfid.tagfinder.findmodel;

import com.uk.tsl.util.DescribedItem;

/**
 * The SearchType identifies which transponders the FindModel looks for.
 * The index is the position in the search type spinner (R.array.search_type_descriptions).
 */
public class SearchType extends DescribedItem
{
	/** Only the transponder whose whole EPC is the target identifier */
	public static final SearchType UNIQUE = new SearchType( 0, "Unique" );
	/** Every transponder whose EPC starts with the target identifier */
	public static final SearchType PREFIX = new SearchType( 1, "Prefix" );

	/**
	 * getValueForIndex indexes this array directly, so each value's position must equal its index.
	 */
	private static final SearchType[] PRIVATE_VALUES = { UNIQUE, PREFIX };

	private final int mIndex;

	public SearchType(int index, String theDescription )
	{
		super(theDescription);
		mIndex = index;
	}

	public int getIndex()
	{
		return mIndex;
	}

	/**
	 * @return the search type with the given index, or null when there is none
	 */
	public static SearchType getValueForIndex(int index)
	{
		// For example, 1 gives PREFIX, and -1 or 2 give null.
		return index >= 0 && index < PRIVATE_VALUES.length ? PRIVATE_VALUES[index] : null;
	}
}
