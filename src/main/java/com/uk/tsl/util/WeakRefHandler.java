/*
 * Handler that holds its target only through a weak reference, so queued messages do not keep it
 * reachable; messages arriving after the target is collected are dropped, the rest reach the
 * subclass with the target.
 */
package com.uk.tsl.util;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

public abstract class WeakRefHandler<T> extends Handler {
    private final WeakReference<T> weakRef;

    public WeakRefHandler(T ref)
    {
        weakRef = new WeakReference<T>(ref);
    }


    /* (non-Javadoc)
         * @see android.os.Handler#handleMessage(android.os.Message)
         */
    @Override
    public final void handleMessage(Message msg) {
        T obj = weakRef.get();
        if (obj != null) {
            handleMessage(msg, obj);
        }
    }

    public abstract void handleMessage(Message msg, T obj);
}
