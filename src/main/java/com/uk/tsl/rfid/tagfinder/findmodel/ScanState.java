package com.uk.tsl.rfid.tagfinder.findmodel;

import com.uk.tsl.util.DescribedItem;

/**
 * The ScanState type identifies the current scan state of the FindModel
 */
public class ScanState extends DescribedItem
{
	/**
	 * Constant identifying an unknown state
	 */
	public static final ScanState UNKNOWN = null;
	public static final ScanState STOPPED = new ScanState( "The FindModel is stopped" );
	public static final ScanState SCANNING = new ScanState( "The FindModel is scanning" );

	/**
	 * The first element is null because UNKNOWN is null, so code iterating the values must handle
	 * null.
	 */
	public static final ScanState[] PRIVATE_VALUES = { UNKNOWN, STOPPED, SCANNING };

	public ScanState(String theDescription )
	{
		super(theDescription);
	}

	/**
	 * @return the supported values
	 */
	public static final ScanState[] getValues()
	{
		// Returns the shared array itself, so a change made by a caller is seen by everyone.
		return PRIVATE_VALUES;
	}

}
