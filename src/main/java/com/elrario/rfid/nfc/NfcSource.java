package com.elrario.rfid.nfc;

import android.content.Intent;

import app.util.Observable;

/**
 * Source of NFC tag events for an activity.
 */
public interface NfcSource {

	/*
	 * Observable publishing tag information read from NFC records
	 */
	public Observable<TagInfo> getObservable();

	public void handleIntent(Intent intent);
	
	public boolean isAvailable();
	
	public boolean isEnabled();
}
