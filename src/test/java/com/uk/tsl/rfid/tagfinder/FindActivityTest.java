package com.uk.tsl.rfid.tagfinder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.Menu;

import com.uk.tsl.rfid.asciiprotocol.AsciiCommander;
import com.uk.tsl.rfid.findatag.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;

import standin.AppReset;
import standin.Start;
import standin.reader.StandInReader;

@RunWith(RobolectricTestRunner.class)
public class FindActivityTest {

    @Before
    public void setUp() throws Exception {
        AppReset.reset();
    }

    @Test
    public void mainScreenStartsWithFinderAndMenus() {
        FindActivity activity = Robolectric.buildActivity(FindActivity.class).setup().get();

        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof FindFragment);
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        assertNotNull(menu.findItem(R.id.action_settings));
        assertEquals("Not connected", menu.findItem(R.id.action_device_info).getTitle().toString());
        assertTrue(menu.findItem(R.id.connect_reader_menu_item).isEnabled());
    }

    @Test
    public void readerPickedFromTheListConnects() throws Exception {
        StandInReader reader = new StandInReader();
        FindActivity activity = Start.startConnected(reader).get();

        assertTrue(reader.isConnected());
        assertEquals("1128000123", AsciiCommander.sharedInstance().getReader().getSerialNumber());
    }
}
