/*
 * Tests picking a target from the inventory list. The encoding is SGTIN-96 and a company prefix
 * and filter are stored. The reader holds one tag whose EPC gives a valid SGTIN-96 and one whose
 * EPC doesn't. Every sound played is recorded through ShadowMediaPlayer's info provider. A long
 * press on the invalid row must show an error and play the error beep. A long press on the valid
 * row must play the ok beep and return to FindFragment with that identifier, and a trigger press
 * then searches for the tag's EPC.
 */
package com.uk.tsl.rfid.tagfinder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static standin.Start.text;
import static standin.Start.triggerSetUp;
import static standin.Wait.waitFor;

import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListView;

import com.elrario.simplesoundplayer.SimpleSoundPlayer;
import com.uk.tsl.rfid.findatag.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.Start;
import standin.reader.StandInReader;

@RunWith(RobolectricTestRunner.class)
public class InventoryFragmentTest {

    private static DataSource sound(int id) {
        // Builds the android.resource URI of a sound id, to compare with what the player was
        // given.
        return DataSource.toDataSource("android.resource://" + RuntimeEnvironment.getApplication().getPackageName() + "/" + id);
    }

    @Test
    public void gs1TagPickedFromTheInventoryBecomesTheTargetAndIsFound() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("identifier_type_v1.3", "SGTIN-96").putString("pref_key_gs1_company_prefix", "0614141")
                .putString("pref_key_epc_filter", "1").commit();
        StandInReader reader = new StandInReader();
        reader.addTag("3034257BF4625F80000007E9", -48);
        reader.addTag("E2801160600002054E5A1C2D", -50);
        FindActivity activity = Start.startConnected(reader).get();
        List<DataSource> played = new CopyOnWriteArrayList<>();
        // Each source the player opens is recorded in order; the returned info gives every sound a
        // duration of 100 and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(100, 0);
        });

        activity.findViewById(R.id.goToInventoryButton).performClick();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof InventoryFragment);
        ListView list = activity.findViewById(R.id.scannedTagListView);
        waitFor(() -> list.getCount() >= 2);
        // Waiting for at least two rows and then expecting exactly two shows that repeated reads
        // of a tag don't add rows.
        assertEquals(2, list.getCount());
        TransponderRowItem gs1 = (TransponderRowItem) list.getItemAtPosition(0);
        TransponderRowItem other = (TransponderRowItem) list.getItemAtPosition(1);
        // A row shows the SGTIN identifier and then its signal in parentheses, not the raw EPC.
        assertEquals("106141410073462025 ( -48)", gs1.toString());
        assertTrue(gs1.isEnabled());
        assertEquals("E2801160600002054E5A1C2D", other.getEpc());
        // A tag with no valid SGTIN-96 identifier is shown disabled.
        assertFalse(other.isEnabled());

        // The long-click listener is called directly with the row view, and position and id are
        // both 1.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(1, null, list), 1, 1);
        assertEquals("This tag has no valid SGTIN-96 identifier", text(activity, R.id.inventoryInstructionsTextView));
        assertEquals(sound(SimpleSoundPlayer.beepErrorSound), played.get(0));

        list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(0, null, list), 0, 0);
        assertEquals(sound(SimpleSoundPlayer.beepOkSound), played.get(1));
        // Idling runs the fragment switch back to the finder.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof FindFragment);
        assertEquals("106141410073462025", text(activity, R.id.identifierEditText));
        assertEquals("Pull the trigger to search", text(activity, R.id.instructionMessageTextView));

        waitFor(() -> ".sa -xon-spoff-dpoff-ason".equals(triggerSetUp(reader)));
        reader.pressTrigger();
        waitFor(() -> text(activity, R.id.rssiValueTextView).endsWith("%"));
        // The search command sent to the reader carries the tag's EPC, not the SGTIN identifier
        // shown in the field.
        assertTrue(reader.getReceivedCommands().stream().anyMatch(c -> c.startsWith(".ft") && c.contains("3034257BF4625F80000007E9")));
    }
}
