/*
 * Stores an int preference chosen with a SeekBar, working in offsets from the minimum because the
 * bar counts from zero. The constructor reads min and max from the raw Android attributes.
 * onGetDefaultValue and onSetInitialValue load or store the starting value, clamped into range.
 * onBindView sets up the bar each time a view is bound. The listener methods update the shown
 * number on every move but store the value only through syncValue, which runs when a drag ends or
 * when the progress changes without a drag.
 */
package de.cylabex.custompreferences;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * A preference that stores an int chosen with a seek bar. The range comes from the android:min
 * (default 0) and android:max (default 100) attributes; the value is shown beside the bar.
 *
 * Layout {@link LayoutResources#seekbar_pref}: android:id/title, android:id/summary, the SeekBar
 * {@link ResourceIds#seekBar} and the value TextView {@link ResourceIds#seek_bar_widget_id}.
 */
public class SeekBarPreference extends Preference implements SeekBar.OnSeekBarChangeListener {

    /**
     * Namespace under which the android:min and android:max attributes are read from the
     * AttributeSet.
     */
    private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

    private int mMin;
    private int mMax;
    private int mValue;
    /**
     * Set between onStartTrackingTouch and onStopTrackingTouch; while it is set, progress changes
     * only refresh the shown number.
     */
    private boolean mTrackingTouch;
    private TextView mValueTextView;

    public SeekBarPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        mMax = attrs.getAttributeIntValue(ANDROID_NS, "max", 100);
        mMin = attrs.getAttributeIntValue(ANDROID_NS, "min", 0);
        // Starting at the minimum gives getPersistedInt an in-range fallback when nothing has been
        // stored yet.
        mValue = mMin;

        setLayoutResource(LayoutResources.seekbar_pref);
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // A default attribute that cannot be read as an int falls back to the minimum.
        return a.getInt(index, mMin);
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        if (restorePersistedValue) {
            // The stored value is clamped, so it always fits the current range: with min 10 and
            // max 50, a stored 80 becomes 50.
            mValue = clamp(getPersistedInt(mValue));
        } else {
            // A new default is stored at once, so getInt finds it
            mValue = clamp((Integer) defaultValue);
            persistInt(mValue);
        }
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);

        SeekBar seekBar = view.findViewById(ResourceIds.seekBar);
        mValueTextView = view.findViewById(ResourceIds.seek_bar_widget_id);

        // No listener while the bar is set up: a recycled view may still report to another preference
        seekBar.setOnSeekBarChangeListener(null);
        // The bar counts from zero, so it shows the value less the minimum
        seekBar.setMax(mMax - mMin);
        seekBar.setProgress(mValue - mMin);
        seekBar.setOnSeekBarChangeListener(this);

        mValueTextView.setText(String.valueOf(mValue));
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // The text view is null until the first onBindView, and moves can be reported before it
        // exists.
        if (mValueTextView != null) {
            mValueTextView.setText(String.valueOf(progress + mMin));
        }
        // While the bar is dragged the value is stored when the drag ends
        if (!mTrackingTouch) {
            syncValue(seekBar);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        mTrackingTouch = true;
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        mTrackingTouch = false;
        syncValue(seekBar);
    }

    /**
     * Stores the bar's value if the change listener accepts it; otherwise the bar goes back.
     */
    private void syncValue(SeekBar seekBar) {
        // For example, min 10 and progress 25 give 35.
        int newValue = seekBar.getProgress() + mMin;
        if (newValue != mValue) {
            if (callChangeListener(newValue)) {
                mValue = newValue;
                persistInt(mValue);
            } else {
                // Rejected: the bar moves back to the stored value. That setProgress reports a
                // change again, but newValue then equals mValue, so nothing more happens.
                seekBar.setProgress(mValue - mMin);
            }
        }
    }

    private int clamp(int value) {
        // For example, with range 10..50, 5 gives 10, 60 gives 50 and 30 stays 30.
        return value < mMin ? mMin : (value > mMax ? mMax : value);
    }
}
