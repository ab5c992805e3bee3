/*
 * Holds two fixed locales, so number and text formatting stay the same whatever the device
 * language is.
 */
package com.uk.tsl.rfid.asciiprotocol;

import java.util.Locale;

/**
 * Constants shared by the command library
 */
public final class Constants {
	/**
	 * The locale used to format command lines and parse responses, so the text does not depend on
	 * the device settings.
	 */
	public static final Locale COMMAND_LOCALE = Locale.US;

	/**
	 * The locale used for error messages
	 */
	public static final Locale ERROR_LOCALE = Locale.US;

	/**
	 * The constructor is private, so the class is never instantiated.
	 */
	private Constants() {
	}
}
