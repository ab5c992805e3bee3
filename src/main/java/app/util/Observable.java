package app.util;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Class for control publication and notification of asynchronous events
 * 
 * Synchronized, with 'changed' initialized to false, and iterating over a copy of 'observers'
 * while notifying
 *
 * @param <T> type of the published value
 */
public class Observable<T> {

    /**
     * Guarded by the observers monitor together with the collection.
     */
    private boolean changed = false;

    /**
     * The registered observers. Its monitor guards both the collection and 'changed'.
     */
    private final Collection<Observer<? super T>> observers = new ArrayList<Observer<? super T>>();

    public void clearObservers(){

    	synchronized (observers) {
            observers.clear();
		}
    }

    /**
     * Adds an observer. Has no effect if the observer is already observing
     */
    public void addObserver(Observer<? super T> o) {
    	synchronized (observers) {
	    	// Duplicates are skipped, so each observer is notified at most once per notification.
	    	if (!observers.contains(o))
		        observers.add(o);
	    }
    }

    /**
     * If 'changed' is set, notifies the observers and resets the changed flag to false.
     * The flag is checked and reset while holding the lock on 'observers' so that another thread
     * calling notifyObservers cannot cause observers to be notified for the same notification.
     */
    public void notifyObservers(T arg) {
    	
    	// Observers are called on a copy outside the lock. They may add or remove observers, or
    	// notify again, without deadlocking or disturbing the iteration.
    	ArrayList<Observer<? super T>> copy;
        synchronized (observers) {
        	
        	if(!this.changed) {
        		return;
        	}
        	
        	copy = new ArrayList<Observer<? super T>>(observers);
        	// Reset before delivery, so a concurrent call returns without a duplicate
        	// notification.
        	this.changed = false;
        }
        
		for(Observer<? super T> o : copy)
		{
			o.update(this, arg);
		}
    }

    /**
     * Return the number of Observers
     */
    public int countObservers() {
    	synchronized (observers) {
    		return observers.size();
    	}
    }

    /**
     * Delete an observer
     */
    public void deleteObserver(Observer<? super T> o) {
    	synchronized (observers) {
    		observers.remove(o);
    	}
    }

    /**
     * Sets changed to true. This method is synchronized on 'observers' to avoid inconsistent
     * state or visibility problems.
     */
    public void setChanged() {
    	synchronized (observers) {
        	this.changed = true;
		}
    }


    /**
     * A callback interface for observing events. 'update' is called whenever the Observable
     * objects notifies observers.
     */
    public interface Observer<U> {
        void update(Observable<? extends U> o, U arg);
    }
}
