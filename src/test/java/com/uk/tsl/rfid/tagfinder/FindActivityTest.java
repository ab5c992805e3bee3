/*
 * Checks that a freshly started FindActivity with no reader hosts FindFragment in its container
 * and offers a settings item, an enabled connect item and a device-info item.
 */
package com.uk.tsl.rfid.tagfinder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static standin.Start.menu;

import android.view.Menu;

import com.uk.tsl.rfid.findatag.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FindActivityTest {

    @Test
    public void mainScreenStartsWithFinderAndMenus() {
        FindActivity activity = Robolectric.buildActivity(FindActivity.class).setup().get();

        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof FindFragment);
        Menu menu = menu(activity);
        assertNotNull(menu.findItem(R.id.action_settings));
        // With no reader the device-info title reads Not connected, the same text the reader tests
        // expect after a disconnect.
        assertEquals("Not connected", menu.findItem(R.id.action_device_info).getTitle().toString());
        assertTrue(menu.findItem(R.id.connect_reader_menu_item).isEnabled());
    }
}
