/*
 * Builds the ".it" command line that asks the scanner to inventory nearby HF and LF tags, and
 * parses the scanner's reply. The constructor sets the shared command and response parameters to
 * their defaults, leaves the tag-type options unspecified, and creates an HfLfTransponderResponder
 * that reports back into this object. While a response is in progress, lines the base class does
 * not consume go to that responder. Each tag it decodes reaches transponderReceived, which passes
 * it on to the optional external delegate. When the response finishes, the responder's completion
 * step runs before the base class finishes.
 */
package com.uk.tsl.rfid.asciiprotocol.commands.hflf;

import com.uk.tsl.rfid.asciiprotocol.Constants;
import com.uk.tsl.rfid.asciiprotocol.enumerations.TriState;
import com.uk.tsl.rfid.asciiprotocol.parameters.CommandParameters;
import com.uk.tsl.rfid.asciiprotocol.parameters.ICommandParameters;
import com.uk.tsl.rfid.asciiprotocol.parameters.IResponseParameters;
import com.uk.tsl.rfid.asciiprotocol.parameters.ResponseParameters;
import com.uk.tsl.rfid.asciiprotocol.responders.AsciiSelfResponderCommandBase;
import com.uk.tsl.rfid.asciiprotocol.responders.hflf.HfLfTransponderData;
import com.uk.tsl.rfid.asciiprotocol.responders.hflf.HfLfTransponderResponder;
import com.uk.tsl.rfid.asciiprotocol.responders.hflf.IHfLfTransponderReceivedDelegate;

import java.text.ParseException;

/**
 * Causes the Scanner to search for nearby HF and or LF tags and returns their UIDs (and optionally the tag data).
 * <p>This functionality is provided by the .it command on the Scanner
 */
public class InventoryTagCommand extends AsciiSelfResponderCommandBase implements ICommandParameters,
        IResponseParameters, IHfLfTransponderReceivedDelegate
{
    // Fields
  private TriState readParameters;
  private TriState resetParameters;
  private TriState takeNoAction;
  private TriState includeDateTime;
  private TriState useAlert;
  
    /**
     * May stay null, in which case decoded tags are dropped in transponderReceived.
     */
    private IHfLfTransponderReceivedDelegate transponderReceivedDelegate;
    private TriState searchForMultipleISO14443ATags;
    private TriState includeTagType;
    /**
     * Null leaves the "-hf" option off the command line; a non-null value must be exactly 8
     * characters or buildCommandLine throws.
     */
    private String allowedHFTags;
    private String allowedLFTags;

    /**
     * Created once in the constructor and reused for every execution of this command.
     */
    private HfLfTransponderResponder mTransponderResponder;
    
    // Properties
  @Override
  public final boolean implementsReadParameters()
  {
    return true;
  }

  @Override
  public final TriState getReadParameters()
  {
    return readParameters;
  }

  @Override
  public final void setReadParameters(TriState value)
  {
    readParameters = value;
  }

  @Override
  public final boolean implementsResetParameters()
  {
    return true;
  }

  @Override
  public final TriState getResetParameters()
  {
    return resetParameters;
  }

  @Override
  public final void setResetParameters(TriState value)
  {
    resetParameters = value;
  }

  @Override
  public final boolean implementsTakeNoAction()
  {
    return true;
  }

  @Override
  public final TriState getTakeNoAction()
  {
    return takeNoAction;
  }

  @Override
  public final void setTakeNoAction(TriState value)
  {
    takeNoAction = value;
  }

  @Override
  public final TriState getIncludeDateTime()
  {
    return includeDateTime;
  }

  @Override
  public final void setIncludeDateTime(TriState value)
  {
    includeDateTime = value;
  }

  @Override
  public final TriState getUseAlert()
  {
    return useAlert;
  }

  @Override
  public final void setUseAlert(TriState value)
  {
    useAlert = value;
  }

    public final IHfLfTransponderReceivedDelegate getTransponderReceivedDelegate()
    {
        return transponderReceivedDelegate;
    }

    public final void setTransponderReceivedDelegate(IHfLfTransponderReceivedDelegate value)
    {
        transponderReceivedDelegate = value;
    }

    /**
     * Enable search for multiple 14443A tags
     */
    public TriState getSearchForMultipleISO14443ATags()
    {
        return searchForMultipleISO14443ATags;
    }

    /**
     * Provide details of the tag types found
     */
    public TriState getIncludeTagType()
    {
        return includeTagType;
    }
    /**
     * Filter of allowed HF Tag types
     */
    public void setAllowedHFTags(String value)
    {
        allowedHFTags = value;
    }

    public String getAllowedHFTags()
    {
        return allowedHFTags;
    }

    /**
     * Filter of allowed LF Tag types
     */
    public void setAllowedLFTags(String value)
    {
        allowedLFTags = value;
    }

    public String getAllowedLFTags()
    {
        return allowedLFTags;
    }

    /**
     * Enable search mult 14443aTag
     */
    public void setSearchForMultipleIso14443ATags(TriState value)
    {
        searchForMultipleISO14443ATags = value;
    }

    /**
     * Include tag type
     */
    public void setIncludeTagType(TriState value)
    {
        includeTagType = value;
    }

    /**
     * Constructor
     */
    public InventoryTagCommand()
    {
        super(".it");
        
        // Sets both shared parameter groups to their defaults before the command-specific options
        // below, so every getter used by buildCommandLine starts with a value.
        CommandParameters.setDefaultParametersFor(this);
        ResponseParameters.setDefaultParametersFor(this);
        
        searchForMultipleISO14443ATags = TriState.NOT_SPECIFIED;
        includeTagType = TriState.NOT_SPECIFIED;
        allowedHFTags = null;
        allowedLFTags = null;

        mTransponderResponder = new HfLfTransponderResponder();
        // Registering this object as the handler routes each decoded tag through
        // transponderReceived rather than straight to the external delegate.
        mTransponderResponder.setTransponderReceivedHandler(this);
    }

    /** Factory method to create a command that will wait until a response line has been received.
     * This command will block until: <li> the response has been received or until the maximum wait time elapses.
     * @return a command ready to be passed to {@link IAsciiCommander#executeCommand(IAsciiCommand) executeCommand}.
     */
    public static InventoryTagCommand synchronousCommand()
    {
        InventoryTagCommand command = new InventoryTagCommand();
        // The command acts as its own synchronous responder, so a commander can block on it until
        // the response completes or times out.
        command.setSynchronousCommandResponder(command);
        return command;
    }
    protected void buildCommandLine(StringBuilder build)
    {
        // The base class writes the command name first, then the options follow in a fixed order:
        // shared command parameters, response parameters, -sm, -tt, -hf, -lf.
        super.buildCommandLine(build);
        
        CommandParameters.appendToCommandLine(this, build);
        ResponseParameters.appendToCommandLine(this, build, true);
        // NOT_SPECIFIED adds nothing to the line; any other state appends "-sm" followed by that
        // state's argument text.
        if(getSearchForMultipleISO14443ATags() != TriState.NOT_SPECIFIED)
        {
          build.append(String.format(Constants.COMMAND_LOCALE, "-sm%s", getSearchForMultipleISO14443ATags().getArgument()));
        }
        
        if(getIncludeTagType() != TriState.NOT_SPECIFIED)
        {
          build.append(String.format(Constants.COMMAND_LOCALE, "-tt%s", getIncludeTagType().getArgument()));
        }
        
        if(getAllowedHFTags() != null)
        {
            // Length is checked here rather than in the setter, so a bad filter only fails when
            // the line is built. For example, "0000000F" has 8 characters and passes, while "FF"
            // throws IllegalArgumentException.
            if(getAllowedHFTags().length() != 8)
            {
                throw new IllegalArgumentException(String.format("AllowedHFTags argument (%s) has the wrong length - should be 8 characters", getAllowedHFTags()));
            }
            
          build.append(String.format(Constants.COMMAND_LOCALE, "-hf%s", getAllowedHFTags()));
        }
        if(getAllowedLFTags() != null)
        {
            if(getAllowedLFTags().length() != 8)
            {
                throw new IllegalArgumentException(String.format("AllowedLFTags argument (%s) has the wrong length - should be 8 characters", getAllowedLFTags()));
            }
            
          build.append(String.format(Constants.COMMAND_LOCALE, "-lf%s", getAllowedLFTags()));
        }
    }
    
    /**
     * Adds nothing to the base reset, so the transponder responder and any filters parsed from an
     * earlier reply keep their values.
     */
    @Override
    public void clearLastResponse() 
    {
      super.clearLastResponse();
        
    }
    /**
     * Process a received parameter from the command response
     */
    protected boolean responseDidReceiveParameter(String parameter)
    {
        // The shared parsers get the first chance at each parameter; only parameters they both
        // reject reach the prefix checks below.
        if(!CommandParameters.parseParameterFor(this, parameter) && !ResponseParameters.parseParameterFor(this, parameter))
        {
            if(parameter.length() >= 2 && parameter.startsWith("hf"))
            {
                // The two-letter prefix is dropped and the rest is trimmed, so "hf 0000000F"
                // stores "0000000F". No length check is made here; the 8-character rule is only
                // applied the next time the line is built.
                setAllowedHFTags(parameter.substring(2).trim());
            }
            else if(parameter.length() >= 2 && parameter.startsWith("lf"))
            {
                setAllowedLFTags(parameter.substring(2).trim());
            }
            else if(parameter.length() >= 2 && parameter.startsWith("sm"))
            {
                // The text after "sm" is handed to TriState.Parse unchanged, without trimming.
                setSearchForMultipleIso14443ATags(TriState.Parse(parameter.substring(2)));
            }
            else if(parameter.length() >= 2 && parameter.startsWith("tt"))
            {
                setIncludeTagType(TriState.Parse(parameter.substring(2)));
            }
            else if(parameter.length() >= 2 && parameter.startsWith("pv"))
            {
                // Not used
                return true;
            }
            else
            {
                // Any other prefix is left to the base class, whose result decides whether the
                // parameter counts as recognised.
                return super.responseDidReceiveParameter(parameter);
            }
        }
        
        return true;
    }
    
    @Override
    protected boolean processReceivedLine(String line, String localisedLine, String religLine, boolean isAlert) throws ParseException 
    {
        // Lines the base class consumes are never offered to the transponder responder.
        if(super.processReceivedLine(line, localisedLine, religLine, isAlert))
        {
            return true;
        }
        else if (getResponseStarted() && mTransponderResponder.processReceivedLine(localisedLine, religLine))
        {
          appendToResponse(line);
          return true;
        }
        
        return false;
    }
    
    @Override
    protected void responseDidFinish(boolean isValid)
    {
        // Runs before the base class's finish handling, so the responder's completion work happens
        // before the response is reported as finished.
        mTransponderResponder.transponderComplete(false);
        
        super.responseDidFinish(isValid);
    }
    

    public void transponderReceived(HfLfTransponderData tag, boolean moreExpected)
    {
        // Forwards tags only when a delegate has been set; otherwise each tag is dropped here.
        if(transponderReceivedDelegate != null)
        {
            transponderReceivedDelegate.transponderReceived(tag, moreExpected);
        }
    }

}
