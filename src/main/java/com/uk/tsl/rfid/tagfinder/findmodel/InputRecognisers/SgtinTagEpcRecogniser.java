/*
 * Recognises SGTIN-96 EPCs; the decoding and the stored fields come from an
 * Sgtin96TargetIdentifier.
 */
package com.uk.tsl.rfid.tagfinder.findmodel.InputRecognisers;

import com.uk.tsl.rfid.tagfinder.findmodel.TargetIdentifiers.Sgtin96TargetIdentifier;

/**
 * Recognises SGTIN-96 EPCs (header 30)
 */
public class SgtinTagEpcRecogniser extends AbstractGs1TagEpcRecogniser
{
	public SgtinTagEpcRecogniser()
	{
		super(new Sgtin96TargetIdentifier());
	}
}
