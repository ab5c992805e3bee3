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

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.AppReset;
import standin.reader.StandInReader;

@RunWith(RobolectricTestRunner.class)
public class ParametersTest {

    private AsciiCommander commander;

    @Before
    public void setUp() throws Exception {
        AppReset.reset();
    }

    @Test
    public void inventoryParametersAreStoredAndReadBack() throws Exception {
        commander = ReaderSession.connect(new StandInReader());
        InventoryCommand store = InventoryCommand.synchronousCommand();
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

        InventoryCommand read = InventoryCommand.synchronousCommand();
        read.setReadParameters(TriState.YES);
        read.setTakeNoAction(TriState.YES);
        commander.executeCommand(read);
        assertTrue(read.isSuccessful());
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
    }

    @Test
    public void findTagParametersAreWrittenAndReadBack() throws Exception {
        commander = ReaderSession.connect(new StandInReader());
        FindTagCommand store = FindTagCommand.synchronousCommand();
        store.setTakeNoAction(TriState.YES);
        store.setOutputPower(25);
        store.setIncludeDateTime(TriState.YES);
        store.setUseAlert(TriState.NO);
        store.setIncludeTransponderRssi(TriState.YES);
        store.setIncludeTransponderRssiPercent(TriState.YES);
        store.setIncludeEpc(TriState.NO);
        store.setVolumeLevel(VolumeLevel.HIGH);
        store.setTriggerOverride(StartStop.START);
        store.setMatchExact(TriState.YES);
        store.setUseVisualFeedback(TriState.YES);
        store.setUseVariableToneFrequency(TriState.YES);
        store.setSoundPercentageThresholdOne(10);
        store.setSoundPercentageThresholdTwo(50);
        store.setSoundPercentageThresholdThree(90);
        assertEquals(".ft -o25-non-dton-aloff-ron-ipon-ieoff-lhig-start-meon-glon-toon-t110-t250-t390",
                store.getCommandLine());
        commander.executeCommand(store);
        assertTrue(store.isSuccessful());

        FindTagCommand read = FindTagCommand.synchronousCommand();
        read.setReadParameters(TriState.YES);
        read.setTakeNoAction(TriState.YES);
        commander.executeCommand(read);
        assertTrue(read.isSuccessful());
        assertEquals(25, read.getOutputPower());
        assertEquals(TriState.YES, read.getIncludeDateTime());
        assertEquals(TriState.NO, read.getUseAlert());
        assertEquals(TriState.YES, read.getIncludeTransponderRssi());
        assertEquals(TriState.YES, read.getIncludeTransponderRssiPercent());
        assertEquals(TriState.NO, read.getIncludeEpc());
        assertEquals(VolumeLevel.HIGH, read.getVolumeLevel());
        assertEquals(StartStop.START, read.getTriggerOverride());
        assertEquals(TriState.YES, read.getMatchExact());
        assertEquals(TriState.YES, read.getUseVisualFeedback());
        assertEquals(TriState.YES, read.getUseVariableToneFrequency());
        assertEquals(10, read.getSoundPercentageThresholdOne());
        assertEquals(50, read.getSoundPercentageThresholdTwo());
        assertEquals(90, read.getSoundPercentageThresholdThree());
    }

    @Test
    public void commandLinesLeaveOutWhatTheCommandDoesNotTakeAndRejectBadValues() {
        AutorunCommand autorun = new AutorunCommand();
        autorun.setReadParameters(TriState.YES);
        autorun.setResetParameters(TriState.YES);
        autorun.setTakeNoAction(TriState.YES);
        autorun.setFileIndex(1);
        autorun.setDeleteFile(DeleteConfirmation.YES);
        autorun.setReadAutorun(TriState.YES);
        autorun.setValue(".vr");
        assertEquals(".ar -xon-fi1-dyes-ra-wa\".vr\"", autorun.getCommandLine());

        autorun.setFileIndex(2);
        assertThrows(IllegalArgumentException.class, autorun::getCommandLine);
        FindTagCommand find = new FindTagCommand();
        find.setSoundPercentageThresholdTwo(91);
        assertThrows(IllegalArgumentException.class, find::getCommandLine);
        InventoryTagCommand hfLf = new InventoryTagCommand();
        hfLf.setAllowedHFTags("0000001");
        assertThrows(IllegalArgumentException.class, hfLf::getCommandLine);
    }

    @Test
    public void enumerationsParseTheirCodesOnly() {
        assertEquals(TriState.YES, TriState.Parse(" on "));
        assertEquals(Databank.USER, Databank.Parse("usr"));
        assertEquals(SelectAction.DEASSERT_SET_B_NOT_ASSERT_SET_A, SelectAction.Parse("4"));
        assertEquals(SwitchState.DOUBLE, SwitchState.Parse("double"));
        assertEquals(StartStop.STOP, StartStop.Parse("op"));
        assertThrows(IllegalArgumentException.class, () -> TriState.Parse("yes"));
        assertThrows(IllegalArgumentException.class, () -> VolumeLevel.Parse("high"));
        assertThrows(IllegalArgumentException.class, () -> QueryTarget.Parse(""));
    }
}
