/*
 * The single shared link between the app and a reader's active transport. Lines arrive on the
 * transport's thread through linesReceivedObserver and are offered to the responders in order.
 * executeCommand writes a line and, for a synchronous command, blocks the caller until the
 * synchronous responder signals the end of the response, the link drops or the wait time passes.
 * Every change of reader, transport or connection status queues refreshState on one daemon thread.
 * That thread re-wires the observers, runs the version query on a new connection and broadcasts
 * each state change. createSharedInstance must run before sharedInstance returns anything.
 */
package com.uk.tsl.rfid.asciiprotocol;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.uk.tsl.rfid.asciiprotocol.commands.IAsciiCommand;
import com.uk.tsl.rfid.asciiprotocol.commands.VersionInformationCommand;
import com.uk.tsl.rfid.asciiprotocol.device.ConnectionState;
import com.uk.tsl.rfid.asciiprotocol.device.IAsciiTransport;
import com.uk.tsl.rfid.asciiprotocol.device.Reader;
import com.uk.tsl.rfid.asciiprotocol.responders.AsciiCommandResponderBase;
import com.uk.tsl.rfid.asciiprotocol.responders.IAsciiCommandResponder;

import app.util.Observable;

import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * Sends commands to a reader and passes the lines it receives to the responders.
 * <p>The commander talks through the active transport of its {@link Reader}. Each received line is
 * offered to the responders in the order they were added until one of them claims it. The
 * synchronous responder (see {@link #addSynchronousResponder()}) passes the lines on to the
 * synchronous command being executed.</p>
 * <p>On every change of its connection state the commander sends the local broadcast
 * "TSLAsciiCommanderStateChangedNotification". Once the transport is connected it reads the
 * reader's version information and gives the reader its {@link DeviceProperties}, and only then
 * announces CONNECTED. That work runs on the commander's own thread, never on the transport's
 * threads.</p>
 */
public class AsciiCommander {
	private static final String TAG = "AsciiCommander";

	/** The action of the broadcast sent on every change of the connection state */
	private static final String STATE_CHANGED_NOTIFICATION = "TSLAsciiCommanderStateChangedNotification";

	/** Appended to every command line */
	private static final String LINE_TERMINATOR = "\r\n";

	/** The longest single wait for a synchronous response, so a lost link is noticed */
	private static final long WAIT_SLICE_MS = 50;

	private static AsciiCommander sharedInstance = null;

	private final Context context;

	/** The responders, in the order lines are offered to them */
	private final CopyOnWriteArrayList<IAsciiCommandResponder> responders = new CopyOnWriteArrayList<IAsciiCommandResponder>();

	/** Held while a synchronous command runs, so only one runs at a time */
	private final Object synchronousExecutionLock = new Object();
	/** Signalled when the synchronous responder has handled a line */
	private final Object synchronousResponseLock = new Object();
	/** The synchronous command being executed, or null */
	private volatile IAsciiCommand synchronousCommand = null;

	/** The thread that is passing received lines to the responders, or null */
	private volatile Thread lineDeliveryThread = null;

	/**
	 * Written by setReader on any thread. refreshState reads it and checks it again after the
	 * version query.
	 */
	private volatile Reader reader = null;
	/** The transport observed: the reader's active transport, set on the state thread only */
	private volatile IAsciiTransport transport = null;
	/**
	 * Written only by setConnectionState, which runs on the state thread; any thread may read it.
	 */
	private volatile ConnectionState connectionState = ConnectionState.DISCONNECTED;

	/** The reader whose transport changes are observed (state thread only) */
	private Reader observedReader = null;
	/** The transport for which CONNECTED has been announced (state thread only) */
	private IAsciiTransport announcedTransport = null;

	/** The properties reported while no reader's properties are known */
	private final DeviceProperties defaultDeviceProperties = new DeviceProperties(null);

	/** Runs the state changes and the reader queries off the transport's threads */
	private final ExecutorService stateExecutor = Executors.newSingleThreadExecutor(new ThreadFactory() {
		// A daemon thread, so it does not keep the process alive. Tasks run one at a time, so
		// refreshState never overlaps itself.
		@Override
		public Thread newThread(Runnable runnable) {
			Thread thread = new Thread(runnable, "AsciiCommander");
			thread.setDaemon(true);
			return thread;
		}
	});

	/**
	 * One shared Runnable is queued per change. Each run recomputes from current values, so extra
	 * queued runs do no harm.
	 */
	private final Runnable refreshStateTask = new Runnable() {
		@Override
		public void run() {
			refreshState();
		}
	};

	/**
	 * Passes the lines to the synchronous command's responder while one is executed
	 */
	private final IAsciiCommandResponder synchronousResponder = new IAsciiCommandResponder() {
		@Override
		public boolean processReceivedLine(String fullLine, boolean moreLinesAvailable) throws java.text.ParseException {
			// Read once, because executeCommand on another thread may clear synchronousCommand
			// between the check and the use.
			IAsciiCommand command = synchronousCommand;
			IAsciiCommandResponder responder = command != null ? command.getSynchronousCommandResponder() : null;
			if (responder == null) {
				return false;
			}
			try {
				return responder.processReceivedLine(fullLine, moreLinesAvailable);
			} finally {
				// The notify happens in finally, even when the responder throws or declines the
				// line, so the waiting executeCommand re-checks isResponseFinished after every
				// line.
				synchronized (synchronousResponseLock) {
					synchronousResponseLock.notifyAll();
				}
			}
		}

		@Override
		public boolean isResponseFinished() {
			// This responder only forwards lines and keeps no response of its own; the command's
			// own responder decides when a response is finished.
			return false;
		}

		@Override
		public void clearLastResponse() {
		}
	};

	/** Follows the reader's change of active transport */
	private final Observable.Observer<IAsciiTransport> transportChangedObserver = new Observable.Observer<IAsciiTransport>() {
		@Override
		public void update(Observable<? extends IAsciiTransport> observable, IAsciiTransport oldTransport) {
			// Only queues a refresh, so the work runs on the state thread rather than on the
			// thread that fired the event.
			stateExecutor.execute(refreshStateTask);
		}
	};

	/** Follows the connection status of the transport */
	private final java.util.Observer connectionStatusObserver = new java.util.Observer() {
		@Override
		public void update(java.util.Observable observable, Object data) {
			stateExecutor.execute(refreshStateTask);
		}
	};

	/** Receives the lines of the transport, on the transport's thread */
	private final Observable.Observer<ArrayList<String>> linesReceivedObserver = new Observable.Observer<ArrayList<String>>() {
		@Override
		public void update(Observable<? extends ArrayList<String>> observable, ArrayList<String> lines) {
			processReceivedLines(lines);
		}
	};

	private AsciiCommander(Context context) {
		this.context = context;
	}

	/**
	 * Creates the shared instance; does nothing when it exists already
	 * @param context the application context
	 */
	public static synchronized void createSharedInstance(Context context) {
		if (sharedInstance == null) {
			// A later call is ignored, and the first context is kept.
			sharedInstance = new AsciiCommander(context);
		}
	}

	/**
	 * @return the shared instance, or null before {@link #createSharedInstance(Context)}
	 */
	public static synchronized AsciiCommander sharedInstance() {
		return sharedInstance;
	}

	// region Responders

	/**
	 * Adds a responder at the end of the responders; one already added is not added again
	 */
	public void addResponder(IAsciiCommandResponder responder) {
		// addIfAbsent keeps one entry per responder, so a line is never offered twice to the same
		// one.
		responders.addIfAbsent(responder);
	}

	/**
	 * Removes a responder
	 */
	public void removeResponder(IAsciiCommandResponder responder) {
		responders.remove(responder);
	}

	/**
	 * Removes all the responders, the synchronous responder included
	 */
	public void clearResponders() {
		// After this call, synchronous commands receive no lines until addSynchronousResponder is
		// called again, so each one waits out its full wait time.
		responders.clear();
	}

	/**
	 * Adds the responder that passes the received lines to the synchronous command being executed.
	 * Synchronous commands receive their responses only while it is among the responders.
	 */
	public void addSynchronousResponder() {
		addResponder(synchronousResponder);
	}

	private void processReceivedLines(ArrayList<String> lines) {
		// Recorded so executeCommand can detect that it was called from a responder on this same
		// thread.
		lineDeliveryThread = Thread.currentThread();
		try {
			for (int i = 0; i < lines.size(); i++) {
				// moreLinesAvailable is true for every line but the last; for three lines it is
				// true, true, false.
				processReceivedLine(lines.get(i), i < lines.size() - 1);
			}
		} finally {
			lineDeliveryThread = null;
		}
	}

	/**
	 * Offers the line to each responder in turn until one claims it
	 */
	private void processReceivedLine(String line, boolean moreLinesAvailable) {
		// Each call iterates a snapshot of the CopyOnWriteArrayList, so responders added or
		// removed during delivery take effect from the next line.
		for (IAsciiCommandResponder responder : responders) {
			try {
				// The first responder returning true ends the search; a line that no responder
				// claims is dropped.
				if (responder.processReceivedLine(line, moreLinesAvailable)) {
					return;
				}
			} catch (Exception e) {
				// A line a responder cannot parse must not stop the others
				Log.e(TAG, "Responder failed on line: " + line, e);
			}
		}
	}

	// endregion

	// region Commands

	/**
	 * Sends the command line, followed by "\r\n", to the reader.
	 * <p>A command with a synchronous responder blocks until its response has ended or its maximum
	 * wait time has passed. When no reader is connected nothing is sent and the command's response
	 * stays cleared (e.g. isSuccessful() false).</p>
	 * @param command the command to execute
	 */
	public void executeCommand(IAsciiCommand command) {
		// A command without a synchronous responder is only written, and the call returns at once.
		IAsciiCommandResponder responder = command.getSynchronousCommandResponder();
		if (responder == null) {
			send(command, null);
			return;
		}

		// Only one synchronous command runs at a time; a second caller blocks here until the first
		// returns.
		synchronized (synchronousExecutionLock) {
			// Cleared before the command is published to the synchronous responder, so a previous
			// run's response is not counted for this one.
			responder.clearLastResponse();
			synchronousCommand = command;
			try {
				IAsciiTransport sentOn = send(command, responder);
				// Nothing was written, so there is nothing to wait for.
				if (sentOn == null) {
					return;
				}
				if (Thread.currentThread() == lineDeliveryThread) {
					// Waiting here would stop the very lines being waited for
					Log.w(TAG, "Synchronous command executed from a responder: not waiting for " + command.getCommandName());
					return;
				}
				// The wait time is in seconds; for example 2.5 gives a deadline of now plus
				// 2,500,000,000 ns.
				long deadline = System.nanoTime() + (long) (command.getMaxSynchronousWaitTime() * 1e9);
				synchronized (synchronousResponseLock) {
					// Waiting stops when the response ends, when the transport the line was sent
					// on is no longer CONNECTED, or when the deadline passes.
					while (!responder.isResponseFinished() && sentOn.connectionStatus().value() == ConnectionState.CONNECTED) {
						long remainingMs = TimeUnit.NANOSECONDS.toMillis(deadline - System.nanoTime());
						if (remainingMs <= 0) {
							break;
						}
						// Capped at 50 ms because a lost link sends no notify on this lock. For
						// example, 1,200 ms remaining waits 50 ms, and 30 ms remaining waits 30
						// ms.
						synchronousResponseLock.wait(Math.min(remainingMs, WAIT_SLICE_MS));
					}
				}
			} catch (InterruptedException e) {
				// Restores the interrupt flag and returns early, with the response as far as it
				// got.
				Thread.currentThread().interrupt();
			} finally {
				// Cleared on every path, so the synchronous responder stops forwarding lines to
				// this command once the call returns.
				synchronousCommand = null;
			}
		}
	}

	/**
	 * Writes the command line to the transport when connected
	 * @return the transport written to, or null when not connected
	 */
	private IAsciiTransport send(IAsciiCommand command, IAsciiCommandResponder responder) {
		// Read once, so the check and the write use the same transport even if refreshState swaps
		// it in the meantime.
		IAsciiTransport currentTransport = transport;
		if (currentTransport == null || currentTransport.connectionStatus().value() != ConnectionState.CONNECTED) {
			Log.d(TAG, "Not connected: " + command.getCommandName() + " not sent");
			if (command instanceof IAsciiCommandResponder) {
				((IAsciiCommandResponder) command).clearLastResponse();
			}
			return null;
		}

		String line = command.getCommandLine() + LINE_TERMINATOR;
		// Marked before writing, as the response may arrive before write returns
		expectResponse(command);
		// A self-responding command is its own responder, so it is marked only once.
		if (responder != command) {
			expectResponse(responder);
		}
		// The transport returned here is the one whose status executeCommand watches while
		// waiting.
		currentTransport.writeLine(line);
		return currentTransport;
	}

	private static void expectResponse(Object responder) {
		if (responder instanceof AsciiCommandResponderBase) {
			((AsciiCommandResponderBase) responder).setResponseExpected(true);
		}
	}

	// endregion

	// region Reader and connection state

	/**
	 * Sets the reader to talk to; null for none. The commander follows the reader's active transport.
	 */
	public void setReader(Reader reader) {
		// Queued rather than applied here, so observer wiring happens only on the state thread.
		// getReader returns the new reader at once, but the connection state changes later.
		this.reader = reader;
		stateExecutor.execute(refreshStateTask);
	}

	/**
	 * @return the reader, or null
	 */
	public Reader getReader() {
		return reader;
	}

	/**
	 * @return the connection state; CONNECTED only once the reader's properties have been read
	 */
	public ConnectionState getConnectionState() {
		return connectionState;
	}

	/**
	 * @return true when the connection state is CONNECTED
	 */
	public boolean isConnected() {
		return connectionState == ConnectionState.CONNECTED;
	}

	/**
	 * @return the name of the connected reader, or null when not connected
	 */
	public String getConnectedDeviceName() {
		Reader currentReader = reader;
		if (currentReader == null || !isConnected()) {
			return null;
		}
		return currentReader.getDisplayName();
	}

	/**
	 * @return the properties of the reader; defaults (2 - 30 dBm carrier power) when not known.
	 * Never null.
	 */
	public DeviceProperties getDeviceProperties() {
		Reader currentReader = reader;
		DeviceProperties properties = currentReader != null ? currentReader.getDeviceProperties() : null;
		// The fallback holds no version information, so getInformationCommand returns null on it.
		return properties != null ? properties : defaultDeviceProperties;
	}

	/**
	 * Follows the reader and its active transport and works out the connection state. Runs on the
	 * state thread only.
	 */
	private void refreshState() {
		Reader currentReader = reader;
		// The transport-change observer moves with the reader, so a previous reader's events no
		// longer queue refreshes.
		if (currentReader != observedReader) {
			if (observedReader != null) {
				observedReader.transportDidChangeEvent().deleteObserver(transportChangedObserver);
			}
			if (currentReader != null) {
				currentReader.transportDidChangeEvent().addObserver(transportChangedObserver);
			}
			observedReader = currentReader;
		}

		IAsciiTransport activeTransport = currentReader != null ? currentReader.getActiveTransport() : null;
		// Observers are moved from the old transport to the new one, so lines and status changes
		// are followed for only one transport at a time.
		if (activeTransport != transport) {
			if (transport != null) {
				transport.connectionStatus().deleteObserver(connectionStatusObserver);
				transport.linesReceivedEvent().deleteObserver(linesReceivedObserver);
			}
			if (activeTransport != null) {
				activeTransport.linesReceivedEvent().addObserver(linesReceivedObserver);
				activeTransport.connectionStatus().addObserver(connectionStatusObserver);
			}
			transport = activeTransport;
		}

		// No reader, or a reader with no active transport, counts as DISCONNECTED.
		ConnectionState state = activeTransport != null ? activeTransport.connectionStatus().value() : ConnectionState.DISCONNECTED;
		if (state != ConnectionState.CONNECTED) {
			// Forgetting the announced transport makes a later reconnect of the same transport run
			// the version query again.
			announcedTransport = null;
			// LOST is reported as DISCONNECTED; other states, such as CONNECTING, pass through
			// unchanged.
			setConnectionState(state == ConnectionState.LOST ? ConnectionState.DISCONNECTED : state);
			return;
		}
		// CONNECTED was already announced for this transport, so a repeated status event changes
		// nothing.
		if (announcedTransport == activeTransport) {
			return;
		}

		// Newly connected: learn the reader's details before announcing the connection
		setConnectionState(ConnectionState.CONNECTING);
		VersionInformationCommand informationCommand = VersionInformationCommand.synchronousCommand();
		// Blocks the state thread until the reply arrives or the wait time passes, while other
		// refreshes queue behind it. send checks the transport's own status, not connectionState,
		// so the query still goes out while the state is CONNECTING.
		executeCommand(informationCommand);
		// Returning here leaves announcedTransport null, so the queued refresh runs the query
		// again if the transport is still connected.
		if (reader != currentReader || currentReader.getActiveTransport() != activeTransport
				|| activeTransport.connectionStatus().value() != ConnectionState.CONNECTED) {
			// Changed or lost meanwhile; the change has queued another refresh
			return;
		}
		if (informationCommand.isSuccessful()) {
			// On failure the reader keeps any properties it already had, and CONNECTED is still
			// announced.
			currentReader.setDeviceProperties(new DeviceProperties(informationCommand));
		} else {
			Log.w(TAG, "The reader's version information could not be read");
		}
		announcedTransport = activeTransport;
		setConnectionState(ConnectionState.CONNECTED);
	}

	private void setConnectionState(ConnectionState state) {
		// Broadcasts only on a real change. The intent carries no extras, so receivers read
		// getConnectionState.
		if (state != connectionState) {
			connectionState = state;
			LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(STATE_CHANGED_NOTIFICATION));
		}
	}

	// endregion
}
