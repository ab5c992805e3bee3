/*
 * Models one physical RFID reader that holds at most one Bluetooth and one USB transport, chooses
 * which of them is active, and raises transportDidChangeEvent whenever that choice changes.
 * Transports arrive through addTransport, which records their ids in a persisted identifier and
 * subscribes an observer to their connection status. Those observers then move the active
 * transport as states change: a connected USB transport takes over, and Bluetooth is made active
 * by its own status changes only while no USB transport is held. connect records the requested
 * type in connectingType until an observer sees the outcome. Identity checks between Reader
 * objects fall back from serial numbers to the persisted ids, which mergeReaders relies on when
 * combining two entries.
 */
package com.uk.tsl.rfid.asciiprotocol.device;

import android.util.Log;

import com.uk.tsl.rfid.asciiprotocol.Constants;
import com.uk.tsl.rfid.asciiprotocol.DeviceProperties;
import com.uk.tsl.rfid.asciiprotocol.commands.VersionInformationCommand;

import app.util.Observable;
import app.util.StringUtils;

import java.util.Locale;
import java.util.Observer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A reader device may have two concurrent transport mechanisms: USB and Bluetooth.
 * 
 * Unless multiple transports are allowed, a Reader will only allow a single transport connection at a time.
 * When it receives a connection request and a connection is already made over the other transport type,
 * it will disconnect that transport.
 * 
 * For example, a reader will be preferentially configured over USB and if USB is connected then BT
 * will not be. It follows that if BT is currently connected and USB is subsequently connected then the
 * BT transport will be disconnected.
 * 
 *
 */
public class Reader implements INamedReader {

    private static final String TAG = "Reader";

    /**
     * Identifies a reader across sessions by the transport ids seen for it, and is written out as
     * a string of the form <version>_<bluetoothId>_<usbId>_<bleId>.
     */
    static class ReaderPersistedId {
		public int version ;
		public String bluetoothId ;
		public String usbId ;
		public String bleId ;

		ReaderPersistedId() {
			version = 0 ;
			bluetoothId = null;
			usbId = null;
			bleId = null;
		}

		ReaderPersistedId(String initialValue) {
			parse(initialValue);
		}

		/**
		 * A null id is written as the text null, which parse turns back into null; for example,
		 * version 1 with only a Bluetooth id bt1 gives <1>_<bt1>_<null>_<null>.
		 */
		String toPersistedString() {
			return String.format(Constants.COMMAND_LOCALE, "<%d>_<%s>_<%s>_<%s>", version, bluetoothId, usbId, bleId);
		}

		/**
		 * Fills only the fields still unset here, treating version 0 and null ids as unset, so
		 * values already held win over those of id.
		 */
		void updateFrom(ReaderPersistedId id) {
			if (version == 0) {
				version = id.version;
			}
			if (bluetoothId == null) {
				bluetoothId = id.bluetoothId;
			}
			if (usbId == null) {
				usbId = id.usbId;
			}
			if (bleId == null) {
				bleId = id.bleId;
			}
		}

		/**
		 * When StringUtils.isEmpty reports the string empty, the fields are left as they were.
		 * Otherwise all fields are reset and then taken from the last match, so a string with no
		 * match leaves every field cleared. Ids containing '<', '_' or '>' cannot match, and a
		 * version that does not parse as an integer stays 0.
		 */
		void parse(String keyCode) {
			if (StringUtils.isEmpty(keyCode)) {
				return ;
			}
			version = 0 ;
			bluetoothId = null;
			usbId = null;
			bleId = null;
			Pattern keyDecode = Pattern.compile("<([^<_>]*)>_<([^<_>]*)>_<([^<_>]*)>_<([^<_>]*)>"); 
			Matcher matchIt = keyDecode.matcher(keyCode) ;
			while (matchIt.find()) {
				try {
					version = Integer.parseInt(matchIt.group(1)) ;
				} catch (Exception e) { }
				bluetoothId = "null".equals(matchIt.group(2)) ? null : matchIt.group(2);
				usbId = "null".equals(matchIt.group(3)) ? null : matchIt.group(3);
				bleId = "null".equals(matchIt.group(4)) ? null : matchIt.group(4);
			}
		}

		/**
		 * A transport matches only if the id stored for its own type is set and equals the
		 * transport's id; a null transport or any other type gives false.
		 */
		boolean matches(IAsciiTransport transport) {
			if (transport == null) {
				return false ;
			}
			switch (transport.type()) {
			case BLE:
				return bleId == null ? false : bleId.equals(transport.id()) ;
			case BLUETOOTH:
				return bluetoothId == null ? false : bluetoothId.equals(transport.id());
			case USB:
				return usbId == null ? false : usbId.equals(transport.id()) ;
			}
			return false;
		}

		/**
		 * One equal, non-null id of the same kind is enough, whatever the other ids hold. For
		 * example, usbId u1 on both sides gives true even when the Bluetooth ids differ, while ids
		 * that are null on both sides never count.
		 */
		boolean isSameAs(ReaderPersistedId other) {
			boolean isSame = false ;
			if (usbId != null && other.usbId != null && usbId.equals(other.usbId)) {
				isSame = true ;
			}
			if (bluetoothId != null && other.bluetoothId != null && bluetoothId.equals(other.bluetoothId)) {
				isSame = true ;
			}
			if (bleId != null && other.bleId != null && bleId.equals(other.bleId)) {
				isSame = true ;
			}
			return isSame ;
		}
    } ;

    /**
     * Serial number set from outside; getSerialNumber overwrites it with the serial the device
     * reports once the device properties carry one.
     */
    private String serialNumber = null ;
	private DeviceProperties deviceProperties = null ;

    // The reader instance persisted identifier.
    private ReaderPersistedId identifier ;

    /**
     * At most one transport of each type is held; addTransport rejects a second one and
     * removeTransport clears the slot.
     */
    private IAsciiTransport bluetoothTransport ;
    private IAsciiTransport usbTransport ;

    /**
     * Reacts to Bluetooth status changes. Bluetooth is made active on CONNECTING rather than on
     * CONNECTED, and only while no USB transport is held. CONNECTED only records success and ends
     * a pending Bluetooth attempt.
     */
    private Observer btObserver = new Observer() {
		public void update(java.util.Observable observable, Object object) {
			switch(bluetoothTransport.connectionStatus().value()) {
				case CONNECTED:
					lastConnectSuccessful = true ;
					if (connectingType == TransportType.BLUETOOTH) {
						connectingType = TransportType.NOT_SPECIFIED;
					}
					break ;
				case CONNECTING:
					if (usbTransport == null) {
						changeActiveTransport(bluetoothTransport);
					}
					break ;
				case LOST:
				case DISCONNECTED:
					if (usbTransport == null) {
						changeActiveTransport(null);
					}
					if (connectingType == TransportType.BLUETOOTH) {
						connectingType = TransportType.NOT_SPECIFIED;
					}
					break ;
				default:
					break ;
			}
		}

    } ;

    /**
     * Reacts to USB status changes. A connected USB transport always becomes active. When it
     * drops, the active choice falls back to Bluetooth only if Bluetooth is fully connected, and
     * otherwise to none. CONNECTING is ignored, so USB is not made active here while it is still
     * connecting.
     */
    private Observer usbObserver = new Observer() {
		public void update(java.util.Observable observable, Object object) {
			switch(usbTransport.connectionStatus().value()) {
				case CONNECTED:
					changeActiveTransport(usbTransport);
					lastConnectSuccessful = true ;
					if (connectingType == TransportType.USB) {
						connectingType = TransportType.NOT_SPECIFIED;
					}
					break ;
				case LOST:
				case DISCONNECTED:
					changeActiveTransport( (bluetoothTransport != null && bluetoothTransport.connectionStatus().value() == ConnectionState.CONNECTED) ? bluetoothTransport : null);
					if (connectingType == TransportType.USB) {
						connectingType = TransportType.NOT_SPECIFIED;
					}
					break ;
				default:
					break ;
			}
		}

    };

    /**
     * Type of the most recent non-null active transport; removeTransport clears it when a
     * transport of that type is removed.
     */
    private TransportType lastTransportType;
    /**
     * Type of a connect attempt that is still awaiting its outcome, or NOT_SPECIFIED when none is
     * pending. The status observers reset it once they see the matching type connect, drop or be
     * lost.
     */
    private TransportType connectingType = TransportType.NOT_SPECIFIED ;

   

	private void setLastTransportType(TransportType transportType) {
		lastTransportType = transportType ;
	}

	/**
	 * Raised by changeActiveTransport with the previously active transport, possibly null, as its
	 * argument; the new one is read through getActiveTransport.
	 */
	private Observable<IAsciiTransport> transportChangedEvent = new Observable<IAsciiTransport>() ;

	/**
	 * Only a real change of reference fires the event. Setting the same transport twice is logged
	 * and ignored, and clearing a choice that is already empty does nothing.
	 */
	private void changeActiveTransport(IAsciiTransport newTransport) {
		IAsciiTransport oldActiveTransport = activeTransport ;

		if (newTransport != activeTransport) {
			activeTransport = newTransport ;
			if (newTransport != null) {
				setLastTransportType(newTransport.type());
			}
			transportDidChangeEvent().setChanged();
			transportDidChangeEvent().notifyObservers(oldActiveTransport);
		} else if (newTransport != null) {
			Log.d(TAG, String.format(Locale.US, "Setting the same transport twice: %s", newTransport.id()));
		}
	}

    /**
     * Add any other transports held by the given reader.
     * This merges the entries from the given object into this object.
     */
    private void mergeTransports(Reader otherReader) {
    	// Takes the other reader's USB and Bluetooth transports when this reader lacks them.
    	// Either way, both are then removed from the other reader, so a transport of a type this
    	// reader already holds ends up held by neither.
    	IAsciiTransport otherUSB = otherReader.usbTransport ;
    	if (usbTransport == null) {
    		addTransport(otherUSB) ;
    	} else {
    		Log.w(TAG, String.format(Locale.US, "Merge: already have USB transport"));
    	}
		IAsciiTransport otherBT = otherReader.bluetoothTransport ;
    	if (bluetoothTransport == null) {
    		addTransport(otherBT) ;
    	} else {
    		Log.d(TAG, String.format(Locale.US, "Merge: already have BT transport"));
    	}
    	// Removing after adding deregisters the other reader's observers, so each moved
    	// transport's status reaches only this reader. It also clears the other reader's active
    	// transport if that was one of these.
    	otherReader.removeTransport(otherUSB);
    	otherReader.removeTransport(otherBT);
    }

    /**
     * Created lazily on first use, which addTransport triggers; isSameDevice and
     * setDeviceProperties read identifier directly, so they need this to have happened.
     */
    ReaderPersistedId persistedId() {
    	if (identifier == null) {
    		identifier = new ReaderPersistedId() ;
    	}
    	return identifier ;
    }
    
    void setSerialNumber(String serialNumber) {
    	this.serialNumber = serialNumber ;
    }
    
    /**
     * Returns false for null, for a second transport of a type already held, and for any type
     * other than Bluetooth or USB, including BLE. The new id is written into the persisted
     * identifier before the transport is stored.
     */
    boolean addTransport(IAsciiTransport newTransport) {
    	if (newTransport == null) {
    		return false;
    	}
        switch (newTransport.type()) {
            case BLUETOOTH:
                if (bluetoothTransport != null) {
					String errorMessage = String.format(Locale.US, "Adding second BT transport: %s", newTransport.id()) ;
					Log.e(TAG, errorMessage);
                	return false ;
                }
            	persistedId().bluetoothId = newTransport.id() ;
            	bluetoothTransport = newTransport ;
            	newTransport.connectionStatus().addObserver(btObserver);
                // A Bluetooth transport that is already connecting or connected becomes active
                // only when nothing else is active.
                if (getActiveTransport() == null
                		&& (newTransport.connectionStatus().value() == ConnectionState.CONNECTED
                		|| newTransport.connectionStatus().value() == ConnectionState.CONNECTING) ) {
                	changeActiveTransport(newTransport); ;
                }
                break ;
            case USB:
                if (usbTransport != null) {
					String errorMessage = String.format(Locale.US, "Adding second USB transport: %s", newTransport.id()) ;
					Log.e(TAG, errorMessage);
                    return false ;
                }
            	persistedId().usbId = newTransport.id() ;
                newTransport.connectionStatus().addObserver(usbObserver);
            	usbTransport = newTransport ;
                // Without multiple transports, adding USB disconnects the active transport unless
                // that transport is already disconnected.
                if (!allowMultipleTransports && activeTransport != null && (activeTransport.connectionStatus().value() != ConnectionState.DISCONNECTED)) {
                    Log.d(TAG, String.format(Locale.US, "Disconnecting transport (%s): %s", activeTransport.type().name(), activeTransport.id()));
                    activeTransport.disconnect();
                }
                // The active choice is set to USB if it is already connected, and otherwise
                // cleared. An active Bluetooth transport therefore stops being active here even
                // before its disconnect completes; usbObserver activates USB later, on CONNECTED.
                if (newTransport.connectionStatus().value() == ConnectionState.CONNECTED) {
                    changeActiveTransport(newTransport);
                } else {
                	changeActiveTransport(null);
                }
                break ;
            default:
				String errorMessage = String.format(Locale.US, "Adding unknown transport: %s", newTransport.id()) ;
				Log.e(TAG, errorMessage);
            	return false ;
        }
        return true ;
    }

    /**
     * Serial numbers decide when both readers know theirs; otherwise any one shared transport id
     * in the persisted identifiers is enough. That fallback needs both identifiers to exist.
     */
    boolean isSameDevice(Reader otherReader) {
    	if (this == otherReader) {
    		return true ;
    	}
    	String otherSerial = otherReader.getSerialNumber() ;
    	String mySerial = getSerialNumber() ;
    	if (mySerial != null && otherSerial != null) {
    		return mySerial.equals(otherSerial) ;
    	}
    	return identifier.isSameAs(otherReader.identifier) ;
    }

    /**
     * Bluetooth ids are compared ignoring case, by upper-casing both sides, and USB ids exactly;
     * an empty qualifier never matches.
     */
    boolean hasTransport(TransportType type, String qualifier) {
    	if (StringUtils.isEmpty(qualifier)) {
    		return false ;
    	}
        switch (type) {
            case BLUETOOTH:
                return (bluetoothTransport != null && bluetoothTransport.id().toUpperCase().equals(qualifier.toUpperCase())) ;
            case USB:
                return (usbTransport != null && usbTransport.id().equals(qualifier)) ;
            default:
            	return false ;
        }
    }

    public boolean allowMultipleTransports() {
		return allowMultipleTransports;
	}

	boolean hasTransports() {
		return bluetoothTransport != null || usbTransport != null ;
	}
	
    /**
     * Returns false for null, for a transport this reader does not hold, or for any other type.
     * The persisted ids are kept, so matchesTransport still recognises a removed transport.
     */
    boolean removeTransport(IAsciiTransport otherTransport) {
    	if (otherTransport == null) {
    		return false;
    	}
    	// If removing the last used transport then just clear that memory
    	if (getLastTransportType() == otherTransport.type()) {
    		setLastTransportType(null);
    	}
        switch (otherTransport.type()) {
            case BLUETOOTH:
                if (bluetoothTransport != otherTransport) {
					String errorMessage = String.format(Locale.US, "Trying to remove unknown BT transport: %s", otherTransport.id()) ;
					Log.e(TAG, errorMessage);
                	return false ;
                }
                bluetoothTransport.connectionStatus().deleteObserver(btObserver);
                bluetoothTransport = null ;
                // Removing a Bluetooth transport that is not active leaves the active choice
                // alone; removing the active one leaves nothing active.
                if (activeTransport != otherTransport) {
                	// Stay the same
                } else {
                	changeActiveTransport(null) ;
                }
                break ;
            case USB:
                if (usbTransport != otherTransport) {
					String errorMessage = String.format(Locale.US, "Trying to remove unknown USB transport: %s", otherTransport.id()) ;
					Log.e(TAG, errorMessage);
                	return false ;
                }
                usbTransport.connectionStatus().deleteObserver(usbObserver);
                usbTransport = null ;
                if (activeTransport != otherTransport) {
                	// Stay the same
                } else {
                	// With USB gone, Bluetooth stays active only if it is there and fully connected.
                	changeActiveTransport(bluetoothTransport != null && bluetoothTransport.connectionStatus().value() == ConnectionState.CONNECTED ? bluetoothTransport : null) ;
                }
                break ;
            default:
				String errorMessage = String.format(Locale.US, "removing unknown transport: %s", otherTransport.id()) ;
				Log.e(TAG, errorMessage);
            	return false ;
        }
        return true ;
    }

    /**
     * Compares against the persisted ids rather than the held transports, so a reader matches any
     * transport whose id was recorded, including one it no longer holds. The transport must be
     * non-null.
     */
    boolean matchesTransport(IAsciiTransport transport) {
    	if (identifier == null) {
    		return false ;
    	}
    	switch (transport.type()) {
    	case BLUETOOTH:
    		return identifier.bluetoothId == null ? false : (identifier.bluetoothId.equals(transport.id())) ;
    	case USB:
    		return identifier.usbId == null ? false : (identifier.usbId.equals(transport.id())) ;
    	case BLE:
    		return identifier.bleId == null ? false : (identifier.bleId.equals(transport.id())) ;
    	default:
    		return false ;
    	}
    }

    /**
     * Transport currently in use for this reader, or null; it is changed only through
     * changeActiveTransport.
     */
    private IAsciiTransport activeTransport = null ;

    /**
     * Connect to this reader using an available transport.
     * The priority is USB followed by Bluetooth.
     * @return true if a connection was initiated, false otherwise.
     */
    public synchronized boolean connect() {
    	// USB is chosen whenever one is held, even when it is not connected and a held Bluetooth
    	// transport is.
    	Log.d(TAG, String.format(Locale.US, "Smart Connect: %s", getDisplayName()));
    	TransportType useTransport = null ;
    	if (usbTransport != null) {
    		useTransport = TransportType.USB ;
    	} else if (bluetoothTransport != null) {
        	useTransport = TransportType.BLUETOOTH ;
    	} else {
			String errorMessage = String.format(Locale.US, "No transports available when connecting: %s", getDisplayName()) ;
			Log.e(TAG, errorMessage);
    		return false ;
    	}
    	return connect(useTransport) ;
    }

    /**
     * Connect to this reader using an available transport of the given type.
     * @param type the type of transport to connect
     * @return true if a connection over a transport of the given type was initiated, false otherwise.
     */
    public boolean connect(final TransportType type) {
    	// Cleared at each attempt and set true again when a status observer next sees CONNECTED,
    	// which is what wasLastConnectSuccessful reports.
    	lastConnectSuccessful = false ;
    	boolean doConnect = false ;
       	if (hasTransportOfType(type)) {
    		// If we should disconnect the other transport then do so
            if (!allowMultipleTransports && activeTransport != null && (activeTransport.connectionStatus().value() != ConnectionState.DISCONNECTED)) {
                // Unless multiple transports are allowed, any active transport not yet
                // disconnected is disconnected first, even one of the requested type.
                Log.d(TAG, String.format(Locale.US, "Disconnecting (%s): %s", activeTransport.type().name(), getDisplayName()));
                activeTransport.disconnect();
            }
            // Set before the attempt, as its outcome may be reported (and clear it) before connect() returns
            TransportType wasConnecting = connectingType ;
            connectingType = type ;
            switch (type) {
            case USB:
                Log.d(TAG, String.format(Locale.US, "USB transport connection status: %s", usbTransport.connectionStatus().value().name())) ;
            	doConnect = usbTransport.connect() ;
            	if (!doConnect) {
        			String errorMessage = String.format(Locale.US, "Reader already connecting/connected over USB: %s", getDisplayName()) ;
        			Log.e(TAG, errorMessage);
            	}
            	break ;
            case BLUETOOTH:
                Log.d(TAG, String.format(Locale.US, "BT transport connection status: %s", bluetoothTransport.connectionStatus().value().name())) ;
            	doConnect = bluetoothTransport.connect() ;
            	if (!doConnect) {
        			String errorMessage = String.format(Locale.US, "Reader already connecting/connected over BT: %s", getDisplayName()) ;
        			Log.e(TAG, errorMessage);
            	}
            	break;
            default:
            	break ;
            }
            // If the transport refuses and no callback has replaced connectingType in the
            // meantime, the earlier pending type is restored. For example, with nothing pending, a
            // refused USB connect puts connectingType back to NOT_SPECIFIED.
            if (!doConnect && connectingType == type) {
                connectingType = wasConnecting ;
            }
        } else {
        	// A null type returns false silently; a missing transport of a real type is only
        	// logged as a warning.
        	if (type != null) {
				String errorMessage = String.format(Locale.US, "Transport not available when connecting: %s over %s", getDisplayName(), type.name()) ;
				Log.w(TAG, errorMessage);
        	}
       }
       return doConnect ;
    }

    /**
     * Unlike hasTransport, Bluetooth ids are compared case-sensitively here, and only the held
     * transports count, not the persisted ids.
     */
    boolean containsTransport(IAsciiTransport newTransport) {
    	if (newTransport != null) {
    		switch (newTransport.type()) {
    		case BLUETOOTH:
    			return (bluetoothTransport != null && bluetoothTransport.id().equals(newTransport.id())) ;
    		case USB:
    			return (usbTransport != null && usbTransport.id().equals(newTransport.id())) ;
			default:
    		}
    	}
    	return false ;
    }

    /**
     * When false, connecting or adding USB disconnects the active transport, and turning the flag
     * off disconnects a Bluetooth transport that is not active.
     */
    private boolean allowMultipleTransports = false ;

    public Observable<Reader> devicePropertiesChangedEvent() {
		return devicePropertiesChangedEvent;
	}

    private boolean lastConnectSuccessful = false ;
    
	private Observable<Reader> devicePropertiesChangedEvent = new Observable<Reader>() ;

	/**
	 * Disconnects each held transport that is not already disconnected, whether it is active or
	 * not; the status observers then update the active choice.
	 */
	public void disconnect() {
        if (bluetoothTransport != null && bluetoothTransport.connectionStatus().value() != ConnectionState.DISCONNECTED) {
        	bluetoothTransport.disconnect();
        }
        if (usbTransport != null && usbTransport.connectionStatus().value() != ConnectionState.DISCONNECTED) {
        	usbTransport.disconnect();
        }
	}

	public IAsciiTransport getActiveTransport() {
		return activeTransport;
	}

	public DeviceProperties getDeviceProperties() {
		return deviceProperties;
	}

	/**
	 * The Bluetooth line comes first, then the USB line, joined by a newline only when both are
	 * present; the result is empty when no transport is held.
	 */
	@Override 
	public String getDisplayInfoLine() {
		String description = "";
		if (bluetoothTransport != null) {
			description += bluetoothTransport.getDisplayInfoLine();
		}
		if (usbTransport != null) {
			if (description.length() != 0) {
				description += "\n" ;
			}
			description += usbTransport.getDisplayInfoLine();
		}
		return description ;
	}

	/**
	 * Picks the first available of these: the serial the device reported, the serial set on this
	 * reader, the active transport's name, the Bluetooth transport's name, the USB transport's
	 * name, and otherwise the fixed default.
	 */
	@Override
	public String getDisplayName() {
		String name = "RFID Reader" ;
		if (deviceProperties != null && deviceProperties.getInformationCommand() != null) {
			name = deviceProperties.getInformationCommand().getSerialNumber();
		} else if (serialNumber != null) {
			name = serialNumber ;
		} else if (activeTransport != null) {
			name = activeTransport.getDisplayName();
		} else if (bluetoothTransport != null) {
			name = bluetoothTransport.getDisplayName() ;
		} else if (usbTransport != null) {
			name = usbTransport.getDisplayName() ;
		} 
		return name;
	}

	/**
	 * Empty when nothing is active; for an active type other than Bluetooth or USB, only the
	 * prefix is returned.
	 */
	public String getDisplayTransportLine() {
		String description = "";
		if (activeTransport != null) {
			description += "Active over: " ;
			switch (activeTransport.type()) {
			case BLUETOOTH:
				description += "BT" ;
				break ;
			case USB:
				description += "USB" ;
				break ;
			default:
				break ;
			}
		}
		return description ;
	}

	public TransportType getLastTransportType() {
		return lastTransportType;
	}

	/**
	 * Caches a device-reported serial into the field, so from then on it replaces any serial given
	 * to setSerialNumber.
	 */
	public String getSerialNumber() {
		if (deviceProperties != null && deviceProperties.getInformationCommand() != null) {
			serialNumber = deviceProperties.getInformationCommand().getSerialNumber() ;
		}
		return serialNumber;
	}

	/**
	 * Only CONNECTED counts; a transport that is connecting or lost gives false.
	 */
	public boolean hasConnectedTransportOfType(TransportType type) {
		if (type == null) {
			return false ;
		}
        switch (type) {
            case BLUETOOTH:
                if (bluetoothTransport != null && bluetoothTransport.connectionStatus().value() == ConnectionState.CONNECTED) {
                	return true ;
                }
                break ;
            case USB:
                if (usbTransport != null && usbTransport.connectionStatus().value() == ConnectionState.CONNECTED) {
                	return true ;
                }
                break ;
            default:
            	break ;
        }
        return false ;
	}

	public boolean hasTransportOfType(TransportType type) {
		if (type == null) {
			return false ;
		}
        switch (type) {
            case BLUETOOTH:
                if (bluetoothTransport != null) {
                	return true ;
                }
                break ;
            case USB:
                if (usbTransport != null) {
                	return true ;
                }
                break ;
            default:
            	break ;
        }
        return false ;
	}

	/**
	 * Needs the active transport to be CONNECTED; Bluetooth can be active while still CONNECTING,
	 * and that reads here as not connected.
	 */
	public boolean isConnected() {
		return activeTransport != null && activeTransport.connectionStatus().value() == ConnectionState.CONNECTED ;
	}
	
	/**
	 * True from the moment connect(type) starts an attempt until a status observer sees that type
	 * connect, drop or be lost.
	 */
	public boolean isConnecting() {
		return connectingType != TransportType.NOT_SPECIFIED ;
	}

	/**
	 * Turning the flag off disconnects Bluetooth only when it is held, not active and not already
	 * disconnected; USB is left alone.
	 */
	public void setAllowMultipleTransports(boolean allowMultipleTransports) {
		this.allowMultipleTransports = allowMultipleTransports;
		if (!allowMultipleTransports) {
			if ((activeTransport != bluetoothTransport)
            	&& (bluetoothTransport != null)
            	&& (bluetoothTransport.connectionStatus().value() != ConnectionState.DISCONNECTED)) {
					bluetoothTransport.disconnect();
			}
		}
	}


	/**
	 * Requires identifier to exist already. It is created through persistedId when a transport
	 * is added. The reported Bluetooth address fills bluetoothId only when none is known. The
	 * event fires on any change of reference, including to null.
	 */
	public void setDeviceProperties(DeviceProperties deviceProperties) {
		if (this.deviceProperties != deviceProperties) {
			this.deviceProperties = deviceProperties;
			if (identifier.bluetoothId == null && deviceProperties != null) {
				VersionInformationCommand vic = getDeviceProperties().getInformationCommand() ;
				String btAddress = vic != null ? vic.getBluetoothAddress() : null;
				if (btAddress != null) {
					identifier.bluetoothId = btAddress ;
				}
			}
			devicePropertiesChangedEvent.setChanged();
			devicePropertiesChangedEvent.notifyObservers(this);
		}
	}

	public Observable<IAsciiTransport> transportDidChangeEvent() {
		return transportChangedEvent ;
	}

	public boolean wasLastConnectSuccessful() {
		return lastConnectSuccessful ;
	}

	/**
	 * Possibly merge the transports in two Reader entries.
	 * 
	 * @param keepInstance the instance to keep and return, unless the transports go into mergeInstance
	 * @param mergeInstance the instance to merge and not return, unless it receives the transports
	 * @return the instance that holds the merged transports
	 */
	static Reader mergeReaders(Reader keepInstance, Reader mergeInstance) {
		// IF the one to merge has an active transport
		// AND that active transport is USB
		// OR if the destination doesn't have an active USB transport
		// THEN merge into the mergeInstance
		if (mergeInstance.activeTransport != null && (mergeInstance.activeTransport.type() == TransportType.USB || keepInstance.activeTransport == null || keepInstance.activeTransport.type() != TransportType.USB)) {
			// Example: mergeInstance holds an active USB transport, so keepInstance's transports
			// move into it and mergeInstance is returned. If mergeInstance's active transport is
			// Bluetooth while keepInstance's is USB, the else branch runs instead.
			mergeInstance.mergeTransports(keepInstance);
			return mergeInstance ;
		} else {
			// This branch is also taken when mergeInstance has no active transport, whatever
			// keepInstance holds.
			keepInstance.mergeTransports(mergeInstance);
		}
		return keepInstance ;
	}
	


}
