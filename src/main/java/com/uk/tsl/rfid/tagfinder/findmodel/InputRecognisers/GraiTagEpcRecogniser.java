/*
 * Recognises GRAI-96 EPCs; the decoding and the stored fields come from a Grai96TargetIdentifier.
 */
package com.uk.tsl.rfid.tagfinder.findmodel.InputRecognisers;

import com.uk.tsl.rfid.tagfinder.findmodel.TargetIdentifiers.Grai96TargetIdentifier;

/**
 * Recognises GRAI-96 EPCs (header 33)
 */
public class GraiTagEpcRecogniser extends AbstractGs1TagEpcRecogniser
{
	public GraiTagEpcRecogniser()
	{
		super(new Grai96TargetIdentifier());
	}
}
