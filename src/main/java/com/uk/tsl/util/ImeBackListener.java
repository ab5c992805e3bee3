package com.uk.tsl.util;

/**
 * Interface used by {@link com.uk.tsl.util.EditTextBackEvent}
 */
public interface ImeBackListener {
    /**
     * Called when Back is released while the field has focus, with the field's current text.
     */
    public abstract void onImeBack(EditTextBackEvent ctrl, String text);
}
