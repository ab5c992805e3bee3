/*
 * Lets the user build an EPC match filter from a tag the reader sees, then persists it to the
 * default shared preferences. While resumed, the activity registers an inventory responder; the
 * first tag with a non-empty EPC in each inventory response supplies the filter EPC. The start and
 * length buttons then move and resize a highlighted match region. Settings are loaded in onResume
 * and saved in onPause. Start and length are always counted in hex characters of the stored EPC;
 * in ASCII mode they step by two and are halved for display. Every change runs through
 * updateValidity, updateEpcFilterView and updateUIState, which correct the region and enable only
 * the controls that keep it inside the EPC.
 */
package com.uk.tsl.rfid.tagfinder;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.SpannableString;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.uk.tsl.rfid.asciiprotocol.AsciiCommander;
import com.uk.tsl.rfid.asciiprotocol.commands.InventoryCommand;
import com.uk.tsl.rfid.asciiprotocol.commands.SwitchActionCommand;
import com.uk.tsl.rfid.asciiprotocol.device.ConnectionState;
import com.uk.tsl.rfid.asciiprotocol.enumerations.QAlgorithm;
import com.uk.tsl.rfid.asciiprotocol.enumerations.TriState;
import com.uk.tsl.rfid.asciiprotocol.responders.ICommandResponseLifecycleDelegate;
import com.uk.tsl.rfid.asciiprotocol.responders.ITransponderReceivedDelegate;
import com.uk.tsl.rfid.asciiprotocol.responders.TransponderData;
import com.uk.tsl.rfid.findatag.R;
import com.uk.tsl.rfid.tagfinder.findmodel.EncodingType;
import com.uk.tsl.util.BackgroundExecutor;
import com.uk.tsl.util.HexAscii;

public class EpcFilterConfigActivity extends AppCompatActivity
{
	// Preference keys
	public static final String PREF_KEY_EPC_FILTER_ENABLED = "pref_key_epc_filter_enabled";
	/**
	 * Written from mIsConfigurationValid on every save, so readers of the preferences can tell
	 * whether the stored EPC and region passed validation.
	 */
	public static final String PREF_KEY_EPC_FILTER_CONFIG_VALID = "pref_key_epc_filter_config_valid";	
	public static final String PREF_KEY_EPC_FILTER_LENGTH_VALUE = "pref_key_epc_filter_length_value";
	public static final String PREF_KEY_EPC_FILTER_START_VALUE = "pref_key_epc_filter_start_value";
	public static final String PREF_KEY_EPC_FILTER_EPC_VALUE = "pref_key_epc_filter_epc_value";
	public static final String PREF_KEY_EPC_FILTER_MATCH_FULL_EPC = "pref_key_epc_filter_match_full_epc";
	
	
	static final int REQUEST_EPC_FILTER_CONFIG = 1;
	
	/**
	 * When true, the EPC is shown decoded through HexAscii and the region is kept aligned to pairs
	 * of hex characters.
	 */
	private boolean mIsAsciiMode = false;
	/**
	 * Step used by the start and length buttons, in hex characters: 1 in hex mode, 2 in ASCII
	 * mode, so a single press moves by one displayed character.
	 */
	private int mAdjustmentSize = 1;
	
	private TextView mEpcDataTextView;

	private Button mEpcFilterStartDecreaseButton;
	private Button mEpcFilterStartIncreaseButton;
	private TextView mEpcFilterStartTextView;
	
	private Button mEpcFilterLengthDecreaseButton;
	private Button mEpcFilterLengthIncreaseButton;
	private TextView mEpcFilterLengthTextView;

	private CheckBox mEpcFilterMatchEpcLengthCheckBox;

	private ToggleButton mFilterEnabledButton;

	private TextView mMessageTextView;

	private boolean mEpcFilterEnabled;
	private boolean mIsConfigurationValid;
	private String mCurrentEpcValue;
	private EncodingType mCurrentIdentifierType;
	/**
	 * Match region start and length, both in hex characters of mCurrentEpcValue whatever the
	 * display mode.
	 */
	private int mCurrentStartValue;
	private int mCurrentLengthValue;
	private boolean mMatchFullEpc;
	
	// Communication
	private InventoryCommand mInventoryResponder;
	private Handler mHandler;
	/**
	 * Cleared when an inventory response begins and set once a usable EPC arrives, so only the
	 * first tag of each response configures the filter.
	 */
	private boolean mTagSeen;
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// setup the activity content
		setContentView(R.layout.activity_epc_filter_config);
		
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
        	actionBar.hide();
        }
        
        // By default assume that the EPC filter configuration has not changed
        setResult(RESULT_CANCELED);
        
        // The no-argument Handler binds to the looper of the thread running onCreate, so work
        // posted by updateViewOnUIThread runs on that thread.
        mHandler = new Handler();
		
        // A null EPC makes isEPCValid fail, which shows the placeholder and disables the controls
        // until a value is loaded or read.
        mCurrentEpcValue = null;
        
        mFilterEnabledButton = findViewById(R.id.epc_filter_enabled_togglebutton);
        // Keeps mEpcFilterEnabled in step with the toggle; this also fires when the code itself
        // calls setChecked, as updateEpcFilterView and updateUIState do.
        mFilterEnabledButton.setOnCheckedChangeListener(new OnCheckedChangeListener()
        {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				if (mEpcFilterEnabled != isChecked)
				{
					mEpcFilterEnabled = isChecked;
				}
			}
		});
        
        mEpcDataTextView = findViewById(R.id.epc_filter_epc_data);
        
        // Start value controls setup
        mEpcFilterStartTextView = findViewById(R.id.epc_filter_start_value);
        
        mEpcFilterStartDecreaseButton = findViewById(R.id.epc_filter_start_decrease_button);
        if (mEpcFilterStartDecreaseButton != null)
        {
        	mEpcFilterStartDecreaseButton.setOnClickListener(new OnClickListener()
        	{
				@Override
				public void onClick(View v)
				{
					// Update the current filter configuration
					mCurrentStartValue = mCurrentStartValue - mAdjustmentSize;
					
					filterParameterChanged();
				}
			});
        }
        mEpcFilterStartIncreaseButton = findViewById(R.id.epc_filter_start_increase_button);
        if (mEpcFilterStartIncreaseButton != null)
        {
        	mEpcFilterStartIncreaseButton.setOnClickListener(new OnClickListener()
        	{
				@Override
				public void onClick(View v)
				{
					// Update the current filter configuration
					mCurrentStartValue = mCurrentStartValue + mAdjustmentSize;
					filterParameterChanged();;
				}
			});
        }
        
        // Length controls setup
        mEpcFilterLengthTextView = findViewById(R.id.epc_filter_length_value);
        mEpcFilterLengthDecreaseButton = findViewById(R.id.epc_filter_length_decrease_button);
        if (mEpcFilterLengthDecreaseButton != null)
        {
        	mEpcFilterLengthDecreaseButton.setOnClickListener(new OnClickListener()
        	{
				@Override
				public void onClick(View v)
				{
					// Update the current filter configuration
					mCurrentLengthValue = mCurrentLengthValue - mAdjustmentSize;

					filterParameterChanged();;
				}
			});
        }
        mEpcFilterLengthIncreaseButton = findViewById(R.id.epc_filter_length_increase_button);
        if (mEpcFilterLengthIncreaseButton != null)
        {
        	mEpcFilterLengthIncreaseButton.setOnClickListener(new OnClickListener()
        	{
				@Override
				public void onClick(View v)
				{
					// Update the current filter configuration
					mCurrentLengthValue = mCurrentLengthValue + mAdjustmentSize;
					filterParameterChanged();
				}
			});
        }
        
        mMessageTextView = findViewById(R.id.epc_filter_message_textview);
        
        // Match full EPC checkbox setup
        mEpcFilterMatchEpcLengthCheckBox = findViewById(R.id.epc_filter_match_exact_length_checkbox);
        mEpcFilterMatchEpcLengthCheckBox.setOnCheckedChangeListener(new OnCheckedChangeListener()
        {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				if (mMatchFullEpc != isChecked)
				{
					mMatchFullEpc = isChecked;
				}
			}
		});
        
        mInventoryResponder = new InventoryCommand();
        // The same responder stays attached to the shared commander between onResume and onPause
        // and is reused on every resume.
        mInventoryResponder.setCaptureNonLibraryResponses(true);
        mInventoryResponder.setResponseLifecycleDelegate(new ICommandResponseLifecycleDelegate()
        {
			
			@Override
			public void responseEnded()
			{
				// With no tag in this response, the view is still refreshed so the message and
				// control states match the current values.
				if (!mTagSeen)
				{
					// Inventory ended before a tag was seen
					updateViewOnUIThread();
				}
			}
			
			@Override
			public void responseBegan()
			{
				mTagSeen = false;
			}
		});
        
        mInventoryResponder.setTransponderReceivedDelegate(new ITransponderReceivedDelegate()
        {
        	@Override
			public void transponderReceived(final TransponderData transponder, boolean moreAvailable)
			{
				// Example: three tags in one response; the first non-empty EPC sets the value and
				// mTagSeen, so the other two are ignored until the next response begins.
				if (!mTagSeen)
				{
					// Only allow the first tag seen to be used to configure the filter
					final String epc = transponder.getEpc();
					if (epc != null && epc.length() > 0)
					{
						// Reading a tag replaces the EPC and turns the filter on; the update is
						// posted, so it runs after mTagSeen has been set below.
						mCurrentEpcValue = epc;
						mEpcFilterEnabled = true;
						updateViewOnUIThread();
						mTagSeen = true;
					}
				}
			}
		});
	}
		
	/* (non-Javadoc)
	 * @see android.app.Activity#onPause()
	 */
	@Override
	public synchronized void onPause()
	{
		super.onPause();
		
		// Saving happens before the responder is removed, so the values in memory at pause time
		// are what gets stored.
		updatePreferences();
		
		// Remove the responder from the commander
		getCommander().removeResponder(mInventoryResponder);
		
		// Unregister for notifications 
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mAsciiCommanderMessageReceiver);
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onResume()
	 */
	@Override
	public synchronized void onResume()
	{
		super.onResume();
		
		// Restore the last used settings
		getCurrentPreferences();

		updateUIState();
	
        // Listen for notifications from the AsciiCommander
		LocalBroadcastManager.getInstance(this).registerReceiver(mAsciiCommanderMessageReceiver, new IntentFilter("TSLAsciiCommanderStateChangedNotification"));
		
		// add responder to commander
		getCommander().addResponder(mInventoryResponder);
		
    	// Configure the device if it is connected
    	if (getCommander().getConnectionState() == ConnectionState.CONNECTED)
    	{
    		// A reader that is already connected is configured now; later connections are handled
    		// by mAsciiCommanderMessageReceiver.
    		configureDevice();
    	}
    	updateEpcFilterView();
	}
		
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
	}
	
	/**
	 * Configure the RFID device appropriately for this application
	 */
	private void configureDevice()
	{
		// Checked again because this method is also reached from the broadcast receiver.
		if(getCommander().isConnected())
		{
			// Use the background thread to configure the device
			BackgroundExecutor.getInstance().execute(new Runnable()
			{
				@Override
				public void run()
				{
					// Send the commands once; an exception ends the attempt, and the failure is logged
					boolean succeeded = false;
					// The loop body runs at most once: success sets succeeded, and any exception
					// breaks out, leaving succeeded false so the error is logged.
					while (!succeeded)
					{
						try
						{
							final InventoryCommand command = new InventoryCommand();
							// Both commands go through executeCommand on the background executor,
							// one after the other, so the switch action reset is only sent if the
							// inventory command did not throw.
							command.setResetParameters(TriState.YES); 
							command.setTakeNoAction(TriState.YES);
							command.setOutputPower(2);
							command.setQAlgorithm(QAlgorithm.FIXED);	// Set This to FIXED 
							command.setQValue(3);
							
							getCommander().executeCommand(command);
							
							final SwitchActionCommand switchCommand = new SwitchActionCommand();
							switchCommand.setResetParameters(TriState.YES);
							getCommander().executeCommand(switchCommand);
							
							succeeded = true;
						} catch (Exception e)
						{
							break;
						}
					}
					if (!succeeded)
					{
						Log.e("EpcFilterConfigActivity", "Unable to configure device for scanning!!!");
					}
				}
			});
		}
	}
	
	private boolean isEPCValid()
	{
		return isEpcValid(mCurrentEpcValue, mIsAsciiMode);
	}
	
	/**
	 * Static so that validatePreferences can apply the same rule without an activity: non-null, at
	 * least one character, and in ASCII mode the hex must convert through HexAscii to a non-null
	 * string.
	 */
	private static boolean isEpcValid(String epcValue, boolean isAsciiMode)
	{
		return 	epcValue != null && 
				epcValue.length() >= 1 && 
				(!isAsciiMode || HexAscii.hexToAscii(epcValue) != null);
	}
	
	private boolean isMatchRegionValid()
	{
		// Example: a 24-character EPC with start 20 and length 4 is valid (20 + 4 = 24); length 5,
		// length 0 or start -1 is not.
		return 	mCurrentStartValue >= 0 &&
				mCurrentLengthValue > 0 &&
				mCurrentEpcValue != null &&
				mCurrentStartValue + mCurrentLengthValue <= mCurrentEpcValue.length();
	}

	/**
	 * Update the view, called when the filter is successfully read from a device and after changing any settings
	 */
	private void updateEpcFilterView()
	{
		boolean isAnyMessage = false;

		// Check the connectivity status
		boolean deviceIsConnected = getCommander().isConnected();
		// A missing connection only adds a message; the rest of the view is still filled in from
		// the current values.
		if (!deviceIsConnected)
		{
			mMessageTextView.setText(getString(R.string.epc_filter_not_connected_text));
			isAnyMessage = true;
		}
		
		mFilterEnabledButton.setChecked(mEpcFilterEnabled);
		
		if (isEPCValid())
		{
			// Check the valid positioning of the match region
			boolean validMatchRegion = isMatchRegionValid();
			// The region is corrected in place and validity recomputed, and the message stays
			// visible to say an adjustment was made.
			if (!validMatchRegion)
			{
				isAnyMessage = true;
				
				mMessageTextView.setText(R.string.epc_filter_invalid_region_text);
			
				// Adjust the match region values to be correct
				correctCurrentMatchRegionValues();
				updateValidity();
			}
			
			// Example in ASCII mode: hex start 6 and length 4 display as 3 and 2, and the
			// highlight covers ASCII characters 3 to 4 of the decoded string.
			int start = mIsAsciiMode ? mCurrentStartValue / 2 : mCurrentStartValue;
			mEpcFilterStartTextView.setText(String.format("%2d", start));
			
			int length = mIsAsciiMode ? mCurrentLengthValue / 2 : mCurrentLengthValue;
			mEpcFilterLengthTextView.setText(String.format("%2d", length));
			
			String displayString = mIsAsciiMode ? HexAscii.hexToAscii(mCurrentEpcValue) : mCurrentEpcValue;
			SpannableString epcText = new SpannableString(displayString);
			epcText.setSpan(new ForegroundColorSpan(Color.BLACK), start, start+length, 0);
			// The highlight uses the same start and end as the black text span, so the region
			// reads as dark text on the yellow colour resource.
			epcText.setSpan(new BackgroundColorSpan(getResources().getColor(R.color.text_tsl_yellow)), start, start+length, 0);
			
			mEpcDataTextView.setText(epcText);
		}
		else
		{
			// EPC value is missing or invalid
			// Ensure that an information message is shown
			isAnyMessage = true;
			
			mMessageTextView.setText(R.string.epc_filter_invalid_epc_value_text);
			// Separates a missing EPC, which shows the placeholder, from a present EPC that fails
			// validation, such as one that does not decode in ASCII mode, which is shown raw.
			if (mCurrentEpcValue == null || mCurrentEpcValue.length() == 0)
			{
				mEpcDataTextView.setText(getString(R.string.epc_filter_hex_data_placeholder));
			}
			else
			{
				mEpcDataTextView.setText(mCurrentEpcValue);
			}
		}
		// Show the configuration controls in appropriate states
		mEpcFilterMatchEpcLengthCheckBox.setChecked(mMatchFullEpc);
		
		// INVISIBLE rather than GONE keeps the message's space in the layout, so the other
		// controls do not shift as messages come and go.
		mMessageTextView.setVisibility(isAnyMessage ? View.VISIBLE : View.INVISIBLE);
	}
	
	/**
	 * Called to ensure that the start and length values are valid for the given EPC value
	 */
	private void correctCurrentMatchRegionValues()
	{
		if (mCurrentEpcValue != null)
		{
			// Ensure that the start value is in a valid range and correct accordingly
			if (mCurrentStartValue < mCurrentEpcValue.length())
			{
				// Make the match region end at the end of the EPC
				int difference = mCurrentStartValue + mCurrentLengthValue - mCurrentEpcValue.length();
				mCurrentLengthValue -= difference;
			}
			else
			{
				// Reset the current filter parameters to a valid configuration
				mCurrentStartValue = 0;
				// A start at or past the end of the EPC resets the region to the first character:
				// one hex character, or two hex characters that make one ASCII character.
				mCurrentLengthValue = mIsAsciiMode ? 2 : 1;		
			}
		}
	}
	
	/**
	 * Called by the View when a filter parameter has changed 
	 */
	private void filterParameterChanged()
	{
		// Changing a parameter enables the filter
		mEpcFilterEnabled = true;
		// The view goes first because it may correct the region; updateUIState then recomputes
		// validity and sets button states from the corrected values.
		updateEpcFilterView();
		updateUIState();
	}

	/**
	 * Load the filter settings from the shared preferences
	 */
    private void getCurrentPreferences()
    {
        // Restore preferences
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
                
        // Get the current enabled flag
        mEpcFilterEnabled = settings.getBoolean(EpcFilterConfigActivity.PREF_KEY_EPC_FILTER_ENABLED, false);

        // Get the current identifer type
        mCurrentIdentifierType = EncodingType.typeFromDescription(settings.getString("identifier_type_v1.3",EncodingType.HEX.getDescription()));
        mIsAsciiMode = mCurrentIdentifierType == EncodingType.ASCII;
        mAdjustmentSize = mIsAsciiMode ? 2 : 1;
        
        // A missing stored EPC stays null, which the view treats as having no EPC.
        mCurrentEpcValue = settings.getString(EpcFilterConfigActivity.PREF_KEY_EPC_FILTER_EPC_VALUE, null);        
        mCurrentStartValue = settings.getInt(EpcFilterConfigActivity.PREF_KEY_EPC_FILTER_START_VALUE, 0);
        // Defaults are start 0 and length 1, and the match-full-EPC flag defaults to true.
        mCurrentLengthValue = settings.getInt(EpcFilterConfigActivity.PREF_KEY_EPC_FILTER_LENGTH_VALUE, 1);
    	mMatchFullEpc = settings.getBoolean(EpcFilterConfigActivity.PREF_KEY_EPC_FILTER_MATCH_FULL_EPC, true);

    	// Adjust for ASCII mode if required
        if (mCurrentIdentifierType == EncodingType.ASCII)
        {
        	// Start rounds down and length rounds up to even numbers: start 7 and length 3 become
        	// 6 and 4, so the region covers whole ASCII characters.
        	mCurrentStartValue = mCurrentStartValue / 2 * 2;
        	mCurrentLengthValue = (mCurrentLengthValue + 1) / 2 * 2;
        }
    	
		// Ensure that the configuration is valid
		updateValidity();
    }

    /**
     * Store the current preferences from this Activity's member variables
     */
    private void updatePreferences()
    {
    	// Recomputed first so that the stored validity flag describes the values being written.
    	updateValidity();

    	SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor prefEditor = settings.edit();
		
		prefEditor.putBoolean(PREF_KEY_EPC_FILTER_CONFIG_VALID, mIsConfigurationValid);
		prefEditor.putBoolean(PREF_KEY_EPC_FILTER_ENABLED, mEpcFilterEnabled);
		prefEditor.putString(PREF_KEY_EPC_FILTER_EPC_VALUE, mCurrentEpcValue);
		prefEditor.putInt(PREF_KEY_EPC_FILTER_START_VALUE, mCurrentStartValue);
		prefEditor.putInt(PREF_KEY_EPC_FILTER_LENGTH_VALUE, mCurrentLengthValue);
		prefEditor.putBoolean(PREF_KEY_EPC_FILTER_MATCH_FULL_EPC, mMatchFullEpc); 

		// commit writes synchronously, so the values are stored before onPause finishes.
		prefEditor.commit();
		
		// Indicate to the calling Activity that the filter configuration has been changed
		setResult(RESULT_OK);
    }
    
   /**
    * Receives notifications from the AsciiCommander
    */
   private BroadcastReceiver mAsciiCommanderMessageReceiver = new BroadcastReceiver()
   {			
	   @Override
	   public void onReceive(final Context context, final Intent intent) {
		   // Update the configuration once connected
		   if (getCommander().getConnectionState() == ConnectionState.CONNECTED)
		   {
			   configureDevice();
		   }
		   
		   updateEpcFilterView();
	   }
   };
   
   protected AsciiCommander getCommander() {
   	return AsciiCommander.sharedInstance();
   }
   
   /**
    * Only turns the stored enabled flag off when the stored EPC is invalid for the current
    * identifier type, for example hex that does not convert once ASCII is selected; the other
    * filter keys are left as they are.
    */
   public static void validatePreferences(Context context)
   {
       SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
       
       // Get the current identifier type
       EncodingType currentType = EncodingType.typeFromDescription(settings.getString("identifier_type_v1.3",EncodingType.HEX.getDescription()));
       boolean isAscii = currentType == EncodingType.ASCII;

       // Get the current EPC filter value
       String filterEpc = settings.getString(PREF_KEY_EPC_FILTER_EPC_VALUE, null);

       if (!isEpcValid(filterEpc, isAscii))
       {
           SharedPreferences.Editor editor = settings.edit();
           editor.putBoolean(EpcFilterConfigActivity.PREF_KEY_EPC_FILTER_ENABLED, false);
           editor.commit();
       }
   }

   /**
    * Enables controls only for a valid configuration, so mCurrentEpcValue is non-null when its
    * length is read below.
    */
   private void updateUIState() {
       updateValidity();
       boolean isValid = mIsConfigurationValid;

       if (isValid) {
           mFilterEnabledButton.setEnabled(true);
           mEpcFilterMatchEpcLengthCheckBox.setEnabled(true);
           mEpcFilterStartDecreaseButton.setEnabled(mCurrentStartValue > 0);
           // Example: a 24-character EPC with start 20, length 4 and step 1 gives 25 > 24, so both
           // increase buttons are disabled.
           mEpcFilterStartIncreaseButton.setEnabled(mCurrentStartValue + mCurrentLengthValue + mAdjustmentSize <= mCurrentEpcValue.length());
           // Length must exceed one step before it can shrink, so it never goes below one
           // character.
           mEpcFilterLengthDecreaseButton.setEnabled(mCurrentLengthValue > mAdjustmentSize);
           mEpcFilterLengthIncreaseButton.setEnabled(mCurrentStartValue + mCurrentLengthValue + mAdjustmentSize <= mCurrentEpcValue.length());
       } else {
           mFilterEnabledButton.setEnabled(false);
           // Unchecking fires the toggle listener, which clears mEpcFilterEnabled, so an invalid
           // configuration is saved with the filter off.
           mFilterEnabledButton.setChecked(false);
           mEpcFilterMatchEpcLengthCheckBox.setEnabled(false);
           mEpcFilterStartDecreaseButton.setEnabled(false);
           mEpcFilterStartIncreaseButton.setEnabled(false);
           mEpcFilterLengthDecreaseButton.setEnabled(false);
           mEpcFilterLengthIncreaseButton.setEnabled(false);
       }
   }

    /**
     * Responder callbacks refresh through here so the view work runs on the Handler's thread;
     * validity is refreshed before the view reads it.
     */
    private void updateViewOnUIThread() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                updateValidity();
                updateEpcFilterView();
                updateUIState();
            }
        });
    }
    
    /**
     * Requires both a valid EPC and a match region that lies inside it.
     */
    private void updateValidity()
    {
    	// Ensure the filter settings are valid
    	mIsConfigurationValid = isEPCValid() && isMatchRegionValid();
    }
  }
