package com.uk.tsl.util;

import android.content.Context;
import android.os.Handler;
import android.widget.Toast;

/**
 * A class that encapsulated toasting a message in an Activity
 */
public class ToastHelper {



    /**
     * Shows a toast message
     * @param parent    the context
     * @param message   the message to show
     * @param duration the display duration in milliseconds
     */
    public static void showToast(Context parent, String message, int duration){
        // Shown with LENGTH_LONG, then cancelled after duration milliseconds. new Handler() binds
        // to the calling thread's Looper, so this must be called from a thread that has one.
        final Toast toast = Toast.makeText(parent,message,Toast.LENGTH_LONG);
        toast.show();
        new Handler().postDelayed(new Runnable() {
            public void run() {
                toast.cancel();
            }
        }, duration);
    }
}
