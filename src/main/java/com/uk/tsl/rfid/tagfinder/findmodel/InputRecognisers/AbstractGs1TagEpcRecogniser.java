/*
 * Adapts a GS1 target identifier to the recogniser interface. A successful recognition loads the
 * EPC's filter, company prefix and value into the identifier, and the provider methods then report
 * those fields from it.
 */
package com.uk.tsl.rfid.tagfinder.findmodel.InputRecognisers;

import com.uk.tsl.rfid.tagfinder.findmodel.EncodingType;
import com.uk.tsl.rfid.tagfinder.findmodel.TargetIdentifiers.AbstractGs1TargetIdentifier;
import com.uk.tsl.rfid.tagfinder.findmodel.TargetIdentifiers.IGs1CompanyPrefixProvider;
import com.uk.tsl.rfid.tagfinder.findmodel.TargetIdentifiers.IGs1TagEpcInformationProvider;

/**
 * Recognises a 96-bit GS1 EPC and keeps its filter and company prefix
 */
public abstract class AbstractGs1TagEpcRecogniser extends AbstractTagEpcRecogniser implements IGs1CompanyPrefixProvider, IGs1TagEpcInformationProvider
{
	/**
	 * Each recogniser owns its identifier, so the fields it reports are those of the last EPC it
	 * recognised.
	 */
	private final AbstractGs1TargetIdentifier mIdentifier;

	protected AbstractGs1TagEpcRecogniser(AbstractGs1TargetIdentifier identifier)
	{
		mIdentifier = identifier;
	}

	@Override
	public boolean isRecognised(String hexEpc)
	{
		// A failed test changes nothing, so the fields from an earlier successful EPC remain.
		return mIdentifier.setFromHexEpc(hexEpc);
	}

	@Override
	public EncodingType encodingType()
	{
		return mIdentifier.encodingType();
	}

	@Override
	public String gs1CompanyPrefix()
	{
		return mIdentifier.gs1CompanyPrefix();
	}

	@Override
	public String filterValue()
	{
		// A decoded filter is always a digit from 0 to 7, so after a successful recognition this
		// returns the EPC's own filter.
		return mIdentifier.epcFilter();
	}
}
