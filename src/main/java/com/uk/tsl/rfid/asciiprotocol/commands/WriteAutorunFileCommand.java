package com.uk.tsl.rfid.asciiprotocol.commands;

import com.uk.tsl.rfid.asciiprotocol.responders.AsciiSelfResponderCommandBase;

/**
 * Writes the specified CommandLine to the persistent settings and sets the autorun behaviour in flash memory.
 * <p> The CommandLine can be:
 * <p> "" (empty string) - clears the autorun command
 * <blockquote>AutorunCommand.Value = "";</blockquote>
 * <p> Nonempty string (not ending in a double backslash) - Writes a specific ASCII command
 * <blockquote>AutorunCommand.Value = "!ii 12";</blockquote>
 * <p> OR Writes your favourite "HELLO" application to run at power up
 * <blockquote>AutorunCommand.Value = "\"Hello from my files!\\r\\n\\\\\""; Where: 
 * <p> " and " are delimiters for the string
 * <p> \\ is the escaped character for a single \ required at the end of your message
 * <p> \" is an inline character for another " required at the end of your message</blockquote>
 */
@Deprecated
public class WriteAutorunFileCommand extends AsciiSelfResponderCommandBase
{
    // Fields
    private String mValue;
    /**
     * When set, this takes precedence over mValue in getCommandLine, so a value set as well is
     * never sent.
     */
    private IAsciiCommand mAutorunCommand;
    
    // Properties

    /**
     * The custom AutorunCommand to write to the Autorun command in nonvolatile memory
     */
    public IAsciiCommand getAutorunCommand()
    {
        return mAutorunCommand;
    }
    
    /**
     * Constructor
     */
    public WriteAutorunFileCommand()
    {
        super(".wa");
        this.setCaptureNonLibraryResponses(true);
        
        mValue = null;
        mAutorunCommand = null;
    }

    /**
     * Factory method to create a command to write an autorun file into the non-volatile memory
     * @return a command ready to be passed to {@link IAsciiCommander#executeCommand(IAsciiCommand)}
     */
    public static WriteAutorunFileCommand synchronousCommand()
    {
        WriteAutorunFileCommand command = new WriteAutorunFileCommand();
        // The command is its own responder, so the synchronous executor hands the reply lines back
        // to this instance.
        command.setSynchronousCommandResponder(command);
        return command;
    }
    
    /**
     * Builds the command line for this command
     * @return the command line 
     */
    @Override
    public String getCommandLine()
    {
        // Command name followed by the autorun command's line, or else the value (empty if neither is set)
      return getCommandName() + " " + (getAutorunCommand() != null ? getAutorunCommand().getCommandLine() : (getValue() != null ? getValue() : "") );
    }
    
    /**
     * Raw text sent only when no autorun command is set. A null value sends just the name and a
     * space, which the class comment describes as clearing the autorun command.
     */
    public String getValue()
    {
        return mValue;
    }
    
    /**
     * Sets a custom AutorunCommand for the Autorun command to write to nonvolatile memory
     * @param autorunCommand The custom AutorunCommand to write to the Autorun command in nonvolatile memory
     */
    public void setAutorunCommand(IAsciiCommand autorunCommand)
    {
        // Passing null here makes getCommandLine fall back to the raw value again.
        mAutorunCommand = autorunCommand;
    }
    
    public void setValue(String value)
    {
        mValue = value;
    }
}
