package com.uk.tsl.rfid.asciiprotocol.commands;

import com.uk.tsl.rfid.asciiprotocol.Constants;
import com.uk.tsl.rfid.asciiprotocol.enumerations.DeleteConfirmation;
import com.uk.tsl.rfid.asciiprotocol.enumerations.TriState;
import com.uk.tsl.rfid.asciiprotocol.parameters.CommandParameters;
import com.uk.tsl.rfid.asciiprotocol.parameters.ICommandParameters;
import com.uk.tsl.rfid.asciiprotocol.responders.AsciiSelfResponderCommandBase;
import com.uk.tsl.rfid.asciiprotocol.responders.IFileLineReceivedDelegate;

import java.text.ParseException;

/** 
 * This command is used to set a 'ar' command that will be executed during RFID module start-up.
 * It can be created either from a string or another (existing) AsciiCommand object.
 * 
 */
public class AutorunCommand extends AsciiSelfResponderCommandBase implements ICommandParameters {

// Static fields
  public static int FILE_INDEX_INTERNAL = 0;
  public static int FILE_INDEX_SD_CARD = 1;

  /**
   * Upper bound used to validate the file index when the command line is built.
   */
  private static int maxFileIndex = FILE_INDEX_SD_CARD;
  
  
  
// Private instance fields
  
  // parameters
  private TriState readParameters;
  private TriState resetParameters;
  private TriState takeNoAction;
  private TriState readAutorun;
  private TriState executeAutorun;
  private Integer fileIndex;
  private DeleteConfirmation deleteFile;
  
  private IFileLineReceivedDelegate fileLineReceivedDelegate;
  private boolean readingFileLines;
  
  private String value;
  
  private IAsciiCommand autorunCommand;
  
  
//Constructor
  
  public AutorunCommand() {
    super(".ar");
    
    CommandParameters.setDefaultParametersFor(this);
    
    fileIndex = null;
    deleteFile = DeleteConfirmation.NOT_SPECIFIED;
    
    fileLineReceivedDelegate = null;
    readingFileLines = false;
    
    value = null;
    
    autorunCommand = null;
  }
  
  
// AsciiCommand overrides
  
  @Override
  protected void buildCommandLine(StringBuilder commandLine) {
    super.buildCommandLine(commandLine);

    // Shared parameters go directly after the command name and before the autorun-specific
    // options.
    CommandParameters.appendToCommandLine(this, commandLine);
    
    String append = "";
    
    if (getFileIndex() != null) {
      int fileIndexValue = getFileIndex();
      // Valid indices are 0 to maxFileIndex (1). Any other value, e.g. 2, throws when the line is
      // built, not when it is set.
      if (fileIndexValue < 0 || fileIndexValue > maxFileIndex) {
        String errorMessage = String.format( Constants.ERROR_LOCALE, "File index out of range (%d). Should be in [0 - %d]",
            fileIndexValue, 
            maxFileIndex );
        throw new IllegalArgumentException(errorMessage);
      }
      // For example, index 1 appends "-fi1"; a null index writes nothing.
      append = String.format(Constants.COMMAND_LOCALE, "-fi%d", fileIndexValue);
      commandLine.append(append);
    }
    // Only YES adds the delete option; NOT_SPECIFIED and other values write nothing.
    if (getDeleteFile() == DeleteConfirmation.YES) {
      append = String.format("-d%s", getDeleteFile().getArgument());
      commandLine.append(append);
    }
    
    // NO and NOT_SPECIFIED both leave the option out, and so does null.
    if (getReadAutorun() == TriState.YES) {
      append = "-ra";
      commandLine.append(append);
    }
    if (getExecuteAutorun() == TriState.YES) {
      append = "-ea";
      commandLine.append(append);
    }
    
    // A command object takes precedence over a string value; if both are set, the value is
    // ignored. With neither set, no -wa part is written.
    if (getAutorunCommand() != null) {
      // The nested command's full line is wrapped in quotes, e.g. a command whose line is ".iv"
      // gives -wa".iv".
      append = "-wa\"" + getAutorunCommand().getCommandLine() + "\"";
    } else if (getValue() != null) {
      append = "-wa\"" + getValue() + "\"";
    } else {
      append = "";
    }
    commandLine.append(append);
  }

  @Override
  public void clearLastResponse() {
    super.clearLastResponse();

    // Reset so a reused command whose last response stopped inside a file body does not treat the
    // next response's lines as file lines.
    readingFileLines = false;
  }
  
  
// autorun-specific methods
  
  public IAsciiCommand getAutorunCommand() {
    return autorunCommand;
  }

  public DeleteConfirmation getDeleteFile() {
    return deleteFile;
  }
  
  public TriState getExecuteAutorun() {
    return executeAutorun;
  }
  
  public Integer getFileIndex() {
    return fileIndex;
  }
  
  public IFileLineReceivedDelegate getFileLineReceivedDelegate() {
    return fileLineReceivedDelegate;
  }
  
  public TriState getReadAutorun() {
    return readAutorun;
  }
  
  public String getValue() {
    return value;
  }

  /**
   * Overridden to pass the lines of a read autorun file to the file line delegate.
   */
  @Override
  protected boolean processReceivedLine(String line, String cte, String cteValue, boolean isNoMoreLines) throws ParseException {
    boolean isProcessed = false;
    // Once the file body has started, every line up to 'AE' bypasses the base class and goes to
    // the delegate; the 'AE' line itself is consumed but never forwarded.
    if (getResponseStarted() && readingFileLines) {
      // Read the lines that are received after the 'AB' header
      if ("AE".equals(cte)) {
        // Stop reading lines
        readingFileLines = false;
        isProcessed = true;
      } else {
        if (getFileLineReceivedDelegate() != null) {
          // Without a delegate, file lines are still consumed so the base class does not try to
          // parse them.
          getFileLineReceivedDelegate().fileLineReceived(line, isNoMoreLines);
        }
        isProcessed = true;
      }
    } else {
      // Let the base class have a go
      isProcessed = super.processReceivedLine(line, cte, cteValue, isNoMoreLines);

      // 'AB' opens the file body only if the base class did not already handle the line and a
      // response is in progress.
      if (!isProcessed && getResponseStarted() && "AB".equals(cte)) {
        // 'AB' header marks the start of the file body
        readingFileLines = true;
        isProcessed = true;
      }
    }
    return isProcessed;
  }

  /**
   * Overridden to trigger end-of-file callback when used.
   */
  @Override
  protected void responseDidFinish(boolean isError) {
    // A null line tells the delegate the file has ended. It is sent before the base class
    // finishes, on error too, and even when no file body was received.
    if (getFileLineReceivedDelegate() != null) {
      getFileLineReceivedDelegate().fileLineReceived(null, false);
    }
    super.responseDidFinish(isError);
  }
  
  public void setAutorunCommand(IAsciiCommand autorunCommand) {
    this.autorunCommand = autorunCommand;
  }

  public void setDeleteFile(DeleteConfirmation deleteFile) {
    this.deleteFile = deleteFile;
  }
  
  public void setExecuteAutorun(TriState executeAutorun) {
    this.executeAutorun = executeAutorun;
  }
  
  public void setFileIndex(Integer fileIndex) {
    this.fileIndex = fileIndex;
  }
  
  public void setFileLineReceivedDelegate(IFileLineReceivedDelegate fileLineReceivedDelegate) {
    this.fileLineReceivedDelegate = fileLineReceivedDelegate;
  }
  
  public void setReadAutorun(TriState readAutorun) {
    this.readAutorun = readAutorun;
  }
  
  public void setValue(String value) {
    this.value = value;
  }
  
/** 
 * Get the ReadParameters TriState
 * @return TriState; the ReadParameters setting for this command.
 */
	  @Override
	  public final TriState getReadParameters() {
	    return this.readParameters;
	  }
	  
/** 
* Get the ResetParameters TriState
* @return TriState; the ResetParameters setting for this command.
*/
	  @Override
	  public final TriState getResetParameters() {
	    return this.resetParameters;
	  }
	  
/** 
* Get the TakeNoAction TriState
* @return TriState; the TakeNoAction setting for this command.
*/
	  @Override
	  public final TriState getTakeNoAction() {
	    return this.takeNoAction;
	  }
	  
/** 
* Set the ReadParameters TriState
* @param readParameters; TriState to set as the ReadParameters setting for this command.
*/
	  @Override
	  public final void setReadParameters(TriState readParameters) {
	    this.readParameters = readParameters;
	  }
	  
/** 
* Set the ResetParameters TriState
* @param resetParameters; TriState to set as the ResetParameters setting for this command.
*/
	  @Override
	  public final void setResetParameters(TriState resetParameters) {
	    this.resetParameters = resetParameters;
	  }
	  
/** 
* Set the TakeNoAction TriState
* @param takeNoAction; TriState to set as the TakeNoAction setting for this command.
*/
	  @Override
	  public final void setTakeNoAction(TriState takeNoAction) {
	    this.takeNoAction = takeNoAction;
	  }
	  
/** 
* Does this command implement the ReadParameters setting?
* @return Boolean; true if the command implements the ReadParameters setting. 
* False if the command does not implement the ReadParameters setting and 
* any value set using setReadParameters will be ignored.
*/
	  @Override
	  public final boolean implementsReadParameters() {
		    return false;
	  }
	  
/** 
* Does this command implement the ResetParameters setting?
* @return Boolean; true if the command implements the ResetParameters setting. 
* False if the command does not implement the ResetParameters setting and 
* any value set using setResetParameters will be ignored.
*/
	  @Override
	  public final boolean implementsResetParameters() {
		    return true;
	  }
	  
/** 
* Does this command implement the TakeNoAction setting?
* @return Boolean; true if the command implements the TakeNoAction setting. 
* False if the command does not implement the TakeNoAction setting and 
* any value set using setTakeNoAction will be ignored.
*/
	  @Override
	  public final boolean implementsTakeNoAction() {
		    return false;
	  }
	  

// Factory methods
  
  /**
   * Return a self-responding AutorunCommand configured as a synchronous command.
   * @return the new synchronous AutorunCommand
   */
  public static AutorunCommand synchronousCommand() {
    AutorunCommand command = new AutorunCommand();
    // The command acts as its own synchronous responder, so its response is parsed by its own
    // processReceivedLine.
    command.setSynchronousCommandResponder(command);
    return command;
  }
  
}
