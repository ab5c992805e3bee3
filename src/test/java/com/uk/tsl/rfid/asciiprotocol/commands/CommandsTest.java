/*
 * Runs single ASCII protocol commands through the shared commander against a StandInReader. Each
 * test first gives the reader tags, trigger state, barcodes or settings, then calls
 * ReaderSession.connect. It builds a command, executes it, and checks the parsed results, the
 * delegate callbacks or the lines the reader received. Lists filled from delegates are
 * CopyOnWriteArrayList, since callbacks may come from another thread.
 */
package com.uk.tsl.rfid.asciiprotocol.commands;

import static standin.Wait.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.uk.tsl.rfid.asciiprotocol.AsciiCommander;
import com.uk.tsl.rfid.asciiprotocol.ReaderSession;
import com.uk.tsl.rfid.asciiprotocol.commands.hflf.InventoryTagCommand;
import com.uk.tsl.rfid.asciiprotocol.commands.hflf.RfPassThroughCommand;
import com.uk.tsl.rfid.asciiprotocol.enumerations.Databank;
import com.uk.tsl.rfid.asciiprotocol.enumerations.DeleteConfirmation;
import com.uk.tsl.rfid.asciiprotocol.enumerations.SwitchAction;
import com.uk.tsl.rfid.asciiprotocol.enumerations.SwitchState;
import com.uk.tsl.rfid.asciiprotocol.enumerations.TriState;
import com.uk.tsl.rfid.asciiprotocol.responders.TransponderData;
import com.uk.tsl.rfid.asciiprotocol.responders.hflf.HfLfTransponderData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.reader.StandInReader;

@RunWith(RobolectricTestRunner.class)
public class CommandsTest {

    private final StandInReader reader = new StandInReader();
    private AsciiCommander commander;

    @Test
    public void findTagReportsOnlyTheExactMatchWithItsStrength() throws Exception {
        // The first 64 bits of the second tag's EPC equal the whole EPC of the first tag. The
        // second EPC is 96 bits long, so only an exact match can tell them apart.
        reader.addTag("3074257BF7194E40", -50);
        reader.addTag("3074257BF7194E4000001A85", -35);
        commander = ReaderSession.connect(reader);
        List<TransponderData> found = new CopyOnWriteArrayList<>();
        FindTagCommand command = FindTagCommand.synchronousCommand();
        command.setTransponderReceivedDelegate((tag, more) -> found.add(tag));
        command.setSelectBank(Databank.EPC);
        command.setSelectData("3074257BF7194E40");
        command.setSelectLength(64);
        // In the Gen2 EPC bank the EPC starts at bit 32, after the CRC and PC words, so this
        // selects the EPC itself.
        command.setSelectOffset(32);
        // With exact match the longer tag is left out even though its leading bits equal the
        // select data.
        command.setMatchExact(TriState.YES);
        command.setIncludeTransponderRssi(TriState.YES);
        command.setIncludeTransponderRssiPercent(TriState.YES);

        commander.executeCommand(command);
        assertTrue(command.isSuccessful());
        assertEquals(1, found.size());
        assertEquals("3074257BF7194E40", found.get(0).getEpc());
        // The RSSI and its percent come from the -50 given to addTag for this tag.
        assertEquals(-50, found.get(0).getRssi());
        assertEquals(60, found.get(0).getRssiPercent());

        found.clear();
        // Changing only the last digit gives data no tag carries. The same command must then
        // finish unsuccessful with no tag reported.
        command.setSelectData("3074257BF7194E41");
        commander.executeCommand(command);
        assertFalse(command.isSuccessful());
        assertTrue(command.isResponseFinished());
        assertTrue(found.isEmpty());
    }

    @Test
    public void autorunFileIsWrittenReadAndDeleted() throws Exception {
        commander = ReaderSession.connect(reader);
        InventoryCommand autorun = new InventoryCommand();
        autorun.setIncludeTransponderRssi(TriState.YES);
        WriteAutorunFileCommand write = WriteAutorunFileCommand.synchronousCommand();
        // The autorun file is written with this inventory command, which the read below gets back
        // as the single line ".iv -ron".
        write.setAutorunCommand(autorun);
        commander.executeCommand(write);
        assertTrue(write.isSuccessful());

        List<String> lines = new CopyOnWriteArrayList<>();
        AutorunCommand read = AutorunCommand.synchronousCommand();
        read.setReadAutorun(TriState.YES);
        read.setFileLineReceivedDelegate((line, more) -> lines.add(line));
        commander.executeCommand(read);
        assertTrue(read.isSuccessful());
        // Each file line comes through the delegate, and a final null marks the end of the file.
        assertEquals(Arrays.asList(".iv -ron", null), lines);

        lines.clear();
        SwitchActionCommand switchOff = new SwitchActionCommand();
        switchOff.setSinglePressAction(SwitchAction.OFF);
        // With an autorun command set, the same read command replaces the file content and reads
        // back the new line.
        read.setAutorunCommand(switchOff);
        commander.executeCommand(read);
        assertEquals(Arrays.asList(".sa -spoff", null), lines);

        lines.clear();
        read.setAutorunCommand(null);
        // With no autorun command and the deletion confirmed, the file is emptied, so only the end
        // marker arrives.
        read.setDeleteFile(DeleteConfirmation.YES);
        commander.executeCommand(read);
        assertTrue(read.isSuccessful());
        assertEquals(Arrays.asList((String) null), lines);
    }

    @Test
    public void hfLfInventoryReportsTagTypeIdentityAndTime() throws Exception {
        // Passing null for the EPC leaves this tag with only an HF/LF identity, tag type and type
        // description.
        reader.addTag(null, -40).setHfLf("E004015012345678", "07", "ISO15693");
        commander = ReaderSession.connect(reader);
        List<HfLfTransponderData> found = new CopyOnWriteArrayList<>();
        InventoryTagCommand command = InventoryTagCommand.synchronousCommand();
        command.setIncludeTagType(TriState.YES);
        command.setIncludeDateTime(TriState.YES);
        command.setTransponderReceivedDelegate((tag, more) -> found.add(tag));

        commander.executeCommand(command);
        assertTrue(command.isSuccessful());
        assertEquals(1, found.size());
        assertEquals("07", found.get(0).getTagType());
        assertEquals("E004015012345678", found.get(0).getHexIdentity());
        assertEquals("ISO15693", found.get(0).getTagTypeDescription());
        // Only presence is checked, because the time comes from the moment the inventory ran.
        assertNotNull(found.get(0).getTimestamp());
    }

    @Test
    public void rfPassThroughSendsHexAndDecodesTheReply() throws Exception {
        reader.addTag(null, -40).setHfLf("04A1B2C3", "01", "ISO14443A");
        commander = ReaderSession.connect(reader);
        RfPassThroughCommand command = RfPassThroughCommand.synchronousCommand();
        command.setCommandData(new byte[] {0x26, (byte) 0xA0});

        commander.executeCommand(command);
        assertTrue(command.isResponseFinished());
        // The command bytes must reach the reader as hex after a '>' prefix, and the tag's reply
        // hex must be decoded back into bytes.
        assertTrue(reader.getReceivedCommands().contains(">26A0"));
        assertArrayEquals(new byte[] {0x04, (byte) 0xA1, (byte) 0xB2, (byte) 0xC3}, command.getResponseData());
    }

    @Test
    public void switchStateFollowsTheTrigger() throws Exception {
        commander = ReaderSession.connect(reader);
        SwitchStateCommand state = SwitchStateCommand.synchronousCommand();
        // The trigger is pressed before the query, so the reported state must be SINGLE. After
        // release it must be OFF.
        reader.pressTrigger();
        commander.executeCommand(state);
        assertEquals(SwitchState.SINGLE, state.getState());

        reader.releaseTrigger();
        commander.executeCommand(state);
        assertEquals(SwitchState.OFF, state.getState());
    }

    @Test
    public void barcodesReachTheCapturingResponder() throws Exception {
        commander = ReaderSession.connect(reader);
        List<String> codes = new CopyOnWriteArrayList<>();
        BarcodeCommand responder = new BarcodeCommand();
        responder.setCaptureNonLibraryResponses(true);
        responder.setBarcodeReceivedDelegate(codes::add);
        commander.addResponder(responder);

        reader.scanBarcode("5012345678900");
        // The barcode arrives on its own, not as the reply to a command, so the test waits for the
        // responder to record it.
        waitFor(() -> codes.size() == 1);
        assertEquals("5012345678900", codes.get(0));

        BarcodeCommand scan = new BarcodeCommand();
        // A scan with no barcode in view must fail.
        scan.setSynchronousCommandResponder(scan);
        commander.executeCommand(scan);
        assertFalse(scan.isSuccessful());

        reader.setBarcodeInView("ABC-123");
        BarcodeCommand started = new BarcodeCommand();
        // This command is not synchronous and has no responder of its own. The barcode it produces
        // reaches the capturing responder as the second entry.
        started.setResetParameters(TriState.YES);
        commander.executeCommand(started);
        waitFor(() -> codes.size() == 2);
        assertEquals("ABC-123", codes.get(1));
    }

    @Test
    public void sleepAbortAndFactoryDefaultsAreAccepted() throws Exception {
        commander = ReaderSession.connect(reader);
        SwitchActionCommand change = new SwitchActionCommand();
        change.setSynchronousCommandResponder(change);
        change.setSinglePressAction(SwitchAction.OFF);
        // These non-default settings are stored so that factory defaults can be seen to reset
        // them.
        change.setAsynchronousReportingEnabled(TriState.YES);
        commander.executeCommand(change);
        assertTrue(change.isSuccessful());

        FactoryDefaultsCommand defaults = FactoryDefaultsCommand.synchronousCommand();
        commander.executeCommand(defaults);
        assertTrue(defaults.isSuccessful());
        SwitchActionCommand current = new SwitchActionCommand();
        current.setSynchronousCommandResponder(current);
        // Reading the parameters without taking an action returns the current settings, which must
        // be the defaults again.
        current.setReadParameters(TriState.YES);
        current.setTakeNoAction(TriState.YES);
        commander.executeCommand(current);
        assertEquals(SwitchAction.INVENTORY, current.getSinglePressAction());
        assertEquals(SwitchAction.BARCODE, current.getDoublePressAction());
        assertEquals(TriState.NO, current.getAsynchronousReportingEnabled());

        // Abort and sleep only need to be accepted by the reader.
        AbortCommand abort = new AbortCommand();
        abort.setSynchronousCommandResponder(abort);
        commander.executeCommand(abort);
        assertTrue(abort.isSuccessful());
        SleepCommand sleep = SleepCommand.synchronousCommand();
        commander.executeCommand(sleep);
        assertTrue(sleep.isSuccessful());
    }
}
