/*
 * Drives auto-configuration end to end: it opens the screen from the finder's menu, reads a tag by
 * pressing the reader's trigger, and checks the identifier type, filter and company prefix it
 * stores and shows. The finder then receives the result, and a search for an identifier of that
 * type must find the same tag. Preferences set before the read and checked after it show which
 * settings the configuration overwrites.
 */
package com.uk.tsl.rfid.tagfinder;

import static standin.Wait.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static standin.Start.text;
import static standin.Start.triggerSetUp;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.uk.tsl.rfid.findatag.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.Start;
import standin.reader.StandInReader;

@RunWith(RobolectricTestRunner.class)
public class AutoConfigActivityTest {

    @Test
    public void tagReadWithTheTriggerConfiguresTheFinder() throws Exception {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // Search type starts at 1, so the later check for 0 proves that auto-configuration resets
        // it.
        prefs.edit().putInt("pref_key_search_type", 1).commit();
        StandInReader reader = new StandInReader();
        // An SGTIN-96 whose every byte is also printable ASCII ("05ABCDEFGHIP")
        reader.addTag("303541424344454647484950", -40);
        ActivityController<FindActivity> finder = Start.startConnected(reader);
        shadowOf(finder.get()).clickMenuItem(R.id.action_auto_configure);
        // The recorded intent is reused to build AutoConfigActivity by hand, since Robolectric
        // records started activities but does not launch them.
        Intent intent = shadowOf(finder.get()).getNextStartedActivityForResult().intent;
        finder.pause();

        Activity activity = Robolectric.buildActivity(AutoConfigActivity.class, intent).setup().get();
        // The trigger is pressed only after the activity has sent its switch-action setup, so the
        // press is handled under that setup.
        waitFor(() -> ".sa -xon".equals(triggerSetUp(reader)));
        reader.pressTrigger();
        waitFor(() -> text(activity, R.id.auto_config_encoding_type_value).equals("SGTIN-96"));

        assertEquals("SGTIN-96", prefs.getString("identifier_type_v1.3", null));
        assertEquals("1", prefs.getString("pref_key_epc_filter", null));
        assertEquals("5263504", prefs.getString("pref_key_gs1_company_prefix", null));
        assertEquals(0, prefs.getInt("pref_key_search_type", -1));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("1: Point of sale trade item", text(activity, R.id.auto_config_filter_value));
        assertEquals("5263504", text(activity, R.id.auto_config_company_prefix_value));

        activity.finish();
        // Feeds the result back as if returning from the started activity, then resumes the finder
        // and idles the main looper so it applies the new preferences.
        shadowOf(finder.get()).receiveResult(intent, Activity.RESULT_OK, null);
        finder.resume();
        shadowOf(Looper.getMainLooper()).idle();
        EditText box = finder.get().findViewById(R.id.identifierEditText);
        box.setText("8526350456341426965723472");
        box.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("Identifier to find (SGTIN-96):", text(finder.get(), R.id.identifierLabelTextView));
        // Once an identifier is entered, the finder sends a longer switch-action line. Waiting for
        // it stops the trigger press from arriving under the old setup.
        waitFor(() -> ".sa -xon-spoff-dpoff-ason".equals(triggerSetUp(reader)));
        reader.pressTrigger();
        waitFor(() -> text(finder.get(), R.id.rssiValueTextView).trim().equals("80%"));
    }
}
