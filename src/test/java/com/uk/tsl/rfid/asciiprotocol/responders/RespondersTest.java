/*
 * Attaches responders to a commander connected to a StandInReader and checks which reply lines
 * each one picks up and what it reports through its delegates. Replies arrive asynchronously, so
 * each test collects delegate calls in thread-safe lists and polls with waitFor before asserting.
 * setUp connects a fresh commander for every test, and each test sets the reader's battery level
 * or tags before the command runs.
 */
package com.uk.tsl.rfid.asciiprotocol.responders;

import static standin.Wait.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.uk.tsl.rfid.asciiprotocol.AsciiCommander;
import com.uk.tsl.rfid.asciiprotocol.ReaderSession;
import com.uk.tsl.rfid.asciiprotocol.commands.BatteryStatusCommand;
import com.uk.tsl.rfid.asciiprotocol.commands.FindTagCommand;
import com.uk.tsl.rfid.asciiprotocol.enumerations.TriState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.reader.StandInReader;

@RunWith(RobolectricTestRunner.class)
public class RespondersTest {

    /**
     * Per-test instance; the tests change its battery level and tag list before sending commands.
     */
    private final StandInReader reader = new StandInReader();
    private AsciiCommander commander;

    @Before
    public void setUp() throws InterruptedException {
        commander = ReaderSession.connect(reader);
    }

    @Test
    public void batteryResponderReportsTheLevelOfABatteryResponse() throws Exception {
        reader.setBatteryLevel(64);
        List<Integer> levels = new CopyOnWriteArrayList<>();
        BatteryStatusResponder responder = new BatteryStatusResponder();
        // Delegate calls may come from the receiving thread, hence the CopyOnWriteArrayList.
        responder.setBatteryLevelReceivedDelegate(levels::add);
        commander.addResponder(responder);

        commander.executeCommand(new BatteryStatusCommand());
        waitFor(() -> levels.size() == 1);
        assertEquals(64, (int) levels.get(0));
        // The last level is also kept on the responder, not only pushed to the delegate.
        assertEquals(64, responder.getBatteryLevel());

        responder.setCaptureNonLibraryResponses(true);
        // Once non-library capture is on, lines fed straight to processReceivedLine are claimed
        // (it returns true), both the echoed command and the OK terminator.
        assertTrue(responder.processReceivedLine("CS: .bl", false));
        assertTrue(responder.processReceivedLine("OK:", false));
    }

    @Test
    public void signalStrengthIsReportedAndClearedWhenTheTagIsGone() throws Exception {
        StandInReader.Tag tag = reader.addTag("3074257BF7194E4000001A85", -50);
        List<Integer> raw = new CopyOnWriteArrayList<>();
        List<Integer> percent = new CopyOnWriteArrayList<>();
        SignalStrengthResponder responder = new SignalStrengthResponder();
        responder.setRawSignalStrengthReceivedDelegate(raw::add);
        responder.setPercentageSignalStrengthReceivedDelegate(percent::add);
        commander.addResponder(responder);
        FindTagCommand find = new FindTagCommand();
        find.setIncludeTransponderRssi(TriState.YES);
        find.setIncludeTransponderRssiPercent(TriState.YES);

        commander.executeCommand(find);
        // The wait is on the percentage list; the raw list is expected to be filled by then.
        waitFor(() -> percent.size() == 1);
        assertEquals(Arrays.asList(-50), raw);
        assertEquals(Arrays.asList(60), percent);

        // With the tag gone, the next find reports null for both values, so listeners see the
        // reading cleared rather than keeping -50 and 60.
        reader.removeTag(tag);
        commander.executeCommand(find);
        waitFor(() -> percent.size() == 2);
        assertEquals(Arrays.asList(-50, null), raw);
        assertEquals(Arrays.asList(60, null), percent);
    }

    @Test
    public void serialHidResponderTakesEveryLineOnlyWhenEnabled() throws Exception {
        reader.setBatteryLevel(72);
        List<String> lines = new CopyOnWriteArrayList<>();
        SerialHidResponder responder = new SerialHidResponder();
        responder.setLineReceivedDelegate(lines::add);
        BatteryStatusCommand battery = new BatteryStatusCommand();
        commander.addResponder(responder);
        // The battery command is registered as a responder too, so it parses its own reply
        // alongside the serial responder.
        commander.addResponder(battery);

        commander.executeCommand(battery);
        waitFor(battery::isResponseFinished);
        assertEquals(72, battery.getBatteryLevel());
        // Disabled by default: the battery reply was handled, but no line reached the delegate.
        assertTrue(lines.isEmpty());

        responder.setEnabled(true);
        commander.executeCommand(battery);
        waitFor(() -> lines.size() == 3);
        // Once enabled, every line of the exchange is passed on verbatim, including the command
        // echo and OK.
        assertEquals(Arrays.asList("CS: .bl", "BP: 72%", "OK:"), lines);
    }
}
