package com.uk.tsl.rfid.tagfinder.devicestatusmodel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static standin.Wait.waitFor;

import android.view.Menu;

import com.uk.tsl.rfid.findatag.R;
import com.uk.tsl.rfid.tagfinder.FindActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import standin.Start;
import standin.reader.StandInReader;

@RunWith(RobolectricTestRunner.class)
public class DeviceStatusModelTest {

    private final StandInReader reader = new StandInReader();
    private FindActivity activity;

    /**
     * Builds a new menu on each call, so it reflects the activity's state at that moment.
     */
    private Menu menu() {
        return Start.menu(activity);
    }

    /**
     * Reads the drawable resource the battery item's icon was created from, through its
     * Robolectric shadow.
     */
    private int batteryIcon() {
        return shadowOf(menu().findItem(R.id.action_battery).getIcon()).getCreatedFromResId();
    }

    /** Sets the reader's level, taps the battery item and checks the title and icon the action bar then shows. */
    private void assertBatteryShows(int level, int icon) throws InterruptedException {
        reader.setBatteryLevel(level);
        ((RoboMenuItem) menu().findItem(R.id.action_battery)).click();
        String title = level + "%";
        waitFor(() -> title.equals(menu().findItem(R.id.action_battery).getTitle().toString()) && batteryIcon() == icon);
        assertEquals(title, menu().findItem(R.id.action_battery).getTitle().toString());
        assertEquals(icon, batteryIcon());
    }

    @Test
    public void actionBarShowsConnectionBatteryAndVersion() throws Exception {
        reader.setBatteryLevel(72);
        activity = Start.startConnected(reader).get();
        // This waits for the first status reply; 72% shows as battery_70, its nearest ten.
        waitFor(() -> batteryIcon() == R.drawable.battery_70);

        Menu menu = menu();
        assertEquals("72%", menu.findItem(R.id.action_battery).getTitle().toString());
        assertEquals(R.drawable.battery_70, batteryIcon());
        assertEquals("Connected: 1128000123", menu.findItem(R.id.action_device_info).getTitle().toString());
        assertTrue(menu.findItem(R.id.action_battery).isEnabled() && menu.findItem(R.id.action_device_info).isEnabled());
        assertEquals("v1.0", menu.findItem(R.id.action_version).getTitle().toString());

        assertBatteryShows(35, R.drawable.battery_40);
        // The tap also shows a toast announcing the battery update.
        assertEquals(activity.getString(R.string.toast_battery_update), ShadowToast.getTextOfLatestToast());
        // The image rounds to the nearest ten percent
        assertBatteryShows(4, R.drawable.battery_00);
        // 4 and 5 sit either side of the boundary between 0 and 10, and 94 and 95 either side of
        // the one between 90 and 100, so a half rounds up.
        assertBatteryShows(5, R.drawable.battery_10);
        assertBatteryShows(94, R.drawable.battery_90);
        assertBatteryShows(95, R.drawable.battery_100);
        assertBatteryShows(100, R.drawable.battery_100);

        // After power-off the icon falls back to the plain battery drawable, and both status items
        // are disabled.
        reader.powerOff();
        waitFor(() -> batteryIcon() == R.drawable.battery);
        menu = menu();
        assertEquals(R.drawable.battery, batteryIcon());
        assertEquals(activity.getString(R.string.connection_disconnected), menu.findItem(R.id.action_device_info).getTitle().toString());
        assertFalse(menu.findItem(R.id.action_battery).isEnabled() || menu.findItem(R.id.action_device_info).isEnabled());
    }

    @Test
    public void statusRefreshPeriodIsAtLeastTenSeconds() {
        DeviceStatusModel model = new DeviceStatusModel();
        model.setBatteryStatusUpdatePeriod(1);
        // A period below ten is raised to ten, while a larger one is kept as given.
        assertEquals(10, model.getBatteryStatusUpdatePeriod());
        model.setBatteryStatusUpdatePeriod(30);
        assertEquals(30, model.getBatteryStatusUpdatePeriod());
    }
}
