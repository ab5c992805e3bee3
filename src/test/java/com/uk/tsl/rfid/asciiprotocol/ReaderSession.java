/*
 * Puts the app's shared AsciiCommander into a known connected state for tests. connect starts the
 * app connected to the given StandInReader. Two times over, it idles the main looper and waits up
 * to 5 seconds for a task submitted to BackgroundExecutor to run. Only then does it replace the
 * responder chain, so start-up work on both threads has its chance to run first.
 */
package com.uk.tsl.rfid.asciiprotocol;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.uk.tsl.util.BackgroundExecutor;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import standin.Start;
import standin.reader.StandInReader;

/** Test support for the command library's tests: the app's shared commander, connected to a stand-in reader. */
public final class ReaderSession {

    private ReaderSession() {
    }

    /**
     * Connects the reader through the app, lets the app's own start-up commands finish, then leaves only the
     * synchronous responder in the chain, as FindActivity sets it up.
     */
    public static AsciiCommander connect(StandInReader reader) throws InterruptedException {
        Start.startConnected(reader);
        AsciiCommander commander = AsciiCommander.sharedInstance();
        assertTrue(commander.isConnected());
        // Two rounds are used because main-looper work can queue background tasks whose results
        // post back to the main looper. A single pass of each could leave such work pending.
        for (int round = 0; round < 2; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            CountDownLatch done = new CountDownLatch(1);
            BackgroundExecutor.getInstance().execute(done::countDown);
            assertTrue(done.await(5, TimeUnit.SECONDS));
        }
        commander.clearResponders();
        commander.addSynchronousResponder();
        return commander;
    }

}
