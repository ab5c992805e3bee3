/*
 * Presents the tag-finder settings in one of two layouts. Small screens and pre-Honeycomb devices
 * get a single scrolling list. Large screens get headers with one PreferenceFragment per group.
 * Each update routine has an activity variant and a fragment variant, and both keep dependent
 * preferences' enabled state, summaries and validity colouring in step with the stored values.
 * Between onResume and onPause the activity listens for SharedPreferences changes and routes each
 * changed key to the matching update through sCurrentFragment. Each fragment's onCreate sets
 * sCurrentFragment and the activity's onCreate clears it. Reset presets are written only after a
 * confirmation dialog, then the activity finishes and can reopen itself. The auto-config screen is
 * started for a result, and its outcome refreshes the encoding settings.
 */
package com.uk.tsl.rfid.tagfinder;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.MenuItem;
import android.view.Surface;

import com.uk.tsl.barcode.BarcodeScannerManager;
import com.uk.tsl.rfid.findatag.R;
import com.uk.tsl.rfid.tagfinder.findmodel.EncodingType;
import com.uk.tsl.rfid.tagfinder.findmodel.TargetIdentifiers.AbstractGs1TargetIdentifier;

import java.util.ArrayList;
import java.util.List;

/**
 * A {@link PreferenceActivity} that presents a set of application settings. On
 * handset devices, settings are presented as a single list. On tablets,
 * settings are split by category, with category headers shown to the left of
 * the list of settings.
 */
public class SettingsActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener
{
    private static final boolean D = false;
    
    /**
     * Each key must match the key attribute in the preference XML, because findPreference and the
     * SharedPreferences reads look preferences up by these exact strings.
     */
    public static final String PREF_KEY_IDENTIFIER_TYPE = "identifier_type_v1.3";
    public static final String PREF_KEY_GS1_COMPANY_PREFIX = "pref_key_gs1_company_prefix";
    public static final String PREF_KEY_AUTO_CONFIG_TAG_ENCODING = "pref_key_auto_config_tag_encoding";

    public static final String PREF_KEY_EPC_FILTER = "pref_key_epc_filter";

    /**
     * Determines whether to always show the simplified settings UI, where settings are presented in a single list. When false, settings are shown as a master/detail two-pane view on
     * tablets. When true, a single pane is shown on tablets.
     */
    private static final boolean ALWAYS_SIMPLE_PREFS = false;
 
    public static final String PREF_KEY_SEARCH_TYPE = "pref_key_search_type";
    
    // *** General ***

    public static final String PREF_KEY_STATUS_REFRESH_PERIOD = "status_refresh_period";

    public static final String PREF_KEY_USE_HOST_BARCODE = "pref_key_use_host_barcode";

    public static final String PREF_KEY_RECONNECT_READER = "pref_key_reconnect_reader";

    public static final String PREF_KEY_RETAIN_READER = "pref_key_retain_reader";

    
    public SettingsActivity()
    {
    }
    

    // *** end of General ***
    

    static final int REQUEST_AUTO_CONFIG = 1;

    /**
     * A preference value change listener that updates the preference's summary to reflect its new value. This is also called with the current value to populate each preference's initial
     * summary.
     */
    private static Preference.OnPreferenceChangeListener sBindPreferenceSummaryToValueListener = new Preference.OnPreferenceChangeListener() 
    {
        // Called by the framework when the user edits a value, and directly by
        // bindPreferenceSummaryToValue, updateFilterTypes and onActivityResult with the stored
        // value, so a summary can be refreshed without any change. Returning true lets the
        // framework store the new value.
        @Override
        public boolean onPreferenceChange(final Preference preference, Object value)
        {
            String stringValue = value.toString();
            CharSequence summary = stringValue;

            if( preference instanceof ListPreference)
            {
                // The displayed value is the entry that corresponds to the values selected.
                // Need to do this as the values are language independent and may differ from English
                ListPreference listPreference = (ListPreference)preference;
                // A list's stored values may differ from its shown entries, so the value is mapped
                // to its entry by index. With values [a,b] and entries [A,B], value b gives index
                // 1 and summary B. A value not in the list gives -1, and the summary is cleared to
                // null.
                int index = listPreference.findIndexOfValue(stringValue);
                summary = (index >= 0) ? listPreference.getEntries()[index] : null;
            }
            preference.setSummary(summary);

            return true;
        }
    };
    
    /**
     * A preference keeps only one change listener, so this one replaces the summary listener on
     * the GS1 company prefix and calls it first to keep the summary current. An invalid prefix
     * only raises a warning dialog. Returning true still stores the value, and the validity
     * colouring follows when the change notification reaches updateEncodingDependencies.
     */
    private static Preference.OnPreferenceChangeListener sPrefixValidator = new Preference.OnPreferenceChangeListener() 
    {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue)
        {
            sBindPreferenceSummaryToValueListener.onPreferenceChange(preference, newValue);
            if( !AbstractGs1TargetIdentifier.isGs1CompanyPrefixValid(newValue.toString()))
            {
                new AlertDialog.Builder(preference.getContext()).setTitle(preference.getContext().getString(R.string.pref_error_dialog_title_gs1_company_prefix))
                        .setMessage(preference.getContext().getString(R.string.pref_error_gs1_company_prefix)).setPositiveButton(android.R.string.yes, null)
                        .setIcon(android.R.drawable.ic_dialog_alert).show();
            }
            
            return true;
        }
    };
    
    /**
     * Attaches the summary listener and runs it once with the stored value, so the summary is
     * right before any edit. The value is read with getString and an empty default, so this suits
     * only preferences stored as strings. An unset value gives an empty summary, or none for a
     * list.
     */
    private static void bindPreferenceSummaryToValue(Preference preference)
    {
        // Set the listener to watch for value changes.
        preference.setOnPreferenceChangeListener(sBindPreferenceSummaryToValueListener);

        // Trigger the listener immediately with the preference's
        // current value.
        sBindPreferenceSummaryToValueListener.onPreferenceChange(preference,
                PreferenceManager.getDefaultSharedPreferences(preference.getContext()).getString(preference.getKey(), ""));
    }
    
    /**
     * Both the positive and the neutral button get the same listener, which tells them apart by
     * its which argument. Cancel and back dismiss the dialog and do nothing else, so the stored
     * settings are rewritten only after one of the two apply buttons. The title text comes from
     * the tapped reset item's title.
     */
    private static void confirmReset(Context owner, String title, DialogInterface.OnClickListener onClickListener)
    {
        AlertDialog.Builder confirmReset = new AlertDialog.Builder(owner);
        confirmReset.setTitle("Apply default " + title + " settings?");
        confirmReset.setMessage("This will modify the existing settings.");
        confirmReset.setPositiveButton("Apply & Close Settings", onClickListener);
        confirmReset.setNeutralButton("Apply", onClickListener);
        confirmReset.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
            }
            
        });
        confirmReset.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
            
            @Override
            public void onCancel(DialogInterface dialog)
            {
            }
        });
        
        confirmReset.create().show();
    }

    
    /**
     * Uses the stored text of the preference, not a value passed to a change listener. Callers
     * reach this after the value is stored, through onSharedPreferenceChanged, so the text is
     * current. An enabled preference gets its whole text coloured with text_value or text_invalid.
     * A disabled one gets plain text with no colour span.
     */
    private static void setSummaryValidityColor(Preference preference, boolean isValid)
    {
        String summary = PreferenceManager.getDefaultSharedPreferences(preference.getContext()).getString(preference.getKey(), "");

        if( preference.isEnabled())
        {
            Spannable spannable = new SpannableString(summary);
            int color = preference.getContext().getResources().getColor( isValid == true? R.color.text_value: R.color.text_invalid);
            spannable.setSpan(new ForegroundColorSpan(color), 0, spannable.length(), 0);
            preference.setSummary(spannable);
        }
        else
        {
            preference.setSummary(summary);
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void setupActionBar()
    {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Keep the screen in its current orientation while the settings are shown
        int orientation = getResources().getConfiguration().orientation;
        // Locks to the current orientation, including the reversed variants. Portrait at rotation
        // 90 or 180 locks to reverse portrait; any other rotation gives portrait. Landscape at
        // rotation 0 or 90 locks to landscape; any other rotation gives reverse landscape. For
        // example, landscape at ROTATION_270 gives reverse landscape. Before Froyo the rotation is
        // not read and the plain orientation is requested. Any other orientation value leaves the
        // request unchanged.
        if( orientation == Configuration.ORIENTATION_PORTRAIT)
        {
            if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
            {
                int rotation = getWindowManager().getDefaultDisplay().getRotation();
                if( rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_180)
                {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                }
                else
                {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }
            }
            else
            {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }
        else if( orientation == Configuration.ORIENTATION_LANDSCAPE)
        {
            if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
            {
                int rotation = getWindowManager().getDefaultDisplay().getRotation();
                if( rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_90)
                {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                }
                else
                {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                }
            }
            else
            {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
        }

        // The field is static and outlives any one activity, so a fragment left from an earlier
        // instance is dropped here. In the single-list layout no fragment sets it again, and every
        // update then targets this activity's own preferences.
        sCurrentFragment = null;
        setupActionBar();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        // The list is built after onCreate completes. The dependency updates run only in the
        // simple layout, because only then do this activity's findPreference calls reach the
        // preferences. In the two-pane layout each fragment runs its own updates in its onCreate.
        super.onPostCreate(savedInstanceState);

        setupSimplePreferencesScreen();
        if( isSimplePreferences(this))
        {
            updateEncodingDependencies();
            updateDetectionThresholdDependencies();
            updatePowerRampingDependencies();
            validatePowerRampingLevels();
            updateHostBarcodeSupport();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows the simplified settings UI if the device configuration if the
     * device configuration dictates that a simplified, single-pane UI should be
     * shown.
     */
    @SuppressWarnings("deprecation")
    private void setupSimplePreferencesScreen()
    {
        if( !isSimplePreferences(this))
        {
            return;
        }

        // In the simplified UI, fragments are not used at all and we instead
        // use the older PreferenceActivity APIs.

    	// Add 'encoding' preferences.
        addPreferencesFromResource(R.xml.pref_encoding_header);
        addPreferencesFromResource(R.xml.pref_encoding);

        // Bind the summaries of EditText/List/Dialog/Ringtone preferences to
        // their values. When their values change, their summaries are updated
        // to reflect the new value, per the Android Design guidelines.
        ((ListPreference)findPreference(PREF_KEY_IDENTIFIER_TYPE)).setEntryValues(EncodingType.getDescriptions());
        // The entry values become the encoding descriptions, so the stored identifier type is a
        // description string. updateEncodingDependencies and updateFilterTypes compare the stored
        // value against these descriptions.
        bindPreferenceSummaryToValue(findPreference(PREF_KEY_IDENTIFIER_TYPE));
        bindPreferenceSummaryToValue(findPreference(PREF_KEY_GS1_COMPANY_PREFIX));
        bindPreferenceSummaryToValue(findPreference(PREF_KEY_EPC_FILTER));
        
        // This must come after bindPreferenceSummaryToValue. It replaces the listener bound there,
        // and sPrefixValidator calls the summary listener itself, so summaries keep updating.
        Preference validatingPrefix = findPreference(PREF_KEY_GS1_COMPANY_PREFIX);
        validatingPrefix.setOnPreferenceChangeListener(sPrefixValidator);

        final SettingsActivity currentActivity = this; 
        Preference preferenceAuto = findPreference(PREF_KEY_AUTO_CONFIG_TAG_ENCODING);
        // Tapping the auto-config item starts AutoConfigActivity for a result, and
        // onActivityResult matches its REQUEST_AUTO_CONFIG code. Returning true marks the click as
        // handled.
        preferenceAuto.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
        {
            @Override
            public boolean onPreferenceClick(Preference preference)
            {
                Intent autoconfigIntent = new Intent(currentActivity.getApplicationContext(), AutoConfigActivity.class);
                SettingsActivity.this.startActivityForResult(autoconfigIntent, REQUEST_AUTO_CONFIG);
                return true;
            }
            
        });

        // Add 'configuration' preferences.
        addPreferencesFromResource(R.xml.pref_configuration_header);
        addPreferencesFromResource(R.xml.pref_configuration);
        // addResetHandlers looks up the reset items by key, so it must follow the inflation of the
        // configuration XML that adds them.
        addResetHandlers();
        
        // Add 'audio' preferences.
        addPreferencesFromResource(R.xml.pref_audio_header);
        addPreferencesFromResource(R.xml.pref_audio);

        // Add 'display' preferences.
        addPreferencesFromResource(R.xml.pref_display_header);
        addPreferencesFromResource(R.xml.pref_display);

        // Add 'Detection Threshold' preferences.
        addPreferencesFromResource(R.xml.pref_detection_threshold_header);
        addPreferencesFromResource(R.xml.pref_detection_threshold);

        // Add 'Power Ramping' preferences.
        addPreferencesFromResource(R.xml.pref_power_ramp_header);
        addPreferencesFromResource(R.xml.pref_power_ramp);

        // Add 'general' preferences.
        addPreferencesFromResource(R.xml.pref_general_header);
        addPreferencesFromResource(R.xml.pref_general);
        // Host barcode support in the general group is checked separately, by
        // updateHostBarcodeSupport from onPostCreate.
        bindPreferenceSummaryToValue(findPreference(PREF_KEY_STATUS_REFRESH_PERIOD));
    }

    /**
     * Derives the enabled state of the GS1 prefix and EPC filter from the stored identifier type,
     * which defaults to the HEX description when unset. The prefix summary is then recoloured by
     * validity and the filter titles are swapped to suit the encoding.
     */
    private void updateEncodingDependencies()
    {
        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        String encodingSelection = sharedPreferences.getString(PREF_KEY_IDENTIFIER_TYPE, EncodingType.HEX.getDescription());

        // Disabled for HEX or ASCII, enabled for any other type; for example, an SGTIN_96
        // selection enables both preferences.
        boolean enabled = !(encodingSelection.equals(EncodingType.HEX.getDescription()) ||
                encodingSelection.equals(EncodingType.ASCII.getDescription()));

        Preference prefix = findPreference(PREF_KEY_GS1_COMPANY_PREFIX);
        prefix.setEnabled(enabled);
        // Validity is checked even while the prefix is disabled, but setSummaryValidityColor shows
        // a disabled summary without colour.
        boolean prefixIsValid = AbstractGs1TargetIdentifier.isGs1CompanyPrefixValid( sharedPreferences.getString(PREF_KEY_GS1_COMPANY_PREFIX, ""));
        setSummaryValidityColor(prefix, prefixIsValid);
        findPreference(PREF_KEY_EPC_FILTER).setEnabled(enabled);
        
        ListPreference filterPicker = (ListPreference)findPreference(PREF_KEY_EPC_FILTER);
        updateFilterTypes(getResources(), filterPicker, encodingSelection);
    }
    
    /**
     * Same steps as the activity variant, but preferences are resolved through the fragment for
     * the two-pane layout. The fragment passed in must hold the encoding preferences. The encoding
     * fragment's onCreate calls this, and so do change and auto-config updates while that fragment
     * is current.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private static void updateEncodingDependencies(PreferenceFragment fragment)
    {
        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(fragment.getActivity());

        String encodingSelection = sharedPreferences.getString(PREF_KEY_IDENTIFIER_TYPE, EncodingType.HEX.getDescription());

        boolean enabled = !(encodingSelection.equals(EncodingType.HEX.getDescription()) ||
                encodingSelection.equals(EncodingType.ASCII.getDescription()));

        Preference prefix = fragment.findPreference(PREF_KEY_GS1_COMPANY_PREFIX);
        prefix.setEnabled(enabled);
        boolean prefixIsValid = AbstractGs1TargetIdentifier.isGs1CompanyPrefixValid( sharedPreferences.getString(PREF_KEY_GS1_COMPANY_PREFIX, ""));
        setSummaryValidityColor(prefix, prefixIsValid);
        fragment.findPreference(PREF_KEY_EPC_FILTER).setEnabled(enabled);
        
        ListPreference filterPicker = (ListPreference)fragment.findPreference(PREF_KEY_EPC_FILTER);
        updateFilterTypes(fragment.getResources(), filterPicker, encodingSelection);
    }
    
    /**
     * SGTIN_96 and GRAI_96 descriptions each get their own title array, and any other encoding
     * gets the generic array. Only the entries change, not the entry values. The summary listener
     * is therefore rerun with the stored value, so it shows the title at that value's index in the
     * new array.
     */
    private static void updateFilterTypes( Resources res, ListPreference filterPicker, String encodingSelection)
    {
        if( encodingSelection.equals(EncodingType.SGTIN_96.getDescription()))
        {
            filterPicker.setEntries(res.getStringArray(R.array.pref_epc_filter_sgtin_titles));
        }
        else if( encodingSelection.equals(EncodingType.GRAI_96.getDescription()))
        {
            filterPicker.setEntries(res.getStringArray(R.array.pref_epc_filter_grai_titles));
        }
        else
        {
            filterPicker.setEntries(res.getStringArray(R.array.pref_epc_filter_titles));
        }
        
        sBindPreferenceSummaryToValueListener.onPreferenceChange(filterPicker, PreferenceManager.getDefaultSharedPreferences(filterPicker.getContext()).getString(filterPicker.getKey(), ""));
    }
    
    /**
     * The level and the lower-threshold switch follow the main switch, and the lower level needs
     * both switches on. Example: main on and lower off enables the level and the lower switch but
     * leaves the lower level disabled. Unset switches read as false, which disables all three.
     */
    private void updateDetectionThresholdDependencies()
    {
        SharedPreferences preferenceManager = PreferenceManager.getDefaultSharedPreferences(this);
        final boolean detectionThresholdEnabled = preferenceManager.getBoolean("pref_key_threshold_enabled", false);
        final boolean lowerThresholdEnabled = preferenceManager.getBoolean("pref_key_threshold_lower_enabled", false);
        
        findPreference("pref_key_threshold_level").setEnabled( detectionThresholdEnabled);
        findPreference("pref_key_threshold_lower_enabled").setEnabled( detectionThresholdEnabled);
        findPreference("pref_key_threshold_lower_level").setEnabled( detectionThresholdEnabled && lowerThresholdEnabled);
    }
    
    /**
     * Fragment variant, used while the detection threshold fragment is current. That fragment must
     * contain all three dependent preferences.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private static void updateDetectionThresholdDependencies(PreferenceFragment fragment)
    {
        SharedPreferences preferenceManager = PreferenceManager.getDefaultSharedPreferences(fragment.getActivity());
        final boolean detectionThresholdEnabled = preferenceManager.getBoolean("pref_key_threshold_enabled", false);
        final boolean lowerThresholdEnabled = preferenceManager.getBoolean("pref_key_threshold_lower_enabled", false);
        
        fragment.findPreference("pref_key_threshold_level").setEnabled( detectionThresholdEnabled);
        fragment.findPreference("pref_key_threshold_lower_enabled").setEnabled( detectionThresholdEnabled);
        fragment.findPreference("pref_key_threshold_lower_level").setEnabled( detectionThresholdEnabled && lowerThresholdEnabled);
    }
    
    /**
     * All three ramp settings follow the ramp switch, which reads as false when unset.
     */
    private void updatePowerRampingDependencies()
    {
        final boolean powerRampEnabled = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("pref_key_ramp_enabled", false);
        
        findPreference("pref_key_ramp_maximum_power").setEnabled( powerRampEnabled);
        findPreference("pref_key_ramp_minimum_power").setEnabled( powerRampEnabled);
        findPreference("pref_key_ramp_threshold").setEnabled( powerRampEnabled);
    }
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private static void updatePowerRampingDependencies( PreferenceFragment fragment)
    {
        final boolean powerRampEnabled = PreferenceManager.getDefaultSharedPreferences(fragment.getActivity()).getBoolean("pref_key_ramp_enabled", false);
        fragment.findPreference("pref_key_ramp_maximum_power").setEnabled( powerRampEnabled);
        fragment.findPreference("pref_key_ramp_minimum_power").setEnabled( powerRampEnabled);
        fragment.findPreference("pref_key_ramp_threshold").setEnabled( powerRampEnabled);
    }

    
    /**
     * Checks that the ramp minimum is strictly below the maximum and writes matching summaries to
     * both. With nothing stored, the defaults 10 and 29 pass. Equal values such as 20 and 20 fail,
     * and both summaries then show their invalid text. The stored values are only flagged here,
     * never changed.
     */
    private void validatePowerRampingLevels()
    {
        boolean isValid = true;
        int ramp_maximum_power = 0;
        int ramp_minimum_power = 0;
        
        SharedPreferences preferenceManager = PreferenceManager.getDefaultSharedPreferences(this);
        ramp_maximum_power = preferenceManager.getInt("pref_key_ramp_maximum_power", 29);
        ramp_minimum_power = preferenceManager.getInt("pref_key_ramp_minimum_power", 10);
        
        isValid = ramp_minimum_power < ramp_maximum_power;
        if( !isValid)
        {
            findPreference("pref_key_ramp_maximum_power").setSummary(getString(R.string.pref_summary_ramp_maximum_limit_invalid));
            findPreference("pref_key_ramp_minimum_power").setSummary(getString(R.string.pref_summary_ramp_minimum_limit_invalid));
        }
        else
        {
            findPreference("pref_key_ramp_maximum_power").setSummary(getString(R.string.pref_summary_ramp_limits_valid));
            findPreference("pref_key_ramp_minimum_power").setSummary(getString(R.string.pref_summary_ramp_limits_valid));
        }
    }

    /**
     * Fragment variant of the ramp check, needing the power ramping fragment's preferences to be
     * present.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private static void validatePowerRampingLevels( PreferenceFragment fragment)
    {
        boolean isValid = true;
        int ramp_maximum_power = 0;
        int ramp_minimum_power = 0;
        
        SharedPreferences preferenceManager = PreferenceManager.getDefaultSharedPreferences(fragment.getActivity());
        ramp_maximum_power = preferenceManager.getInt("pref_key_ramp_maximum_power", 29);
        ramp_minimum_power = preferenceManager.getInt("pref_key_ramp_minimum_power", 10);
        
        isValid = ramp_minimum_power < ramp_maximum_power;
        if( !isValid)
        {
            fragment.findPreference("pref_key_ramp_maximum_power").setSummary(fragment.getString(R.string.pref_summary_ramp_maximum_limit_invalid));
            fragment.findPreference("pref_key_ramp_minimum_power").setSummary(fragment.getString(R.string.pref_summary_ramp_minimum_limit_invalid));
        }
        else
        {
            fragment.findPreference("pref_key_ramp_maximum_power").setSummary(fragment.getString(R.string.pref_summary_ramp_limits_valid));
            fragment.findPreference("pref_key_ramp_minimum_power").setSummary(fragment.getString(R.string.pref_summary_ramp_limits_valid));
        }
    }

    // Add click listeners to allow the configuration settings to be reset to their defaults
    private void addResetHandlers()
    {
        // Each of the three reset items passes its own key to onConfigurationResetPreferenceClick,
        // which picks the preset from that key. The key strings here must match the branches there
        // exactly.
        final SettingsActivity currentActivity = this; 

        // *** Configurations ***
        Preference preferenceLongRangeSeekingReset = findPreference("pref_key_configuration_long_range_seeking_reset");
        preferenceLongRangeSeekingReset.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
        {
            @Override
            public boolean onPreferenceClick(Preference preference)
            {
                return onConfigurationResetPreferenceClick( preference, currentActivity, "pref_key_configuration_long_range_seeking_reset");
            }
        });

        Preference preferenceCloseRangeDetectionReset = findPreference("pref_key_configuration_close_range_detection_reset");
        preferenceCloseRangeDetectionReset.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
        {
            @Override
            public boolean onPreferenceClick(Preference preference)
            {
                return onConfigurationResetPreferenceClick( preference, currentActivity, "pref_key_configuration_close_range_detection_reset");
            }
        });

        Preference preferenceRangeTestReset = findPreference("pref_key_configuration_range_test_reset");
        preferenceRangeTestReset.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
        {
            @Override
            public boolean onPreferenceClick(Preference preference)
            {
                return onConfigurationResetPreferenceClick( preference, currentActivity, "pref_key_configuration_range_test_reset");
            }
        });
    }
    
    /**
     * Only shows the confirmation and returns true at once. The preset is written later, inside
     * the dialog listener, when an apply button is pressed. It edits the tapped preference's own
     * SharedPreferences, and the activity passed in is the one unregistered, restarted and
     * finished.
     */
    private static boolean onConfigurationResetPreferenceClick(final Preference preference, final SettingsActivity activity, final String key)
    {
        final SharedPreferences sharedPrefs = preference.getSharedPreferences();
        Log.i("SettingsActivity", "Tapped: " + preference.getTitle());
        confirmReset(preference.getContext(), (String)preference.getTitle(), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // The activity stops listening before the edits, so the commit does not run
                // dependency updates on screens that are about to close. The activity finishes
                // below in every case.
                sharedPrefs.unregisterOnSharedPreferenceChangeListener(activity);
                SharedPreferences.Editor editor = sharedPrefs.edit();
    
                // Only the keys named in a branch are written; all others keep their values. A key
                // matching none of the three branches writes nothing, but the commit and finish
                // still happen.
                if( key.equals("pref_key_configuration_long_range_seeking_reset"))
                {
                    editor.putBoolean("pref_key_ramp_enabled", true);
                    editor.putInt("pref_key_ramp_maximum_power", 29);
                    editor.putInt("pref_key_ramp_minimum_power", 16);
                    editor.putInt("pref_key_ramp_threshold", 50);

                    editor.putBoolean("pref_key_threshold_enabled", false);
                    editor.putBoolean("pref_key_threshold_lower_enabled", false);

                    editor.putBoolean("pref_key_display_use_bargraph", true);
                    editor.putBoolean("pref_key_audio_sweeping_tone_enabled", true);

                }
                else if( key.equals("pref_key_configuration_close_range_detection_reset"))
                {
                    editor.putBoolean("pref_key_ramp_enabled", false);
                    
                    editor.putBoolean("pref_key_threshold_enabled", true);
                    editor.putInt("pref_key_threshold_level", 45);
                    editor.putBoolean("pref_key_threshold_lower_enabled", false);
                    editor.putInt("pref_key_threshold_lower_level", 25);
                    
                    editor.putBoolean("pref_key_display_use_bargraph", false);
                    editor.putBoolean("pref_key_audio_sweeping_tone_enabled", false);
                }
                else if( key.equals("pref_key_configuration_range_test_reset"))
                {
                    editor.putBoolean("pref_key_ramp_enabled", false);
                    
                    editor.putBoolean("pref_key_threshold_enabled", false);
                    
                    editor.putBoolean("pref_key_display_use_bargraph", true);
                    editor.putBoolean("pref_key_audio_sweeping_tone_enabled", false);
                }
                
                // commit stores the batch synchronously before the activity is restarted or
                // finished.
                editor.commit();
                
                // The 'Apply' button opens a new instance of the settings activity
                // so that the changed settings are shown
                if( which == AlertDialog.BUTTON_NEUTRAL)
                {
                    Intent newActivity = new Intent(activity, SettingsActivity.class);
                    activity.startActivity(newActivity);
                }
                
                // The current instance is always closed
                activity.finish();
            }
        });
        return true;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onIsMultiPane()
    {
        // Two panes only when the screen is large or bigger and the simple layout is not required.
        // Because ALWAYS_SIMPLE_PREFS is false, this means large screens from Honeycomb on.
        return isXLargeTablet(this) && !isSimplePreferences(this);
    }

    /**
     * Helper method to determine if the device has a large or bigger screen.
     */
    private static boolean isXLargeTablet(Context context)
    {
        // Masks out the screen-size bits and compares them, so SIZE_LARGE passes as well as
        // SIZE_XLARGE.
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * Determines whether the simplified settings UI should be shown. This is true if we are running on a device pre-Honeycomb or the device does not have a large screen. In
     * these cases, a single-pane "simplified" settings UI should be shown.
     */
    private static boolean isSimplePreferences(Context context)
    {
        // ALWAYS_SIMPLE_PREFS is false, so the result depends only on the API level and the screen
        // size.
        return ALWAYS_SIMPLE_PREFS || Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB || !isXLargeTablet(context);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void onBuildHeaders(List<Header> target)
    {
        // In the simple layout no headers are added, so the activity shows the list built in
        // setupSimplePreferencesScreen instead of a header list.
        if( !isSimplePreferences(this))
        {
            loadHeadersFromResource(R.xml.pref_headers, target);
        }
    }

    /**
     * Filled from the headers XML on the first fragment check. As a static field it is shared by
     * every instance and kept for the life of the process.
     */
    private static ArrayList<Header> mExpectedHeaders;

    /**
     * This method stops fragment injection in malicious applications. Make sure
     * to deny any unknown fragments here.
     */
    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    protected boolean isValidFragment(String fragmentName)
    {
        if( mExpectedHeaders == null)
        {
            ArrayList<Header> target = new ArrayList<Header>();
            // Assigned before loading, so loadHeadersFromResource fills the cached list in place.
            mExpectedHeaders = target;
            loadHeadersFromResource(R.xml.pref_headers, target);
        }
        
        // A fragment class name passes only if some header in the headers XML names it exactly.
        // Any other name returns false, and PreferenceActivity then refuses to create that
        // fragment.
        for(Header header: mExpectedHeaders)
        {
            if( fragmentName.equals(header.fragment))
            {
                return true;
            }
        }
        
        return false;
    }

    /**
     * This fragment shows general preferences only. It is used when the
     * activity is showing a two-pane settings UI.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class GeneralPreferenceFragment extends PreferenceFragment
    {
        @Override
        public void onCreate(Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);
            // Each fragment records itself before inflating. The guard in
            // onSharedPreferenceChanged then sees a current fragment with no screen and skips the
            // default values stored during inflation.
            sCurrentFragment = this;
            addPreferencesFromResource(R.xml.pref_general);

            // Bind the summaries of EditText/List/Dialog/Ringtone preferences
            // to their values. When their values change, their summaries are
            // updated to reflect the new value, per the Android Design
            // guidelines.
            bindPreferenceSummaryToValue(findPreference(PREF_KEY_STATUS_REFRESH_PERIOD));
            
            // sCurrentFragment is this fragment at this point, so the barcode check resolves the
            // checkbox in the general group just inflated.
            updateHostBarcodeSupport(sCurrentFragment);
        }
    }

    /**
     * This fragment shows power ramping preferences only. It is used when the
     * activity is showing a two-pane settings UI.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class PowerRampingPreferenceFragment extends PreferenceFragment
    {
        @Override
        public void onCreate(Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);
            sCurrentFragment = this;
            addPreferencesFromResource(R.xml.pref_power_ramp);

            // Sets the enabled state of the ramp settings from the stored switch once they are
            // inflated.
            updatePowerRampingDependencies(this);
        }
    }

    /**
     * This fragment shows detection threshold preferences only. It is used when the
     * activity is showing a two-pane settings UI.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class DetectionThresholdPreferenceFragment extends PreferenceFragment
    {
        @Override
        public void onCreate(Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);
            sCurrentFragment = this;
            addPreferencesFromResource(R.xml.pref_detection_threshold);

            // Sets the threshold settings' enabled state from the stored switches once they are
            // inflated.
            updateDetectionThresholdDependencies( this);
        }
    }

    /**
     * The fragment most recently created, or null in the single-list layout.
     * onSharedPreferenceChanged and onActivityResult use it to choose between the activity and
     * fragment variants of each update. Only one fragment is tracked at a time.
     */
    private static PreferenceFragment sCurrentFragment = null;

    /**
     * This fragment shows encoding settings only. It is used when the activity
     * is showing a two-pane settings UI.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class EncodingPreferenceFragment extends PreferenceFragment
    {
        /**
         * Follows the encoding steps of setupSimplePreferencesScreen in the same order.
         * Descriptions become the entry values, summaries are bound, and the prefix validator
         * replaces the summary listener. Enabled state and filter titles are then set from the
         * stored values.
         */
        @SuppressWarnings("deprecation")
        @Override
        public void onCreate(Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);
            sCurrentFragment = this;
            addPreferencesFromResource(R.xml.pref_encoding);

            // Bind the summaries of EditText/List/Dialog/Ringtone preferences to their
            // values. When their values change, their summaries are updated to
            // reflect the new value, per the Android Design guidelines.
            ((ListPreference)findPreference(PREF_KEY_IDENTIFIER_TYPE)).setEntryValues(EncodingType.getDescriptions());
            bindPreferenceSummaryToValue(findPreference(PREF_KEY_IDENTIFIER_TYPE));
            bindPreferenceSummaryToValue(findPreference(PREF_KEY_GS1_COMPANY_PREFIX));
            bindPreferenceSummaryToValue(findPreference(PREF_KEY_EPC_FILTER));
            
            Preference validatingPrefix = findPreference(PREF_KEY_GS1_COMPANY_PREFIX);
            validatingPrefix.setOnPreferenceChangeListener(sPrefixValidator);
            
            
            updateEncodingDependencies( this);
        }
    }

    /**
     * This fragment shows configuration settings only. It is used when the
     * activity is showing a two-pane settings UI.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class ConfigurationPreferenceFragment extends PreferenceFragment
    {
        @SuppressWarnings("deprecation")
        @Override
        public void onCreate(Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);
            sCurrentFragment = this;
            addPreferencesFromResource(R.xml.pref_configuration);

            // The cast means this fragment works only when hosted by SettingsActivity. The reset
            // handlers need that activity so they can unregister it, restart it and finish it.
            final SettingsActivity currentActivity = (SettingsActivity) getActivity(); 

            // *** Configurations ***
            Preference preferenceLongRangeSeekingReset = findPreference("pref_key_configuration_long_range_seeking_reset");
            preferenceLongRangeSeekingReset.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
            {
                @Override
                public boolean onPreferenceClick(Preference preference)
                {
                    return onConfigurationResetPreferenceClick( preference, currentActivity, "pref_key_configuration_long_range_seeking_reset");
                }
            });

            Preference preferenceCloseRangeDetectionReset = findPreference("pref_key_configuration_close_range_detection_reset");
            preferenceCloseRangeDetectionReset.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
            {
                @Override
                public boolean onPreferenceClick(Preference preference)
                {
                    return onConfigurationResetPreferenceClick( preference, currentActivity, "pref_key_configuration_close_range_detection_reset");
                }
            });

            Preference preferenceRangeTestReset = findPreference("pref_key_configuration_range_test_reset");
            preferenceRangeTestReset.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
            {
                @Override
                public boolean onPreferenceClick(Preference preference)
                {
                    return onConfigurationResetPreferenceClick( preference, currentActivity, "pref_key_configuration_range_test_reset");
                }
            });
        }
    }
    
    /**
     * This fragment shows audio settings only. It is used when the
     * activity is showing a two-pane settings UI.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class AudioPreferenceFragment extends PreferenceFragment
    {
        @SuppressWarnings("deprecation")
        @Override
        public void onCreate(Bundle savedInstanceState)
        {
            // This group has no dependent preferences, so it only inflates its XML.
            super.onCreate(savedInstanceState);
            sCurrentFragment = this;
            addPreferencesFromResource(R.xml.pref_audio);
        }
    }
    
    /**
     * This fragment shows display settings only. It is used when the
     * activity is showing a two-pane settings UI.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class DisplayPreferenceFragment extends PreferenceFragment
    {
        @SuppressWarnings("deprecation")
        @Override
        public void onCreate(Bundle savedInstanceState)
        {
            // This group has no dependent preferences, so it only inflates its XML.
            super.onCreate(savedInstanceState);
            sCurrentFragment = this;
            addPreferencesFromResource(R.xml.pref_display);
        }
    }

    /**
     * This fragment is used for debugging simplified settings on a xlarge
     * screen device.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class DebugPreferenceFragment extends PreferenceFragment
    {
        @Override
        public void onCreate(Bundle savedInstanceState)
        {
            // Inflates the debug preferences. Like every fragment here, it can be shown only if
            // the headers XML names it, because of isValidFragment.
            super.onCreate(savedInstanceState);
            sCurrentFragment = this;
            addPreferencesFromResource(R.xml.pref_debug);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Only an OK result from the auto-config request acts. The listener was unregistered in
        // onPause while AutoConfigActivity ran, so changes made there were not delivered. The
        // identifier summary is therefore rebuilt from storage, and the encoding dependencies are
        // refreshed for whichever layout is current.
        if( requestCode == REQUEST_AUTO_CONFIG)
        {
            if( resultCode == Activity.RESULT_OK)
            {
                PreferenceManager.getDefaultSharedPreferences(this);
                
                Preference encodeScheme = findPreference(PREF_KEY_IDENTIFIER_TYPE);
                sBindPreferenceSummaryToValueListener.onPreferenceChange(encodeScheme, 
                    PreferenceManager.getDefaultSharedPreferences(encodeScheme.getContext()).getString(encodeScheme.getKey(), ""));

                if( sCurrentFragment == null)
                {
                    updateEncodingDependencies();
                }
                else
                {
                    updateEncodingDependencies(sCurrentFragment);
                }
            }
        }
    }

    /**
     * When the barcode manager reports no scanner, the checkbox is disabled and unchecked, and its
     * on and off summaries are cleared so the unsupported text shows in either state. With a
     * scanner present, nothing is changed. A checkbox not in the hierarchy is skipped.
     */
    void updateHostBarcodeSupport()
    {
        SharedPreferences mPreferenceManager = PreferenceManager.getDefaultSharedPreferences(this);

        boolean hasBarcodeScanner = BarcodeScannerManager.getInstance().hasScanner();
        
        // If the barcode scanner is not available disable it in the preferences
        CheckBoxPreference useHostBarcodeScanner = (CheckBoxPreference)findPreference(SettingsActivity.PREF_KEY_USE_HOST_BARCODE);
        if( !hasBarcodeScanner && useHostBarcodeScanner != null)
        {
            useHostBarcodeScanner.setEnabled( false);
            useHostBarcodeScanner.setChecked(false);
            useHostBarcodeScanner.setSummary(R.string.pref_summary_enable_host_barcode_unsupported);
            useHostBarcodeScanner.setSummaryOn(null);
            useHostBarcodeScanner.setSummaryOff(null);
        }
    }
    
    /**
     * Fragment variant, called from the general fragment's onCreate. It asks the manager
     * isAvailable rather than hasScanner.
     */
    private static void updateHostBarcodeSupport(PreferenceFragment fragment)
    {
        SharedPreferences mPreferenceManager = PreferenceManager.getDefaultSharedPreferences(fragment.getActivity());

        boolean hasBarcodeScanner = BarcodeScannerManager.getInstance().isAvailable();
        
        // If the barcode scanner is not available disable it in the preferences
        CheckBoxPreference useHostBarcodeScanner = (CheckBoxPreference)fragment.findPreference(SettingsActivity.PREF_KEY_USE_HOST_BARCODE);
        if( !hasBarcodeScanner && useHostBarcodeScanner != null)
        {
            useHostBarcodeScanner.setEnabled( false);
            useHostBarcodeScanner.setChecked(false);
            useHostBarcodeScanner.setSummary(R.string.pref_summary_enable_host_barcode_unsupported);
            useHostBarcodeScanner.setSummaryOn(null);
            useHostBarcodeScanner.setSummaryOff(null);
        }
    }
    
    @Override
    public synchronized void onPause()
    {
        // Paired with onResume, so change notifications reach this activity only while it is in
        // the foreground.
        super.onPause();

        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
    }
    
    @Override
    public synchronized void onResume()
    {
        // Registration happens here rather than in onCreate, so every resume after a pause starts
        // listening again.
        super.onResume();
        
        PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);
    }

    /**
     * Routes each changed key to the update for its group. The activity variant runs when no
     * fragment is current, and the fragment variant otherwise. Keys outside the four groups are
     * only logged. Each fragment variant needs the current fragment to be the one holding that
     * group's preferences.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences preferences, String key)
    {
        Log.i("SettingsActivity", "Preference changed: " + key);
        // A fragment's XML defaults are stored while it inflates, before it has its preferences;
        // it updates its dependants itself once they are added.
        if( sCurrentFragment != null && sCurrentFragment.getPreferenceScreen() == null)
        {
            return;
        }
        if(     key.equals(PREF_KEY_IDENTIFIER_TYPE) ||
                key.equals(PREF_KEY_GS1_COMPANY_PREFIX))
        {
            if( sCurrentFragment == null)
            {
                updateEncodingDependencies();
            }
            else
            {
                updateEncodingDependencies(sCurrentFragment);
            }
        }
        else if( key.equals("pref_key_threshold_enabled") ||
                key.equals("pref_key_threshold_lower_enabled"))
        {
            if( sCurrentFragment == null)
            {
                updateDetectionThresholdDependencies();
            }
            else
            {
                updateDetectionThresholdDependencies(sCurrentFragment);
            }
        }
        else if( key.equals("pref_key_ramp_enabled"))
        {
            if( sCurrentFragment == null)
            {
                updatePowerRampingDependencies();
            }
            else
            {
                updatePowerRampingDependencies(sCurrentFragment);
            }
        }
        else if( key.equals("pref_key_ramp_maximum_power") ||
                key.equals("pref_key_ramp_minimum_power"))
        {
            if( sCurrentFragment == null)
            {
                validatePowerRampingLevels();
            }
            else
            {
                validatePowerRampingLevels(sCurrentFragment);
            }
        }
    }

}
