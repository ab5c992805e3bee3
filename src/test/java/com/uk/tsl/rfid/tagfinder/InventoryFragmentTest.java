package com.uk.tsl.rfid.tagfinder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import com.uk.tsl.rfid.findatag.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import standin.AppReset;
import standin.Start;
import standin.reader.StandInReader;

@RunWith(RobolectricTestRunner.class)
public class InventoryFragmentTest {

    @Before
    public void setUp() throws Exception {
        AppReset.reset();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
    }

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
        for (int i = 0; i < 500 && list.getCount() < 2; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(2, list.getCount());
        TransponderRowItem gs1 = (TransponderRowItem) list.getItemAtPosition(0);
        TransponderRowItem ascii = (TransponderRowItem) list.getItemAtPosition(1);
        assertEquals("3074257BF7194E4000001A85", gs1.getEpc());
        assertFalse(gs1.isEnabled());
        assertEquals("Pallet 7 ( -50)", ascii.toString());

        list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(0, null, list), 0, 0);
        assertEquals("This tag has no valid ASCII identifier",
                ((TextView) activity.findViewById(R.id.inventoryInstructionsTextView)).getText().toString());

        list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(1, null, list), 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof FindFragment);
        assertEquals("Pallet 7", ((TextView) activity.findViewById(R.id.identifierEditText)).getText().toString());
        assertEquals("Pull the trigger to search",
                ((TextView) activity.findViewById(R.id.instructionMessageTextView)).getText().toString());
    }
}
