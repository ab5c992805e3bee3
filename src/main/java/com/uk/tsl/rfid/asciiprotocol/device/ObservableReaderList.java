/*
 * Holds the known Reader objects and raises added, removed and updated events for them, mirroring
 * ObservableList but fixed to Reader. Only add, remove, clearList with notify set, and updated for
 * a listed reader raise events; setList replaces the list silently.
 */
package com.uk.tsl.rfid.asciiprotocol.device;

import app.util.Observable;

import java.util.ArrayList;

public class ObservableReaderList {

    private ArrayList<Reader> readers = new ArrayList<Reader>();
    private Observable<Reader> readerAdded = new Observable<Reader>();
    private Observable<Reader> readerRemoved = new Observable<Reader>();
    private Observable<Reader> readerUpdated = new Observable<Reader>();

    public void add(Reader reader) {
        readers.add(reader);
        readerAdded.setChanged();
        readerAdded.notifyObservers(reader);
    }

    /**
     * Replaces the list first, so removal observers already see an empty list() while each old
     * reader is announced.
     */
    public void clearList(boolean notify) {
        ArrayList<Reader> oldReaders = readers;
        readers = new ArrayList<Reader>();
        if (notify) {
            for (Reader reader : oldReaders) {
                readerRemoved.setChanged();
                readerRemoved.notifyObservers(reader);
            }
        }
    }

    public ArrayList<Reader> list() {
        return readers;
    }

    public Observable<Reader> readerAddedEvent() {
        return readerAdded;
    }

    public Observable<Reader> readerRemovedEvent() {
        return readerRemoved;
    }

    public Observable<Reader> readerUpdatedEvent() {
        return readerUpdated;
    }

    /**
     * Unlike add, observers are told before the reader leaves the list, so during the callback it
     * still appears in list().
     */
    public void remove(Reader reader) {
        readerRemoved.setChanged();
        readerRemoved.notifyObservers(reader);
        readers.remove(reader);
    }

    public void setList(ArrayList<Reader> newReaders) {
        readers = newReaders;
	}

	/**
	 * Readers not in the list are ignored, so an update event names a reader that is listed at
	 * that moment.
	 */
	public void updated(Reader reader) {
		if (readers.contains(reader)) {
			readerUpdated.setChanged();
			readerUpdated.notifyObservers(reader);
		}
		
	}
}
