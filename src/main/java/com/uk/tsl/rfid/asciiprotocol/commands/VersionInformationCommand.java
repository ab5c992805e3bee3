/*
 * Sends ".vr" and, after the response has started, stores the value of each known header line in
 * its own field and appends the line to the response. "MF" lines are appended but stored nowhere.
 * Every field starts null, stays null if its header never arrives, and returns to null when the
 * last response is cleared.
 */
package com.uk.tsl.rfid.asciiprotocol.commands;

import com.uk.tsl.rfid.asciiprotocol.responders.AsciiSelfResponderCommandBase;

import java.text.ParseException;

/**
 * Implements the Version Information (".vr") Command: reads the reader's serial numbers, versions
 * and Bluetooth address
 */
public class VersionInformationCommand extends AsciiSelfResponderCommandBase {

	private String serialNumber;			// US: the unit serial number
	private String radioSerialNumber;		// RS: the radio module serial number
	private String antennaSerialNumber;		// AS: the antenna serial number
	private String firmwareVersion;			// FW: the firmware version
	private String bootloaderVersion;		// BV: the bootloader version
	private String radioFirmwareVersion;	// RF: the radio firmware version
	private String radioBootloaderVersion;	// RB: the radio bootloader version
	private String bluetoothAddress;		// BA: the Bluetooth address, e.g. "00:11:22:AA:BB:CC"

	/**
	 * Create a new command instance
	 */
	public VersionInformationCommand() {
		super(".vr");
		// clearValues is shared with clearLastResponse, so construction and clearing leave the
		// same all-null state.
		clearValues();
	}

	/**
	 * Create a new command that will execute synchronously
	 * @return A new command instance
	 */
	public static VersionInformationCommand synchronousCommand() {
		VersionInformationCommand command = new VersionInformationCommand();
		// The command is its own responder, so the commander waits for this instance's response.
		command.setSynchronousCommandResponder(command);
		return command;
	}

	/**
	 * All eight values are reset together; a partial reset would mix values from two responses.
	 */
	private void clearValues() {
		serialNumber = null;
		radioSerialNumber = null;
		antennaSerialNumber = null;
		firmwareVersion = null;
		bootloaderVersion = null;
		radioFirmwareVersion = null;
		radioBootloaderVersion = null;
		bluetoothAddress = null;
	}

	@Override
	public void clearLastResponse() {
		super.clearLastResponse();
		clearValues();
	}

	@Override
	protected boolean processReceivedLine(String fullLine, String header, String value, boolean moreLinesAvailable) throws ParseException {
		if (super.processReceivedLine(fullLine, header, value, moreLinesAvailable)) {
			return true;
		}

		// Before the response starts, no header is taken, not even a known one, and the line is
		// left unhandled.
		if (!getResponseStarted()) {
			return false;
		}

		// Each header overwrites its field, so if one arrives twice the later value wins.
		if ("US".equals(header)) {
			serialNumber = value;
		} else if ("RS".equals(header)) {
			radioSerialNumber = value;
		} else if ("AS".equals(header)) {
			antennaSerialNumber = value;
		} else if ("FW".equals(header)) {
			firmwareVersion = value;
		} else if ("BV".equals(header)) {
			bootloaderVersion = value;
		} else if ("RF".equals(header)) {
			radioFirmwareVersion = value;
		} else if ("RB".equals(header)) {
			radioBootloaderVersion = value;
		} else if ("BA".equals(header)) {
			bluetoothAddress = value;
		} else if (!"MF".equals(header)) {
			// The manufacturer line is part of the response but not kept
			return false;
		}
		// Only the eight stored headers and "MF" reach this point; any other header returned false
		// above, which leaves the line out of the response.
		appendToResponse(fullLine);
		return true;
	}

	public String getSerialNumber() {
		return serialNumber;
	}

	public String getRadioSerialNumber() {
		return radioSerialNumber;
	}

	public String getAntennaSerialNumber() {
		return antennaSerialNumber;
	}

	public String getFirmwareVersion() {
		return firmwareVersion;
	}

	public String getBootloaderVersion() {
		return bootloaderVersion;
	}

	public String getRadioFirmwareVersion() {
		return radioFirmwareVersion;
	}

	public String getRadioBootloaderVersion() {
		return radioBootloaderVersion;
	}

	/**
	 * @return the reader's Bluetooth address in the form of BluetoothDevice.getAddress(), or null
	 */
	public String getBluetoothAddress() {
		return bluetoothAddress;
	}
}
