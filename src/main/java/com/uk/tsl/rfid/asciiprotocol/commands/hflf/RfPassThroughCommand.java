package com.uk.tsl.rfid.asciiprotocol.commands.hflf;

import com.uk.tsl.utils.HexEncoding;

import com.uk.tsl.rfid.asciiprotocol.commands.IAsciiCommand;
import com.uk.tsl.rfid.asciiprotocol.responders.IAsciiCommandResponder;

/**
 * Passes the specified bytes to RF chipset and waits for a response.
 * <p>The command line is the Command Name (>) followed by the CommandData as hex text.
 */
public class RfPassThroughCommand implements IAsciiCommand, IAsciiCommandResponder
{
    // Fields
    private IAsciiCommandResponder synchronousCommandResponder;
    /**
     * Set only when a "<" line arrives and reset only by clearLastResponse. isResponseFinished
     * reports it.
     */
    private boolean responseFinished;
    private byte[] commandData;
    /**
     * Not cleared by clearLastResponse, so it still holds the previous reply until a new "<" line
     * replaces it.
     */
    private byte[] responseData;
    
    private double maxSynchronousWaitTime;

    // Properties
    /**
     *  Specified bytes to submit to the RF chipset and await a response
     */
    public final byte[] getCommandData()
    {
        return commandData;
    }

    public final void setCommandData(byte[] value)
    {
        commandData = value;
    }

    /**
     * Response received from the Scanner
     */
    public final byte[] getResponseData()
    {
        return responseData;
    }

    private final void setResponseData(byte[] value)
    {
        responseData = value;
    }

    /**
     * Maximum time to wait for a synchronous response (in seconds)
     */
    @Override
    public double getMaxSynchronousWaitTime()
    {
        return maxSynchronousWaitTime;
    }

    @Override
    public void setMaxSynchronousWaitTime(double value)
    {
        maxSynchronousWaitTime = value;
    }

    /**
     * Private constructor
     */
    private RfPassThroughCommand()
    {
        // Default wait of five seconds. The constructor is private, so every instance comes from
        // synchronousCommand and is its own responder.
        maxSynchronousWaitTime = 5.0;
    }

    /**
     * Factory method to create a command that will wait until a response line has been received.
     * This command will block until either the response has been received or until the maximum wait time elapses.
     * @return A command ready to be passed to {@link IAsciiCommander#executeCommand(IAsciiCommand) executeCommand}.
     */
    public static RfPassThroughCommand synchronousCommand()
    {
        RfPassThroughCommand command = new RfPassThroughCommand();
        command.setSynchronousCommandResponder(command);
        return command;
    }

    /**
     * Builds the command line for this command
     * @return The command line 
     */
    @Override
    public String getCommandLine()
    {
        // Command line is the command name + data bytes as hex numbers
      
        String dataText = HexEncoding.bytesToString(getCommandData());
        // The hex text follows ">" directly with no space, unlike the ASCII commands, which
        // separate their name from the arguments.
        return getCommandName() + dataText;
    }

    @Override
    public String getCommandName()
    {
        return ">";
    }

    /**
     * The synchronous command responder for this command (if any)
     */
    @Override
    public final IAsciiCommandResponder getSynchronousCommandResponder()
    {
        return synchronousCommandResponder;
    }

    /**
     * Provides the synchronous command responder for this command (if any)
     */
    @Override
    public final void setSynchronousCommandResponder(IAsciiCommandResponder value)
    {
        synchronousCommandResponder = value;
    }

    /**
     * Called to allow the command to process a received line. This method is called for both response and alert lines and the command must determine which and whether it applies to this command.
     * @param line The line for processing including the prefix character
     * @param isAlert  Indicates that the line is an Alert line.
     * @return True if the line was handled, false otherwise.
     */
    @Override
    public boolean processReceivedLine(String line, boolean isAlert)
    {
        // Any line starting with "<" counts as the reply, whether or not it is an alert. Each such
        // line replaces responseData and marks the response finished.
        if(line.startsWith("<"))
        {
          // Remove the response character and decode the remaining hex text
          setResponseData(HexEncoding.stringToBytes(line.substring(1)));
            responseFinished = true;
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Whether the response has been received
     */
    @Override
    public boolean isResponseFinished()
    {
        return responseFinished;
    }

    /**
     * Clears the command to the state is was in before the responses for the latest execution were received
     */
    @Override
    public void clearLastResponse()
    {
        // Only the finished flag is reset. getResponseData still returns the previous reply until
        // a new one is decoded.
        this.responseFinished = false;
    }

}
