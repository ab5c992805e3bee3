/*
 * The app's start under Robolectric (its host), not part of the app: opens FindActivity, pairs the stand-in reader
 * (standin.reader.StandInReader) over Bluetooth, connects it through the app's own menu flow (Connect -> device list
 * -> tap the reader) and prints what the main screen then shows. Tests start the app and read its screen through it.
 * Run: mvn -B -q test -Dtest=standin.Start -Dsurefire.failIfNoSpecifiedTests=false
 */
package standin;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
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

import java.util.List;

import standin.reader.StandInReader;

@RunWith(RobolectricTestRunner.class)
public class Start {

    /** Opens the main screen and connects the stand-in reader as a person would; returns the controller. */
    public static ActivityController<FindActivity> startConnected(StandInReader reader) throws InterruptedException {
        reader.pairOverBluetooth(RuntimeEnvironment.getApplication(), "Reader-1", "00:11:22:AA:BB:CC");
        ActivityController<FindActivity> controller = Robolectric.buildActivity(FindActivity.class).setup();
        pick(controller, "Reader-1");

        for (int i = 0; i < 500 && !AsciiCommander.sharedInstance().isConnected(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        controller.get().invalidateOptionsMenu();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /** Menu "Connect reader", then taps the row named rowName in the list (Back if null); returns the list. */
    public static ListView pick(ActivityController<FindActivity> main, String rowName) {
        shadowOf(main.get()).clickMenuItem(R.id.connect_reader_menu_item);
        Intent request = shadowOf(main.get()).getNextStartedActivityForResult().intent;
        main.pause();
        Activity list = Robolectric.buildActivity(DeviceListActivity.class, request).setup().get();
        ListView rows = list.findViewById(R.id.device_list);
        if (rowName == null) {
            list.onBackPressed();
        }
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (rowName != null && rowName.equals(text(rows.getChildAt(i), R.id.device_list_row_name))) {
                rows.performItemClick(rows.getChildAt(i), i, i);
            }
        }
        assertTrue(list.isFinishing());
        shadowOf(main.get()).receiveResult(request, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
        main.resume();
        return rows;
    }

    /** The last switch-action command or factory reset the app sent to the reader: how its trigger is set up. */
    public static String triggerSetUp(StandInReader reader) {
        List<String> sent = reader.getReceivedCommands();
        for (int i = sent.size() - 1; i >= 0; i--) {
            if (sent.get(i).startsWith(".sa") || sent.get(i).startsWith(".fd")) {
                return sent.get(i);
            }
        }
        return null;
    }

    public static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    public static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The options menu the activity shows now. */
    public static Menu menu(Activity activity) {
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        return menu;
    }

    @Test
    public void start() throws InterruptedException {
        StandInReader reader = new StandInReader();
        reader.addTag("3074257BF7194E4000001A85", -45);
        reader.setBatteryLevel(72);
        FindActivity activity = startConnected(reader).get();

        System.out.println("Title: " + activity.getTitle());
        Menu menu = menu(activity);
        for (int i = 0; i < menu.size(); i++) {
            System.out.println("Menu: " + menu.getItem(i).getTitle() + (menu.getItem(i).isEnabled() ? "" : " (disabled)"));
        }
        System.out.println("Instruction: " + text(activity, R.id.instructionMessageTextView));
    }
}
