/*
 * Checks the EPC filter editor: picking a filter from a tag read with the trigger, moving its
 * start and length, saving on pause, and the inventory list showing only matching tags on return.
 * The second test seeds preferences directly. It checks that an ASCII identifier shows the EPC as
 * characters, and that a stored region is moved onto whole characters within the EPC before being
 * saved again. Preferences are the only channel between the editor and the inventory.
 */
package com.uk.tsl.rfid.tagfinder;

import static standin.Wait.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static standin.Start.text;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.uk.tsl.rfid.findatag.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

import standin.Start;
import standin.reader.StandInReader;

@RunWith(RobolectricTestRunner.class)
public class EpcFilterConfigActivityTest {

    /**
     * The tag the filter is expected to pick; the other two tags must drop out of the inventory
     * once the filter is saved.
     */
    private static final String NEAR = "3074257BF7194E4000001A85";

    /**
     * Joins the EPCs of the list's rows with spaces and trims the trailing one, so a single row
     * yields just its EPC.
     */
    private static String listed(ListView list) {
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            rows.append(((TransponderRowItem) list.getAdapter().getItem(i)).getEpc()).append(' ');
        }
        return rows.toString().trim();
    }

    @Test
    public void tagReadWithTheTriggerFiltersTheInventory() throws Exception {
        StandInReader reader = new StandInReader();
        reader.addTag(NEAR, -45);
        reader.addTag("E2801160600002054E5A1C2D", -45);
        reader.addTag("30740000", -45);
        ActivityController<FindActivity> find = Start.startConnected(reader);
        find.get().findViewById(R.id.goToInventoryButton).performClick();
        ListView list = find.get().findViewById(R.id.scannedTagListView);
        // All three tags must be listed before filtering, so the later single row shows the
        // filter's effect.
        waitFor(() -> list.getAdapter().getCount() == 3);
        assertEquals(3, list.getAdapter().getCount());

        find.get().findViewById(R.id.inventoryConfigureEpcFilterButton).performClick();
        Intent intent = shadowOf(find.get()).getNextStartedActivity();
        find.pause();
        // Commands sent so far are skipped below, so only a switch-action setup sent by the editor
        // itself counts.
        int sentBefore = reader.getReceivedCommands().size();
        ActivityController<EpcFilterConfigActivity> config = Robolectric.buildActivity(EpcFilterConfigActivity.class, intent).setup();
        EpcFilterConfigActivity activity = config.get();
        waitFor(() -> {
            List<String> sent = reader.getReceivedCommands();
            // Lines are trimmed before comparing, so line endings in the recorded command don't
            // matter.
            return sent.subList(sentBefore, sent.size()).stream().anyMatch(line -> line.trim().equals(".sa -xon"));
        });
        reader.pressTrigger();
        // A full press and release cycle; the editor then fills its EPC field from the tag it
        // read.
        reader.releaseTrigger();
        waitFor(() -> text(activity, R.id.epc_filter_epc_data).equals(NEAR));
        assertEquals(NEAR, text(activity, R.id.epc_filter_epc_data));

        // Taking a tag's EPC turns the filter on.
        assertTrue(((ToggleButton) activity.findViewById(R.id.epc_filter_enabled_togglebutton)).isChecked());
        activity.findViewById(R.id.epc_filter_start_increase_button).performClick();
        activity.findViewById(R.id.epc_filter_length_increase_button).performClick();
        activity.findViewById(R.id.epc_filter_length_increase_button).performClick();
        // Values are shown with a leading space; one start click and two length clicks give 1 and
        // 3.
        assertEquals(" 1", text(activity, R.id.epc_filter_start_value));
        assertEquals(" 3", text(activity, R.id.epc_filter_length_value));
        // Pausing saves the editor's state to preferences, which are checked next.
        config.pause();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        assertTrue(prefs.getBoolean(EpcFilterConfigActivity.PREF_KEY_EPC_FILTER_ENABLED, false));
        assertEquals(NEAR, prefs.getString(EpcFilterConfigActivity.PREF_KEY_EPC_FILTER_EPC_VALUE, null));
        find.resume();
        // The finder reloads the filter on resume, and the list drops the two non-matching tags.
        waitFor(() -> listed(list).equals(NEAR));
        assertEquals(NEAR, listed(list));
    }

    @Test
    public void asciiFilterMovesByWholeCharactersAndIsKeptInsideTheEpc() throws Exception {
        Robolectric.buildActivity(FindActivity.class).setup();
        // Stored units are half a character, as the saved values below show, so the odd start 3
        // and length 7 do not fall on character boundaries.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("identifier_type_v1.3", "ASCII")
                .putString(EpcFilterConfigActivity.PREF_KEY_EPC_FILTER_EPC_VALUE, "41424344")
                .putInt(EpcFilterConfigActivity.PREF_KEY_EPC_FILTER_START_VALUE, 3)
                .putInt(EpcFilterConfigActivity.PREF_KEY_EPC_FILTER_LENGTH_VALUE, 7)
                .commit();
        ActivityController<EpcFilterConfigActivity> config = Robolectric.buildActivity(EpcFilterConfigActivity.class).setup();
        EpcFilterConfigActivity activity = config.get();

        // The message reports the misaligned region. The shown start and length are 3 and 7 halved
        // and rounded down, giving 1 and 3.
        assertEquals(activity.getString(R.string.epc_filter_invalid_region_text), text(activity, R.id.epc_filter_message_textview));
        assertEquals(" 1", text(activity, R.id.epc_filter_start_value));
        assertEquals(" 3", text(activity, R.id.epc_filter_length_value));
        Spanned epc = (Spanned) ((TextView) activity.findViewById(R.id.epc_filter_epc_data)).getText();
        assertEquals("ABCD", epc.toString());
        // The highlight covers characters 1 up to 4: start 1 plus length 3, ending at the EPC's
        // last character.
        BackgroundColorSpan highlight = epc.getSpans(0, 4, BackgroundColorSpan.class)[0];
        assertEquals(1, epc.getSpanStart(highlight));
        assertEquals(4, epc.getSpanEnd(highlight));

        // Length steps by one whole character.
        activity.findViewById(R.id.epc_filter_length_decrease_button).performClick();
        assertEquals(" 2", text(activity, R.id.epc_filter_length_value));
        activity.findViewById(R.id.epc_filter_enabled_togglebutton).performClick();
        config.pause();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // Values are saved back in stored units, two per character: start 1 becomes 2 and length 2
        // becomes 4.
        assertEquals(2, prefs.getInt(EpcFilterConfigActivity.PREF_KEY_EPC_FILTER_START_VALUE, -1));
        assertEquals(4, prefs.getInt(EpcFilterConfigActivity.PREF_KEY_EPC_FILTER_LENGTH_VALUE, -1));
        // The toggle click switched the filter off. Reading with a default of true shows that
        // false was actually saved.
        assertFalse(prefs.getBoolean(EpcFilterConfigActivity.PREF_KEY_EPC_FILTER_ENABLED, true));
    }
}
