/*
 * Checks that the ASCII protocol commands turn their settings into command lines and that the
 * reader keeps what they store. The first test stores values with one command, then sends a fresh
 * command of the same kind through readBack, whose getters must return what was stored. The second
 * test builds command lines without any reader and expects bad values to fail only when the line
 * is built. The third pins down which text each enumeration's Parse accepts and which it rejects.
 */
package com.uk.tsl.rfid.asciiprotocol.parameters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.uk.tsl.rfid.asciiprotocol.AsciiCommander;
import com.uk.tsl.rfid.asciiprotocol.ReaderSession;
import com.uk.tsl.rfid.asciiprotocol.commands.AutorunCommand;
import com.uk.tsl.rfid.asciiprotocol.commands.FindTagCommand;
import com.uk.tsl.rfid.asciiprotocol.commands.InventoryCommand;
import com.uk.tsl.rfid.asciiprotocol.commands.hflf.InventoryTagCommand;
import com.uk.tsl.rfid.asciiprotocol.enumerations.Databank;
import com.uk.tsl.rfid.asciiprotocol.enumerations.DeleteConfirmation;
import com.uk.tsl.rfid.asciiprotocol.enumerations.QAlgorithm;
import com.uk.tsl.rfid.asciiprotocol.enumerations.QueryTarget;
import com.uk.tsl.rfid.asciiprotocol.enumerations.SelectAction;
import com.uk.tsl.rfid.asciiprotocol.enumerations.StartStop;
import com.uk.tsl.rfid.asciiprotocol.enumerations.SwitchState;
import com.uk.tsl.rfid.asciiprotocol.enumerations.TriState;
import com.uk.tsl.rfid.asciiprotocol.enumerations.VolumeLevel;
import com.uk.tsl.rfid.asciiprotocol.responders.AsciiSelfResponderCommandBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.reader.StandInReader;

/**
 * Robolectric runs the Android-dependent commander code on the JVM, so no device is needed.
 */
@RunWith(RobolectricTestRunner.class)
public class ParametersTest {

    /**
     * Only the test that connects sets this field, and readBack reads it, so readBack may be
     * called only after ReaderSession.connect has assigned it.
     */
    private AsciiCommander commander;

    /** Asks the reader for the parameters it holds for the command's kind. */
    private <T extends AsciiSelfResponderCommandBase & ICommandParameters> T readBack(T read) {
        // ReadParameters asks for the stored values and TakeNoAction keeps the command from
        // carrying out its operation. The parsed reply lands in this same object, which is why it
        // is returned and its getters are checked.
        read.setReadParameters(TriState.YES);
        read.setTakeNoAction(TriState.YES);
        commander.executeCommand(read);
        // A failed read would leave the getters at their defaults, so the test stops here with a
        // clear cause instead of a confusing mismatch later.
        assertTrue(read.isSuccessful());
        return read;
    }

    @Test
    public void inventoryAndFindTagParametersAreStoredAndReadBack() throws Exception {
        commander = ReaderSession.connect(new StandInReader());
        InventoryCommand store = InventoryCommand.synchronousCommand();
        // Resetting first means the values read back can only come from the setters below, not
        // from an earlier command on the same reader.
        store.setResetParameters(TriState.YES);
        store.setTakeNoAction(TriState.YES);
        store.setOutputPower(29);
        store.setSelectBank(Databank.EPC);
        store.setSelectData("3074");
        store.setSelectLength(16);
        store.setSelectOffset(32);
        store.setIncludeTransponderRssi(TriState.YES);
        store.setInventoryOnly(TriState.NO);
        store.setQAlgorithm(QAlgorithm.FIXED);
        store.setQValue(3);
        store.setQueryTarget(QueryTarget.TARGET_B);
        store.setSelectAction(SelectAction.DEASSERT_SET_B_NOT_ASSERT_SET_A);
        commander.executeCommand(store);
        assertTrue(store.isSuccessful());

        // A new object is read back, not store, so matching values prove the reader kept them
        // between commands.
        InventoryCommand read = readBack(InventoryCommand.synchronousCommand());
        assertEquals(29, read.getOutputPower());
        assertEquals(Databank.EPC, read.getSelectBank());
        assertEquals("3074", read.getSelectData());
        assertEquals(16, read.getSelectLength());
        assertEquals(32, read.getSelectOffset());
        assertEquals(TriState.YES, read.getIncludeTransponderRssi());
        assertEquals(TriState.NO, read.getInventoryOnly());
        assertEquals(QAlgorithm.FIXED, read.getQAlgorithm());
        assertEquals(3, read.getQValue());
        assertEquals(QueryTarget.TARGET_B, read.getQueryTarget());
        assertEquals(SelectAction.DEASSERT_SET_B_NOT_ASSERT_SET_A, read.getSelectAction());

        FindTagCommand find = FindTagCommand.synchronousCommand();
        find.setTakeNoAction(TriState.YES);
        find.setOutputPower(25);
        find.setIncludeDateTime(TriState.YES);
        find.setUseAlert(TriState.NO);
        find.setIncludeTransponderRssi(TriState.YES);
        find.setIncludeTransponderRssiPercent(TriState.YES);
        find.setIncludeEpc(TriState.NO);
        find.setVolumeLevel(VolumeLevel.HIGH);
        find.setTriggerOverride(StartStop.START);
        find.setMatchExact(TriState.YES);
        find.setUseVisualFeedback(TriState.YES);
        find.setUseVariableToneFrequency(TriState.YES);
        find.setSoundPercentageThresholdOne(10);
        find.setSoundPercentageThresholdTwo(50);
        find.setSoundPercentageThresholdThree(90);
        // The line is checked before sending. Each setter maps to one switch, written as the
        // switch name and then the value. For example, output power 25 becomes -o25, and
        // thresholds 10, 50 and 90 become -t110, -t250 and -t390.
        assertEquals(".ft -o25-non-dton-aloff-ron-ipon-ieoff-lhig-start-meon-glon-toon-t110-t250-t390",
                find.getCommandLine());
        commander.executeCommand(find);
        assertTrue(find.isSuccessful());

        FindTagCommand found = readBack(FindTagCommand.synchronousCommand());
        assertEquals(25, found.getOutputPower());
        assertEquals(TriState.YES, found.getIncludeDateTime());
        assertEquals(TriState.NO, found.getUseAlert());
        assertEquals(TriState.YES, found.getIncludeTransponderRssi());
        assertEquals(TriState.YES, found.getIncludeTransponderRssiPercent());
        assertEquals(TriState.NO, found.getIncludeEpc());
        assertEquals(VolumeLevel.HIGH, found.getVolumeLevel());
        assertEquals(StartStop.START, found.getTriggerOverride());
        assertEquals(TriState.YES, found.getMatchExact());
        assertEquals(TriState.YES, found.getUseVisualFeedback());
        assertEquals(TriState.YES, found.getUseVariableToneFrequency());
        assertEquals(10, found.getSoundPercentageThresholdOne());
        assertEquals(50, found.getSoundPercentageThresholdTwo());
        assertEquals(90, found.getSoundPercentageThresholdThree());
    }

    @Test
    public void commandLinesLeaveOutWhatTheCommandDoesNotTakeAndRejectBadValues() {
        // Built without a commander, because getCommandLine works offline and the assertions only
        // look at its text.
        AutorunCommand autorun = new AutorunCommand();
        autorun.setReadParameters(TriState.YES);
        autorun.setResetParameters(TriState.YES);
        autorun.setTakeNoAction(TriState.YES);
        autorun.setFileIndex(1);
        autorun.setDeleteFile(DeleteConfirmation.YES);
        autorun.setReadAutorun(TriState.YES);
        autorun.setValue(".vr");
        // The expected line has fewer switches than were set, so AutorunCommand drops the ones it
        // does not take. The value is written quoted after -wa.
        assertEquals(".ar -xon-fi1-dyes-ra-wa\".vr\"", autorun.getCommandLine());

        autorun.setFileIndex(2);
        // The setter accepts 2 without complaint; validation happens when the line is built, so
        // the throw comes from getCommandLine. File index 1 passed above.
        assertThrows(IllegalArgumentException.class, autorun::getCommandLine);
        FindTagCommand find = new FindTagCommand();
        // Thresholds 10, 50 and 90 were valid above; 91 for threshold two is rejected the same
        // way, only when the line is built.
        find.setSoundPercentageThresholdTwo(91);
        assertThrows(IllegalArgumentException.class, find::getCommandLine);
        InventoryTagCommand hfLf = new InventoryTagCommand();
        // The HF/LF inventory command also checks its allowed-tags string only when building the
        // line.
        hfLf.setAllowedHFTags("0000001");
        assertThrows(IllegalArgumentException.class, hfLf::getCommandLine);
    }

    @Test
    public void enumerationsParseTheirCodesOnly() {
        // Parse trims surrounding spaces and maps protocol codes such as on, usr, 4, double and
        // op, not the enum names.
        assertEquals(TriState.YES, TriState.Parse(" on "));
        assertEquals(Databank.USER, Databank.Parse("usr"));
        assertEquals(SelectAction.DEASSERT_SET_B_NOT_ASSERT_SET_A, SelectAction.Parse("4"));
        assertEquals(SwitchState.DOUBLE, SwitchState.Parse("double"));
        assertEquals(StartStop.STOP, StartStop.Parse("op"));
        // Words that are not codes, such as yes and high, throw IllegalArgumentException rather
        // than returning a value.
        assertThrows(IllegalArgumentException.class, () -> TriState.Parse("yes"));
        assertThrows(IllegalArgumentException.class, () -> VolumeLevel.Parse("high"));
        assertThrows(IllegalArgumentException.class, () -> QueryTarget.Parse(""));
    }
}
