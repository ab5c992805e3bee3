/*
 * Tests the settings screens opened from FindActivity's menu: the encoding choices, seek-bar
 * preferences stored as ints, the ramp power limit checks, a configuration preset and the company
 * prefix warning. open starts SettingsActivity from the intent the settings menu item produced.
 * slide moves a preference's seek bar. click performs a list click on a preference's row, then
 * idles the main looper so dialogs and preference writes happen before the test asserts.
 */
package com.uk.tsl.rfid.tagfinder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.widget.ListAdapter;
import android.widget.SeekBar;

import com.uk.tsl.rfid.findatag.R;
import com.uk.tsl.rfid.tagfinder.findmodel.EncodingType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    private SettingsActivity settings;
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    private void open() {
        FindActivity find = Robolectric.buildActivity(FindActivity.class).setup().get();
        shadowOf(find).clickMenuItem(R.id.action_settings);
        Intent intent = shadowOf(find).getNextStartedActivity();
        settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
    }

    private static void slide(Preference preference, int progress) {
        // Inflating the preference's own view gives access to its seek bar; setting the progress
        // is what stores the value.
        SeekBar bar = preference.getView(null, null).findViewById(R.id.seekBar);
        bar.setProgress(progress);
    }

    private void click(String key) {
        ListAdapter items = settings.getPreferenceScreen().getRootAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            // The row is found by identity with the preference, because adapter positions include
            // headers and categories.
            if (items.getItem(i) == settings.findPreference(key)) {
                settings.getListView().performItemClick(null, i, i);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void settingsFromTheMenuStoreSeekBarIntsAndCheckTheRampLimits() {
        open();
        assertArrayEquals(EncodingType.getDescriptions(),
                ((ListPreference) settings.findPreference("identifier_type_v1.3")).getEntryValues());

        slide(settings.findPreference("pref_key_audio_find_tone_volume"), 40);
        slide(settings.findPreference("pref_key_ramp_maximum_power"), 10);
        slide(settings.findPreference("pref_key_ramp_minimum_power"), 10);

        // Volume stores the raw progress, 40.
        assertEquals(40, prefs.getInt("pref_key_audio_find_tone_volume", -1));
        // The ramp bars store progress 10 as 20, so a ramp value isn't the raw progress.
        assertEquals(20, prefs.getInt("pref_key_ramp_maximum_power", -1));
        assertEquals(20, prefs.getInt("pref_key_ramp_minimum_power", -1));
        // With maximum and minimum equal at 20, both summaries show their invalid-limit text.
        assertEquals(settings.getString(R.string.pref_summary_ramp_maximum_limit_invalid),
                settings.findPreference("pref_key_ramp_maximum_power").getSummary().toString());
        assertEquals(settings.getString(R.string.pref_summary_ramp_minimum_limit_invalid),
                settings.findPreference("pref_key_ramp_minimum_power").getSummary().toString());
    }

    @Test
    @Config(qualifiers = "xlarge")
    public void largeScreenRampPaneOpensAndChecksTheLimits() {
        open();
        List<PreferenceActivity.Header> headers = new ArrayList<>();
        settings.onBuildHeaders(headers);
        for (PreferenceActivity.Header header : headers) {
            // The ramp header is matched by the suffix of its nested fragment class name.
            if (header.fragment.endsWith("$PowerRampingPreferenceFragment")) {
                settings.switchToHeader(header);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        PreferenceFragment pane = (PreferenceFragment) settings.getFragmentManager()
                .findFragmentById(settings.getResources().getIdentifier("prefs", "id", "android"));

        slide(pane.findPreference("pref_key_ramp_maximum_power"), 5);
        slide(pane.findPreference("pref_key_ramp_minimum_power"), 5);
        // With both bars at 5, the minimum limit is reported invalid in the pane too.
        assertEquals(settings.getString(R.string.pref_summary_ramp_minimum_limit_invalid),
                pane.findPreference("pref_key_ramp_minimum_power").getSummary().toString());
    }

    @Test
    public void configurationPresetWritesItsSettingsAndCloses() {
        open();
        click("pref_key_configuration_long_range_seeking_reset");
        // The preset asks for confirmation; only the positive button applies it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(prefs.getBoolean("pref_key_ramp_enabled", false));
        assertEquals(16, prefs.getInt("pref_key_ramp_minimum_power", -1));
        assertEquals(29, prefs.getInt("pref_key_ramp_maximum_power", -1));
        assertTrue(prefs.getBoolean("pref_key_audio_sweeping_tone_enabled", false));
        // Applying the preset sets ramping on with limits 16 and 29, turns on the sweeping tone,
        // and closes settings.
        assertTrue(settings.isFinishing());
    }

    @Test
    public void invalidCompanyPrefixWarnsButIsKept() {
        // SGTIN-96 is stored first, so the company prefix is checked against it.
        prefs.edit().putString("identifier_type_v1.3", EncodingType.SGTIN_96.getDescription()).commit();
        open();
        click("pref_key_gs1_company_prefix");
        ((EditTextPreference) settings.findPreference("pref_key_gs1_company_prefix")).getEditText().setText("1234");
        // This confirms the edit dialog; the latest dialog afterwards is the error message.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(settings.getString(R.string.pref_error_gs1_company_prefix),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // The warning doesn't stop the write: 1234 is still stored.
        assertEquals("1234", prefs.getString("pref_key_gs1_company_prefix", null));
        Spanned summary = (Spanned) settings.findPreference("pref_key_gs1_company_prefix").getSummary();
        // The summary span over the four stored characters uses the invalid text colour.
        assertEquals(settings.getColor(R.color.text_invalid), summary.getSpans(0, 4, ForegroundColorSpan.class)[0].getForegroundColor());
    }
}
