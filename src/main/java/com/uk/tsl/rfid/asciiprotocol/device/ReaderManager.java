/*
 * Keeps one shared list of Reader objects built from the USB and Bluetooth transports that two
 * transport managers report, and stores a persisted id for each reader serial in
 * SharedPreferences. create must run before sharedInstance returns anything; it builds the
 * instance and only then opens the preference files, so id lookups and saves work only once create
 * has returned. When a manager reports an added transport, a handler finds the matching reader by
 * serial or transport or makes a new one, attaches the transport, saves the id and adds or updates
 * the reader in the list. A removed transport is detached, and a reader left with none is dropped.
 * updateList reloads the saved ids before both managers rescan, so new transports can be matched
 * to known serials.
 */
package com.uk.tsl.rfid.asciiprotocol.device;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import app.util.Observable;
import app.util.Observable.Observer;
import app.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class ReaderManager {

	private Context context;

    public static final String STATE_CHANGED_NOTIFICATION = "TSLReaderManagerStateChangedNotification";
    public static final String READER_KEY = "reader_key";

    /**
     * Single instance, set only by create and null until then.
     */
    private static ReaderManager instance;

    private UsbTransportManager usbManager;

    /**
     * Maps each reader serial to its persisted id. It is filled by loadPersistedIds and
     * persistReaderId, and getSerialForTransport scans it to turn a transport into a serial.
     */
    private static Map<String, Reader.ReaderPersistedId> transportIds = new HashMap<>();

    /**
     * Preference file holding one string per serial plus the integer next-id counter. It is
     * assigned in create after the constructor returns.
     */
    private static SharedPreferences idsPrefs;

    private static SharedPreferences lastTransportsPrefs;

    private BluetoothTransportManager bluetoothManager;

    /**
     * Copied into every Reader made later and pushed to existing readers by
     * setAllowMultipleTransports.
     */
    private boolean allowMultipleTransports = false;

    private ObservableReaderList readerList = new ObservableReaderList();

    private boolean pauseFlag = false;

    /**
     * Read only by the USB added handler; Bluetooth transports are never connected automatically
     * here.
     */
    private boolean willAutoConnect = true;

    /**
     * Each manager is set up in its own try block, so a failure building or subscribing to one
     * manager is logged and does not stop the other from being set up.
     */
    private ReaderManager(Context context) {

    	this.context = context;

        try {
            usbManager = new UsbTransportManager(context);
            usbManager.transports().addedEvent().addObserver(new Observer<UsbAsciiTransport>() {
                @Override
                public void update(Observable<? extends UsbAsciiTransport> observable, UsbAsciiTransport usbTransport) {
                    // The serial comes from the persisted ids, so a transport seen in an earlier
                    // session maps back to the same Reader even when the Reader was made through
                    // another transport.
                    Reader foundReader = findReaderBySerial(usbTransport);
                    boolean foundDevice = true;
                    if (foundReader == null) {
                        foundDevice = false;
                        foundReader = new Reader();
                        foundReader.setAllowMultipleTransports(allowMultipleTransports());
                        foundReader.setSerialNumber(getSerialForTransport(usbTransport));
                        // Restoring the id before the observers are attached means a stored id is
                        // loaded before any property change triggers a merge or a new save.
                        restoreReaderId(foundReader);

                        observeDevicePropertiesChanges(foundReader);

                        observeTransportChanges(foundReader);
                    }
                    try {
                        foundReader.addTransport(usbTransport);

                        // Saving right after the transport is attached allocates an id the first
                        // time a serial is seen; a reader with no serial is skipped by
                        // persistReaderId.
                        persistReaderId(foundReader);

                        if (willAutoConnectUsbReaders()) {
                            Log.d("ReaderManager", String.format(Locale.US, "Auto-connecting Reader", foundReader.getDisplayName()));
                            boolean started = foundReader.connect();
                            Log.d("ReaderManager", String.format(Locale.US, "Connect did start: %s", started));
                        }

                        // Known readers only raise an updated event, so list observers never see
                        // the same Reader added twice.
                        if (foundDevice) {
                            readerList.updated(foundReader);
                        } else {
	                        Log.d("ReaderManager", String.format(Locale.US, "Notify added Reader to (%d) observers", readerList.readerAddedEvent().countObservers()));
                            readerList.add(foundReader);
                        }
                    } catch (Exception e) {
                        Log.e("ReaderManager", String.format(Locale.US, "Adding USB transport failed: %s", e.getMessage()));
                    }
                }
            });
            usbManager.transports().removedEvent().addObserver(new Observer<UsbAsciiTransport>() {
                @Override
                public void update(Observable<? extends UsbAsciiTransport> observable, UsbAsciiTransport disconnectedDevice) {
                    Reader foundReader = findReaderByTransport(disconnectedDevice);
                    // Disconnecting before the transport leaves the reader means it is not left
                    // running unowned. For a Bluetooth transport, disconnect cancels its connect
                    // and read threads and reports DISCONNECTED.
                    if (foundReader != null) {
                        // Ensure that the transport is disconnected
                        if (disconnectedDevice.connectionStatus().value() != ConnectionState.DISCONNECTED) {
                            disconnectedDevice.disconnect();
                        }
                        foundReader.removeTransport(disconnectedDevice);
                        // Update or remove the Reader as appropriate
                        if (foundReader.hasTransports()) {
	                        readerList.updated(foundReader);
                        } else {
	                        readerList.remove(foundReader);
                        }
                    } else {
                        Log.e("ReaderManager", String.format(Locale.US, "USB transport for an unknown Reader was removed: %s", disconnectedDevice.id()));
                    }
                }
            });
        } catch (Exception e) {
            Log.e("ReaderManager", String.format(Locale.US, "Constructor failed: %s", e.getMessage()));
        }

        try {
            // Create the BT Manager - needs the Context
            bluetoothManager = new BluetoothTransportManager( context );
            bluetoothManager.transports().addedEvent().addObserver( new Observer<BtAsciiTransport>() {
                @Override
                public void update(Observable<? extends BtAsciiTransport> observable, BtAsciiTransport btTransport) {
                    
                    // Same lookup and setup as the USB handler, except that the new transport is
                    // not connected here even when auto-connect is on.
                    Reader knownReader = findReaderBySerial(btTransport);
                    boolean foundDevice = true;
                    if (knownReader == null) {
                        foundDevice = false;
                        knownReader = new Reader();
                        knownReader.setAllowMultipleTransports(allowMultipleTransports());
                        knownReader.setSerialNumber(getSerialForTransport(btTransport));
                        restoreReaderId(knownReader);

                        observeDevicePropertiesChanges(knownReader);

                        observeTransportChanges(knownReader);
                    }
                    try {
                        knownReader.addTransport(btTransport);
                        persistReaderId(knownReader);

                        if (foundDevice) {
                            readerList.updated(knownReader);
                        } else {
	                        Log.d("ReaderManager", String.format(Locale.US, "Notify added Reader to (%d) observers", readerList.readerAddedEvent().countObservers()));
                            readerList.add(knownReader);
                        }
                    } catch (Exception e) {
                        Log.e("ReaderManager", String.format(Locale.US, "Adding BT transport failed: %s", e.getMessage()));
                    }
                }
            });
            bluetoothManager.transports().removedEvent().addObserver(new Observer<BtAsciiTransport>() {
                @Override
                public void update(Observable<? extends BtAsciiTransport> observable, BtAsciiTransport disconnectedDevice) {
                    Reader foundReader = findReaderByTransport(disconnectedDevice);
                    if (foundReader != null) {
                        if (disconnectedDevice.connectionStatus().value() != ConnectionState.DISCONNECTED) {
                            disconnectedDevice.disconnect();
                        }
                        foundReader.removeTransport(disconnectedDevice);
                       
                        if (foundReader.hasTransports()) {
                            readerList.updated(foundReader);
                        } else {
                            readerList.remove(foundReader);
                        }
                    } else {
                        Log.e("ReaderManager", String.format(Locale.US, "BT transport for an unknown Reader was removed: %s", disconnectedDevice.id()));
                    }
                }
            });

        } catch( Exception e ) {
        	Log.e("ReaderManager", String.format(Locale.US, "Constructor failed: %s", e.getMessage()));
        }
        
	}

    /**
     * Only logs the type of the reader's active transport whenever the reader reports a transport
     * change; it changes no state.
     */
    private void observeTransportChanges(final Reader reader) {
        reader.transportDidChangeEvent().addObserver(new Observer<IAsciiTransport>() {
            @Override
            public void update(Observable<? extends IAsciiTransport> observable, IAsciiTransport asciiTransport) {
                IAsciiTransport tr = reader.getActiveTransport();
                if (tr != null) {
                    Log.d("ReaderManager", "Last Transport modified: " + tr.type().name());
                }
            }
        });
    }

    /**
     * A null serial never equals a reader's serial, so a transport with no persisted id can still
     * match through matchesTransport. The first matching reader in list order wins.
     */
    private Reader findReaderBySerial(IAsciiTransport transport) {
        String serial = getSerialForTransport(transport);
        for (Reader rdr : readerList.list()) {
            String rdrSerial = rdr.getSerialNumber();
            if ((rdrSerial != null && rdrSerial.equals(serial)) || rdr.matchesTransport(transport)) {
                return rdr;
            }
        }
        return null;
    }

    /**
     * Unlike findReaderBySerial, this matches only a reader that already holds this exact
     * transport, which is what the removal handlers need.
     */
    private Reader findReaderByTransport(IAsciiTransport transport) {
        for (Reader rdr : readerList.list()) {
            if (rdr.containsTransport(transport)) {
                return rdr;
            }
        }
        return null;
    }

    /**
     * Runs each time the reader's device properties change. Until the reader has a serial it does
     * nothing, so duplicate checks and id saves wait for the serial.
     */
    private void observeDevicePropertiesChanges(final Reader forReader) {
    	Observer<Reader> observer;
        observer = new Observer<Reader>() {
            @Override
            public void update(Observable<? extends Reader> observable, Reader reader) {
                Log.d("ReaderManager", String.format(Locale.US, "DeviceProperties changed for : %s", reader.getDisplayName()));
                if (reader.getSerialNumber() != null) {
                    Reader prevReader = findDuplicateReader(reader);
                    if (prevReader != null) {
                        Log.d("ReaderManager", String.format(Locale.US, "Same as known Reader: %s, %s", prevReader.getDisplayName(), prevReader.getDisplayInfoLine()));
                       
                        // mergeReaders picks the reader to keep; whichever of the two it did not
                        // pick is removed from the list, and the kept one has its id saved.
                        Reader mainReader = Reader.mergeReaders(reader, prevReader);
                        
                        // Remove the non-main Reader
                        readerList.remove(reader == mainReader ? prevReader : reader);
                        
                        // Persist the id of the main Reader
                        persistReaderId(mainReader);
                    } else {
                        Log.d("ReaderManager", String.format(Locale.US, "New Reader: %s", reader.getDisplayName()));
                        // No other reader is the same device, so any id stored for this serial is
                        // loaded first and then saved back, allocating one when the version is
                        // still 0.
                        restoreReaderId(reader);
                        persistReaderId(reader);
                    }
                }
            }
        };
        forReader.devicePropertiesChangedEvent().addObserver(observer);
    }

	/**
	 * Writes the serial's id string and, when needed, the bumped counter in one commit, then
	 * mirrors it into transportIds. Example: with no counter stored, a reader whose version is 0
	 * gets version 1 and the counter becomes 2.
	 */
	private void persistReaderId( Reader reader ) {
		if( reader.getSerialNumber() != null ) {
			SharedPreferences.Editor prefsEditor = idsPrefs.edit();
			if( reader.persistedId().version == 0 ) {
				// Need to get one allocated
				int id = idsPrefs.getInt("com.uk.tsl.ascii2.sdk.nextid", 1);
				reader.persistedId().version = id;
				// Increment
				prefsEditor.putInt("com.uk.tsl.ascii2.sdk.nextid", id + 1);
			}
			
			String val = reader.persistedId().toPersistedString();
			prefsEditor.putString(reader.getSerialNumber(), val);
			prefsEditor.commit();
			// Keeping the map in step lets getSerialForTransport find this serial without a
			// reload.
			transportIds.put(reader.getSerialNumber(), reader.persistedId());
		}
	}

    /**
     * Calls after the first one change nothing, even with another Context.
     */
    public static void create( Context context ) {
        if( instance == null ) {
            instance = new ReaderManager(context);
            // The constructor has already run by this point, so handlers it registers depend on
            // this assignment before they can read or save ids.
            idsPrefs = context.getSharedPreferences("com.uk.tsl.ascii2.sdk.tsl2ids", Context.MODE_PRIVATE);
            lastTransportsPrefs = context.getSharedPreferences("com.uk.tsl.ascii2.sdk.last_transports", Context.MODE_PRIVATE);
        }
    }

    /**
     * The reference reader is skipped by identity, so only a different Reader that isSameDevice
     * reports can be returned.
     */
    private Reader findDuplicateReader( Reader referenceReader ) {
        for (Reader r : readerList.list()) {
            if (r == referenceReader) continue;
            if( r.isSameDevice( referenceReader ) ) {
                return r;
            }
        }
        return null;
    }

    public static ReaderManager sharedInstance() {
        return instance;
    }

	/**
	 * Scans every saved id and returns the first serial whose id matches the transport, or null
	 * when none does. HashMap order is unspecified, so with several matches the one returned is
	 * not fixed.
	 */
	String getSerialForTransport( IAsciiTransport trsnsport ) {
        for( String serial : transportIds.keySet()) {
    		Reader.ReaderPersistedId rpi = transportIds.get( serial );
    		if( rpi.matches(trsnsport) ) {
    			return serial;
    		}
    	}
		return null;
	}

	/**
	 * Rebuilds transportIds from scratch and prunes old entries from the preference file. Entries
	 * are kept only when their version is at least the next id minus 128. Example: with a counter
	 * of 200, version 72 is kept and version 71 is deleted.
	 */
	void loadPersistedIds() {
        transportIds.clear();
		int nextId = idsPrefs.getInt("com.uk.tsl.ascii2.sdk.nextid", 1);
		Map<String,?> keys = idsPrefs.getAll();
        ArrayList<String> removeKeys = new ArrayList<String>();
		// The counter key holds an int and is skipped before the cast to String; every other key
		// must hold a string.
		for( String k : keys.keySet() ) {
			if( "com.uk.tsl.ascii2.sdk.nextid".equals( k ) ) 
				continue;
			String v = (String)keys.get(k);
            Reader.ReaderPersistedId rpi = new Reader.ReaderPersistedId(v);

            // Keep only the most recently allocated ids
            if( rpi.version >= nextId - 128 ) {
				transportIds.put(k, rpi);
			} else {
                removeKeys.add(k);
			}
		}

        // Removals are collected first and written afterwards, so the map returned by getAll is
        // not changed while it is being iterated.
        if( removeKeys.size() > 0 ) {
            SharedPreferences.Editor prefsEditor = idsPrefs.edit();
            for( String k : removeKeys ) {
                prefsEditor.remove( k );
            }
            prefsEditor.commit();
        }
	}

	/**
	 * Returns false only for a null reader or an empty serial. It returns true even when nothing
	 * is stored for the serial, in which case the reader's id is left as it was.
	 */
	boolean restoreReaderId( Reader reader ) {
        if (reader == null) {
            return false;
        } else {
            String serial = reader.getSerialNumber();
            if (StringUtils.isEmpty(serial)) {
                return false;
            } else {
                String val = idsPrefs.getString(serial, null);
                if (val != null) {
                    Reader.ReaderPersistedId rpi = new Reader.ReaderPersistedId(val);
                    reader.persistedId().updateFrom(rpi);
                }
            }

            return true;
        }
	}

    /**
     * Clears every saved id and the next-id counter in the file, but leaves transportIds in memory
     * unchanged until the next loadPersistedIds.
     */
    public void clearPersistedData() {
        SharedPreferences.Editor prefsEditor = idsPrefs.edit();
        prefsEditor.clear();
        prefsEditor.commit();
    }

    public boolean allowMultipleTransports() {
        return allowMultipleTransports;
    }

    /**
     * Applies the flag to every reader already in the list; readers made later take it from
     * allowMultipleTransports.
     */
    public void setAllowMultipleTransports(boolean allowMultipleTransports) {
        this.allowMultipleTransports = allowMultipleTransports;
        for (Reader reader : readerList.list()) {
            reader.setAllowMultipleTransports(allowMultipleTransports());
        }
    }

    /**
     * Answered entirely by the USB manager.
     */
    public boolean didCauseOnPause() {
		
		return usbManager.didCauseOnPause();
	}

	public ObservableReaderList getReaderList() {
		return readerList;
	}

	/**
	 * Clears the reader list and both managers' lists, then reloads ids and rescans, so every
	 * reader is rebuilt from the transports found again.
	 */
	public void initialiseList() {
        // Clear the list and reset the transport managers
        readerList.clearList( false );
        usbManager.clearList( false );
        bluetoothManager.clearList( false );
        // Rescan as necessary
        updateList();
	}

    public void onPause() {
        usbManager.onPause();
        bluetoothManager.onPause();
    }
	
	/**
	 * pauseFlag is reset here and not read anywhere in this class.
	 */
	public void onResume() {
		pauseFlag = false;
        usbManager.onResume();
        bluetoothManager.onResume();
    }

    /**
     * Returns the first reader in list order that reports a transport of this type and id, or
     * null.
     */
    public Reader readerWithTransport(TransportType type, String id) {
        for (Reader r : readerList.list()) {
            if (r.hasTransport(type, id)) {
                return r;
            }
        }
        return null;
    }

    /**
     * Affects only USB transports reported after this call; already connected readers are left as
     * they are.
     */
    public void setWillAutoConnectUsbReaders(boolean willAutoConnect) {
        this.willAutoConnect = willAutoConnect;
    }

    /**
     * Fills the id file until pruning starts, using fake serials of the form 9999-NNNNNN with
     * consecutive versions taken from the counter.
     */
    public void testFillPersistedData() {
		int MAX_PERSISTED_IDS = 128;
    	SharedPreferences.Editor prefsEditor = 
    			this.context.getSharedPreferences("com.uk.tsl.ascii2.sdk.tsl2ids", Context.MODE_PRIVATE).edit();

		// The key count includes the counter key. Example: with an empty file, 129 entries are
		// added.
		int numberToAdd = ( MAX_PERSISTED_IDS - idsPrefs.getAll().keySet().size() ) + 1;
		int nextId = idsPrefs.getInt("com.uk.tsl.ascii2.sdk.nextid", 1);
		
		for( int index = 0; index < numberToAdd; ++index ) {
	        String serial = String.format("9999-%06d", index);
	        String val = String.format( "<%d>_<%s>_<%06d>_<%s>", nextId, "null", index, "null" );
	        Reader.ReaderPersistedId rpi = new Reader.ReaderPersistedId(val);
	        transportIds.put(serial, rpi);
	        prefsEditor.putString(serial, val );

	        ++nextId;
		}
		// Write new value for next Id
		prefsEditor.putInt("com.uk.tsl.ascii2.sdk.nextid", nextId);
		prefsEditor.commit();
		
	 	// The reload prunes at once. Example: starting from counter 1, versions 1 to 129 are
	 	// written and the counter becomes 130, so version 1 falls below 130 minus 128 and is
	 	// deleted.
	 	loadPersistedIds();
	}
	
	/**
	 * The ids are reloaded first so that transports found by the two rescans are matched against
	 * the current saved serials.
	 */
	public void updateList() {
        loadPersistedIds();
        usbManager.updateList();
        bluetoothManager.updateList();
    }

	/**
	 * Read by the USB added handler on each new transport, so a change takes effect from the next
	 * one reported.
	 */
	public boolean willAutoConnectUsbReaders() {
		return willAutoConnect;
	}
}
