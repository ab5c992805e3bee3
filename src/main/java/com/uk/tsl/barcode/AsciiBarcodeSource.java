/*
 * Turns a reader driven through an AsciiCommander into a BarcodeSource. A BarcodeCommand that
 * lives as long as this object is added to the commander as a responder while the source is
 * enabled. Each barcode string it receives becomes a BarcodeData published on barcodes. start and
 * stop send one-off commands to begin or abort a scan. Until setEnabled(true) has been called,
 * they send nothing and return false.
 */
package com.uk.tsl.barcode;

import app.util.Observable;

import com.uk.tsl.rfid.asciiprotocol.AsciiCommander;
import com.uk.tsl.rfid.asciiprotocol.commands.AbortCommand;
import com.uk.tsl.rfid.asciiprotocol.commands.BarcodeCommand;
import com.uk.tsl.rfid.asciiprotocol.enumerations.TriState;
import com.uk.tsl.rfid.asciiprotocol.responders.IBarcodeReceivedDelegate;

import java.util.Date;

public class AsciiBarcodeSource implements BarcodeSource
{
    private AsciiCommander commander;

    private BarcodeCommand barcodeCommand;
    private boolean enabled = false;
    private Observable<BarcodeData> barcodes = new Observable<>();

    /**
     * The responder command is built once here and reused on every enable and disable, so
     * removeResponder always gets back the same instance that addResponder was given.
     */
    public AsciiBarcodeSource(AsciiCommander commander)
    {
        this.commander = commander;
        this.barcodeCommand = new BarcodeCommand();
        barcodeCommand.setCaptureNonLibraryResponses(true);
        barcodeCommand.setBarcodeReceivedDelegate(new IBarcodeReceivedDelegate()
        {
            @Override
            public void barcodeReceived(String s)
            {
                getBarcodes().setChanged();
                getBarcodes().notifyObservers(new BarcodeData(s, new Date()));
            }
        });
    }

    @Override
    public Observable<BarcodeData> getBarcodes()
    {
        return barcodes;
    }

    @Override
    public void setEnabled(boolean enable)
    {
        // The commander is touched only when the flag actually changes. Repeated calls therefore
        // never add the responder twice and never remove it when it is absent.
        if (this.enabled != enable)
        {
            this.enabled = enable;
            if (enable)
            {
                commander.addResponder(barcodeCommand);
            }
            else
            {
                commander.removeResponder(barcodeCommand);
            }
        }
    }

    @Override
    public boolean start()
    {
        if (!enabled)
        {
            return false;
        }
        // This local instance shadows the responder field. It only triggers the scan, and the
        // field stays registered as the responder.
        BarcodeCommand barcodeCommand = new BarcodeCommand();
        barcodeCommand.setResetParameters(TriState.YES);
        commander.executeCommand(barcodeCommand);
        return true;
    }

    @Override
    public boolean stop()
    {
        if (!enabled)
        {
            return false;
        }
        AbortCommand abortCommand = new AbortCommand();
        commander.executeCommand(abortCommand);
        return true;
    }
}
