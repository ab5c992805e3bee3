/*
 * Robolectric tests that run FindActivity against StandInReader objects and check how the app
 * picks, switches, remembers, prefers, sleeps, releases and reconnects a reader. Each test either
 * starts connected through Start.startConnected or builds a fresh activity. It then acts through
 * the device list, the menu, lifecycle calls or a new intent, and uses waitFor to poll because
 * connection changes finish asynchronously. The AsciiCommander singleton and the default
 * SharedPreferences keep their state across activity instances within a test, so AppReset.reset is
 * called before imitating a fresh app start.
 */
package com.uk.tsl.rfid.tagfinder;

import static standin.Wait.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static standin.Start.menu;
import static standin.Start.pick;
import static standin.Start.text;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.ListView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.uk.tsl.rfid.asciiprotocol.AsciiCommander;
import com.uk.tsl.rfid.asciiprotocol.device.ConnectionState;
import com.uk.tsl.rfid.asciiprotocol.device.ReaderManager;
import com.uk.tsl.rfid.asciiprotocol.device.TransportType;
import com.uk.tsl.rfid.findatag.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.AppReset;
import standin.NfcTag;
import standin.Start;
import standin.reader.StandInReader;

@RunWith(RobolectricTestRunner.class)
public class FindActivityReaderTest {

    /**
     * One Bluetooth address is shared by all three readers in the reconnect test, so each new
     * StandInReader is picked under the same Reader-1 row.
     */
    private static final String ADDRESS = "00:11:22:AA:BB:CC";

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    /**
     * The key comes from resources, so the test reads the same preference the app writes: it holds
     * the last connected reader's serial and becomes null after the user disconnects it.
     */
    private final String lastReaderKey = app.getString(R.string.last_connected_reader);

    /**
     * This is a process-wide instance, so connection state seen here outlives any single activity
     * in the test.
     */
    private static AsciiCommander commander() {
        return AsciiCommander.sharedInstance();
    }

    @Test
    public void readerIsPickedChangedAndDisconnectedFromTheList() throws Exception {
        // No serial is set on the first reader; the assertions below expect it to report
        // 1128000123.
        StandInReader first = new StandInReader();
        ActivityController<FindActivity> main = Start.startConnected(first);
        StandInReader second = new StandInReader();
        second.setSerialNumber("1128000456");
        // A second paired reader with its own serial gives the device list exactly two rows.
        second.pairOverBluetooth(app, "Reader-2", "00:11:22:AA:BB:DD");

        // Calling pick with null is used here only to get the device list.
        ListView rows = pick(main, null);
        assertEquals(2, rows.getChildCount());
        // Row order isn't assumed: the checked row is the current reader, and 1 - current is the
        // other row, which works only because there are exactly two rows.
        int current = rows.getCheckedItemPosition();
        assertEquals("1128000123", text(rows.getChildAt(current), R.id.device_list_row_name));
        assertEquals("Current reader: Connected", text(rows.getChildAt(current), R.id.device_list_row_status));
        assertEquals("Not connected", text(rows.getChildAt(1 - current), R.id.device_list_row_status));
        assertTrue(first.isConnected());
        assertEquals("1128000123", commander().getReader().getSerialNumber());

        // The row is chosen by its Bluetooth name before connecting; once connected, a row shows
        // the serial, which is why the later pick uses the serial.
        pick(main, "Reader-2");
        // Switching is complete only when the new reader is connected and its serial has replaced
        // the remembered one.
        waitFor(() -> second.isConnected() && "1128000456".equals(prefs.getString(lastReaderKey, null)));
        assertFalse(first.isConnected());

        // Picking the current reader again disconnects it and clears the remembered serial.
        pick(main, "1128000456");
        waitFor(() -> !commander().isConnected());
        assertFalse(second.isConnected());
        assertNull(prefs.getString(lastReaderKey, null));
    }

    @Test
    public void lastReaderReconnectsWhenTheAppStartsAgainUnlessTurnedOff() throws Exception {
        StandInReader reader = new StandInReader();
        // The whole lifecycle runs to destroy; the remembered serial must survive it.
        Start.startConnected(reader).pause().stop().destroy();
        assertEquals("1128000123", prefs.getString(lastReaderKey, null));

        AppReset.reset();
        ActivityController<FindActivity> main = Robolectric.buildActivity(FindActivity.class).setup();
        // No pick happens here: the reconnection comes only from the remembered serial and the
        // default reconnect setting.
        waitFor(() -> commander().isConnected() && reader.isConnected());
        main.pause().stop().destroy();

        // commit rather than apply, so the setting is written before the next start reads it.
        prefs.edit().putBoolean("pref_key_reconnect_reader", false).commit();
        AppReset.reset();
        Robolectric.buildActivity(FindActivity.class).setup();
        // With reconnect turned off, the new activity attaches no reader, although the same reader
        // is still paired.
        assertNull(commander().getReader());
        assertFalse(reader.isConnected());
    }

    @Test
    public void attachedUsbReaderIsPreferred() throws Exception {
        StandInReader reader = new StandInReader();
        Start.startConnected(reader);

        // The same reader, already connected over Bluetooth, is now also attached over USB.
        reader.attachOverUsb(app);
        waitFor(() -> commander().isConnected() && commander().getReader().getActiveTransport() != null
                && commander().getReader().getActiveTransport().type() == TransportType.USB);
        // After the switch to USB, no Bluetooth transport stays connected.
        assertFalse(commander().getReader().hasConnectedTransportOfType(TransportType.BLUETOOTH));
        // USB and Bluetooth end up as transports of one reader entry rather than two list entries.
        assertEquals(1, ReaderManager.sharedInstance().getReaderList().list().size());
    }

    @Test
    public void disconnectMenuPutsTheReaderToSleepThenDisconnects() throws Exception {
        StandInReader reader = new StandInReader();
        FindActivity activity = Start.startConnected(reader).get();

        shadowOf(activity).clickMenuItem(R.id.disconnect_reader_menu_item);
        waitFor(() -> !reader.isConnected() && !commander().isConnected());
        // The ".sl" command must reach the reader before the disconnect.
        assertTrue(reader.getReceivedCommands().contains(".sl"));
        assertEquals("Not connected", menu(activity).findItem(R.id.action_device_info).getTitle().toString());
    }

    @Test
    public void readerIsReleasedOnPauseUnlessRetainedOrAnOwnScreenOpens() throws Exception {
        StandInReader reader = new StandInReader();
        ActivityController<FindActivity> main = Start.startConnected(reader);

        prefs.edit().putBoolean("pref_key_retain_reader", true).commit();
        main.pause();
        assertTrue(reader.isConnected());
        main.resume();
        prefs.edit().putBoolean("pref_key_retain_reader", false).commit();
        shadowOf(main.get()).clickMenuItem(R.id.action_settings);
        main.pause();
        assertTrue(reader.isConnected());
        main.resume();
        // No ".fd" yet shows that neither earlier pause released the reader.
        assertFalse(reader.getReceivedCommands().contains(".fd"));

        main.pause();
        waitFor(() -> reader.getReceivedCommands().contains(".fd") && !reader.isConnected());
    }

    @Test
    public void readerConnectsAgainAfterAFailedAttemptAndAfterADrop() throws Exception {
        StandInReader off = new StandInReader();
        off.pairOverBluetooth(app, "Reader-1", ADDRESS);
        // Powering off before the pick makes the first connection attempt fail.
        off.powerOff();
        ActivityController<FindActivity> main = Robolectric.buildActivity(FindActivity.class).setup();
        // Thread-safe list, because the receiver adds to it while waitFor's condition reads it.
        List<ConnectionState> told = new CopyOnWriteArrayList<>();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // This records the commander's state at the moment of each notification, not
                // anything carried in the intent.
                told.add(commander().getConnectionState());
            }
        };
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver,
                new IntentFilter("TSLAsciiCommanderStateChangedNotification"));
        try {
            pick(main, "Reader-1");
            waitFor(() -> told.contains(ConnectionState.DISCONNECTED));
        } finally {
            LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        }
        // After the failed attempt the entry is no longer connecting, so it can be picked again.
        assertFalse(ReaderManager.sharedInstance().getReaderList().list().get(0).isConnecting());
        assertEquals("Not connected", menu(main.get()).findItem(R.id.action_device_info).getTitle().toString());

        // Switched on again: a stand-in that is on, at the same address
        StandInReader on = new StandInReader();
        on.pairOverBluetooth(app, "Reader-1", ADDRESS);
        pick(main, "Reader-1");
        waitFor(() -> commander().isConnected() && on.isConnected());

        // Powering off the connected reader drops the link from the reader's side.
        on.powerOff();
        waitFor(() -> !commander().isConnected());
        StandInReader again = new StandInReader();
        again.pairOverBluetooth(app, "Reader-1", ADDRESS);
        // An NFC tap intent carrying the address and name reconnects the reader without using the
        // list.
        main.newIntent(NfcTag.tap(ADDRESS, "Reader-1"));
        waitFor(() -> commander().isConnected() && again.isConnected());
    }
}
