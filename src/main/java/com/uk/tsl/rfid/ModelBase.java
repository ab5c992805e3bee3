/*
 * Base for reader-driven models. It holds the AsciiCommander and an optional Handler, runs work on
 * BackgroundExecutor, and reports busy changes and failures as Handler messages. performTask
 * allows only one task at a time, checking and setting mBusy under the object's monitor, and posts
 * message 1 on entering and on leaving the busy state. performSilentTask bypasses that guard
 * entirely. setCommander must be called before performTask, and setHandler before any message can
 * be received.
 */
package com.uk.tsl.rfid;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.uk.tsl.rfid.asciiprotocol.AsciiCommander;
import com.uk.tsl.rfid.asciiprotocol.commands.InventoryCommand;
import com.uk.tsl.rfid.asciiprotocol.enumerations.TriState;
import com.uk.tsl.util.BackgroundExecutor;

/**
 * Base class of the models. A model talks to the reader through an {@link AsciiCommander} and
 * reports to its UI by posting messages on a {@link Handler}.
 *
 * Messages posted by this class:
 * 1 - the busy state of the model changed (a task started or ended)
 * 3 - the device initialisation failed
 */
public class ModelBase
{
	private static final String TAG = "ModelBase";

	/**
	 * Message posted when a task starts or ends
	 */
	public static final int BUSY_STATE_CHANGED_NOTIFICATION = 1;
	/**
	 * Message posted when the device could not be initialised
	 */
	public static final int DEVICE_INITIALISATION_FAILED_NOTIFICATION = 3;

	/**
	 * The handler for model messages, null when no one listens
	 */
	protected Handler mHandler;

	private AsciiCommander mCommander;

	/**
	 * volatile so that isBusy on another thread sees the write made in the background finally
	 * block. It is set true only inside the synchronized check in performTask.
	 */
	private volatile boolean mBusy = false;

	public ModelBase()
	{
	}

	/**
	 * @return the commander used to talk to the reader
	 */
	public AsciiCommander getCommander()
	{
		return mCommander;
	}

	/**
	 * @param commander the commander used to talk to the reader
	 */
	public void setCommander( AsciiCommander commander )
	{
		mCommander = commander;
	}

	/**
	 * @param handler the handler that receives the model messages (on its own thread)
	 */
	public void setHandler( Handler handler )
	{
		mHandler = handler;
	}

	/**
	 * @return true while a task started with performTask is running
	 */
	public boolean isBusy()
	{
		return mBusy;
	}

	/**
	 * Puts the reader's parameters back to their defaults, without running an inventory.
	 * The command is synchronous, so it runs on the calling thread and waits for the reply.
	 * On a failure message 3 is posted.
	 *
	 * @return true if the reader is connected and accepted the command
	 */
	public boolean initialiseDevice()
	{
		// No message 3 is posted in this case; only a command that was sent and failed posts it.
		if( mCommander == null || !mCommander.isConnected() )
		{
			return false;
		}

		InventoryCommand command = InventoryCommand.synchronousCommand();
		command.setResetParameters( TriState.YES );
		command.setTakeNoAction( TriState.YES );
		mCommander.executeCommand( command );

		// When the commander was not connected at send time, the response stays cleared, so this
		// also reports failure and posts message 3.
		boolean success = command.isSuccessful();
		if( !success )
		{
			Log.w( TAG, "Device initialisation failed" );
			sendMessage( DEVICE_INITIALISATION_FAILED_NOTIFICATION, null );
		}
		return success;
	}

	/**
	 * Runs the task on the background thread. The model is busy until the task ends, and message 1
	 * is posted when it becomes busy and again when it is free.
	 *
	 * @param task the task to run
	 * @throws ModelException when there is no commander or a task is still running
	 */
	protected void performTask( final Runnable task ) throws ModelException
	{
		if( mCommander == null )
		{
			throw new ModelException( "There is no AsciiCommander set for this model!" );
		}

		// Checking and setting mBusy in one step stops two callers from both starting a task; the
		// second caller gets ModelException.
		synchronized( this )
		{
			if( mBusy )
			{
				throw new ModelException( "Task is currently running!" );
			}
			mBusy = true;
		}
		// Posted after mBusy becomes true, so a receiver reading isBusy sees true unless the task
		// has already ended.
		sendMessage( BUSY_STATE_CHANGED_NOTIFICATION, null );

		BackgroundExecutor.getInstance().execute( new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					task.run();
				}
				catch( Exception e )
				{
					Log.e( TAG, "Task failed: " + e.toString() );
				}
				finally
				{
					// Cleared before posting, so a receiver of the second message-1 reads isBusy
					// as false.
					mBusy = false;
					sendMessage( BUSY_STATE_CHANGED_NOTIFICATION, null );
				}
			}
		});
	}

	/**
	 * Runs the task on the background thread without changing the busy state or posting messages.
	 *
	 * @param task the task to run
	 */
	protected void performSilentTask( Runnable task )
	{
		// Not guarded by mBusy, so it can run at the same time as a task started with performTask.
		BackgroundExecutor.getInstance().execute( task );
	}

	/**
	 * Posts the message to the handler, if there is one
	 *
	 * @param what the message code
	 * @param obj the message object; may be null
	 */
	protected void sendMessage( int what, Object obj )
	{
		// Read once into a local, so a concurrent setHandler(null) cannot slip between the null
		// check and the send.
		Handler handler = mHandler;
		if( handler != null )
		{
			Message m = handler.obtainMessage( what, obj );
			handler.sendMessage( m );
		}
	}
}
