/*
 * Exercises the shared AsciiCommander against a StandInReader. The reader's serial must be
 * readable by receivers of the first state-change broadcast that reports a connection. A command
 * sent with no reader connected must fail quickly and keep its default values. A synchronous
 * command that gets no reply must give up near its maximum wait and leave the commander usable. Of
 * two responders that both capture barcode lines, only the first sees a line until it is removed.
 * Most tests connect through ReaderSession, which leaves just the synchronous responder in the
 * chain.
 */
package com.uk.tsl.rfid.asciiprotocol;

import static standin.Wait.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.uk.tsl.rfid.asciiprotocol.commands.BarcodeCommand;
import com.uk.tsl.rfid.asciiprotocol.commands.BatteryStatusCommand;
import com.uk.tsl.rfid.asciiprotocol.commands.hflf.RfPassThroughCommand;
import com.uk.tsl.rfid.tagfinder.FindActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.reader.StandInReader;

@RunWith(RobolectricTestRunner.class)
public class AsciiCommanderTest {

    private final StandInReader reader = new StandInReader();

    @Test
    public void serialIsKnownWhenConnectedIsBroadcast() throws Exception {
        reader.setSerialNumber("1128000777");
        // A CopyOnWriteArrayList lets the receiver add entries and the test read them without
        // extra locking.
        List<String> serialsWhenConnected = new CopyOnWriteArrayList<>();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                AsciiCommander commander = AsciiCommander.sharedInstance();
                // Only broadcasts sent while the commander is connected are recorded, so element 0
                // is the serial seen at the first connected notice. A null serial would appear as
                // "null" because of String.valueOf.
                if (commander.isConnected()) {
                    serialsWhenConnected.add(String.valueOf(commander.getReader().getSerialNumber()));
                }
            }
        };
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication());
        broadcasts.registerReceiver(receiver, new IntentFilter("TSLAsciiCommanderStateChangedNotification"));
        // The finally block unregisters the receiver even when connect fails an assertion, so it
        // hears no later broadcasts.
        try {
            ReaderSession.connect(reader);
        } finally {
            broadcasts.unregisterReceiver(receiver);
        }
        assertEquals("1128000777", serialsWhenConnected.get(0));
        DeviceProperties properties = AsciiCommander.sharedInstance().getDeviceProperties();
        // The firmware version and Bluetooth address must already be in the device properties once
        // connect returns.
        assertEquals("1.2.0", properties.getInformationCommand().getFirmwareVersion());
        assertEquals("00:11:22:AA:BB:CC", properties.getInformationCommand().getBluetoothAddress());
    }

    @Test
    public void commandWhileDisconnectedReturnsUnsuccessfulAtOnce() {
        // Starting FindActivity with no reader attached leaves the commander disconnected.
        Robolectric.buildActivity(FindActivity.class).setup();
        AsciiCommander commander = AsciiCommander.sharedInstance();
        BatteryStatusCommand command = new BatteryStatusCommand();
        // The command is its own synchronous responder and may wait up to 30. Finishing under the
        // 5 second bound shows that executeCommand does not wait out that time when nothing is
        // connected.
        command.setSynchronousCommandResponder(command);
        command.setMaxSynchronousWaitTime(30);

        long start = System.nanoTime();
        commander.executeCommand(command);
        assertTrue(System.nanoTime() - start < 5_000_000_000L);
        assertFalse(commander.isConnected());
        assertFalse(command.isSuccessful());
        // -1 is the battery level the command keeps when no reply has been parsed.
        assertEquals(-1, command.getBatteryLevel());
    }

    @Test
    public void synchronousWaitEndsAtTheMaximumWaitTime() throws Exception {
        reader.setBatteryLevel(72);
        AsciiCommander commander = ReaderSession.connect(reader);
        RfPassThroughCommand unanswered = RfPassThroughCommand.synchronousCommand();
        // No HF/LF tag is added to the reader in this test, so this pass-through command is left
        // unanswered, as the next assertions check.
        unanswered.setCommandData(new byte[] {0x26});
        unanswered.setMaxSynchronousWaitTime(0.3);

        long start = System.nanoTime();
        commander.executeCommand(unanswered);
        long elapsed = System.nanoTime() - start;
        assertFalse(unanswered.isResponseFinished());
        // At least 250 ms shows the wait ran close to the 0.3 limit. The 4 s upper bound leaves
        // room for scheduling delays while still catching a wait that hangs.
        assertTrue(elapsed >= 250_000_000L && elapsed < 4_000_000_000L);

        // A following battery command must succeed and give the level set at the start, which
        // shows the unanswered command did not leave the commander stuck.
        BatteryStatusCommand next = new BatteryStatusCommand();
        next.setSynchronousCommandResponder(next);
        commander.executeCommand(next);
        assertTrue(next.isSuccessful());
        assertEquals(72, next.getBatteryLevel());
    }

    @Test
    public void firstResponderToClaimALineWins() throws Exception {
        AsciiCommander commander = ReaderSession.connect(reader);
        List<String> first = new CopyOnWriteArrayList<>();
        List<String> second = new CopyOnWriteArrayList<>();
        BarcodeCommand firstResponder = capturingBarcodeResponder(first);
        commander.addResponder(firstResponder);
        // Both responders capture lines the library does not claim. The one added first is offered
        // each line first and takes it.
        commander.addResponder(capturingBarcodeResponder(second));

        reader.scanBarcode("111");
        waitFor(() -> first.size() == 1);
        // After the first responder is removed, the next barcode reaches the second. first still
        // holding one entry shows the removal took effect.
        commander.removeResponder(firstResponder);
        reader.scanBarcode("222");
        waitFor(() -> second.size() == 1);
        assertEquals(1, first.size());
        assertEquals("222", second.get(0));
    }

    /**
     * Builds a BarcodeCommand that takes unclaimed lines and adds each barcode it decodes to the
     * given list.
     */
    private static BarcodeCommand capturingBarcodeResponder(List<String> codes) {
        BarcodeCommand responder = new BarcodeCommand();
        responder.setCaptureNonLibraryResponses(true);
        responder.setBarcodeReceivedDelegate(codes::add);
        return responder;
    }
}
