/*
 * Shows the tags found by an RFID inventory scan in a list and lets the user long-press one to
 * pick it as the find target. An InventoryModel does the reader work and reports back through a
 * handler on the UI thread. Busy-state changes refresh the controls and instructions, and each
 * received transponder list replaces the list contents. Received power limits rescale the power
 * seek bar, set a default power and start a scan. On resume and on each commander message, the
 * identifier type and EPC filter are reloaded from shared preferences; when connected, the device
 * is re-initialised and asked for its power limits, so a scan follows once they arrive. The
 * trigger switch responder is added to the commander on resume and removed on pause.
 */
package com.uk.tsl.rfid.tagfinder;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.elrario.simplesoundplayer.SimpleSoundPlayer;
import com.uk.tsl.rfid.FragmentBase;
import com.uk.tsl.rfid.asciiprotocol.enumerations.SwitchState;
import com.uk.tsl.rfid.asciiprotocol.responders.ISwitchStateReceivedDelegate;
import com.uk.tsl.rfid.asciiprotocol.responders.SwitchResponder;
import com.uk.tsl.rfid.findatag.R;
import com.uk.tsl.rfid.tagfinder.findmodel.EncodingType;
import com.uk.tsl.rfid.tagfinder.findmodel.TargetIdentifiers.ITargetIdentifier;
import com.uk.tsl.rfid.tagfinder.findmodel.TargetIdentifiers.TargetIdentifierFactory;
import com.uk.tsl.rfid.tagfinder.inventorymodel.InventoryModel;
import com.uk.tsl.util.WeakRefHandler;

import java.util.ArrayList;

public class InventoryFragment extends FragmentBase
{
    // Debugging
	private static final boolean D = false;

    /**
     * Created once in onCreateView unless one was already supplied through setModel, so it
     * outlives view recreation and keeps its power level and settings.
     */
    private InventoryModel mModel;
    
    private TextView mPowerLevelTextView;
    private ListView mInventoryListView;
	private Button mScanButton;
    private Button mConfigureEpcFilterButton;
    private SeekBar mOutputPowerSeekBar;
    private TextView mInventoryInstructionsTextView;
    private TextView mFilterEnabledStateTextView;

    /**
     * Backed initially by mScannedTags; rows are later replaced through clear and add in the model
     * handler.
     */
    private TransponderListViewAdapter mInventoryAdapter;

    // Responder to handle trigger key presses
    private SwitchResponder mTriggerResponder;
    // Sound player
    private SimpleSoundPlayer mSoundPlayer;

    
    /**
     * Must be implemented by the host activity, which onAttach casts to this type.
     */
    public interface InventoryFragmentListener
    {
        /**
         * Called when an EPC in the list is selected. This is the EPC as encoded in the tag
         * 
         * @param epc The EPC data selected
         */
        void onTargetSelected( String epc );
        
    	/**
    	 * 	Called when the device fails to initialise.
    	 */
    	void onDeviceInitialisationFailure();
	}

    // This holds the delegate that is notified about user selection events
    private InventoryFragmentListener mInventoryFragmentListener;

    // The data behind the list
    private ArrayList<TransponderRowItem> mScannedTags = new ArrayList<TransponderRowItem>( );

	/**
	 * This is the handler for the model. It is executed on the UI thread
	 */
	private final WeakRefHandler<InventoryFragment> mInventoryModelHandler = new WeakRefHandler<InventoryFragment>( this )
	{
		@Override
		public void handleMessage( Message msg, InventoryFragment outerObject )
		{
			try
			{
				// Each notification code posted by the model maps to one UI reaction; unknown
				// codes are ignored.
				switch( msg.what )
				{
					// Model state changed
					case InventoryModel.BUSY_STATE_CHANGED_NOTIFICATION:
                        updateUIState();
						updateView( );
						break;
						
					// Scanned tag list
					case InventoryModel.TRANSPONDERS_RECEIVED_NOTIFICATION:
                        // The adapter keeps its own backing list, so the received items are copied
                        // into it. Change notification is switched off during clear and add so the
                        // list redraws once, at notifyDataSetChanged, which also turns automatic
                        // notification back on.
                        mScannedTags = (ArrayList<TransponderRowItem>) msg.obj;
                        mInventoryAdapter.setNotifyOnChange( false );
                        mInventoryAdapter.clear();
                        for (TransponderRowItem s: mScannedTags) {
                            mInventoryAdapter.add(s);
                        }
                        mInventoryAdapter.notifyDataSetChanged();
                        updateView( );
						break;
						
					// Power limits received
					case InventoryModel.INVENTORY_POWER_LIMITS_NOTIFICATION:
						// The seek bar runs from 0 to (max - min), with progress = dBm - min. For
						// limits of 10 and 30 dBm the bar gets max 20, and the 30 dBm default
						// gives progress 20. Progress is read back from the model rather than
						// taken from the default.
						mOutputPowerSeekBar.setMax( mModel.getMaxPowerLevel( ) - mModel.getMinPowerLevel( ) );

						final int nDefaultPowerLevelDBm = 30;
						mModel.setPowerLevel( nDefaultPowerLevelDBm );

						mOutputPowerSeekBar.setProgress( mModel.getPowerLevel( ) - mModel.getMinPowerLevel( ) );

                        // A scan starts as soon as the limits are known, so each device
                        // initialisation ends in a fresh inventory.
                        mModel.scanForTags( );
						break;

                    // Device initialisation failed
                    case InventoryModel.DEVICE_INITIALISATION_FAILED_NOTIFICATION:
                        mInventoryFragmentListener.onDeviceInitialisationFailure();
                        break;
						
					default:
						break;
				}

			}
			catch( Exception e )
			{
			}
		}
	};
	
    /**
     * Progress is turned back into dBm by adding the minimum power level. The label updates on
     * every step of a drag, but the model only receives the value at release.
     */
    private SeekBar.OnSeekBarChangeListener mPowerSeekBarListener = new SeekBar.OnSeekBarChangeListener( )
    {
        @Override
        public void onProgressChanged( SeekBar seekBar, int progress, boolean fromUser )
        {
        	displayPowerLevelValue( getMinPowerLevel() + progress );
        }

        @Override
        public void onStartTrackingTouch( SeekBar seekBar )
        {
        }

        @Override
        public void onStopTrackingTouch( SeekBar seekBar )
        {
        	updatePowerSetting( getMinPowerLevel() + seekBar.getProgress() );
        }
    };

    
	/**
	 * Null-safe on the model so the label can still update before a model exists.
	 */
	private void updatePowerSetting( int powerLevel )
	{
		if( null != mModel )
		{
        	mModel.setPowerLevel( powerLevel );
		}
    	displayPowerLevelValue( powerLevel );
	}
	
	/**
	 * Falls back to 2 dBm when no model exists, keeping the progress-to-dBm mapping defined.
	 */
	private int getMinPowerLevel( )
	{
		int res = 2;
		if( mModel != null )
		{
			res = mModel.getMinPowerLevel( );
		}		
		return res;
	}

    
	private void displayPowerLevelValue( int powerLevel )
    {
    	mPowerLevelTextView.setText( powerLevel + " dBm" );
    }

    
    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
    {

        mSoundPlayer = new SimpleSoundPlayer( getContext(), getLifecycle());

        View view = inflater.inflate( R.layout.fragment_inventory, container, false );

        // The scan and filter buttons are optional in the layout; their listeners are attached
        // only when present.
        mScanButton = view.findViewById( R.id.inventoryScanButton );
        if( mScanButton != null )
        {
            mScanButton.setOnClickListener( new View.OnClickListener( )
            {
                public void onClick( final View v )
                {
                    // The button stays disabled until the next busy-state notification runs
                    // updateUIState, which re-enables it when the reader is connected.
                    mScanButton.setEnabled( false );
                    mModel.scanForTags( );
                }
            } );
        }

        mConfigureEpcFilterButton = view.findViewById( R.id.inventoryConfigureEpcFilterButton );
        if( mConfigureEpcFilterButton != null )
        {
            final Context appContext = getActivity().getApplicationContext();
            mConfigureEpcFilterButton.setOnClickListener( new View.OnClickListener( )
            {
                public void onClick( final View v )
                {
                    // Open the configure EPC filter activity
                    final Intent startIntent = new Intent( appContext, EpcFilterConfigActivity.class);
                    // The host must be a FindActivity. It is flagged as using another app activity
                    // before the filter configuration screen starts.
                    final FindActivity parentActivity = (FindActivity)getActivity();
                    parentActivity.setUsingOtherAppActivity( true );
                    startActivityForResult( startIntent, EpcFilterConfigActivity.REQUEST_EPC_FILTER_CONFIG );
                }
            } );
        }

        mInventoryInstructionsTextView = view.findViewById( R.id.inventoryInstructionsTextView );
        mPowerLevelTextView = view.findViewById( R.id.inventoryPowerLevelTextView );

        //Configure the output power seek bar
        mOutputPowerSeekBar = view.findViewById( R.id.inventoryPowerLevelSeekBar );
        mOutputPowerSeekBar.setOnSeekBarChangeListener( mPowerSeekBarListener );
        // Placeholder range until the power-limit notification rescales the bar.
        mOutputPowerSeekBar.setMax( 28 );  // This will be reset when the power limits are received
        
        // Only the first view creation builds the model, gives it the activity's commander and
        // handler, and sets power to the reader's maximum carrier power.
        if( mModel == null )
        {
        	mModel = new InventoryModel( );
            mModel.setCommander( ((FindActivity) getActivity()).getCommander() );
            
        	mModel.setHandler( mInventoryModelHandler );
        	
        	// Set the initial power level to the reader's maximum carrier power
        	mModel.setPowerLevel( mModel.getCommander().getDeviceProperties().getMaximumCarrierPower() );
        }
        // For example, a 29 dBm level with a 2 dBm minimum gives progress 27.
        mOutputPowerSeekBar.setProgress( mModel.getPowerLevel() - getMinPowerLevel() );

		// Create the trigger responder
		mTriggerResponder = new SwitchResponder( );
		mTriggerResponder.setSwitchStateReceivedDelegate( new ISwitchStateReceivedDelegate( )
		{
			@Override
			public void switchStateReceived( final SwitchState state )
			{
				// Only a single trigger press starts a scan; other switch states are ignored.
				if( state == SwitchState.SINGLE )
				{
					// The trigger was pressed, pass it on to the model
					mModel.scanForTags( );
				}
			}
		} );

		mInventoryListView = view.findViewById( R.id.scannedTagListView );
		mInventoryAdapter = new TransponderListViewAdapter( getActivity(), R.id.scannedTagListView, mScannedTags );
		mInventoryListView.setAdapter( mInventoryAdapter );
        mInventoryListView.setOnItemLongClickListener( new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
                TransponderRowItem item = (TransponderRowItem) mInventoryListView.getItemAtPosition(position);
                // Only enabled rows can be selected. An enabled row is highlighted, beeps OK and
                // reports its EPC to the listener. Any other row shows an error naming the current
                // identifier type in the invalid colour and plays the error beep.
                if( item.isEnabled())
                {
                    v.setSelected( true );

                    mSoundPlayer.play( SimpleSoundPlayer.beepOkSound );

                    mInventoryFragmentListener.onTargetSelected(item.getEpc());
                } else {
                    String identifierDescription = "";
                    if( null != mModel )
                    {
                        identifierDescription = mModel.getIdentifierType().description();
                    }
                    String errorMessage = getString(R.string.inventory_invalid_identifier_text, identifierDescription);
                    mInventoryInstructionsTextView.setText( errorMessage );
                    mInventoryInstructionsTextView.setTextColor( getResources().getColor( R.color.header_text_invalid) );
                    mSoundPlayer.play( SimpleSoundPlayer.beepErrorSound );
                    // Restore status message after a delay
                    final Handler handler = new Handler( );
                    final Runnable runnable = new Runnable( )
                    {
                        @Override
                        public void run()
                        {
                            updateView( );
                        }
                    };
                    handler.postDelayed( runnable, 1200 );
                }
                // Returning true consumes the long press in both branches.
                return true;
            }
        } );

		mFilterEnabledStateTextView = view.findViewById( R.id.inventoryEpcFilterLabelTextView );

        return view;
    }
    
    @Override
    public void onActivityCreated( Bundle savedInstanceState )
    {
        super.onActivityCreated( savedInstanceState );
    }

    @Override
	public void onAttach( Activity activity )
    {
		super.onAttach( activity );
		
        try
        {
            // The host activity becomes the listener for target selection and initialisation
            // failure.
            mInventoryFragmentListener = (InventoryFragmentListener) activity;
        }
        catch( ClassCastException e )
        {
            throw new ClassCastException( activity.toString() + " must implement on####Listener" );
        }		
	}

    @Override
    public void onSaveInstanceState( Bundle outState )
    {
        super.onSaveInstanceState( outState );
    }

    
    @Override
    public synchronized void onResume( )
    {
    	super.onResume( );
    	
        // Establish the required EPC filter settings
        EpcFilterConfigActivity.validatePreferences( getActivity() );

        if( null != mModel )
    	{
			SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences( getActivity() );

            // Set the target data identification
    		String identifierType = sharedPref.getString( "identifier_type_v1.3", "Hex" );
    		// Falls back to the "Hex" description when no identifier type has been stored.
    		ITargetIdentifier identifier = TargetIdentifierFactory.createInstance( EncodingType.typeFromDescription( identifierType ));
    		mModel.setIdentifierType( identifier );

            configureModelFilterParameters( );

			if( mModel.getCommander( ).isConnected( ) )
            {
				// Re-initialise the connected device
				mModel.initialiseDevice( );
	            mModel.queryInventoryPowerLimits( );
            }
			
			// Added on every resume and removed in onPause, so the trigger only scans while this
			// fragment is in the foreground.
			mModel.getCommander().addResponder( mTriggerResponder );
    	}
        
		updateView( );
        updateUIState();
    }

    
    @Override
    public synchronized void onPause( )
    {
        super.onPause( );

        // Stop listening for trigger presses
        if( mModel != null )
        {
			mModel.getCommander( ).removeResponder( mTriggerResponder );
        }
    }

 
    
    /**
     * Copies the EPC filter preferences into the model. When the filter is off, only the enabled
     * flag is changed and the previous offset, length and data stay in the model. The select data
     * is cut from the stored full EPC: "ABCDEF" with offset 2 and length 3 gives "CDE". The match
     * length is the full EPC length (6 here) when full matching is on, otherwise 0. The stored EPC
     * must be present and at least offset + length characters long, or substring throws.
     */
    private void configureModelFilterParameters( )
    {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences( getActivity( ) );

     	// Re-establish the EPC filter settings
     	final boolean epcFilterEnabled = sharedPref.getBoolean( "pref_key_epc_filter_enabled", false );
    	mModel.setFilterEnabled( epcFilterEnabled );
    	if( epcFilterEnabled )
    	{
        	final int selectOffset = sharedPref.getInt( "pref_key_epc_filter_start_value", 0 );
        	mModel.setSelectOffset( selectOffset );
        	
        	final int selectLength = sharedPref.getInt( "pref_key_epc_filter_length_value", 1 );
        	mModel.setSelectLength( selectLength );

        	// Always get the full EPC string from the preferences so that any match length can be used
        	final String fullEpcString = sharedPref.getString( "pref_key_epc_filter_epc_value", null );
        	final String selectData = fullEpcString.substring( selectOffset, selectOffset + selectLength );
        	mModel.setSelectData( selectData );
        	
        	final boolean epcMatchEnabled = sharedPref.getBoolean( "pref_key_epc_filter_match_full_epc", true );
        	mModel.setEPCMatchLength( epcMatchEnabled ? fullEpcString.length() : 0 );
    	}
    }

    /**
     * Called on connection changes. The filter is reapplied before the device is re-initialised,
     * and the power-limit query that follows leads to a scan.
     */
    @Override
    public void onCommanderMessageReceived( Context context, Intent intent )
    {
    	super.onCommanderMessageReceived( context, intent );

    	if( null != mModel )
    	{
    		if( mModel.getCommander( ).isConnected( ) )
            {
                configureModelFilterParameters( );

				// Re-initialise the connected device
				mModel.initialiseDevice( );
		
		        mModel.queryInventoryPowerLimits( );
            }
    	}
                
        updateUIState();
		updateView( );
    }

    /**
     * Scan button, power bar and list are enabled purely from the connection state.
     */
    private void updateUIState( )
    {
		boolean commanderConnected = mModel.getCommander().isConnected();

		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences( getActivity() );
		
		mScanButton.setEnabled( commanderConnected );
		mOutputPowerSeekBar.setEnabled( commanderConnected );
		mInventoryListView.setEnabled( commanderConnected );
    }
    
    /**
     * Rebuilds the instruction text and the filter label. While connected and busy, the
     * instruction text is left unchanged. Otherwise it asks to connect a reader, to scan when the
     * list is empty, or gives the basic instruction when rows exist.
     */
    private void updateView( )
    {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences( getActivity() );

		// Resets the colour that the invalid-selection message in onCreateView may have changed.
		mInventoryInstructionsTextView.setTextColor( getResources().getColor(R.color.text_tsl_yellow) );

    	if( mModel.getCommander( ).isConnected( ) )
    	{
    		if( !mModel.isBusy( ) )
    		{
    			if( mInventoryAdapter.getCount() > 0 )
    			{
	    			mInventoryInstructionsTextView.setText( getString( R.string.inventory_basic_instruction_text ) );
    			}
    			else
    			{
		    		mInventoryInstructionsTextView.setText( getString( R.string.inventory_scan_instruction_text ) );
    			}
    		}
    	}
    	else
    	{
    		mInventoryInstructionsTextView.setText( getString( R.string.instruction_connect_reader_text ) );
    	}
    	
    	final boolean epcFilterEnabled = sharedPref.getBoolean( "pref_key_epc_filter_enabled", false );
    	// Display the active filter state
    	{
    		final String epcFilterStateLabel = getString( R.string.inventory_epc_filter_label_text ) + " ";
        	final String epcFilterStateValue = getString( epcFilterEnabled  ? R.string.epc_filter_state_enabled_text
        			                                                      : R.string.epc_filter_state_disabled_text );
        	
    		final String infoDisplayText = epcFilterStateLabel + epcFilterStateValue;
    		
    		SpannableString infoDisplaySpannable = new SpannableString( infoDisplayText );

    		// The span starts after the label and its trailing space. With a label "EPC Filter: "
    		// of 12 characters, characters 12 to the end take the black colour.
    		if( epcFilterEnabled )
    		{
    			// Make the filter active state value black in colour
        		int start = epcFilterStateLabel.length();
        		final int blackColour = android.graphics.Color.BLACK; 
	    		infoDisplaySpannable.setSpan( new ForegroundColorSpan( blackColour), start, infoDisplaySpannable.length(), 0);
    		}

    		// Display the UI state
    		mFilterEnabledStateTextView.setText( infoDisplaySpannable );
    	}
    }
    
    /**
     * Accessor for the model to allow it to be set for testing.  
     * @return The InventoryModel being used
     */
    protected InventoryModel getModel( )
    {
    	return mModel;
    }
    
    /** 
     * Accessor for the model to allow it to be supplied while testing.  
     * @param model The InventoryModel to use
     */
    protected void setModel( InventoryModel model )
    {
    	// Takes effect only when set before onCreateView, which creates a model only while none is
    	// set.
    	mModel = model;
    }
}
