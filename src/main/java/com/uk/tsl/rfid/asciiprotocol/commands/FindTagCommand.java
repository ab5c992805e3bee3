/*
 * Builds the reader's ".ft" command line from a set of optional settings, reads those settings
 * back from the reader's response, and passes each transponder reported in the response to an
 * optional listener. The constructor applies shared defaults for the antenna, command, response
 * and select-mask groups, then marks each of its own options as unspecified (NOT_SPECIFIED, or -1
 * for the sound thresholds). buildCommandLine lets the base class and the four helper classes
 * write their parts first, then appends a flag only for each option that has been given a value.
 * Incoming response lines go to the base class first; any it does not handle are offered to a
 * TransponderResponder, which calls transponderReceived on this command, and that call is
 * forwarded to the delegate. responseDidFinish has the responder complete its work before the base
 * class finishes the response.
 */
package com.uk.tsl.rfid.asciiprotocol.commands;

import com.uk.tsl.rfid.asciiprotocol.Constants;
import com.uk.tsl.rfid.asciiprotocol.enumerations.Databank;
import com.uk.tsl.rfid.asciiprotocol.enumerations.StartStop;
import com.uk.tsl.rfid.asciiprotocol.enumerations.TriState;
import com.uk.tsl.rfid.asciiprotocol.enumerations.VolumeLevel;
import com.uk.tsl.rfid.asciiprotocol.parameters.AntennaParameters;
import com.uk.tsl.rfid.asciiprotocol.parameters.CommandParameters;
import com.uk.tsl.rfid.asciiprotocol.parameters.IAntennaParameters;
import com.uk.tsl.rfid.asciiprotocol.parameters.ICommandParameters;
import com.uk.tsl.rfid.asciiprotocol.parameters.IResponseParameters;
import com.uk.tsl.rfid.asciiprotocol.parameters.ISelectMaskParameters;
import com.uk.tsl.rfid.asciiprotocol.parameters.ResponseParameters;
import com.uk.tsl.rfid.asciiprotocol.parameters.SelectMaskParameters;
import com.uk.tsl.rfid.asciiprotocol.responders.AsciiSelfResponderCommandBase;
import com.uk.tsl.rfid.asciiprotocol.responders.ITransponderReceivedDelegate;
import com.uk.tsl.rfid.asciiprotocol.responders.TransponderData;
import com.uk.tsl.rfid.asciiprotocol.responders.TransponderResponder;

import java.text.ParseException;

/**
 * Implements the Find Tag (".ft") Command
 */
public class FindTagCommand extends AsciiSelfResponderCommandBase implements IAntennaParameters, ICommandParameters, IResponseParameters, ISelectMaskParameters, ITransponderReceivedDelegate {
	/**
	 * These three fields hold the values returned and stored by the IAntennaParameters accessors
	 * further down.
	 */
	private TriState readParameters;		// Read the parameters from the reader
	private TriState resetParameters;		// Reset the reader's parameters
	private TriState takeNoAction;			// Take no action when the command is executed
	/**
	 * Holds the value behind the ICommandParameters accessors; the setter does no range check.
	 */
	private int outputPower;				// The reader output power
	private TriState includeDateTime;		// Indicate whether the date time stamp is included in the reported transponder data block
	private TriState useAlert;				// Used to control whether an alert is used when running an operation
	/**
	 * These four fields hold the values behind the ISelectMaskParameters accessors; none is
	 * validated when it is set.
	 */
	private Databank selectBank;			// The databank that is checked by the mask
	private String selectData;				// The bit pattern to look for in the masked data
	private int selectLength;				// The number of bits to use for the mask
	private int selectOffset;				// The starting point of the mask within the SelectBank

	/**
	 * Command-specific options; NOT_SPECIFIED means buildCommandLine leaves the matching flag out.
	 */
	private TriState includeTransponderRssi; // Indicate whether transponder RSSI should be included in the transponder data
	private TriState includeTransponderRssiPercent; // Indicate whether transponder RSSI percent should be included in the transponder data
	private TriState includeEpc;			// Indicate whether the EPC should be included in the transponder data
	private VolumeLevel volumeLevel;        // Volume level
	private StartStop triggerOverride;      // Trigger start/stop override
	private TriState matchExact;            // Indicate that an EPC tag must match exactly
	
	private TriState useVisualFeedback;     // Indicate whether visual feedback is used
	private TriState useVariableToneFrequency; // Indicate whether the tone (sound) frequency should vary
	/**
	 * The 0 to 90 range is enforced only when the command line is built, not by the setters; a
	 * negative value such as the constructor's -1 means the threshold is not sent.
	 */
	private int soundPercentageThresholdOne; // The first sound percentage threshold: 0 - 90
	private int soundPercentageThresholdTwo; // The second sound percentage threshold: 0 - 90
	private int soundPercentageThresholdThree; // The third sound percentage threshold: 0 - 90
	
	/**
	 * Optional listener for transponders; while it is null, transponders found by the responder
	 * are ignored.
	 */
	private ITransponderReceivedDelegate transponderReceivedDelegate;
	/**
	 * Created once in the constructor and reused for every response; clearLastResponse resets it.
	 */
	private TransponderResponder transponderResponder;

	/**
	 * Create a new command instance
	 */
	public FindTagCommand() {
		// Passes the command name to the base class, which writes it at the start of the command
		// line.
		super(".ft");
		
		// The shared defaults are applied first, and then the command-specific fields below are
		// set.
		AntennaParameters.setDefaultParametersFor(this);
		CommandParameters.setDefaultParametersFor(this);
		ResponseParameters.setDefaultParametersFor(this);
		SelectMaskParameters.setDefaultParametersFor(this);
		
		// Set the fields to defaulted values
		setIncludeTransponderRssi(TriState.NOT_SPECIFIED);
		setIncludeTransponderRssiPercent(TriState.NOT_SPECIFIED);
		setIncludeEpc(TriState.NOT_SPECIFIED);
		setVolumeLevel(VolumeLevel.NOT_SPECIFIED);
		setTriggerOverride(StartStop.NOT_SPECIFIED);
		setMatchExact(TriState.NOT_SPECIFIED);
		setUseVisualFeedback(TriState.NOT_SPECIFIED);
		setUseVariableToneFrequency(TriState.NOT_SPECIFIED);
		// -1 fails the >= 0 test in buildCommandLine, so none of the three thresholds is sent
		// until a caller sets a non-negative value.
		setSoundPercentageThresholdOne(-1);
		setSoundPercentageThresholdTwo(-1);
		setSoundPercentageThresholdThree(-1);
		
		setTransponderReceivedDelegate(null);

		// Configure the TransponderResponder used to load the received tags
		transponderResponder = new TransponderResponder();
		// Registers this command as the responder's handler, so transponders pass through
		// transponderReceived and then on to the optional delegate.
		transponderResponder.setTransponderReceivedHandler(this);
	}

	/**
	 * Create a new command that will execute synchronously 
	 * @return A new command instance
	 */
	public static FindTagCommand synchronousCommand()
	{
		FindTagCommand command = new FindTagCommand();
		// The instance is registered as its own synchronous responder before it is returned, so
		// callers receive a command that is already set up.
		command.setSynchronousCommandResponder(command);
		return command;
	}

	@Override
    protected void buildCommandLine(StringBuilder sb) {
	    // The base class writes its part before any option is appended; options then follow in the
	    // fixed order shown, shared groups first and command-specific flags after.
	    super.buildCommandLine(sb);
	    
	    AntennaParameters.appendToCommandLine(this, sb);

	    CommandParameters.appendToCommandLine(this, sb);

        ResponseParameters.appendToCommandLine(this, sb, true);

        SelectMaskParameters.appendToCommandLine(this, sb);
		
        // Each optional flag follows the same pattern: it is skipped when NOT_SPECIFIED, and
        // otherwise the prefix is written directly followed by the enum's argument text, such as
        // "-r" plus getArgument().
        if (getIncludeTransponderRssi() != TriState.NOT_SPECIFIED)
        {
            sb.append(String.format(Constants.COMMAND_LOCALE, "-r%s", getIncludeTransponderRssi().getArgument()));
        }

        if (getIncludeTransponderRssiPercent() != TriState.NOT_SPECIFIED)
        {
            sb.append(String.format(Constants.COMMAND_LOCALE, "-ip%s", getIncludeTransponderRssiPercent().getArgument()));
        }

        if (getIncludeEpc() != TriState.NOT_SPECIFIED)
        {
            sb.append(String.format(Constants.COMMAND_LOCALE, "-ie%s", getIncludeEpc().getArgument()));
        }		

        if (getVolumeLevel() != VolumeLevel.NOT_SPECIFIED)
        {
            sb.append(String.format(Constants.COMMAND_LOCALE, "-l%s", getVolumeLevel().getArgument()));
        }		
        
        if (getTriggerOverride() != StartStop.NOT_SPECIFIED)
        {
            sb.append(String.format(Constants.COMMAND_LOCALE, "-st%s", getTriggerOverride().getArgument()));
        }       

        if(getMatchExact() != TriState.NOT_SPECIFIED)
        {
            sb.append(String.format(Constants.COMMAND_LOCALE, "-me%s", getMatchExact().getArgument()));
        }
        
        if (getUseVisualFeedback() != TriState.NOT_SPECIFIED)
        {
            sb.append(String.format(Constants.COMMAND_LOCALE, "-gl%s", getUseVisualFeedback().getArgument()));
        }       
        
        if (getUseVariableToneFrequency() != TriState.NOT_SPECIFIED)
        {
            sb.append(String.format(Constants.COMMAND_LOCALE, "-to%s", getUseVariableToneFrequency().getArgument()));
        }       
        
        // The threshold is checked here rather than in the setter, so an out-of-range value only
        // fails when the line is built. For example, 50 appends "-t150", 0 appends "-t10", -1
        // appends nothing, and 95 throws IllegalArgumentException, so no command line is produced.
        if (getSoundPercentageThresholdOne() >= 0)
        {
            if (getSoundPercentageThresholdOne() > 90)
            {
                throw new IllegalArgumentException(String.format("SoundPercentageThresholdOne argument (%s) is invalid", getSoundPercentageThresholdOne()));
            }
            sb.append(String.format(Constants.COMMAND_LOCALE, "-t1%d", getSoundPercentageThresholdOne()));
        }       
  
        // The same rule as threshold one applies: 90 appends "-t290", and 91 throws.
        if (getSoundPercentageThresholdTwo() >= 0)
        {
            if (getSoundPercentageThresholdTwo() > 90)
            {
                throw new IllegalArgumentException(String.format("SoundPercentageThresholdTwo argument (%s) is invalid", getSoundPercentageThresholdTwo()));
            }
            sb.append(String.format(Constants.COMMAND_LOCALE, "-t2%d", getSoundPercentageThresholdTwo()));
        }

        // The same rule applies again: a value of 10 appends "-t310".
        if (getSoundPercentageThresholdThree() >= 0)
        {
            if (getSoundPercentageThresholdThree() > 90)
            {
                throw new IllegalArgumentException(String.format("SoundPercentageThresholdThree argument (%s) is invalid", getSoundPercentageThresholdThree()));
            }
            sb.append(String.format(Constants.COMMAND_LOCALE, "-t3%d", getSoundPercentageThresholdThree()));
        }		
    }    

    // region Response Processing
	@Override
    public void clearLastResponse() {
	    // The transponder responder is cleared together with the base response, so data from an
	    // earlier response is not carried into the next one.
	    super.clearLastResponse();
	    transponderResponder.clearLastResponse();
    }

	@Override
	protected boolean processReceivedLine(String completeLine, String tag, String data, boolean isAsciiTag) throws ParseException {
		// The base class gets the first chance at every line; a line it consumes is never offered
		// to the transponder responder.
		if(super.processReceivedLine(completeLine, tag, data, isAsciiTag))
		{
			return true;
		}

		// Transponder lines are accepted only after the response has started. Each line the
		// responder accepts is also appended to the response text, so the stored response holds
		// the transponder lines as well.
		if(getResponseStarted() && transponderResponder.processReceivedLine(tag, data)) {
			appendToResponse(completeLine);
			return true;
		}
		return false;
	}

	@Override
	protected void responseDidFinish(boolean isSynchronous) {
		// The responder completes its work before the base class finishes the response, so its
		// final handling takes place while the response is still open.
		transponderResponder.transponderComplete(false);
		
		super.responseDidFinish(isSynchronous);
	}

	/**
	 * Parses the command parameters from command responses
	 * 
	 * <p>This needs to be overridden to parse all the parameters received</p>
	 */
	@Override
	protected boolean responseDidReceiveParameter(String parameterToken) {
	    // The || operator stops at the first helper that recognises the token, so a token claimed
	    // by an earlier group is never seen by a later one or by the prefix checks below.
	    boolean isHandled = AntennaParameters.parseParameterFor(this, parameterToken) ||
	                        CommandParameters.parseParameterFor(this, parameterToken) ||
	                        ResponseParameters.parseParameterFor(this, parameterToken) ||
	                        SelectMaskParameters.parseParameterFor(this, parameterToken);
	    
	    if (isHandled)
	    {
	        // Do nothing
	    }
		else if(parameterToken.length() >= 2 && parameterToken.startsWith("ie"))
		{
			setIncludeEpc(TriState.Parse(parameterToken.substring(2)));
		}
		else if(parameterToken.length() >= 2 && parameterToken.startsWith("ip"))
		{
			setIncludeTransponderRssiPercent(TriState.Parse(parameterToken.substring(2)));
		}
		else if(parameterToken.length() >= 2 && parameterToken.startsWith("st"))
		{
			setTriggerOverride(StartStop.Parse(parameterToken.substring(2)));
		}
		else if(parameterToken.length() >= 2 && parameterToken.startsWith("me"))
		{
			setMatchExact(TriState.Parse(parameterToken.substring(2)));
		}
		else if(parameterToken.length() >= 2 && parameterToken.startsWith("gl"))
		{
			setUseVisualFeedback(TriState.Parse(parameterToken.substring(2)));
		}
		else if(parameterToken.length() >= 2 && parameterToken.startsWith("to"))
		{
			setUseVariableToneFrequency(TriState.Parse(parameterToken.substring(2)));
		}
		else if(parameterToken.length() >= 2 && parameterToken.startsWith("t1"))
		{
			// Integer.parseInt throws NumberFormatException if the text after "t1" is empty or not
			// a number, for example for the token "t1" on its own.
			setSoundPercentageThresholdOne(Integer.parseInt(parameterToken.substring(2).trim()));
		}
		else if(parameterToken.length() >= 2 && parameterToken.startsWith("t2"))
		{
			setSoundPercentageThresholdTwo(Integer.parseInt(parameterToken.substring(2).trim()));
		}
		else if(parameterToken.length() >= 2 && parameterToken.startsWith("t3"))
		{
			setSoundPercentageThresholdThree(Integer.parseInt(parameterToken.substring(2).trim()));
		}
		else if(parameterToken.length() >= 1 && parameterToken.startsWith("r"))
		{
			setIncludeTransponderRssi(TriState.Parse(parameterToken.substring(1)));
		}
		else if(parameterToken.length() >= 1 && parameterToken.startsWith("l"))
		{
			setVolumeLevel(VolumeLevel.Parse(parameterToken.substring(1)));
		}
		else
		{
			// Tokens that no check recognises are passed up, and the base class's result is
			// returned as this method's result.
			return super.responseDidReceiveParameter(parameterToken);
		}
		// This is reached only when a helper or one of the prefix branches above handled the
		// token.
		return true;
	}
	//endregion

    // region IAntennaParameters

	@Override
	public final boolean implementsReadParameters() {
	    // These three methods always return true, and because they are final a subclass cannot
	    // change the answer.
	    return true;
	}
	
	@Override
	public final boolean implementsResetParameters() {
	    return true;
	}
	
	@Override
	public final boolean implementsTakeNoAction() {
	    return true;
	}


    @Override
    public final TriState getReadParameters()
    {
        // The antenna-parameter accessors read and write the fields directly, with no validation.
        return readParameters;
    }

    @Override
    public final TriState getResetParameters()
    {
        return resetParameters;
    }

    @Override
    public final TriState getTakeNoAction()
    {
        return takeNoAction;
    }
    
    @Override
    public final void setReadParameters(TriState readParameters)
    {
        this.readParameters = readParameters;
    }

    @Override
    public final void setResetParameters(TriState resetParameters)
    {
        this.resetParameters = resetParameters;
    }

    @Override
    public final void setTakeNoAction(TriState takeNoAction)
    {
        this.takeNoAction = takeNoAction;
    }
    
    // endregion

    // region ICommandParameters

    @Override
    public final int getOutputPower()
    {
        return outputPower;
    }

    @Override
    public final void setOutputPower(int outputPower)
    {
        // The output power is stored as given; any range check would have to happen when the
        // command line is built.
        this.outputPower = outputPower;
    }    
    
    @Override
    public final TriState getIncludeDateTime()
    {
        return includeDateTime;
    }

    @Override
    public final void setIncludeDateTime(TriState includeDateTime)
    {
        this.includeDateTime = includeDateTime;
    }   
    
    @Override
    public final TriState getUseAlert()
    {
        return useAlert;
    }

    @Override
    public final void setUseAlert(TriState useAlert)
    {
        this.useAlert = useAlert;
    }
    
    // Endregion
    
    // region ISelectMaskParameters
    
    @Override
    public final Databank getSelectBank()
    {
        return selectBank;
    }

    @Override
    public final void setSelectBank(Databank selectBank)
    {
        this.selectBank = selectBank;
    }

    @Override
    public final String getSelectData() 
    {
        return selectData;
    }

    @Override
    public final void setSelectData(String selectData)
    {
        // The mask data and the length and offset below are stored independently, and nothing here
        // checks that they agree with each other.
        this.selectData = selectData;
    }
    
    @Override
    public final int getSelectLength()
    {
        return selectLength;
    }
    
    @Override
    public final void setSelectLength(int selectLength)
    {
        this.selectLength = selectLength;
    }   
    
    @Override
    public final int getSelectOffset()
    {
        return selectOffset;
    }
    
    @Override
    public final void setSelectOffset(int selectOffset)
    {
        this.selectOffset = selectOffset;
    }   
    
    // endregion

    public final TriState getIncludeTransponderRssi()
    {
        // The command-specific getters and setters below store values unchanged; their effect
        // appears only in buildCommandLine and responseDidReceiveParameter.
        return includeTransponderRssi;
    }

    public final void setIncludeTransponderRssi(TriState includeTransponderRssi)
    {
        this.includeTransponderRssi = includeTransponderRssi;
    }
    
    public final TriState getIncludeTransponderRssiPercent()
    {
        return includeTransponderRssiPercent;
    }

    public final void setIncludeTransponderRssiPercent(TriState includeTransponderRssiPercent)
    {
        this.includeTransponderRssiPercent = includeTransponderRssiPercent;
    }
    
    public final TriState getIncludeEpc()
    {
        return includeEpc;
    }

    public final void setIncludeEpc(TriState includeEpc)
    {
        this.includeEpc = includeEpc;
    }
    
    public final VolumeLevel getVolumeLevel()
    {
        return volumeLevel;
    }

    public final void setVolumeLevel(VolumeLevel volumeLevel)
    {
        this.volumeLevel = volumeLevel;
    }

    public final StartStop getTriggerOverride()
    {
        return triggerOverride;
    }

    public final void setTriggerOverride(StartStop triggerOverride)
    {
        this.triggerOverride = triggerOverride;
    }        

    public final TriState getMatchExact()
    {
        return matchExact;
    }

    public final void setMatchExact(TriState matchExact)
    {
        this.matchExact = matchExact;
    }
    
    public final TriState getUseVisualFeedback()
    {
        return useVisualFeedback;
    }

    public final void setUseVisualFeedback(TriState useVisualFeedback)
    {
        this.useVisualFeedback = useVisualFeedback;
    }
    
    public final TriState getUseVariableToneFrequency()
    {
        return useVariableToneFrequency;
    }

    public final void setUseVariableToneFrequency(TriState useVariableToneFrequency)
    {
        this.useVariableToneFrequency = useVariableToneFrequency;
    }

    public final int getSoundPercentageThresholdOne()
    {
        return soundPercentageThresholdOne;
    }

    /**
     * The setter accepts any int; a value above 90 is rejected only by buildCommandLine.
     */
    public final void setSoundPercentageThresholdOne(int soundPercentageThresholdOne)
    {
        this.soundPercentageThresholdOne = soundPercentageThresholdOne;
    }

    public final int getSoundPercentageThresholdTwo()
    {
        return soundPercentageThresholdTwo;
    }

    public final void setSoundPercentageThresholdTwo(int soundPercentageThresholdTwo)
    {
        this.soundPercentageThresholdTwo = soundPercentageThresholdTwo;
    }
    
    public final int getSoundPercentageThresholdThree()
    {
        return soundPercentageThresholdThree;
    }

    public final void setSoundPercentageThresholdThree(int soundPercentageThresholdThree)
    {
        this.soundPercentageThresholdThree = soundPercentageThresholdThree;
    }
    
    public final ITransponderReceivedDelegate getTransponderReceivedDelegate()
    {
        return transponderReceivedDelegate;
    }

    public final void setTransponderReceivedDelegate(ITransponderReceivedDelegate transponderReceivedDelegate)
    {
        // The delegate can be replaced or set to null at any time; transponderReceived reads the
        // current value on each call.
        this.transponderReceivedDelegate = transponderReceivedDelegate;
    }	

    // region ITransponderReceivedDelegate
    
    @Override
    public void transponderReceived(TransponderData transponder, boolean moreAvailable)
    {
        // The field is read once into a local, so the null check and the call both use the same
        // delegate even if the field changes between them.
        ITransponderReceivedDelegate delegate = transponderReceivedDelegate;
        if (delegate != null)
        {
            // The responder's moreAvailable flag is passed through to the delegate unchanged.
            delegate.transponderReceived(transponder, moreAvailable);
        }
    }
    
    // endregion
}
