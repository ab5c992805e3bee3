package com.uk.tsl.rfid.tagfinder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static standin.Start.text;
import static standin.Wait.waitFor;

import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListView;

import com.uk.tsl.rfid.findatag.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.Start;
import standin.reader.StandInReader;

@RunWith(RobolectricTestRunner.class)
public class InventoryFragmentTest {

    @Test
    public void tagPickedFromTheInventoryBecomesTheTarget() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("identifier_type_v1.3", "ASCII").commit();
        StandInReader reader = new StandInReader();
        reader.addTag("3074257BF7194E4000001A85", -45);
        reader.addTag("50616C6C65742037", -50);
        FindActivity activity = Start.startConnected(reader).get();

        activity.findViewById(R.id.goToInventoryButton).performClick();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof InventoryFragment);
        ListView list = activity.findViewById(R.id.scannedTagListView);
        waitFor(() -> list.getCount() >= 2);
        assertEquals(2, list.getCount());
        TransponderRowItem gs1 = (TransponderRowItem) list.getItemAtPosition(0);
        TransponderRowItem ascii = (TransponderRowItem) list.getItemAtPosition(1);
        assertEquals("3074257BF7194E4000001A85", gs1.getEpc());
        assertFalse(gs1.isEnabled());
        assertEquals("Pallet 7 ( -50)", ascii.toString());

        list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(0, null, list), 0, 0);
        assertEquals("This tag has no valid ASCII identifier", text(activity, R.id.inventoryInstructionsTextView));

        list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(1, null, list), 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof FindFragment);
        assertEquals("Pallet 7", text(activity, R.id.identifierEditText));
        assertEquals("Pull the trigger to search", text(activity, R.id.instructionMessageTextView));
    }
}
