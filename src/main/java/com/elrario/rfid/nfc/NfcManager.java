/*
 * Connects an activity to NFC foreground dispatch and turns discovered NDEF messages into TagInfo
 * notifications. The constructor registers with the lifecycle, builds the record handlers and an
 * intent filter from their MIME types. Resume and pause switch dispatch on and off. handleIntent
 * passes records to matching handlers, whose callback publishes each TagInfo through the shared
 * Observable.
 */
package com.elrario.rfid.nfc;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Parcelable;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import app.util.Observable;

import com.elrario.rfid.nfc.handler.BluetoothOobRecordHandler;
import com.elrario.rfid.nfc.handler.NdefRecordHandler;
import com.elrario.rfid.nfc.handler.RecordCallback;

import java.util.ArrayList;
import java.util.List;

public class NfcManager implements NfcSource,LifecycleObserver {
	
	private NfcAdapter adapter;
	
	private Lifecycle lifecycle;
	private Activity activity;
	Observable<TagInfo> observable = new Observable<TagInfo>();

	private IntentFilter[] intentFilters;
	private PendingIntent pendingIntent;
	
	private List<NdefRecordHandler> handlers;
	
	@Override
	public boolean isEnabled() {
		// A null adapter means the device offers no NFC, so both this and isAvailable return
		// false.
		return adapter != null && adapter.isEnabled();
	}
	
	@Override
	public boolean isAvailable() {
		return adapter != null;
	}
	
	/*
	 * Instantiate with the owning activity 
	 * and its lifecycle 
	 */
	public NfcManager(Activity activity, Lifecycle lifecycle){
		
		this.activity = activity;
		this.lifecycle = lifecycle;
		
		this.lifecycle.addObserver(this);
		
		adapter = NfcAdapter.getDefaultAdapter(activity);
		handlers = new ArrayList<NdefRecordHandler>();
		
		handlers.add(new BluetoothOobRecordHandler(new RecordCallback<TagInfo>() {
			
			@Override
			public void accept(TagInfo tagInfo) {

				// setChanged must come first, because notifyObservers returns without notifying
				// anyone while the changed flag is unset.
				getObservable().setChanged();
				getObservable().notifyObservers(tagInfo);
			}
		}));
		
		IntentFilter ndef = new IntentFilter(
				NfcAdapter.ACTION_NDEF_DISCOVERED);
		
		// One filter carries every handler's MIME type, so a single NDEF_DISCOVERED filter matches
		// any of them; an invalid type aborts construction with a RuntimeException.
		for(NdefRecordHandler handler : handlers){
			
			try{
				ndef.addDataType(handler.getMimeType());
			}
		    catch (IntentFilter.MalformedMimeTypeException e){
		      throw new RuntimeException("fail", e);
		    }
		}
		
		
		intentFilters = new IntentFilter[] { ndef };
		// SINGLE_TOP delivers a dispatched tag to the activity instance already on top instead of
		// starting a new one.
		pendingIntent = PendingIntent.getActivity(
				activity,
				0,
				new Intent(activity, activity.getClass())
						.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
				0);
	}
	
	/*
	 * Disable NFC while paused
	 */
	@OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
	public void OnPause(){
		if(adapter != null){
			adapter.disableForegroundDispatch(activity);	
		}
	}

	/*
	 * Enable NFC while resumed
	 */
	@OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
	public void OnResume(){
		if(adapter != null){
			// With null tech lists, matching rests on the NDEF filter alone.
			adapter.enableForegroundDispatch(activity, pendingIntent,
				intentFilters, null);
		}
	}
	
	@Override
	public void handleIntent(Intent intent) {
		
		String action = intent.getAction();
		if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action)) {
			
			  Parcelable[] rawMessages =
			      intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);

			  if (rawMessages != null) {
				  
				  NdefMessage[] messages = new NdefMessage[rawMessages.length];
				  for (int i = 0; i < rawMessages.length; i++) {
				      messages[i] = (NdefMessage) rawMessages[i];
				  }
				  
				  // Process the messages array
	
				  if(messages.length > 0){
					  
					  // Only the first NDEF message is read, and a record goes to every handler
					  // that matches it, not just the first.
					  for(NdefRecord record : messages[0].getRecords()){
						  
						  for(NdefRecordHandler handler : handlers){
							  if(handler.matches(record)){
								  handler.handleRecord(record);
							  }
						  }
					  }
				  }
			  }
		}
	}
	
	@Override
	public Observable<TagInfo> getObservable(){
		return observable;
	} 
}
