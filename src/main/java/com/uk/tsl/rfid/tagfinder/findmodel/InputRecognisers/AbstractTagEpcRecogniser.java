/*
 * Defines what every recogniser supplies: a test for an EPC, the encoding the test stands for, and
 * the search type to use with that encoding.
 */
package com.uk.tsl.rfid.tagfinder.findmodel.InputRecognisers;

import com.uk.tsl.rfid.tagfinder.findmodel.EncodingType;
import com.uk.tsl.rfid.tagfinder.findmodel.SearchType;

/**
 * Recognises the encoding of a tag's EPC. GS1 recognisers also keep the fields of the last EPC recognised.
 */
public abstract class AbstractTagEpcRecogniser
{
	/**
	 * @param hexEpc the EPC as hex digits
	 * @return true when the EPC is of this recogniser's encoding
	 */
	public abstract boolean isRecognised(String hexEpc);

	public abstract EncodingType encodingType();

	/**
	 * @return the search type to use with this encoding
	 */
	public SearchType defaultSearchType()
	{
		// The default is Unique unless a subclass overrides it, so the found target is matched on
		// its whole EPC.
		return SearchType.UNIQUE;
	}
}
