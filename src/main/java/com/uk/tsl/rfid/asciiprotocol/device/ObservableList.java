/*
 * Wraps an ArrayList with three observable events, so observers hear of items that are added,
 * removed or reported as modified. Changes made through add, remove and clearList notify with the
 * single item involved. setList, and direct changes to the list that list() returns, notify
 * nobody.
 */
package com.uk.tsl.rfid.asciiprotocol.device;

import app.util.Observable;

import java.util.ArrayList;

public class ObservableList<T> {

    private ArrayList<T> items = new ArrayList<T>();
    private Observable<T> added = new Observable<T>();
    private Observable<T> removed = new Observable<T>();
    private Observable<T> modified = new Observable<T>();

    public void add(T item) {
        items.add(item);
        added.setChanged();
        added.notifyObservers(item);
    }

    public Observable<T> addedEvent() {
        return added;
    }

    /**
     * Swaps in a new empty list before notifying, so observers that read list() during a removal
     * already see it empty; with notify false the items vanish silently.
     */
    public void clearList(boolean notify) {
        ArrayList<T> oldList = items;
        items = new ArrayList<T>();
        if (notify) {
            for (T item : oldList) {
                removed.setChanged();
                removed.notifyObservers(item);
            }
        }
    }

    public ArrayList<T> list() {
        return items;
    }

    public void modified(T item) {
        if (items.contains(item)) {
            modified.setChanged();
            modified.notifyObservers(item);
        }
    }

    public Observable<T> modifiedEvent() {
        return modified;
    }

    /**
     * Removal is announced even when the item was not in the list.
     */
    public void remove(T item) {
        items.remove(item);
        removed.setChanged();
        removed.notifyObservers(item);
    }

    public Observable<T> removedEvent() {
        return removed;
    }

    public void setList(ArrayList<T> newList) {
        items = newList;
    }


}
