/*
 * EditText that gives an ImeBackListener its current text when the back key is released, checked
 * in onKeyPreIme so the listener hears it before the input method handles the key.
 */
package com.uk.tsl.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

/**
 * Extension of an EditText that reports the back key being released
 * before it reaches the soft keyboard.
 */
public class EditTextBackEvent extends EditText {


    private ImeBackListener imeBackListener;

    public EditTextBackEvent(Context context) {
        super(context);
    }

    public EditTextBackEvent(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EditTextBackEvent(Context context, AttributeSet attrs, int defStyle) {
        super(context,attrs,defStyle);
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {

        // Only ACTION_UP is checked, so one press gives one callback.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK  && event.getAction() == KeyEvent.ACTION_UP ) {

            if (imeBackListener != null) {
                imeBackListener.onImeBack(this, getText().toString());
            }

        }

        // The listener cannot consume the key; the superclass result is returned as if none were
        // set.
        return super.onKeyPreIme(keyCode,event);
    }

    public void setOnEditTextImeBackListener(ImeBackListener imeBackListener ) {
        this.imeBackListener = imeBackListener;
    }
}
