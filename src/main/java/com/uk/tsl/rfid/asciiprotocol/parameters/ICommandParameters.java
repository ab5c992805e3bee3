package com.uk.tsl.rfid.asciiprotocol.parameters;

import com.uk.tsl.rfid.asciiprotocol.enumerations.TriState;

/**
 * The parameters that control how a command is run. A command that does not implement one of them
 * (implementsX() false) never sends it.
 */
public interface ICommandParameters {
	/** @return true if the command takes the read parameters option */
	boolean implementsReadParameters();

	/** @return true if the command takes the reset parameters option */
	boolean implementsResetParameters();

	/** @return true if the command takes the take no action option */
	boolean implementsTakeNoAction();

	/** @return whether the reader reports the command's current parameters in the response */
	TriState getReadParameters();

	/** @param readParameters whether the reader reports the command's current parameters */
	void setReadParameters(TriState readParameters);

	/** @return whether the command's stored parameters return to their defaults first */
	TriState getResetParameters();

	/** @param resetParameters whether the command's stored parameters return to their defaults first */
	void setResetParameters(TriState resetParameters);

	/** @return whether the reader only stores the parameters, without running the command */
	TriState getTakeNoAction();

	/** @param takeNoAction whether the reader only stores the parameters, without running the command */
	void setTakeNoAction(TriState takeNoAction);
}
