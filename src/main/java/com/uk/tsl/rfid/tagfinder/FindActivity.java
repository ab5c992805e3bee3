/*
 * Hosts the tag-finding screen and decides which reader the shared ASCII commander talks to.
 * onCreate wires up the shared commander, the barcode scanner manager, the reader-list observers,
 * the pairing installer and the NFC source, then adds the find fragment and applies any external
 * single-tag request. Reader choice flows through mReader: the device list result, NFC taps,
 * pairing barcodes and AutoSelectReader set it and hand it to the commander, while the reader-list
 * observers and the commander state broadcast clear it. onResume registers the broadcast receiver
 * and barcode observer and auto-selects a reader. onPause removes both and may reset and
 * disconnect the reader, while inventory and device status fragments swap into the container and
 * call back through the listener interfaces.
 */
package com.uk.tsl.rfid.tagfinder;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.util.Observable;
import app.util.Observable.Observer;
import app.util.StringUtils;

import com.elrario.rfid.nfc.NfcManager;
import com.elrario.rfid.nfc.NfcSource;
import com.elrario.rfid.nfc.TagInfo;
import com.elrario.simplesoundplayer.SimpleSoundPlayer;
import com.uk.tsl.barcode.AvailableBarcodeSource;
import com.uk.tsl.barcode.BarcodeData;
import com.uk.tsl.barcode.BarcodeScannerManager;
import com.uk.tsl.barcode.ScanStatus;
import com.uk.tsl.device.BondResult;
import com.uk.tsl.device.DeviceIdParser;
import com.uk.tsl.device.ReaderInstaller;
import com.uk.tsl.rfid.DeviceListActivity;
import com.uk.tsl.rfid.asciiprotocol.AsciiCommander;
import com.uk.tsl.rfid.asciiprotocol.commands.FactoryDefaultsCommand;
import com.uk.tsl.rfid.asciiprotocol.commands.SleepCommand;
import com.uk.tsl.rfid.asciiprotocol.device.ConnectionState;
import com.uk.tsl.rfid.asciiprotocol.device.IAsciiTransport;
import com.uk.tsl.rfid.asciiprotocol.device.ObservableReaderList;
import com.uk.tsl.rfid.asciiprotocol.device.Reader;
import com.uk.tsl.rfid.asciiprotocol.device.ReaderManager;
import com.uk.tsl.rfid.asciiprotocol.device.TransportType;
import com.uk.tsl.rfid.findatag.R;
import com.uk.tsl.rfid.tagfinder.devicestatusmodel.DeviceStatusModel;
import com.uk.tsl.util.BackgroundExecutor;
import com.uk.tsl.util.ToastHelper;
import com.uk.tsl.util.WeakRefHandler;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The main Activity
 */
public class FindActivity extends AppCompatActivity implements InventoryFragment.InventoryFragmentListener, FindFragment.FindFragmentListener, DeviceFragment.DeviceStatusFragmentListener, SharedPreferences.OnSharedPreferenceChangeListener
{
    private static final String TAG = "FindActivity";
    /**
     * Fragment manager tags. onTargetSelected and showDeviceStatusFragment look fragments up by
     * these, so each tag must match the one used when that fragment was added or replaced.
     */
    private static final String INVENTORY_FRAGMENT_TAG = "INVENTORY_FRAGMENT";
    private static final String FIND_FRAGMENT_TAG = "FIND_FRAGMENT";

    private static final boolean D = false;

    /**
     * Menu item fields are assigned in onCreateOptionsMenu. onPrepareOptionsMenu dereferences them
     * directly, so it relies on the menu having been created first.
     */
    private MenuItem     mDeviceMenuItem;
    private MenuItem     mBatteryMenuItem;
    private MenuItem 	mConnectMenuItem;
    private MenuItem 	mDisconnectMenuItem;
    private MenuItem     mHelpMenuItem;
    private MenuItem     mAutoConfigureMenuItem;

    /**
     * Created or restored in onCreate. External requests, target selection and the disconnect
     * action all act on this one find fragment, even while another fragment has replaced it in the
     * container.
     */
    private FindFragment	mFindFragment;

    /**
     * Barcode source on the host device, created in onCreate. Its barcodes are observed only
     * between onResume and onPause, and they are parsed as reader pairing codes.
     */
    private AvailableBarcodeSource mHostBarcodeScanner;
    /**
     * Reports tags carrying a Bluetooth address and name, which are used to connect to or pair
     * with a reader.
     */
    private NfcSource   mNfcManager = null;
    /**
     * Starts Bluetooth pairing from an address. A failed bond result clears the connect-next flag.
     */
    private ReaderInstaller   mReaderInstaller;

    private SimpleSoundPlayer   mSoundPlayer;

    private boolean mShowStartupPromptForSelectingReader = false;
    /** Used by NFC connection to only connect to the next discovered Bluetooth Reader (if there is one) */
    private boolean mShouldConnectToNextBtReaderAdded = false;

	// Intent request codes
    private static final int REQUEST_CONNECT_DEVICE = 1;
    /**
     * onActivityResult handles only these two request codes and passes any others to the
     * superclass. Only REQUEST_SELECT_DEVICE results change the reader; a REQUEST_CONNECT_DEVICE
     * result, used for auto configure, only clears the other-activity flag.
     */
    private static final int REQUEST_SELECT_DEVICE = 21316;

	/** Intent extra that contains the encoding for the given tag. */
	private static final String EXTRA_ENCODING = "com.uk.tsl.findatag.EXTRA_ENCODING";

	/** Intent extra that contains the identifier for the tag. */
	private static final String EXTRA_IDENTIFIER = "com.uk.tsl.findatag.EXTRA_IDENTIFIER";

	/** Intent extra that contains the GS1 company prefix for the tag. */
	private static final String EXTRA_GS1_COMPANY_NUMBER = "com.uk.tsl.findatag.EXTRA_GS1_COMPANY_NUMBER";

	/** Intent extra that contains the GS1 EPC Filter for the tag. */
	private static final String EXTRA_GS1_EPC_FILTER = "com.uk.tsl.findatag.EXTRA_GS1_EPC_FILTER";

    /** Intent to use FindATag in single tag mode */
    private static final String ACTION_TSL_TAG_FINDER_SINGLE = "com.uk.tsl.findatag.ACTION_TSL_TAG_FINDER_SINGLE";

    private static final String     DEVICE_FRAGMENT_TAG = "DEVICE_FRAGMENT";

    /**
     * Device status model shared with the device fragment. It is started in onStart and stopped in
     * onStop, and it posts battery changes to the handler below.
     */
    private DeviceStatusModel     mModel;
    /**
     * Recreated in each onCreate and given to the model. onDeviceStatusFragmentStopped hands it
     * back to the model once the device fragment stops.
     */
    private static DeviceStatusModelHandler   mDeviceStatusModelHandler;

    /**
     * The reader chosen by this activity, or null when there is none. Paths that choose a reader
     * also pass it to the commander's setReader, while some clearing paths only null this field.
     */
    private Reader   mReader = null;
    
    public boolean     isDeviceInLandscape()
    {
        // Read from a boolean resource, so the answer follows the resource qualifiers of the
        // current configuration rather than a measured screen size.
        return getResources().getBoolean( R.bool.is_landscape );
    }

    public boolean		isUsingOtherAppActivity()
    {
    	return mIsUsingOtherAppActivity;
    }

    /**
     * Sets whether another activity has been opened from here.
     * Ensures the reader isn't disconnected whenever these activities are opened
     * @param mIsUsingOtherAppActivity If this activity is currently opening another activity
     */
    public void setUsingOtherAppActivity( boolean mIsUsingOtherAppActivity )
    {
    	this.mIsUsingOtherAppActivity = mIsUsingOtherAppActivity;
    }

    /**
     * the service
     */
    protected AsciiCommander getCommander()
    {
        // Returns the process-wide commander. createSharedInstance in onCreate must have run
        // before any call here.
        return AsciiCommander.sharedInstance();
    }

    /**
     * Called when the activity is first created.
     */
    @SuppressLint("SourceLockedOrientationActivity")
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_find);
	    getSupportActionBar().setIcon(R.drawable.rfid_tagfinder_icon_padded);

        // Locks the requested orientation to the one the device is currently in, including
        // reversed variants, so later device rotation does not switch the layout. Example: a
        // landscape configuration at ROTATION_270 gets SCREEN_ORIENTATION_REVERSE_LANDSCAPE.
        int orientation = getResources().getConfiguration().orientation;
        switch (orientation)
        {
            case Configuration.ORIENTATION_PORTRAIT:
                // Display.getRotation needs API level 8, so older platforms fall back to plain
                // portrait or landscape.
                if( Build.VERSION.SDK_INT >= 8 )
                {
                    int rotation	= getWindowManager().getDefaultDisplay().getRotation();
                    // In a portrait configuration, ROTATION_90 or ROTATION_180 maps to reverse
                    // portrait. Any other rotation, for example ROTATION_0, gives plain portrait.
                    if( rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_180 )
                    {
                        setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT );
                    }

                    else
                    {
                        setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_PORTRAIT );
                    }
                }

                else
                {
                    setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_PORTRAIT );
                }
                // Portrait shows only the home icon in the action bar; landscape also shows the
                // title.
                getSupportActionBar().setDisplayOptions( ActionBar.DISPLAY_SHOW_HOME );
                break;
            case Configuration.ORIENTATION_LANDSCAPE:
                if( Build.VERSION.SDK_INT >= 8 )
                {
                    int rotation	= getWindowManager().getDefaultDisplay().getRotation();
                    // In a landscape configuration, ROTATION_0 or ROTATION_90 maps to plain
                    // landscape, and ROTATION_180 or ROTATION_270 maps to reverse landscape.
                    if( rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_90 )
                    {
                        setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE );
                    }

                    else
                    {
                        setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE );
                    }
                }

                else
                {
                    setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE );
                }

                getSupportActionBar().setDisplayOptions( ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_TITLE );
                break;
        }

        // Create an instance of the sound player
        mSoundPlayer = new SimpleSoundPlayer( this, getLifecycle() );

        // Makes sure the shared commander exists before getCommander() is used below and in every
        // later callback.
        AsciiCommander.createSharedInstance( getApplicationContext() );
        // Clear any existing responders as we don't know what state the Shared commander is in.
        // We cannot assume it has only been created correctly in a previous call to onCreate()
        AsciiCommander commander = getCommander();
        commander.clearResponders();

        // After the clear, a synchronous responder is added back, so the synchronous sleep and
        // factory defaults commands run later in this class have a responder.
        commander.addSynchronousResponder();

        // Setup the Barcode Scanner manager and observe manual configuration changes of the built-in scanner
        BarcodeScannerManager.initialize( this, getLifecycle(), commander, getPackageName() );
        // Every status update that reaches this observer shows a configuration dialog and sets the
        // preference back to the reader's scanner.
        BarcodeScannerManager.getInstance().getStatusObservable().addObserver( mManualConfigurationObserver );

        // Setup the desired barcode scanner if preference settings are changed
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( this );
        // Unregistered in onDestroy. Of all the preference keys, only the host-barcode key is
        // acted on.
        prefs.registerOnSharedPreferenceChangeListener( this );

        // Here an unset key defaults to the host scanner, whereas onSharedPreferenceChanged falls
        // back to false, which selects the reader's scanner.
        selectBarcodeScanner( prefs.getBoolean( "pref_key_use_host_barcode", true ));

        // Initialise the Reader support
        ReaderManager.create( getApplicationContext() );
        // All three observers are removed in onDestroy. The added observer may connect a freshly
        // paired Bluetooth reader or re-run auto-selection; the other two drop mReader when it
        // disconnects or leaves the list.
        ReaderManager.sharedInstance().getReaderList().readerAddedEvent().addObserver( mAddedObserver );
        ReaderManager.sharedInstance().getReaderList().readerUpdatedEvent().addObserver( mUpdatedObserver );
        ReaderManager.sharedInstance().getReaderList().readerRemovedEvent().addObserver( mRemovedObserver );

        // The handler and model are created here, before onCreateOptionsMenu, which reads the
        // model's battery image and level.
        mDeviceStatusModelHandler = new DeviceStatusModelHandler( this );

        mModel  = new DeviceStatusModel();
        mModel.setCommander( commander );
        mModel.setHandler( mDeviceStatusModelHandler );

		// Prepare to work with the installation of Bluetooth Readers
		mReaderInstaller = new ReaderInstaller(this, getLifecycle());
		// Only failed bonds are acted on. Clearing the flag stops the next added reader from being
		// connected automatically, and rebuilding the menu stops the device title from showing
		// connecting.
		mReaderInstaller.getBondStates().addObserver(new Observer<BondResult>()
		{
			@Override
			public void update(Observable<? extends BondResult> observable, BondResult arg)
			{
				Log.d(TAG, "New Pairing attempt - was successful?: " + arg.isBonded());
				if (!arg.isBonded())
				{
					// Pairing failed
					mShouldConnectToNextBtReaderAdded = false;
					supportInvalidateOptionsMenu();
					Toast.makeText(FindActivity.this, R.string.dl_error_pairing_failed,
						Toast.LENGTH_SHORT).show();
				}
			}
		});

        // Prepare to work with Host 1D Barcode Scanning
        mHostBarcodeScanner = BarcodeScannerManager.getInstance().createSelectedScanner(this, getLifecycle());

        // Prepare to work with NFC readers, also used for connecting Bluetooth devices
        mNfcManager = new NfcManager( this, getLifecycle() );

        // NFC tags carry a Bluetooth address and name for a reader.
        mNfcManager.getObservable().addObserver( new Observer<TagInfo>()
        {
            @Override
            public void update( Observable<? extends TagInfo> observable, TagInfo arg )
            {
                // Ignore if Bluetooth is unavailable
                if( ! isBluetoothAvailable() )
                {
                    // Plays the error beep and shows a toast; the tag is then ignored.
                    mSoundPlayer.play( SimpleSoundPlayer.beepErrorSound );
                    Toast.makeText(FindActivity.this, FindActivity.this.getResources().getString( R.string.error_bluetooth_unavailable ), Toast.LENGTH_LONG).show();
                    return;
                }

                String address = arg.getAddress();

                // Looks for a listed reader with a Bluetooth transport at the tag's address. A
                // null result means the reader must be paired first.
                Reader btReader = ReaderManager.sharedInstance().readerWithTransport( TransportType.BLUETOOTH, address );
                
                if( btReader != null )
                {
                    // If the Reader is already in the list, just connect to it
                	connectToBtReader( btReader );
                }
                else
                {
                    // When installFromAddress starts pairing, the flag is set, so mAddedObserver
                    // connects the first Bluetooth reader added afterwards and the menu title
                    // shows connecting meanwhile. When it returns false, nothing is shown.
                    if( mReaderInstaller.installFromAddress( address ))
                    {
                        String name = arg.getName();
                        Toast.makeText(FindActivity.this, "Pairing to: " + name + "\n\n" + address, Toast.LENGTH_LONG).show();
                        // Connect to the next Bluetooth Reader found (only this one)
                    	mShouldConnectToNextBtReaderAdded  = true;
                    }
                }
            }
        });

        // A fresh start creates the find fragment. After recreation, the fragment manager returns
        // the instance whose reference onSaveInstanceState stored.
        if( savedInstanceState == null )
        {
            mFindFragment       = new FindFragment();
			FragmentManager fm = getSupportFragmentManager();
			FragmentTransaction trans = fm.beginTransaction();
			trans.add(R.id.container, mFindFragment, FIND_FRAGMENT_TAG);
			// Committed now so the fragment is attached before checkForExternalRequests below
			trans.commitNow();
        }

        else	// Use the retained fragment
        {
            // Relies on onSaveInstanceState having stored the fragment under this same key.
            mFindFragment       = (FindFragment) getSupportFragmentManager().getFragment( savedInstanceState, "mFindFragment" );
        }

        // See if any action was requested
        checkForExternalRequests( getIntent() );
    }

    /**
     * Applies a single-tag find request from another app. Returns true only for
     * ACTION_TSL_TAG_FINDER_SINGLE. The encoding is set before the target, and configureModel()
     * runs last so it sees every value. A missing identifier extra is passed on as null.
     * From onCreate the fragment is attached but has no views yet: the target is then stored as
     * its default target (applied in its onStart) and its onResume configures the model.
     */
    private boolean checkForExternalRequests( Intent intent )
    {
		boolean done = false;
		String intentAction = intent.getAction();
        // Any other action, or an intent with no action, leaves the fragment untouched.
        if (intentAction != null && intentAction.contentEquals(ACTION_TSL_TAG_FINDER_SINGLE))
        {
			   Log.d( TAG, String.format( Locale.US, "Intent: %s", intent.toString() ));
			   
	    	   // Without the encoding extra, the fragment keeps whatever encoding it already has.
	    	   if( intent.hasExtra( EXTRA_ENCODING ))
	    	   {
	    	       String  encoding   = intent.getStringExtra( EXTRA_ENCODING );

	                mFindFragment.setEncoding( encoding );
	    	   }
	    	   
               String  identifier   = intent.getStringExtra( EXTRA_IDENTIFIER );
	            // With no reader connected, or before the fragment has its views, only the default
	            // target is stored; otherwise the target is changed at once.
	            if( !getCommander().isConnected() || mFindFragment.getView() == null )
	            {
                    mFindFragment.changeDefaultTarget( identifier );
	            }
	            else
	            {
                    mFindFragment.changeTarget( identifier );
	            }

	            // The company number and EPC filter are optional. An absent extra leaves the
	            // fragment's earlier value in place.
	            if( intent.hasExtra( EXTRA_GS1_COMPANY_NUMBER) )
	            {
	                String  companyNumber   = intent.getStringExtra( EXTRA_GS1_COMPANY_NUMBER );
	                
	                mFindFragment.setGs1CompanyNumber( companyNumber );
	            }

	            if( intent.hasExtra( EXTRA_GS1_EPC_FILTER) )
	            {
	                String  epcFilter   = intent.getStringExtra( EXTRA_GS1_EPC_FILTER );
	                
	                mFindFragment.setGs1EpcFilter( epcFilter );
	            }

	            if( mFindFragment.getView() != null )
	            {
	                mFindFragment.configureModel();
	            }

	            done = true;
        }
        
        return done;
    }

    @Override
    public void onActivityResult( int requestCode, int resultCode, Intent data )
    {
        // Any other request code only clears the other-activity flag and defers to the superclass.
        if( requestCode != REQUEST_CONNECT_DEVICE && requestCode != REQUEST_SELECT_DEVICE )
        {
            mIsUsingOtherAppActivity = false;
            super.onActivityResult( requestCode, resultCode, data );
            return;
        }

        // A cancelled selection, or a REQUEST_CONNECT_DEVICE result, skips straight to clearing
        // the flag.
        if( requestCode == REQUEST_SELECT_DEVICE && resultCode == RESULT_OK )
        {
            // The device list returns a position in the shared reader list, and the size check
            // covers the list having shrunk while that activity was open. Example: index 3 with
            // two readers listed is logged and ignored.
            int readerIndex = data.getExtras().getInt( DeviceListActivity.EXTRA_DEVICE_INDEX );
            ArrayList<Reader> readers = ReaderManager.sharedInstance().getReaderList().list();
            if( readerIndex < readers.size() )
            {
                Reader chosenReader = readers.get( readerIndex );
                int action = data.getExtras().getInt( DeviceListActivity.EXTRA_DEVICE_ACTION );

                // Disconnect from the current Reader when changing or disconnecting
                if( mReader != null && ( action == DeviceListActivity.DEVICE_CHANGE || action == DeviceListActivity.DEVICE_DISCONNECT ))
                {
                    mReader.disconnect();
                    if( action == DeviceListActivity.DEVICE_DISCONNECT )
                    {
                        mReader = null;

                        // Forget the last connected Reader
                        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences( this ).edit();
                        // Removing the saved serial stops AutoSelectReader from picking this
                        // reader again on a later resume.
                        editor.remove( getString( R.string.last_connected_reader ));
                        editor.apply();
                    }
                }

                // No connect() call is made here. onResume follows and runs AutoSelectReader,
                // which connects mReader when its transport is disconnected and the reader manager
                // did not cause the pause.
                if( action == DeviceListActivity.DEVICE_CHANGE || action == DeviceListActivity.DEVICE_CONNECT )
                {
                    mReader = chosenReader;
                    getCommander().setReader( mReader );
                }
            }
            else
            {
                Log.e( TAG, String.format( Locale.US, "DeviceListActivity returned invalid index (%d) for current list (size: %d)", readerIndex, readers.size() ));
            }
        }

        // Cleared for every handled result, so the next onPause may disconnect again.
        mIsUsingOtherAppActivity = false;
    }

    @Override
    public boolean onCreateOptionsMenu( Menu menu )
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate( R.menu.find, menu );

        mDeviceMenuItem         = menu.findItem( R.id.action_device_info );
        mBatteryMenuItem        = menu.findItem( R.id.action_battery );
        // Tapping the battery item asks the model for a fresh reading.
        mBatteryMenuItem.setOnMenuItemClickListener( mBatteryUpdateListener );

        mBatteryMenuItem.setIcon( mModel.getBatteryImageId());
        int level   = mModel.getBatteryLevel();
        // A negative level means unknown and shows fixed text; a level of 57, for example, shows
        // as "57%".
        mBatteryMenuItem.setTitle( level >= 0 ? String.format( "%d%%", level ) : "Battery level" );

        if( mDeviceMenuItem != null )
        {
				String title	= "";
				
				// While a freshly paired Bluetooth reader is awaited, the title shows connecting
				// whatever the commander's state.
				if( mShouldConnectToNextBtReaderAdded )
				{
					title = getString( R.string.connection_connecting);
				}
				
				else
				{
					
		            ConnectionState state	= getCommander().getConnectionState();
		            switch( state )
		            {
		                case CONNECTED:
		                    // The connected title appends the commander's device name to the
		                    // connected string.
		                    title = getString( R.string.connection_connected ) + getCommander().getConnectedDeviceName();
		                    break;
		
		                case CONNECTING:
		                    title = getString( R.string.connection_connecting);
		                    break;
		
		                case DISCONNECTED:
		                default:
		                    title = getString( R.string.connection_disconnected );
		                    break;
		            }
				}
            
	            mDeviceMenuItem.setTitle( title );
	            Log.d( "FaT", title );
        }

        // A second menu resource is appended to the same menu. The items found here must exist
        // before onPrepareOptionsMenu runs.
        getMenuInflater().inflate(R.menu.reader_menu, menu);
        mConnectMenuItem   = menu.findItem(R.id.connect_reader_menu_item);
        mDisconnectMenuItem = menu.findItem(R.id.disconnect_reader_menu_item);
        mAutoConfigureMenuItem = menu.findItem(R.id.action_auto_configure);
        mHelpMenuItem = menu.findItem( R.id.action_help );
        
        MenuItem        version     = menu.findItem( R.id.action_version );
        String          versionID;
        try
        {
            // The version item shows "v" followed by the package versionName, or an empty title if
            // the package lookup throws.
            PackageInfo packageInfo = getPackageManager().getPackageInfo( getPackageName(), 0 );
            versionID = "v" + packageInfo.versionName;
        }
        catch( PackageManager.NameNotFoundException e )
        {
            versionID   = "";
            e.printStackTrace();
        }

        version.setTitle( versionID );

        return true;
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // Removes the observers added in onCreate. The reader manager is shared and was created
        // with the application context, so observers left registered would keep reaching this
        // destroyed activity.
        ReaderManager.sharedInstance().getReaderList().readerAddedEvent().deleteObserver( mAddedObserver );
        ReaderManager.sharedInstance().getReaderList().readerUpdatedEvent().deleteObserver( mUpdatedObserver );
        ReaderManager.sharedInstance().getReaderList().readerRemovedEvent().deleteObserver( mRemovedObserver );

        PreferenceManager.getDefaultSharedPreferences( this ).unregisterOnSharedPreferenceChangeListener( this );
    }

    @Override
    public void onDeviceInitialisationFailure()
    {
        // Names the connected device in the failure text, using a long toast on the application
        // context.
        String text = getString( R.string.device_initialisation_failed_text, getCommander().getConnectedDeviceName() );
        Toast.makeText( getApplicationContext(), text, Toast.LENGTH_LONG ).show();

    }

    @Override
    public void onDeviceStatusFragmentStopped()
    {
        // Points the model's notifications back at this activity's handler once the device
        // fragment stops, so battery changes again rebuild the menu.
        mModel.setHandler( mDeviceStatusModelHandler );
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);

        // An intent delivered to the running activity may carry a find request, an NFC tag, or
        // both, and each handler gets to inspect it. The target applies at once when a reader is
        // connected and the fragment has its views.
        checkForExternalRequests( intent );

        mNfcManager.handleIntent( intent );
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item )
    {
        Intent              launchIntent;

        switch( item.getItemId() )
        {
            // Every menu action here that opens another activity sets the other-activity flag
            // first, so onPause leaves the reader connected while that screen is shown.
            case R.id.action_auto_configure:
                setUsingOtherAppActivity( true );
                launchIntent = new Intent( this.getApplicationContext(), AutoConfigActivity.class );
                // The auto configure result comes back under REQUEST_CONNECT_DEVICE and only
                // clears that flag.
                startActivityForResult( launchIntent, REQUEST_CONNECT_DEVICE );
                return true;

            case R.id.action_device_info:
                showDeviceStatusFragment();
                return true;

            case R.id.action_help:
  			  setUsingOtherAppActivity( true );
  			  launchIntent = new Intent( this, HelpActivity.class );
  			  startActivity( launchIntent );
  			  return true;

            case R.id.action_settings:
			  setUsingOtherAppActivity( true );
			  Intent intent = new Intent( this, SettingsActivity.class);
			  startActivity( intent );
			  return true;


            case R.id.connect_reader_menu_item:
            {
            	setUsingOtherAppActivity( true );
            	Intent deviceListActivityIntent = new Intent(this, DeviceListActivity.class);
                // -1 means nothing is preselected. An index is passed only for a current reader
                // that is not mid-connect and is found in the list.
                int connectedIndex = -1;
                if(mReader != null)
                {
                	// A reader still connecting is disconnected first, so the device list opens
                	// with nothing preselected.
                	if(mReader.isConnecting())
                	{
                		mReader.disconnect();
                	}
                	else
                	{
                		ArrayList<Reader> readers = ReaderManager.sharedInstance().getReaderList().list();
                		connectedIndex = readers.indexOf(mReader);
                	}
                }
            	if(connectedIndex >= 0)
            	{
                	deviceListActivityIntent.putExtra(DeviceListActivity.EXTRA_DEVICE_INDEX , connectedIndex);
            	}
            	startActivityForResult(deviceListActivityIntent, REQUEST_SELECT_DEVICE);
                return true;
            }

            case R.id.disconnect_reader_menu_item:
      			  ToastHelper.showToast( getApplicationContext(), getString( R.string.toast_connection_disconnecting), 600 );
				// The find fragment's model is disabled on the UI thread before the sleep and
				// disconnect are queued on a background thread, where the synchronous command
				// cannot hold up the UI.
				mFindFragment.disableModel();
				BackgroundExecutor.getInstance().execute(new Runnable()
				{
					@Override
					public void run()
					{
						// Put the reader to sleep before disconnecting
						getCommander().executeCommand( SleepCommand.synchronousCommand() );
						if(mReader != null)
						{
							mReader.disconnect();
							mReader = null; // disconnect specifically

						}
					}
				});

            // mReader is cleared on the background thread, so it may still be set when this runs.
            updateUIState();
            	return true;
        }

        // Items not handled above go to the superclass.
        return super.onOptionsItemSelected( item );
    }

    /**
     * Needs both a Bluetooth adapter on the device and Bluetooth switched on. It is checked before
     * acting on NFC tags and pairing barcodes.
     */
    static boolean isBluetoothAvailable()
    {
        return BluetoothAdapter.getDefaultAdapter() != null && BluetoothAdapter.getDefaultAdapter().isEnabled();
    }

    @Override
    public synchronized void onPause()
    {
        super.onPause();

        if( mHostBarcodeScanner != null )
        {
            // Pairing barcodes are accepted only while resumed; onResume adds this observer back.
            mHostBarcodeScanner.getBarcodeObservable().deleteObserver( mConnectionBarcodeScanned );
        }

		// Paired with the registration in onResume.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mAsciiCommanderMessageReceiver);

		// The reader is kept when retention is enabled (off by default), when another screen of
		// this app was opened, or when the reader manager caused this pause. Example: opening Help
		// sets the flag, so the reader stays connected.
		boolean	leaveDeviceConnected	= PreferenceManager.getDefaultSharedPreferences( this ).getBoolean( "pref_key_retain_reader", false );

		if( !leaveDeviceConnected && !mIsUsingOtherAppActivity && !ReaderManager.sharedInstance().didCauseOnPause())
		{
			if( mReader != null )
			{
			    // Restore the factory defaults to remove any settings caused by this app
			    if (mReader.isConnected() )
                {
                    // Sent only over a live connection, and before disconnect so the command
                    // reaches the reader.
                    getCommander().executeCommand( new FactoryDefaultsCommand());
                }

                mReader.disconnect();
			}
		}

		// Called on every pause, whatever the disconnect decision was.
		ReaderManager.sharedInstance().onPause();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Device info, battery, disconnect and auto configure need a connected commander, while
        // connect and help stay enabled.
        boolean enabled = getCommander().isConnected();
        mDeviceMenuItem.setEnabled(enabled);
        mBatteryMenuItem.setEnabled(enabled);
        
        // Can always try to connect
        mConnectMenuItem.setEnabled(true);
        // The connect item reads as change reader when mReader itself is connected, and as connect
        // reader otherwise.
        mConnectMenuItem.setTitle( mReader != null && mReader.isConnected() ? R.string.change_reader_menu_item_text : R.string.connect_reader_menu_item_text );
        mDisconnectMenuItem.setEnabled(enabled);
      
        mAutoConfigureMenuItem.setEnabled(enabled);
        mHelpMenuItem.setEnabled( true );

        return super.onPrepareOptionsMenu( menu );
    }

    @Override
    public void onRequestTargetChange() {
		// Replaces the find fragment with the inventory list on the back stack, so back, or the
		// pop in onTargetSelected, returns to the find screen.
		InventoryFragment fragment = new InventoryFragment();
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction trans = fm.beginTransaction();
		trans.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
		trans.replace(R.id.container, fragment, INVENTORY_FRAGMENT_TAG);
		trans.addToBackStack(null);
		trans.commit();
		// Run at once so the inventory fragment is in place before this callback returns.
		getSupportFragmentManager().executePendingTransactions();
    }

    @Override
    public synchronized void onResume()
    {
        super.onResume();

        // Commander state changes arrive as local broadcasts with this action. The receiver is
        // removed in onPause.
        LocalBroadcastManager.getInstance(this).registerReceiver(mAsciiCommanderMessageReceiver,
                new IntentFilter("TSLAsciiCommanderStateChangedNotification"));
        
        // Captured before the manager's onResume is called. When the manager caused the pause,
        // AutoSelectReader gets false and selects a reader without connecting it.
        boolean didCauseOnPause	= ReaderManager.sharedInstance().didCauseOnPause();
        ReaderManager.sharedInstance().onResume();
        ReaderManager.sharedInstance().updateList();
        // Register for barcode events
        if( mHostBarcodeScanner != null )
        {
            mHostBarcodeScanner.getBarcodeObservable().addObserver( mConnectionBarcodeScanned );
        }

        // Determines the correct mode of operation
        AutoSelectReader( !didCauseOnPause );

		// Cleared after auto-selection, so after returning from help or settings the next pause
		// may disconnect.
		mIsUsingOtherAppActivity = false;

        updateUIState();
    }

    @Override
    protected void onSaveInstanceState( Bundle outState )
    {
        super.onSaveInstanceState( outState );

        // Stores the find fragment reference under the key that onCreate reads back on recreation.
        getSupportFragmentManager().putFragment( outState, "mFindFragment", mFindFragment );
    }

    @Override
    public void onSharedPreferenceChanged( SharedPreferences preferences, String key )
    {
        if( key.equals( "pref_key_use_host_barcode" ))
        {
            // A missing value here falls back to false, which selects the reader's scanner.
            selectBarcodeScanner( preferences.getBoolean( key, false ));
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();

        mModel.start();
        
        SharedPreferences preferences       = PreferenceManager.getDefaultSharedPreferences( this );
        // The period is stored as a string preference with a default of "600" and parsed with
        // Integer.parseInt, so a non-numeric value throws NumberFormatException.
        long  refreshPeriod = Integer.parseInt( preferences.getString( "status_refresh_period", "600" ));
        mModel.setBatteryStatusUpdatePeriod( refreshPeriod );
    }

    @Override
    public void onStatusUpdated()
    {
        // Rebuilding the menu refreshes the battery icon and device title from the model and the
        // commander.
        supportInvalidateOptionsMenu();
        updateUIState();
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // Balances mModel.start() in onStart.
        mModel.stop();
    }

    @Override
    public void onTargetSelected(String target) {
		FragmentManager fm = getSupportFragmentManager();
		// If the find fragment is missing or hidden, one back-stack entry is popped at once to
		// bring it back before the target changes. With an empty back stack, the selection is
		// dropped.
		Fragment fragment = fm.findFragmentByTag(FIND_FRAGMENT_TAG);
		if(fragment == null || !fragment.isVisible()) {
			if(fm.getBackStackEntryCount() > 0) {
				fm.popBackStack();
				fm.executePendingTransactions();
			} else {
				return;
			}
		}
		mFindFragment.changeTarget(target);
    }

    void    selectBarcodeScanner( boolean bUseHostBarcodeScanner )
    {
        // selectMode reports whether the mode changed. A warning toast appears only when the host
        // scanner was requested, the mode did not change, and the manager reports it available.
        boolean bChanged    = BarcodeScannerManager.getInstance().selectMode( bUseHostBarcodeScanner );
        if( !bChanged )
        {
            if( bUseHostBarcodeScanner && BarcodeScannerManager.getInstance().isAvailable() )
            {
                Toast.makeText( FindActivity.this, "Unable to use Host barcode scanning - check configuration", Toast.LENGTH_LONG).show();
            }
        }
    }

    private BroadcastReceiver mAsciiCommanderMessageReceiver    = new BroadcastReceiver()
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
            if (getCommander() != null)
			{
				// On disconnect, mReader is dropped only if its last connect attempt failed, so a
				// reader that had been connected stays selected.
				if (getCommander().getConnectionState() == ConnectionState.DISCONNECTED)
				{
					if (mReader != null && !mReader.wasLastConnectSuccessful())
					{
						mReader = null;
					}
				}
				else if (getCommander().getConnectionState() == ConnectionState.CONNECTED)
				{
					// Update the preferred Reader
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(FindActivity.this);
					SharedPreferences.Editor editor = prefs.edit();
					// On connect, the commander's reader serial is saved for AutoSelectReader. For
					// a USB reader the entry is removed instead, because AutoSelectReader picks
					// attached USB readers by transport anyway.
					if (mReader != null && mReader.getLastTransportType() != TransportType.USB)
					{
						editor.putString(getString(R.string.last_connected_reader), getCommander().getReader().getSerialNumber());
					}
					else
					{
						editor.remove(getString(R.string.last_connected_reader));
					}
					editor.apply();
				}
			}

            // Get the current battery level after a change

            mModel.postDelayedBatteryStatusUpdate( 10 );

            // Each broadcast, whatever the new state, schedules a battery refresh and rebuilds the
            // menu.
            supportInvalidateOptionsMenu();
            updateUIState();
        }
    };

    /**
     * Receives model messages with the activity as parent. Only battery changes are handled, and
     * any exception raised while handling is swallowed.
     */
    private static class DeviceStatusModelHandler extends WeakRefHandler<FindActivity>
    {
        public DeviceStatusModelHandler( FindActivity parent )
        {
            super( parent );
        }

        @Override
        public void handleMessage( Message msg, FindActivity parent )
        {
            try
            {
                switch( msg.what )
                {
                    // Battery status update from the model
                    case DeviceStatusModel.BATTERY_VALUE_CHANGED_NOTIFICATION:
                        parent.supportInvalidateOptionsMenu();
                        parent.updateUIState();
                        break;

                }
            }

            catch( Exception ignored ) {}
        }
    }

    /**
     * The fresh battery reading arrives later through the model's handler, which rebuilds the menu
     * with the new icon and level.
     */
    private MenuItem.OnMenuItemClickListener mBatteryUpdateListener = new MenuItem.OnMenuItemClickListener()
    {
        @Override
        public boolean onMenuItemClick( MenuItem item )
        {
            if( mModel != null )
            {
				ToastHelper.showToast( getApplicationContext(), getString( R.string.toast_battery_update), 1500 );
                mModel.updateBatteryStatus();
            }
            
            return true;
        }
    };

    private Observer<ScanStatus> mManualConfigurationObserver = new Observer<ScanStatus>()
    {
        @Override
        public void update(Observable<? extends ScanStatus> observable, ScanStatus data)
        {
            // The message is built from the status's recommendation, a linkified details address
            // and a closing note naming the scanner.
            String recommendation   = "The built-in barcode scanner is not configured!\n\n" + data.getRecommendation();
            String recommendationUrlString  = data.getDetailsUrl();
            String recommendationUrl  = "\n\nDetails can be found here:\n" + recommendationUrlString;

            SpannableString spannableString = new SpannableString(recommendationUrl);
            // Linkify runs on the details part only, so just that address becomes tappable in the
            // dialog.
            Linkify.addLinks(spannableString, Linkify.ALL);

            String contactSupport = "\n\nThe App will now default to the Reader's scanner.\n\n(When configured, re-enable the " + data.getScannerName() + " barcode scanner in the settings)";

            CharSequence text = TextUtils.concat(TextUtils.concat(recommendation, spannableString), contactSupport);

            AlertDialog.Builder builder = new AlertDialog.Builder(FindActivity.this);

            builder.setMessage(text).setTitle(data.getScannerName() + " Barcode Scanner");
            builder.setNeutralButton("OK", null);

            AlertDialog dialog = builder.create();
            dialog.show();

            ((TextView)dialog.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());

            // Set the preference back to the Reader
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(FindActivity.this);
            SharedPreferences.Editor editor = prefs.edit();
            // Writing false also notifies onSharedPreferenceChanged, which selects the reader's
            // scanner; the direct call below applies that without waiting.
            editor.putBoolean("pref_key_use_host_barcode", false);
            editor.apply();

            selectBarcodeScanner( false );
        }
    };

	/**
	 * Object that receives barcode messages from the host scanner
	 */
    Observer<BarcodeData>   mConnectionBarcodeScanned    = new Observer<BarcodeData>()
    {
        @Override
        public void update(Observable<? extends BarcodeData> observable, BarcodeData data)
        {
			// Ensure actions are not done if already connected
			if(mReader == null || !mReader.isConnected())
			{
				if( ! isBluetoothAvailable() )
				{
			        Toast.makeText(FindActivity.this, FindActivity.this.getResources().getString( R.string.error_bluetooth_unavailable ), Toast.LENGTH_LONG).show();
			        mSoundPlayer.play( SimpleSoundPlayer.beepErrorSound );
			        return;
			    }

				// The barcode is parsed for a serial number, used only in the pairing toast and
				// defaulting to "Reader", and for a Bluetooth MAC address, which decides what
				// happens next.
				String name = DeviceIdParser.extractSerialNumber( data.getBarcode() );

			    if( StringUtils.isEmpty( name ))
			    {
			        name = "Reader";
			    }

			    boolean gotInfo     = false;

		        String address  = DeviceIdParser.extractMacAddress( data.getBarcode() );

		        // gotInfo ends false when no address was parsed or when installFromAddress
		        // declines, and a no-pairing-info toast then follows.
		        gotInfo = address != null;

		        if( gotInfo )
		        {
		            // A listed reader at that address is connected directly. Otherwise pairing
		            // starts, and mAddedObserver connects the reader once it appears.
		            Reader  jaguarReader = ReaderManager.sharedInstance().readerWithTransport( TransportType.BLUETOOTH, address );

		            if( jaguarReader != null )
		            {
		                // If the Reader is already in the list, just connect to it
		            	connectToBtReader( jaguarReader );
		            }
		            else if( mReaderInstaller.installFromAddress( address ))
		            {
		                Toast.makeText(FindActivity.this, "Pairing to: " + name + "\n\n" + address, Toast.LENGTH_LONG).show();
						  // Connect to the next Bluetooth Reader found (only this one)
						  mShouldConnectToNextBtReaderAdded	= true;
		            }
		            else
		            {
		                gotInfo     = false;
		            }
		        }

		        if( !gotInfo )
				{
					Toast.makeText(FindActivity.this, getResources().getText(R.string.dl_error_no_pairing_info), Toast.LENGTH_SHORT).show();

		        }
		    }
		}
	};
	
	/**
	 * Logs the error, shows it in a custom centred toast, then finishes the activity 1800 ms later
	 * from a Timer thread.
	 */
	private void fatalError(String error)
	{
		Log.e( TAG, error );

		LayoutInflater inflater = getLayoutInflater();
		View	layout			= inflater.inflate( R.layout.toast_layout, (ViewGroup)findViewById( R.id.toast_layout_root ));

		TextView text	= layout.findViewById( R.id.toast_message_text );
			text.setText( error);

		Toast toast	= new Toast( getApplicationContext());
			toast.setGravity( Gravity.CENTER_VERTICAL, 0, 0 );
			toast.setDuration( Toast.LENGTH_LONG );
			toast.setView( layout );
			toast.show();

		Timer	timer	= new Timer();
		timer.schedule( new TimerTask() {
			public void run()
			{
				finish();
			}
		}, 1800 );
	}

    /**
     * Toggles the device status panel. With no device fragment present, one replaces the container
     * on the back stack; otherwise one back-stack entry is popped, returning to the previous
     * fragment.
     */
    private void showDeviceStatusFragment()
    {
        // Add the Device Status fragment if not present
		FragmentManager fm = getSupportFragmentManager();
		DeviceFragment    deviceFragment    = (DeviceFragment) fm.findFragmentByTag( DEVICE_FRAGMENT_TAG );
		FindFragment findFragment = (FindFragment) fm.findFragmentByTag(FIND_FRAGMENT_TAG);
		InventoryFragment inventoryFragment = (InventoryFragment) fm.findFragmentByTag(INVENTORY_FRAGMENT_TAG);

        if( deviceFragment == null )
        {
            deviceFragment    = new DeviceFragment();
            // The device fragment shares this activity's status model.
            deviceFragment.setModel( mModel );

            FragmentManager mainFragmentManager     = getSupportFragmentManager();
            FragmentTransaction transaction = mainFragmentManager.beginTransaction();
            transaction.setCustomAnimations(R.anim.top_down_enter, R.anim.top_down_exit, R.anim.top_down_pop_enter, R.anim.top_down_pop_exit);
            transaction.replace( R.id.container, deviceFragment, DEVICE_FRAGMENT_TAG );
            transaction.addToBackStack( null );
            transaction.commit();

            fm = getSupportFragmentManager();
            fm.executePendingTransactions();
        }

		else
		{
			if (fm.getBackStackEntryCount() > 0) {
				fm.popBackStack();
				fm.executePendingTransactions();
	        }
		}

        updateUIState();
    }

	/**
	 * A Bluetooth reader added while the connect-next flag is set is connected, and the flag is
	 * cleared so only that one is taken. Any other addition, such as a plugged-in USB reader,
	 * re-runs AutoSelectReader with connecting allowed.
	 */
	Observer<Reader> mAddedObserver	= new Observer<Reader>()
	{
		@Override
		public void update(Observable<? extends Reader> observable, Reader reader)
		{
			if( mShouldConnectToNextBtReaderAdded && reader.hasTransportOfType( TransportType.BLUETOOTH ))
			{
				mShouldConnectToNextBtReaderAdded  = false;
				connectToBtReader(reader);
			}
			else
			{
				AutoSelectReader( true );
			}
		}
	};

	/**
	 * When the current reader reports an update while not connected, it is dropped and the
	 * commander's reader is cleared. Updates to other readers are ignored.
	 */
	Observer<Reader> mUpdatedObserver	= new Observer<Reader>()
	{
		@Override
		public void update(Observable<? extends Reader> observable, Reader reader)
		{
			if(reader == mReader && !mReader.isConnected())
			{
				mReader  = null;

				getCommander().setReader(mReader);
			}
		}
	};

	/**
	 * When the current reader is removed from the list, it is cleared from both this activity and
	 * the commander.
	 */
	Observer<Reader> mRemovedObserver	= new Observer<Reader>()
	{
		@Override
		public void update(Observable<? extends Reader> observable, Reader reader)
		{
			if(reader == mReader)
			{
				mReader  = null;

              getCommander().setReader(mReader);
            }
        }
     };
     
	/**
	 * Set when this activity opens another of its screens, so onPause keeps the reader connected.
	 * onResume and onActivityResult clear it.
	 */
	private boolean mIsUsingOtherAppActivity = false;

	private void	updateUIState()
	{
		
	}
	 
	 /**
	  * Returns early when asked for the current reader and that reader's active transport is not
	  * disconnected; a different current reader is disconnected first. The new reader becomes
	  * mReader before the Bluetooth connect. The commander receives it only when connect returns
	  * true, but mReader keeps it either way.
	  */
	 private void	connectToBtReader( Reader reader)
	 {
		if(mReader != null)
		{
			if(mReader.equals(reader))
			{
				if(mReader.getActiveTransport() != null && mReader.getActiveTransport().connectionStatus().value() != ConnectionState.DISCONNECTED)
				{
					// Do nothing
					return;
				}
			}
			else
			{
				mReader.disconnect();
			}
		}

		mReader = reader;

		supportInvalidateOptionsMenu();

		updateUIState();

		if(mReader.connect(TransportType.BLUETOOTH))
		{
			getCommander().setReader(mReader);
		}
	 }
	 /**
	  * Attempts to automatically select and connect to an appropriate {@code Reader},
	  * preferring a {@code USB} attached {@code Reader} and otherwise the last
	  * connected {@code Reader} if reconnection is enabled.
	  */
	 private void AutoSelectReader(boolean ignorePreviouslyConnected)
	 {
		 ObservableReaderList list	= ReaderManager.sharedInstance().getReaderList();
		 Reader                  usbReader   = null;

		 // Picks the first reader in list order that offers a USB transport.
		 if (list.list().size() >= 1)
		 {
			 for (Reader reader : list.list())
			 {
				 if (reader.hasTransportOfType(TransportType.USB))
				 {
					 usbReader = reader;
					 break;
				 }
			 }
		 }

		 // With no current reader, an attached USB reader wins. Otherwise, with reconnect enabled
		 // (default true), the reader whose serial matches the saved last-connected serial is
		 // chosen.
		 if(mReader == null)
		 {
			 // No current reader, so try to connect to any attached device.
			 if(usbReader != null)
			 {
				 mReader	= usbReader;

				 getCommander().setReader(mReader);
			 }
		      else
		      {
		          // Use the last reader = if auto reconnect is set
		          SharedPreferences   prefs   = PreferenceManager.getDefaultSharedPreferences( this );
		          boolean reconnect    = prefs.getBoolean( "pref_key_reconnect_reader", true );
		          
		          String  lastConnectedReaderSerialNumber = prefs.getString(getString(R.string.last_connected_reader), null);
		          if( reconnect && lastConnectedReaderSerialNumber != null )
		          {
		              for( Reader reader : list.list() )
		              {
		                  if( reader.getSerialNumber() != null  && reader.getSerialNumber().contentEquals(lastConnectedReaderSerialNumber))
		                  {
		                      // Connect to previous reader
		                      mReader = reader;

		    					getCommander().setReader(mReader);

		                      break;
		                  }
		              }
		          }
		      }
		 }
		 else
		 {
			 // A reader was previously connected.
			 IAsciiTransport activeTransport	= mReader.getActiveTransport();
			 // A current reader on a non-USB active transport gives way to an attached USB reader.
			 // A current reader with no active transport is kept.
			 if(activeTransport != null  && activeTransport.type() != TransportType.USB && usbReader != null)
			 {
				 mReader.disconnect();
				 mReader	= usbReader;
				 getCommander().setReader(mReader);
			 }
		 }

		 // Connects only when ignorePreviouslyConnected is true, the reader is not connecting, and
		 // it has no active transport or that transport is disconnected. Example: onResume after a
		 // manager-caused pause passes false, so the selected reader is not connected here.
		 if( mReader != null && !mReader.isConnecting() &&
				 ( mReader.getActiveTransport() == null ||
				 mReader.getActiveTransport().connectionStatus().value() == ConnectionState.DISCONNECTED) && ignorePreviouslyConnected)
		 {
			 // A reader that allows multiple transports, or one with no last transport, connects
			 // without naming a transport.
			 if( mReader.allowMultipleTransports() || mReader.getLastTransportType() == null )
			 {
				 mReader.connect();
			 }
			 else
			 {
				 // Readers that restrict concurrent transports reconnect using the previous transport
				 mReader.connect(mReader.getLastTransportType());
			 }
		 }
	 }

	 /**
	  * Reset the reader to its factory defaults
	  */
	 private void    resetReader()
	 {
		 resetReader(true);
	 }
	 
	 /**
	  * Runs the factory defaults command synchronously on the calling thread. With notify, a
	  * success or failure toast follows; any exception is printed and otherwise ignored.
	  */
	 private void    resetReader(boolean notify)
	 {
	     try
	     {
	         FactoryDefaultsCommand command  = FactoryDefaultsCommand.synchronousCommand();
	         getCommander().executeCommand( command );
	         
	         if (notify)
	         {
	             if( command.isSuccessful() )
					Toast.makeText(getApplicationContext(), "Reset succeeded" , Toast.LENGTH_SHORT).show();
	             else
					Toast.makeText(getApplicationContext(), "Reset failed" , Toast.LENGTH_SHORT).show();
				 updateUIState();
	         }
	     }
	     catch( Exception e )
	     {
	         e.printStackTrace();
	     }
	 }
	 
	 private void resetReaderSilently()
	 {
	     resetReader(false);
	 }
}
