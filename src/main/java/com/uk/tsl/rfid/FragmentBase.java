/*
 * Forwards local broadcasts of one commander-state action to onCommanderMessageReceived, which is
 * empty here so subclasses override it. The receiver is registered in onResume and unregistered in
 * onPause, so messages arrive only while the fragment is resumed.
 */
package com.uk.tsl.rfid;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class FragmentBase 
	extends Fragment
{
	private static final boolean D = false;
	
	private static final String TAG = "FragmentBase";

	/**
	 * Receiver for broadcast Intent messages
	 */
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive( Context context, Intent intent )
		{
			onCommanderMessageReceived( context, intent);
		}
	};

	/**
	 * Handler of Commander Messages
	 * @param context
	 * @param intent
	 */
	public void onCommanderMessageReceived( Context context, Intent intent )
	{
	}

	@Override
	public synchronized void onPause()
	{
		super.onPause();
		
		// Balances the registration in onResume; without it a paused fragment would keep receiving
		// messages.
		LocalBroadcastManager.getInstance( getActivity() ).unregisterReceiver( mMessageReceiver );
	}

	@Override
	public synchronized void onResume()
	{
		super.onResume();
		
		// The filter matches only this action string, so other local broadcasts never reach the
		// handler.
		LocalBroadcastManager.getInstance( getActivity() ).registerReceiver( mMessageReceiver, new IntentFilter("TSLAsciiCommanderStateChangedNotification") );
	}
	
}
