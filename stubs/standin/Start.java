/*
 * The app's start under Robolectric (its host), not part of the app: opens FindActivity, pairs the stand-in reader
 * (standin.reader.StandInReader) over Bluetooth, connects it through the app's own menu flow (Connect -> device list
 * -> tap the reader) and prints what the main screen then shows.
 * Run: mvn -B -q test -Dtest=standin.Start -Dsurefire.failIfNoSpecifiedTests=false
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.widget.ListView;
import android.widget.TextView;

import com.uk.tsl.rfid.DeviceListActivity;
import com.uk.tsl.rfid.asciiprotocol.AsciiCommander;
import com.uk.tsl.rfid.findatag.R;
import com.uk.tsl.rfid.tagfinder.FindActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;

import standin.reader.StandInReader;

@RunWith(RobolectricTestRunner.class)
public class Start {

    /** Opens the main screen and connects the stand-in reader as a person would; returns the controller. */
    public static ActivityController<FindActivity> startConnected(StandInReader reader) throws InterruptedException {
        reader.pairOverBluetooth(RuntimeEnvironment.getApplication(), "Reader-1", "00:11:22:AA:BB:CC");
        ActivityController<FindActivity> controller = Robolectric.buildActivity(FindActivity.class).setup();
        FindActivity activity = controller.get();
        ShadowActivity shadow = shadowOf(activity);
        shadow.clickMenuItem(R.id.connect_reader_menu_item);
        Intent listIntent = shadow.getNextStartedActivityForResult().intent;
        controller.pause();

        Activity list = Robolectric.buildActivity(DeviceListActivity.class, listIntent).setup().get();
        ListView readers = list.findViewById(R.id.device_list);
        readers.performItemClick(readers.getChildAt(0), 0, 0);
        shadow.receiveResult(listIntent, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
        controller.resume();

        for (int i = 0; i < 500 && !AsciiCommander.sharedInstance().isConnected(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        activity.invalidateOptionsMenu();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    @Test
    public void start() throws InterruptedException {
        StandInReader reader = new StandInReader();
        reader.addTag("3074257BF7194E4000001A85", -45);
        reader.setBatteryLevel(72);
        FindActivity activity = startConnected(reader).get();

        System.out.println("Title: " + activity.getTitle());
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            System.out.println("Menu: " + menu.getItem(i).getTitle() + (menu.getItem(i).isEnabled() ? "" : " (disabled)"));
        }
        System.out.println("Instruction: " + ((TextView) activity.findViewById(R.id.instructionMessageTextView)).getText());
    }
}
