/*
 * Runs the find loop for one target tag and turns its reads into a decaying signal, a tone and
 * handler notifications. initialise must run first, because it creates the target, tone and
 * responders that everything else uses; setPreferences, setLifecycle and setEnabled then supply
 * the conditions that canScan tests. The trigger responder and setEnabled call startScanning,
 * which keeps at most one scan thread; that thread builds a command for each round, executes it
 * and hands the answers to roundCompleted. While the model is resumed, a daemon timer calls
 * decaySignal. The reading, range flags, ramp power and tone state are shared by the main thread,
 * the scan thread and the timer, and are changed under the model's lock.
 */
package com.uk.tsl.rfid.tagfinder.findmodel;

import android.content.SharedPreferences;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import com.uk.tsl.rfid.ModelBase;
import com.uk.tsl.rfid.ModelException;
import com.uk.tsl.rfid.asciiprotocol.commands.BarcodeCommand;
import com.uk.tsl.rfid.asciiprotocol.commands.FindTagCommand;
import com.uk.tsl.rfid.asciiprotocol.commands.SwitchActionCommand;
import com.uk.tsl.rfid.asciiprotocol.enumerations.Databank;
import com.uk.tsl.rfid.asciiprotocol.enumerations.SwitchAction;
import com.uk.tsl.rfid.asciiprotocol.enumerations.SwitchState;
import com.uk.tsl.rfid.asciiprotocol.enumerations.TriState;
import com.uk.tsl.rfid.asciiprotocol.responders.IAsciiCommandResponder;
import com.uk.tsl.rfid.asciiprotocol.responders.IBarcodeReceivedDelegate;
import com.uk.tsl.rfid.asciiprotocol.responders.ISwitchStateReceivedDelegate;
import com.uk.tsl.rfid.asciiprotocol.responders.ITransponderReceivedDelegate;
import com.uk.tsl.rfid.asciiprotocol.responders.SwitchResponder;
import com.uk.tsl.rfid.asciiprotocol.responders.TransponderData;
import com.uk.tsl.rfid.tagfinder.TransponderReading;
import com.uk.tsl.rfid.tagfinder.findmodel.TargetIdentifiers.ITargetIdentifier;
import com.uk.tsl.rfid.tagfinder.findmodel.TargetIdentifiers.TargetIdentifierFactory;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Timer;
import java.util.TimerTask;

import app.tone.ToneGenerator;

/**
 * The model that finds one tag. While it is enabled and the reader's trigger is held it runs find rounds (.ft) for the
 * target identifier and reports the signal to the handler:
 * 100 a new TransponderReading (msg.obj), 101 the multiple-transponders state changed, 102 the scan state changed,
 * 103 the reader read a barcode (getBarcodeValue()).
 * A tone follows the signal, and the output power can ramp down while the tag is close.
 */
public class FindModel extends ModelBase
{
	public static final int READING_NOTIFICATION = 100;
	public static final int MULTIPLE_TRANSPONDERS_NOTIFICATION = 101;
	public static final int SCAN_STATE_NOTIFICATION = 102;
	public static final int BARCODE_NOTIFICATION = 103;

	/** Time (ms) after the last read before the signal falls to no signal, and before a tag no longer counts as in range */
	private static final long SIGNAL_HOLD_TIME = 1000;
	/** Time (ms) between the checks of the signal's age */
	private static final long DECAY_CHECK_PERIOD = 200;
	/** Shortest time (ms) between the starts of find rounds, so that a fast reader does not flood the link */
	private static final long MINIMUM_ROUND_TIME = 25;
	/** Output power change (dB) per find round while ramping */
	private static final int RAMP_STEP = 2;
	/** The tone's frequency range (Hz) */
	private static final double MINIMUM_FREQUENCY = 400.0;
	private static final double MAXIMUM_FREQUENCY = 1600.0;
	/** Normalised signal above which the tone is continuous instead of pulsed */
	private static final double CLOSE_LEVEL = 0.8;

	/**
	 * canScan dereferences this, so it must be set (initialise does this) before the trigger or
	 * setEnabled can start a scan.
	 */
	private ITargetIdentifier mTargetIdentifier;
	private SearchType mSearchType = SearchType.UNIQUE;
	private ScanState mScanState = ScanState.STOPPED;
	/**
	 * These three flags are written by the main thread and the trigger callback and are read by
	 * the scan and timer threads.
	 */
	private volatile boolean mEnabled;
	private volatile boolean mTriggerPressed;
	private volatile boolean mResumed;
	/**
	 * Non-null exactly while a scan thread is running. startScanning uses it to keep a single
	 * thread, and updateTone treats it as meaning that scanning is in progress.
	 */
	private Thread mScanThread;

	// Signal
	private TransponderReading mCurrentReading = new TransponderReading(new Date(), TransponderReading.NO_SIGNAL);
	/**
	 * The previous in-range result, fed back into isInRange so that the lower threshold can hold
	 * the tag in range.
	 */
	private boolean mInRange;
	private boolean mMultipleInRange;
	/**
	 * One time per transponder answer, appended in time order by roundCompleted and trimmed only
	 * when the count is asked for.
	 */
	private final LinkedList<Long> mReadTimes = new LinkedList<>();
	/**
	 * Maps each EPC to the time it was last read; entries older than SIGNAL_HOLD_TIME are dropped
	 * by updateMultipleInRange.
	 */
	private final HashMap<String, Long> mEpcLastSeen = new HashMap<>();
	/**
	 * The power sent with the next round; the ramp moves it between the ramp limits.
	 */
	private int mOutputPower;
	/**
	 * Read from the device once at the start of each scan thread.
	 */
	private int mMaximumPower;

	// Preferences
	private SharedPreferences mPreferences;
	private boolean mThresholdEnabled;
	private int mThresholdLevel;
	private boolean mLowerThresholdEnabled;
	private int mLowerThresholdLevel;
	private boolean mRampEnabled;
	private int mRampMaximumPower;
	private int mRampMinimumPower;
	private int mRampThreshold;
	private boolean mSweepingToneEnabled;

	// Reader responders
	private SwitchResponder mSwitchResponder;
	private BarcodeCommand mBarcodeResponder;
	/**
	 * These record whether the commander currently holds each responder, so that updateResponder
	 * adds or removes it only once.
	 */
	private boolean mSwitchResponderAdded;
	private boolean mBarcodeResponderAdded;
	private boolean mBarcodeEnabled;
	private String mBarcodeValue;

	// Tone and signal decay
	private ToneGenerator mTone;
	/**
	 * Keeps start and stop calls on the tone paired.
	 */
	private boolean mToneRunning;
	/**
	 * Exists only between resume and pause.
	 */
	private Timer mDecayTimer;

	/**
	 * A change to any key re-reads the whole preference set.
	 */
	private final SharedPreferences.OnSharedPreferenceChangeListener mPreferenceListener = new SharedPreferences.OnSharedPreferenceChangeListener()
	{
		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
		{
			readPreferences();
		}
	};

	/**
	 * One-time set up: a Hex target, the trigger and barcode responders and the tone
	 */
	public void initialise()
	{
		// The default target is Hex until setTargetIdentifier replaces it.
		mTargetIdentifier = TargetIdentifierFactory.createInstance(EncodingType.HEX);
		mTone = new ToneGenerator();

		mSwitchResponder = new SwitchResponder();
		mSwitchResponder.setSwitchStateReceivedDelegate(new ISwitchStateReceivedDelegate()
		{
			@Override
			public void switchStateReceived(SwitchState state)
			{
				// Only SINGLE counts as held. On release startScanning returns at once, and the
				// running loop ends at its next continueScanning check.
				mTriggerPressed = state == SwitchState.SINGLE;
				startScanning();
			}
		});

		mBarcodeResponder = new BarcodeCommand();
		mBarcodeResponder.setCaptureNonLibraryResponses(true);
		mBarcodeResponder.setBarcodeReceivedDelegate(new IBarcodeReceivedDelegate()
		{
			@Override
			public void barcodeReceived(String barcode)
			{
				// The value is stored before the message is sent, so a handler calling
				// getBarcodeValue sees this barcode.
				mBarcodeValue = barcode;
				sendMessage(BARCODE_NOTIFICATION, null);
			}
		});
	}

	/**
	 * Follows the lifecycle: the responders and the signal decay run only while resumed
	 */
	public void setLifecycle(Lifecycle lifecycle)
	{
		// Only resume and pause events are acted on; all other lifecycle events are ignored.
		lifecycle.addObserver(new LifecycleEventObserver()
		{
			@Override
			public void onStateChanged(LifecycleOwner source, Lifecycle.Event event)
			{
				if( event == Lifecycle.Event.ON_RESUME )
				{
					resume();
				}
				else if( event == Lifecycle.Event.ON_PAUSE )
				{
					pause();
				}
			}
		});
	}

	private void resume()
	{
		mResumed = true;
		// The responders are added before the device is configured, so trigger reports that follow
		// the configuration reach this model.
		updateResponders();
		// Auto-configure and the EPC filter set the reader's trigger up for themselves while this was paused
		if( getCommander().isConnected() )
		{
			// This returns at once; the configuration runs as a task.
			initialiseDevice();
		}
		synchronized( this )
		{
			// A new daemon timer is created on every resume; the first check comes 200 ms after
			// resuming and the next ones every 200 ms after that.
			mDecayTimer = new Timer("FindModelDecay", true);
			mDecayTimer.schedule(new TimerTask()
			{
				@Override
				public void run()
				{
					decaySignal();
				}
			}, DECAY_CHECK_PERIOD, DECAY_CHECK_PERIOD);
		}
	}

	private void pause()
	{
		mResumed = false;
		// Clearing the trigger makes the scan loop's next continueScanning check end it, even
		// though no release report will arrive while the responders are removed.
		mTriggerPressed = false;
		updateResponders();
		synchronized( this )
		{
			if( mDecayTimer != null )
			{
				mDecayTimer.cancel();
				mDecayTimer = null;
			}
			// mResumed is already false here, so this stops any running tone.
			updateTone();
		}
	}

	/**
	 * Stops finding for good: disables the model, removes the responders and stops the tone and timers
	 */
	public void stop()
	{
		// Disabling first clears the reading and stops the tone; pause then removes the responders
		// and the timer. The listener is unregistered only if setPreferences was called.
		setEnabled(false);
		pause();
		if( mPreferences != null )
		{
			mPreferences.unregisterOnSharedPreferenceChangeListener(mPreferenceListener);
		}
	}

	/**
	 * Reads, and follows, the detection threshold, power ramp and tone preferences
	 */
	public void setPreferences(SharedPreferences preferences)
	{
		mPreferences = preferences;
		// Registering keeps the fields in step with later changes; the read that follows loads the
		// current values.
		preferences.registerOnSharedPreferenceChangeListener(mPreferenceListener);
		readPreferences();
	}

	/**
	 * Synchronized so that roundCompleted and updateTone never see a half-updated set. Missing
	 * keys fall back to a 45% threshold, a 25% lower threshold, a ramp from 10 to 29 and a ramp
	 * threshold of 50%.
	 */
	private synchronized void readPreferences()
	{
		mThresholdEnabled = mPreferences.getBoolean("pref_key_threshold_enabled", false);
		mThresholdLevel = mPreferences.getInt("pref_key_threshold_level", 45);
		mLowerThresholdEnabled = mPreferences.getBoolean("pref_key_threshold_lower_enabled", false);
		mLowerThresholdLevel = mPreferences.getInt("pref_key_threshold_lower_level", 25);
		mRampEnabled = mPreferences.getBoolean("pref_key_ramp_enabled", false);
		mRampMaximumPower = mPreferences.getInt("pref_key_ramp_maximum_power", 29);
		mRampMinimumPower = mPreferences.getInt("pref_key_ramp_minimum_power", 10);
		mRampThreshold = mPreferences.getInt("pref_key_ramp_threshold", 50);
		mSweepingToneEnabled = mPreferences.getBoolean("pref_key_audio_sweeping_tone_enabled", false);
	}

	/**
	 * Configures the reader's trigger for finding: no single or double press action, switch changes reported
	 *
	 * @return true if the configuration task started
	 */
	@Override
	public boolean initialiseDevice()
	{
		try
		{
			// performTask may throw ModelException, which turns the result into false; true only
			// means that the task was accepted.
			performTask(new Runnable()
			{
				@Override
				public void run()
				{
					// The trigger is configured only when the base configuration succeeds.
					if( FindModel.super.initialiseDevice() )
					{
						SwitchActionCommand switchCommand = new SwitchActionCommand();
						// Resetting first means that no earlier switch settings carry over. Both
						// press actions are turned off and asynchronous reports are enabled, so
						// SwitchResponder receives state changes and presses run no reader action.
						switchCommand.setResetParameters(TriState.YES);
						switchCommand.setSinglePressAction(SwitchAction.OFF);
						switchCommand.setDoublePressAction(SwitchAction.OFF);
						switchCommand.setAsynchronousReportingEnabled(TriState.YES);
						getCommander().executeCommand(switchCommand);
					}
				}
			});
			return true;
		}
		catch( ModelException e )
		{
			return false;
		}
	}

	public boolean isEnabled()
	{
		return mEnabled;
	}

	/**
	 * Finding runs only while enabled; disabling stops it and the tone
	 */
	public void setEnabled(boolean enabled)
	{
		// The reset and the tone stop happen under the lock. startScanning runs outside it,
		// because it queries the commander first; enabling while the trigger is held starts
		// scanning at once.
		synchronized( this )
		{
			mEnabled = enabled;
			if( !enabled )
			{
				mCurrentReading = new TransponderReading(new Date(), TransponderReading.NO_SIGNAL);
				mInRange = false;
				updateTone();
			}
		}
		startScanning();
	}

	public synchronized ITargetIdentifier getTargetIdentifier()
	{
		return mTargetIdentifier;
	}

	public synchronized void setTargetIdentifier(ITargetIdentifier targetIdentifier)
	{
		mTargetIdentifier = targetIdentifier;
	}

	/**
	 * @param searchType the search type; null searches as a prefix
	 */
	public synchronized void setSearchType(SearchType searchType)
	{
		mSearchType = searchType;
	}

	/**
	 * Listens, while resumed, for barcodes read by the reader
	 */
	public void setBarcodeEnabled(boolean enabled)
	{
		mBarcodeEnabled = enabled;
		updateResponders();
	}

	public String getBarcodeValue()
	{
		return mBarcodeValue;
	}

	/**
	 * @param volume the tone volume 0..1
	 */
	public void setToneVolume(double volume)
	{
		mTone.setVolume(volume);
	}

	public synchronized ScanState getScanState()
	{
		return mScanState;
	}

	public synchronized int getTranspondersReadInLastSecond()
	{
		// For example, with reads at now-1200 and now-300 the first is removed and the result is
		// 1. Trimming from the front relies on the times being appended in order.
		long oldest = System.currentTimeMillis() - 1000;
		while( !mReadTimes.isEmpty() && mReadTimes.getFirst() < oldest )
		{
			mReadTimes.removeFirst();
		}
		return mReadTimes.size();
	}

	/**
	 * @param adjustedRssi the adjusted RSSI of a reading
	 * @return true when the signal is valid and, with the detection threshold on, above the threshold (or, once in
	 * range, above the lower threshold when that is on)
	 */
	public synchronized boolean isTransponderInRange(double adjustedRssi)
	{
		return isInRange(adjustedRssi, mInRange);
	}

	private boolean isInRange(double adjustedRssi, boolean wasInRange)
	{
		if( adjustedRssi <= TransponderReading.NO_SIGNAL )
		{
			return false;
		}
		double percent = TransponderReading.normalise(adjustedRssi) * 100.0;
		// && binds tighter than ||. With a 45% threshold and a 25% lower threshold, an adjusted
		// RSSI of -62 gives 36%: it is out of range for a tag that was out of range, and stays in
		// range for one that was in range when the lower threshold is on.
		return !mThresholdEnabled || percent >= mThresholdLevel || wasInRange && mLowerThresholdEnabled && percent >= mLowerThresholdLevel;
	}

	/**
	 * @return true when more than one matching transponder has been read recently
	 */
	public synchronized boolean areMultipleTranspondersInRange()
	{
		return mMultipleInRange;
	}

	private synchronized void setScanState(ScanState state)
	{
		// A notification is sent only when the state actually changes.
		if( mScanState != state )
		{
			mScanState = state;
			sendMessage(SCAN_STATE_NOTIFICATION, state);
		}
	}

	/**
	 * Adds the trigger and barcode responders to the commander while they are wanted and removes them otherwise.
	 * Called on the main thread only; commander calls are never made while holding this model's lock.
	 */
	private void updateResponders()
	{
		mSwitchResponderAdded = updateResponder(mSwitchResponder, mSwitchResponderAdded, mResumed);
		// The barcode responder is wanted only while the model is resumed and barcodes are
		// enabled.
		mBarcodeResponderAdded = updateResponder(mBarcodeResponder, mBarcodeResponderAdded, mResumed && mBarcodeEnabled);
	}

	/**
	 * @return wanted, after adding the responder to, or removing it from, the commander when that changes it
	 */
	private boolean updateResponder(IAsciiCommandResponder responder, boolean added, boolean wanted)
	{
		if( wanted && !added )
		{
			getCommander().addResponder(responder);
		}
		else if( added && !wanted )
		{
			getCommander().removeResponder(responder);
		}
		// Returning wanted keeps the caller's flag equal to what the commander now holds.
		return wanted;
	}

	private boolean canScan(boolean connected)
	{
		// connected is read by the caller before it takes the lock, so the commander is never
		// queried while this model's lock is held.
		return connected && mEnabled && mTriggerPressed && mResumed && mTargetIdentifier.isValueValid();
	}

	/**
	 * Starts the find rounds when they can run and are not running
	 */
	private void startScanning()
	{
		boolean connected = getCommander().isConnected();
		synchronized( this )
		{
			// A running loop checks the conditions itself at each round, so a second thread is
			// never started.
			if( mScanThread != null || !canScan(connected) )
			{
				return;
			}
			// The state is marked as scanning before the thread starts, so a failure inside scan
			// can always reset it through scanStopped.
			setScanState(ScanState.SCANNING);
			mScanThread = new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					scan();
				}
			}, "FindModelScan");
			mScanThread.start();
		}
	}

	/**
	 * @return true to run another round; false after marking the scan as stopped
	 */
	private boolean continueScanning()
	{
		boolean connected = getCommander().isConnected();
		synchronized( this )
		{
			// The check and the clearing of mScanThread happen in one lock hold, so startScanning
			// cannot run in between and find a stale thread.
			if( canScan(connected) )
			{
				return true;
			}
			scanStopped();
			return false;
		}
	}

	private synchronized void scanStopped()
	{
		mScanThread = null;
		setScanState(ScanState.STOPPED);
		updateTone();
	}

	private void scan()
	{
		// One list is reused for every round. It is filled by the delegate while executeCommand
		// runs, then passed to roundCompleted.
		final ArrayList<TransponderData> transponders = new ArrayList<>();
		try
		{
			mMaximumPower = getCommander().getDeviceProperties().getMaximumCarrierPower();
			synchronized( this )
			{
				// Each scan starts at the reference power, which is the ramp maximum when the ramp
				// is active.
				mOutputPower = referencePower();
			}
			while( continueScanning() )
			{
				long roundStart = System.currentTimeMillis();
				transponders.clear();
				FindTagCommand command = createFindCommand();
				command.setTransponderReceivedDelegate(new ITransponderReceivedDelegate()
				{
					@Override
					public void transponderReceived(TransponderData transponder, boolean moreAvailable)
					{
						transponders.add(transponder);
					}
				});
				getCommander().executeCommand(command);
				roundCompleted(transponders);
				// This keeps round starts at least 25 ms apart: a 10 ms round sleeps 15 ms, and a
				// 40 ms round does not sleep.
				Thread.sleep(Math.max(0, roundStart + MINIMUM_ROUND_TIME - System.currentTimeMillis()));
			}
		}
		catch( Exception e )
		{
			// Any exception, including an interrupted sleep or a failing command, ends the loop
			// through scanStopped, so a later trigger press can start a new thread.
			scanStopped();
		}
	}

	/**
	 * @return a find command for the target: the select mask starts at the first EPC bit; a unique search also needs
	 * the EPC length to equal the mask length
	 */
	private synchronized FindTagCommand createFindCommand()
	{
		FindTagCommand command = FindTagCommand.synchronousCommand();
		// Parameters are reset on every round, so no setting from another command carries over.
		command.setResetParameters(TriState.YES);
		command.setOutputPower(mOutputPower);
		command.setIncludeTransponderRssi(TriState.YES);

		String data = mTargetIdentifier.epcHex();
		// For example, the 15 hex digits of a 58-bit GS1 key without a serial become 16.
		if( data.length() % 2 == 1 )
		{
			// Whole bytes; the length keeps the pad bits out of the match
			data += "0";
		}
		command.setSelectBank(Databank.EPC);
		// In the EPC bank of a Gen2 tag, the CRC and PC words take the first 32 bits, so the mask
		// starts at the EPC itself.
		command.setSelectOffset(32);
		command.setSelectData(data);
		command.setSelectLength(mTargetIdentifier.epcBitLength());
		// For PREFIX, or a null search type, exact matching is left unset and any EPC that starts
		// with the mask answers.
		if( mSearchType == SearchType.UNIQUE )
		{
			command.setMatchExact(TriState.YES);
		}
		return command;
	}

	private boolean isRampActive()
	{
		// When the minimum is not below the maximum, the ramp is treated as off and the power
		// stays at the reference.
		return mRampEnabled && mRampMinimumPower < mRampMaximumPower;
	}

	/**
	 * @return the output power that adjusted RSSI values refer to: the ramp maximum, or the reader's maximum
	 */
	private int referencePower()
	{
		return isRampActive() ? mRampMaximumPower : mMaximumPower;
	}

	/**
	 * Turns the transponders of a find round into a reading (none when no tag answered) and ramps the power:
	 * down while the signal is above the ramp threshold, otherwise up
	 */
	private synchronized void roundCompleted(ArrayList<TransponderData> transponders)
	{
		long now = System.currentTimeMillis();
		int reference = referencePower();
		boolean strong = false;
		if( !transponders.isEmpty() )
		{
			// The list is not empty here, so the starting value is always replaced by a real RSSI.
			int rssi = Integer.MIN_VALUE;
			for( TransponderData transponder : transponders )
			{
				rssi = Math.max(rssi, transponder.getRssi());
				mReadTimes.add(now);
				mEpcLastSeen.put(transponder.getEpc(), now);
			}
			// The strongest answer is corrected by the power that was cut: -60 read at 19 with a
			// reference of 29 gives an adjusted -50.
			mCurrentReading = new TransponderReading(new Date(now), rssi, rssi + reference - mOutputPower);
			mInRange = isInRange(mCurrentReading.getAdjustedRssi(), mInRange);
			// The ramp decision uses the raw RSSI: -50 normalises to 60%, which is above a 50%
			// ramp threshold, so the power steps down.
			strong = mCurrentReading.getNormalisedRssi() * 100.0 > mRampThreshold;
			sendMessage(READING_NOTIFICATION, mCurrentReading);
		}
		if( isRampActive() )
		{
			// For example, the power goes 29, 27, 25 while the signal is strong, never below the
			// minimum, and rises by 2 after each weak or empty round, never above the maximum.
			mOutputPower = Math.max(mRampMinimumPower, Math.min(mRampMaximumPower, mOutputPower + (strong ? -RAMP_STEP : RAMP_STEP)));
		}
		else
		{
			mOutputPower = reference;
		}
		updateMultipleInRange(now);
		updateTone();
	}

	/**
	 * Lets an old reading fall to no signal
	 */
	private synchronized void decaySignal()
	{
		long now = System.currentTimeMillis();
		// Only a real signal decays. Because the check runs every 200 ms, a lost tag falls to no
		// signal between 1000 and 1200 ms after its last read.
		if( mCurrentReading.getRssi() > TransponderReading.NO_SIGNAL && now - mCurrentReading.getTimestamp().getTime() > SIGNAL_HOLD_TIME )
		{
			mCurrentReading = new TransponderReading(new Date(now), TransponderReading.NO_SIGNAL);
			mInRange = false;
			sendMessage(READING_NOTIFICATION, mCurrentReading);
		}
		updateMultipleInRange(now);
		updateTone();
	}

	private void updateMultipleInRange(long now)
	{
		// Removing through the iterator avoids a ConcurrentModificationException while walking the
		// map.
		Iterator<Long> iterator = mEpcLastSeen.values().iterator();
		while( iterator.hasNext() )
		{
			if( now - iterator.next() > SIGNAL_HOLD_TIME )
			{
				iterator.remove();
			}
		}
		// Two different EPCs read within the last second count as multiple; one EPC read many
		// times does not, because it has a single map entry.
		boolean multiple = mEpcLastSeen.size() > 1;
		if( multiple != mMultipleInRange )
		{
			mMultipleInRange = multiple;
			sendMessage(MULTIPLE_TRANSPONDERS_NOTIFICATION, null);
		}
	}

	/**
	 * Sounds the tone while scanning with the target in range: the pitch rises with the signal, gliding when the
	 * sweeping tone is on and in steps otherwise; pulsed, and continuous when the target is close
	 */
	private synchronized void updateTone()
	{
		// When any of these conditions fails, a running tone is stopped.
		if( mScanThread != null && mEnabled && mResumed && mInRange )
		{
			double level = mCurrentReading.getAdjustedNormalisedRssi();
			if( !mSweepingToneEnabled )
			{
				// In steps of one eighth: 0.53 becomes floor(4.24)/8 = 0.5.
				level = Math.floor(level * 8.0) / 8.0;
			}
			// The glide time must be set before the frequency
			mTone.setGlideTime(mSweepingToneEnabled ? 0.05 : 0.0);
			// A level of 0.5 gives 400 + 1200 × 0.5 = 1000 Hz.
			mTone.setFrequency(MINIMUM_FREQUENCY + (MAXIMUM_FREQUENCY - MINIMUM_FREQUENCY) * level);
			// A level of 0.8 or more passes false.
			mTone.setActive(level < CLOSE_LEVEL);
			if( !mToneRunning )
			{
				mTone.start();
				mToneRunning = true;
			}
		}
		else if( mToneRunning )
		{
			mTone.stop();
			mToneRunning = false;
		}
	}
}
