/*
 * Wraps a finished VersionInformationCommand, which may be null, and reports a fixed 2 to 30 dBm
 * carrier power range that does not depend on that command. AsciiCommander builds one after a
 * successful version query and keeps a null-backed one as its fallback.
 */
package com.uk.tsl.rfid.asciiprotocol;

import com.uk.tsl.rfid.asciiprotocol.commands.VersionInformationCommand;

/**
 * The properties of a connected reader: its version information and the range of its carrier
 * (output) power.
 */
public class DeviceProperties {
	/** The lowest output power, in dBm, that a reader accepts */
	private static final int MINIMUM_CARRIER_POWER = 2;
	/** The highest output power, in dBm, that a reader accepts */
	private static final int MAXIMUM_CARRIER_POWER = 30;

	/**
	 * Kept exactly as given; null means the version information is unknown.
	 */
	private final VersionInformationCommand informationCommand;

	/**
	 * Create the properties of a reader
	 * @param informationCommand the completed version information command of the reader; null when
	 *                           not known (e.g. no reader connected)
	 */
	public DeviceProperties(VersionInformationCommand informationCommand) {
		this.informationCommand = informationCommand;
	}

	/**
	 * @return the version information read from the reader, or null when not known
	 */
	public VersionInformationCommand getInformationCommand() {
		return informationCommand;
	}

	/**
	 * @return the lowest carrier power in dBm
	 */
	public int getMinimumCarrierPower() {
		// The same constant for every reader, including the null-backed default.
		return MINIMUM_CARRIER_POWER;
	}

	/**
	 * @return the highest carrier power in dBm
	 */
	public int getMaximumCarrierPower() {
		return MAXIMUM_CARRIER_POWER;
	}
}
