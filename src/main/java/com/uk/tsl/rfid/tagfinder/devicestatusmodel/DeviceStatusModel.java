package com.uk.tsl.rfid.tagfinder.devicestatusmodel;

import android.os.Message;

import com.uk.tsl.rfid.ModelBase;
import com.uk.tsl.rfid.asciiprotocol.commands.BatteryStatusCommand;
import com.uk.tsl.rfid.asciiprotocol.commands.DateTimeCommand;
import com.uk.tsl.rfid.asciiprotocol.commands.VersionInformationCommand;
import com.uk.tsl.rfid.asciiprotocol.responders.ICommandResponseLifecycleDelegate;
import com.uk.tsl.rfid.findatag.R;
import com.uk.tsl.util.BackgroundExecutor;

import java.util.Timer;
import java.util.TimerTask;

/**
 * DeviceStatusModel monitors and provides the current status of the RFID Reader.
 *
 */
public class DeviceStatusModel extends ModelBase
{
	/**
	 * Indices 0 to 10 hold the images for 0% to 100% in 10% steps. The final entry is the generic
	 * image, which is used when the level is unknown or the reader is disconnected.
	 */
	private final static int[] mBatteryImageLookup = new int[] { 
		R.drawable.battery_00,
		R.drawable.battery_10,
		R.drawable.battery_20,
		R.drawable.battery_30,
		R.drawable.battery_40,
		R.drawable.battery_50,
		R.drawable.battery_60,
		R.drawable.battery_70,
		R.drawable.battery_80,
		R.drawable.battery_90,
		R.drawable.battery_100,
		R.drawable.battery
	};

	/**
	 * Event Notification code for Battery value change
	 */
	public static final int BATTERY_VALUE_CHANGED_NOTIFICATION = 200;
	/**
	 * Event Notification code for Version status change
	 */
	public static final int VERSION_STATUS_CHANGED_NOTIFICATION = 201;
	/**
	 * Event Notification code for Date status change
	 */
	public static final int DATE_STATUS_CHANGED_NOTIFICATION = 202;
	/**
	 * Event Notification code for the reader status update being complete
	 */
	public static final int STATUS_UPDATE_COMPLETE_NOTIFICATION = 203;

	// User and internal auto status update commands
	private BatteryStatusCommand mDisconnectedBatteryCommand = new BatteryStatusCommand();
	private BatteryStatusCommand mBatteryCommand;
	private VersionInformationCommand mDisconnectedVersionCommand = new VersionInformationCommand();
	private VersionInformationCommand mVersionCommand;
	private DateTimeCommand mDisconnectedDateTimeCommand = new DateTimeCommand();
	private DateTimeCommand mDateTimeCommand;


	private Timer mStatusUpdateTimer;
	private Runnable mUpdateStatusRunnable;
	private Runnable mUpdateBatteryStatusRunnable;
	private TimerTask mStatusUpdateTask;

	// The battery image resource Id
	private int mBatteryImageId = R.drawable.battery;
	
	/**
	 * The period of the battery level updates in milliseconds
	 */
	private long mStatusUpdatePeriod = 0;

	/**
	 * Posts an event on the notification handler
	 */
	private void postBatteryChangeNotification() {
		if (mHandler != null) {
			Message m = mHandler.obtainMessage(BATTERY_VALUE_CHANGED_NOTIFICATION);
			mHandler.sendMessage(m);
			// Each battery notification is followed by the update complete notification. Nothing
			// at all is posted while mHandler is null.
			postStatusUpdateCompleteNotification();
		}
	}
	
	/**
	 * Posts an event on the notification handler
	 */
	private void postVersionStatusChangeNotification() {
		if (mHandler != null) {
			Message m = mHandler.obtainMessage(VERSION_STATUS_CHANGED_NOTIFICATION);
			mHandler.sendMessage(m);
		}
	}
	
	/**
	 * Posts an event on the notification handler
	 */
	private void postDateTimeStatusChangeNotification() {
		if (mHandler != null) {
			Message m = mHandler.obtainMessage(DATE_STATUS_CHANGED_NOTIFICATION);
			mHandler.sendMessage(m);
		}
	}

	/**
	 * Posts an event on the notification handler
	 */
	private void postStatusUpdateCompleteNotification() {
		if (mHandler != null) {
			Message m = mHandler.obtainMessage(STATUS_UPDATE_COMPLETE_NOTIFICATION);
			mHandler.sendMessage(m);
		}
	}

	/**
	 * The current battery image Id
	 * @return the current battery image Id
	 */
	public int getBatteryImageId() {
		return mBatteryImageId;
	}

	/**
	 * The current battery level as a percentage
	 * @return  the current battery level as a percentage
	 */
	public int getBatteryLevel()
	{
		// mBatteryCommand is null until start() has run.
		return mBatteryCommand.getBatteryLevel();
	}
	
	/**
	 * The current {@link BatteryStatusCommand} or a version not connected to a reader
	 * 
	 * @return the {@link BatteryStatusCommand} for this reader
	 */
	public final BatteryStatusCommand getBatteryStatus() {
		// When disconnected, the getters return the commands built at construction, so callers
		// never see the null, not-yet-started commands.
		return getCommander().isConnected() ? mBatteryCommand : mDisconnectedBatteryCommand;
	}
	
	/**
	 * The width of the status update period in seconds.
	 * 
	 * @return the width of the status update period in seconds
	 */
	public final long getBatteryStatusUpdatePeriod() {
		// The period is stored in milliseconds and is 0 until a period has been set.
		return mStatusUpdatePeriod / 1000;
	}
	
	/**
	 * The current {@link DateTimeCommand} or a version not connected to a reader
	 * 
	 * @return the {@link DateTimeCommand} for this reader
	 */
	public final DateTimeCommand getDateTimeStatus() {
		return getCommander().isConnected() ? mDateTimeCommand : mDisconnectedDateTimeCommand;
	}
	
	/**
	 * The current {@link VersionInformationCommand} or a version not connected to a reader
	 * 
	 * @return the {@link VersionInformationCommand} for this reader
	 */
	public final VersionInformationCommand getVersionStatus() {
		return getCommander().isConnected() ? mVersionCommand : mDisconnectedVersionCommand;		
	}

	/**
	 * Schedules a single battery level update with the given delay.
	 * @param i the delay before the update in milliseconds
	 */
	public void postDelayedBatteryStatusUpdate(long i)
	{
		// This is valid only between start() and stop(). Before start() the timer is null, and a
		// cancelled Timer refuses new tasks.
		mStatusUpdateTimer.schedule(new TimerTask()
		{
			@Override
			public void run() {
				// The Timer thread only dispatches, and the command itself runs on the background
				// executor.
				BackgroundExecutor.getInstance().execute(mUpdateBatteryStatusRunnable);
			}			
		}, i);
	}
	
	/**
	 * Schedules a TimerTask to repeatedly update the battery level, if the period has been set to be greater than 0
	 * milliseconds. Any previously scheduled task is cancelled first. If mStatusUpdatePeriod is zero, nothing is done.
	 */
	private void scheduleBatteryUpdateTask()
	{
		// Before start() this does nothing, and start() schedules the stored period.
		if (mStatusUpdateTimer != null) {
			if (mStatusUpdatePeriod > 0) {
				// Cancelling the old task stops a period change from leaving two repeating updates
				// running.
				if (mStatusUpdateTask != null) {
					mStatusUpdateTask.cancel();
				}
				mStatusUpdateTask = new TimerTask() {
					@Override
					public void run() {
						BackgroundExecutor.getInstance().execute(mUpdateBatteryStatusRunnable);
					}
				};
				// The first update comes after 100 ms and then one follows every period.
				mStatusUpdateTimer.schedule(mStatusUpdateTask, 100, mStatusUpdatePeriod);
			}
		}
	}
	
	/**
	 * The width of the status update period in seconds. The minimum period is 10 seconds.
	 * 
	 * @param period the status update period in seconds
	 */
	public final void setBatteryStatusUpdatePeriod(long period) {
		// The period is given in seconds with a floor of 10, e.g. 5 gives 10000 ms and 30 gives
		// 30000 ms.
		mStatusUpdatePeriod = (period < 10 ? 10 : period) * 1000;
		scheduleBatteryUpdateTask();
	}

	public void start()
	{
		// New commands are created on each start(), so responders from a previous start must have
		// been removed by stop().
		mBatteryCommand = new BatteryStatusCommand();
		mBatteryCommand.setResponseLifecycleDelegate(new ICommandResponseLifecycleDelegate() {			
			@Override
			public void responseEnded() {
				// Convert the percentage value to an index in the lookup table
				if (mBatteryCommand.getBatteryLevel() == -1) {
					mBatteryImageId = R.drawable.battery;
				} else {
					// Rounds to the nearest 10%, e.g. 44% gives (44 + 5) / 10 = 4 (battery_40),
					// 45% gives 5 (battery_50) and 100% gives 10.
					int index = (mBatteryCommand.getBatteryLevel() + 5) / 10;
					mBatteryImageId = mBatteryImageLookup[index];
				}
				postBatteryChangeNotification();
			}

			@Override
			public void responseBegan() {
			}
		});

		// Create a Timer to provide battery status updates
		mStatusUpdateTimer = new Timer("Status Updates");
		
		// Create the Runnable that requests and updates the battery status in the background
		mUpdateBatteryStatusRunnable = new Runnable()
		{
			@Override
			public void run() {
				if (getCommander().isConnected())
				{
					// Get the current battery level to update the image
					getCommander().executeCommand(mBatteryCommand);
				} else {
					// With no reader, no command is sent, and the image is reset and listeners are
					// notified directly.
					mBatteryImageId = R.drawable.battery;
					postBatteryChangeNotification();
				}	
			}
		};
		
		// Schedule a battery level update if required
		scheduleBatteryUpdateTask();
		

		mVersionCommand = new VersionInformationCommand();
		mVersionCommand.setResponseLifecycleDelegate(new ICommandResponseLifecycleDelegate() {			
			@Override
			public void responseEnded() {
				postVersionStatusChangeNotification();
			}

			@Override
			public void responseBegan() {
			}
		});

		mDateTimeCommand = new DateTimeCommand();
		mDateTimeCommand.setResponseLifecycleDelegate(new ICommandResponseLifecycleDelegate() {			
			@Override
			public void responseEnded() {
				postDateTimeStatusChangeNotification();
			}

			@Override
			public void responseBegan() {
			}
		});

		mUpdateStatusRunnable = new Runnable() {
			@Override
			public void run() {
				if (getCommander().isConnected())
				{
					// The battery command runs last. Its responseEnded also posts
					// STATUS_UPDATE_COMPLETE_NOTIFICATION.
					getCommander().executeCommand(mVersionCommand);
					
					getCommander().executeCommand(mDateTimeCommand);
					
					getCommander().executeCommand(mBatteryCommand);
				} else {
					// Disconnected listeners still get all three notifications, plus the
					// completion one from the battery notification.
					mBatteryImageId = R.drawable.battery;
					postVersionStatusChangeNotification();
					postDateTimeStatusChangeNotification();
					postBatteryChangeNotification();
				}	
			}	
		};

		// Add the responders
		getCommander().addResponder(mVersionCommand);
		
		getCommander().addResponder(mDateTimeCommand);
		
		getCommander().addResponder(mBatteryCommand);
}

	public void stop() {
		// Cancels both repeating and one-shot updates. start() creates a fresh Timer.
		mStatusUpdateTimer.cancel();
				
		getCommander().removeResponder(mBatteryCommand);
		getCommander().removeResponder(mDateTimeCommand);
		getCommander().removeResponder(mVersionCommand);		
	}

	/**
	 * Executes a battery level update in a background task. If a battery level update period has not been set
	 * then this provides a single shot battery level update.
	 */
	public void updateBatteryStatus() 
	{
		BackgroundExecutor.getInstance().execute(mUpdateBatteryStatusRunnable);
	}
	/**
	 * Executes a status update in a background task.
	 */
	public void updateStatus() 
	{
		BackgroundExecutor.getInstance().execute(mUpdateStatusRunnable);
	}

}
