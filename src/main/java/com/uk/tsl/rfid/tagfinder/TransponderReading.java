/*
 * Holds one immutable signal reading and maps any RSSI onto the 0..1 scale that the display,
 * thresholds and tone use.
 */
package com.uk.tsl.rfid.tagfinder;

import java.util.Date;

/**
 * A single signal reading of the target transponder: the time, the RSSI reported by the reader and the RSSI adjusted
 * for any reduction of the output power. The RSSI value NO_SIGNAL (-999) means that no transponder was in range.
 */
public class TransponderReading
{
	public static final double NO_SIGNAL = -999.0;

	/** The RSSI (dBm) shown as 0% and 100%: the same scale as the reader's own RSSI percentage */
	private static final double MINIMUM_RSSI = -80.0;
	private static final double MAXIMUM_RSSI = -30.0;

	private final Date mTimestamp;
	private final double mRssi;
	private final double mAdjustedRssi;

	public TransponderReading(Date timestamp, double rssi)
	{
		// Without a power correction the adjusted RSSI is the raw RSSI.
		this(timestamp, rssi, rssi);
	}

	/**
	 * @param adjustedRssi the RSSI the transponder would give at the reference output power
	 */
	public TransponderReading(Date timestamp, double rssi, double adjustedRssi)
	{
		mTimestamp = timestamp;
		mRssi = rssi;
		// A no-signal reading keeps NO_SIGNAL as its adjusted value whatever is passed, so adding
		// a power correction can never lift it into a real signal.
		mAdjustedRssi = rssi <= NO_SIGNAL ? NO_SIGNAL : adjustedRssi;
	}

	/**
	 * @return the RSSI mapped linearly onto 0..1 between MINIMUM_RSSI and MAXIMUM_RSSI; 0 for no signal
	 */
	public static double normalise(double rssi)
	{
		// For example -55 gives 25/50 = 0.5, -20 gives 1.2 and is clamped to 1, and NO_SIGNAL
		// gives a large negative value that is clamped to 0.
		double value = (rssi - MINIMUM_RSSI) / (MAXIMUM_RSSI - MINIMUM_RSSI);
		return Math.max(0.0, Math.min(1.0, value));
	}

	public Date getTimestamp()
	{
		return mTimestamp;
	}

	public double getRssi()
	{
		return mRssi;
	}

	public double getNormalisedRssi()
	{
		return normalise(mRssi);
	}

	public double getAdjustedRssi()
	{
		return mAdjustedRssi;
	}

	public double getAdjustedNormalisedRssi()
	{
		return normalise(mAdjustedRssi);
	}
}
