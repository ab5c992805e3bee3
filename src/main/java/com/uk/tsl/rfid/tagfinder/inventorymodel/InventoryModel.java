/*
 * Keeps the settings for a tag inventory and runs scans on the reader, reporting results to the UI
 * as mHandler messages. scanForTags builds one InventoryCommand from the current power and Select
 * settings and repeats it while the trigger switch reads SINGLE. It keeps the strongest reading
 * per EPC and posts RSSI-sorted TransponderRowItem lists in batches. queryInventoryPowerLimits
 * replaces the default power bounds with the reader's carrier-power range, and setPowerLevel
 * clamps to whichever bounds are current when it is called.
 */
package com.uk.tsl.rfid.tagfinder.inventorymodel;

import android.os.Message;

import com.uk.tsl.rfid.ModelBase;
import com.uk.tsl.rfid.ModelException;
import com.uk.tsl.rfid.asciiprotocol.commands.InventoryCommand;
import com.uk.tsl.rfid.asciiprotocol.commands.SwitchActionCommand;
import com.uk.tsl.rfid.asciiprotocol.commands.SwitchStateCommand;
import com.uk.tsl.rfid.asciiprotocol.enumerations.QueryTarget;
import com.uk.tsl.rfid.asciiprotocol.enumerations.SelectAction;
import com.uk.tsl.rfid.asciiprotocol.enumerations.SwitchAction;
import com.uk.tsl.rfid.asciiprotocol.enumerations.SwitchState;
import com.uk.tsl.rfid.asciiprotocol.enumerations.TriState;
import com.uk.tsl.rfid.asciiprotocol.responders.ITransponderReceivedDelegate;
import com.uk.tsl.rfid.asciiprotocol.responders.TransponderData;
import com.uk.tsl.rfid.tagfinder.TransponderRowItem;
import com.uk.tsl.rfid.tagfinder.findmodel.TargetIdentifiers.ITargetIdentifier;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * This is the core model class that provides the Inventory functionality for the application
 */
public class InventoryModel extends ModelBase {

    private static final boolean D = false;
    private static final String TAG = "InventoryModel";

    /**
     * Message to signal new data to display
     */
    public static final int TRANSPONDERS_RECEIVED_NOTIFICATION = 100;

    /**
     * Message to signal new power limits data to display
     */
    public static final int INVENTORY_POWER_LIMITS_NOTIFICATION = 101;

    /*
    * Attributes
    */
    private int mEPCMatchLength;
    /**
     * When true, scans apply the Select record and drop tags whose EPC length differs from a
     * non-zero mEPCMatchLength; it is read again for each tag received.
     */
    private boolean mFilterEnabled;
    /**
     * Stays 0 until setPowerLevel is called.
     */
    private int mPowerLevel;

    /**
     * Start at 2 and 30 and are overwritten by queryInventoryPowerLimits.
     */
    private int mMinPowerLevel;
    private int mMaxPowerLevel;

    /**
     * Must be set before a scan reports results, because every reported EPC is passed to
     * valueFromHexEpc; a null result leaves the hex EPC displayed.
     */
    private ITargetIdentifier mIdentifierType;

    // Select Data
    private String mSelectData;
    /**
     * Both counted in hex digits; an odd mSelectLength also makes the scan append a '0' to the
     * select data.
     */
    private int mSelectOffset;
    private int mSelectLength;

    private ArrayList<TransponderRowItem> mScannedTransponders = new ArrayList<>();


    /*
     * Constructor
     */
    public InventoryModel() {
        super();

        mMinPowerLevel = 2;
        mMaxPowerLevel = 30;
    }

    public int getEPCMatchLength() {
        return mEPCMatchLength;
    }

    public ITargetIdentifier getIdentifierType() {
        return mIdentifierType;
    }

    public int getMaxPowerLevel() {
        return mMaxPowerLevel;
    }

    public int getMinPowerLevel() {
        return mMinPowerLevel;
    }

    public int getPowerLevel() {
        return mPowerLevel;
    }

    public String getSelectData() {
        return mSelectData;
    }

    public int getSelectLength() {
        return mSelectLength;
    }

    public int getSelectOffset() {
        return mSelectOffset;
    }

    /**
     * Initialises the device for Inventory operations
     *
     * @return true if successful. False otherwise.
     */
    @Override
    public boolean initialiseDevice() {
        boolean success = false;

        try {
            performTask(new Runnable() {
                @Override
                public void run() {
                    if (InventoryModel.super.initialiseDevice()) {
                        // Turn off the trigger button's single and double press actions
                        // and report switch changes asynchronously
                        SwitchActionCommand switchCommand = new SwitchActionCommand();
                        switchCommand.setResetParameters(TriState.YES);
                        switchCommand.setSinglePressAction(SwitchAction.OFF);
                        switchCommand.setDoublePressAction(SwitchAction.OFF);
                        switchCommand.setAsynchronousReportingEnabled(TriState.YES);
                        getCommander().executeCommand(switchCommand);
                    }
                }
            });
            // Reached whenever performTask returns without a ModelException; the result of the
            // base initialisation inside the runnable does not affect the return value.
            success = true;
        } catch (ModelException e) {
            success = false;
        }

        return success;
    }

    public boolean isFilterEnabled() {
        return mFilterEnabled;
    }

    /**
     * Query the extremes of the reader inventory power levels.
     * Executed as a background task, completion is reported via the {@link #INVENTORY_POWER_LIMITS_NOTIFICATION} message
     */
    public void queryInventoryPowerLimits() {

        performSilentTask(
                new Runnable() {
                    @Override
                    public void run() {
                        // The message carries these as arg1 (minimum) and arg2 (maximum).
                        mMinPowerLevel = getCommander().getDeviceProperties().getMinimumCarrierPower();
                        mMaxPowerLevel = getCommander().getDeviceProperties().getMaximumCarrierPower();

                        // Notify the UI that new data has arrived
                        Message msg = mHandler.obtainMessage(INVENTORY_POWER_LIMITS_NOTIFICATION, mMinPowerLevel, mMaxPowerLevel);
                        mHandler.sendMessage(msg);
                    }
                });
    }

    /**
     * Perform a Scan for Tags operation using the UHFReader
     */
    public void scanForTags() {

        try {
            performTask(new Runnable() {

                final int batchSize = 7;
                // Starting one below batchSize makes the first tag bring batchCount to 0, so tags
                // 1, 8, 15 and so on trigger a report; the count carries over between the repeated
                // commands of one scan.
                int batchCount = batchSize - 1;

                // This window only widens as stronger or weaker non-zero readings arrive, so it
                // always spans at least 10 and every reading seen so far.
                int minRssi = -70;
                int maxRssi = -60;

                Comparator<TransponderRowItem> rssiComparator = new Comparator<TransponderRowItem>() {
                    @Override
                    public int compare(TransponderRowItem e1, TransponderRowItem e2) {
                        // Negate so list is ordered from highest value to lowest
                        // Comparison of first to second makes list ascending
                        // Comparison or second to first makes list descending
                        return -Float.compare(e1.getRelativeRssi(), e2.getRelativeRssi());
                    }
                };

                @Override
                public void run() {

                    boolean repeat = true;

                    final InventoryCommand command = InventoryCommand.synchronousCommand();
                    command.setResetParameters(TriState.YES);
                    command.setIncludeTransponderRssi(TriState.YES);    // We need to know RSSI
                    // Read once when the command is built, so power changes made while the trigger
                    // is held apply only to the next scanForTags call.
                    command.setOutputPower(mPowerLevel);
                    // Apply the Select Record if there is one
                    command.setInventoryOnly(mFilterEnabled ? TriState.NO : TriState.YES);    // Only apply the Select record for filtering

                    if (mFilterEnabled) {
                        // Parameters required to ensure that any Select filter is applied
                        command.setQueryTarget(QueryTarget.TARGET_B);

                        command.setSelectAction(SelectAction.DEASSERT_SET_B_NOT_ASSERT_SET_A);


                        String selectData = mSelectData;
                        // The parity check uses mSelectLength, not the data's length; e.g. length
                        // 5 with data "ABCDE" sends "ABCDE0" while the bit length stays 20.
                        if (mSelectLength % 2 == 1) {
                            // Pad an odd-length select data with a '0'
                            selectData += '0';
                        }
                        command.setSelectData(selectData);
                        // Offset and length are given in hex digits and converted to bits
                        command.setSelectOffset((mSelectOffset + 8) * 4);
                        // The offset adds 8 hex digits to the user's value; e.g. offset 2 and
                        // length 6 give a bit offset of (2 + 8) * 4 = 40 and a bit length of 24.
                        command.setSelectLength(mSelectLength * 4);
                    }

                    // Called once per tag response; it updates the runnable's minRssi, maxRssi,
                    // batchCount and newTagList.
                    command.setTransponderReceivedDelegate(new ITransponderReceivedDelegate() {

                        @Override
                        public void transponderReceived(TransponderData transponder, boolean moreAvailable) {

                            boolean ignoreTag = false;
                            // A zero mEPCMatchLength turns the length check off; an ignored tag is
                            // not stored and does not count toward a batch.
                            if (mFilterEnabled) {
                                // Stop any rogue tags in response
                                ignoreTag = (mEPCMatchLength != 0 && transponder.getEpc().length() != mEPCMatchLength);
                            }
                            if (mHandler != null && !ignoreTag) {

                                int rssiValue = transponder.getRssi();

                                // An RSSI of 0 counts as no reading: it never moves the window and
                                // later gets a relative value of 0.
                                if (rssiValue < minRssi && rssiValue != 0) {
                                    minRssi = rssiValue;
                                }

                                if (rssiValue > maxRssi && rssiValue != 0) {
                                    maxRssi = rssiValue;
                                }

                                // A float range keeps the division below from being integer
                                // division; e.g. with the window -70..-60, a tag at -65 gets (-65
                                // + 70) / 10 = 0.5, and values stay within 0 to 1 because the
                                // window covers every non-zero reading.
                                float range = maxRssi - minRssi;

                                String epc = transponder.getEpc();
                                // A weaker or equal repeat of an EPC leaves the stored reading in
                                // place but still counts toward the batch.
                                if (newTagList.containsKey(epc)) {
                                    TransponderData original = newTagList.get(epc);

                                    int existing = original.getRssi();
                                    int updated = transponder.getRssi();

                                    if (updated > existing) {
                                        newTagList.put(epc, transponder);
                                    }
                                } else {
                                    newTagList.put(epc, transponder);
                                }

                                batchCount = (batchCount + 1) % batchSize;

                                // Only report at the end of a batch or when no more tags are available
                                if (batchCount != 0 && moreAvailable) {
                                    return;
                                }

                                // Each report is rebuilt from the whole map, so the UI receives
                                // every tag seen so far in this scan, not just the latest batch.
                                ArrayList<TransponderRowItem> newData = new ArrayList<>();


                                Iterator<String> iterator = newTagList.keySet().iterator();
                                while (iterator.hasNext()) {
                                    String key = iterator.next();
                                    TransponderData t = newTagList.get(key);
                                    float relativeRssi = 0;
                                    if (t.getRssi() != 0) {
                                        relativeRssi = (t.getRssi() - minRssi) / range;
                                    }
                                    String displayable = t.getEpc();
                                    String translated = mIdentifierType.valueFromHexEpc(displayable);
                                    boolean translationAvailable = false;
                                    if (translated != null) {
                                        translationAvailable = true;
                                        displayable = translated;
                                    }
                                    newData.add(new TransponderRowItem(displayable, t.getRssi(), relativeRssi, translationAvailable));
                                }


                                Collections.sort(newData, rssiComparator);

                                // Notify the UI that new data has arrived
                                Message msg = mHandler.obtainMessage(TRANSPONDERS_RECEIVED_NOTIFICATION, newData);
                                mHandler.sendMessage(msg);
                            }
                        }
                    });

                    // A new map per scanForTags call drops tags from the previous scan; it is
                    // created before the command first executes, so the delegate always finds it
                    // set.
                    newTagList = new HashMap<>();

                    // Notify the UI that new data has arrived
                    Message msg = mHandler.obtainMessage(TRANSPONDERS_RECEIVED_NOTIFICATION, new ArrayList<TransponderRowItem>());
                    mHandler.sendMessage(msg);

                    do {
                        // Lock on while trigger is held
                        repeat = false;

                        // The same command object runs on every round, and tags keep accumulating
                        // in newTagList across rounds.
                        getCommander().executeCommand(command);

                        // The switch is read only after a round, so at least one round runs even
                        // if the trigger is not held.
                        SwitchStateCommand switchState = SwitchStateCommand.synchronousCommand();
                        getCommander().executeCommand(switchState);
                        if( switchState.getState() == SwitchState.SINGLE) {
                            repeat = true;
                        }

                    } while (repeat);

                }


                // Shared by run() and the delegate, keyed by EPC hex string.
                Map<String, TransponderData> newTagList;

            });
        } catch (ModelException e) {
            // A ModelException from performTask is only printed, not passed to the caller.
            e.printStackTrace();
        }
    }

    public void setEPCMatchLength(int EPCMatchLength) {
        mEPCMatchLength = EPCMatchLength;
    }

    public void setFilterEnabled(boolean filterEnabled) {
        mFilterEnabled = filterEnabled;
    }

    public void setIdentifierType(ITargetIdentifier identifierType) {
        mIdentifierType = identifierType;
    }

    public void setPowerLevel(int powerLevel) {

        // With the default bounds 2 and 30, a request of 45 stores 30 and 0 stores 2; bounds
        // changed later do not re-clamp a stored value.
        if (powerLevel < mMinPowerLevel) {
            powerLevel = mMinPowerLevel;
        } else if (powerLevel > mMaxPowerLevel) {
            powerLevel = mMaxPowerLevel;
        }

        mPowerLevel = powerLevel;
    }

    public void setSelectData(String mSelectData) {
        this.mSelectData = mSelectData;
    }

    public void setSelectLength(int mSelectLength) {
        this.mSelectLength = mSelectLength;
    }

    public void setSelectOffset(int mSelectOffset) {
        this.mSelectOffset = mSelectOffset;
    }

}
