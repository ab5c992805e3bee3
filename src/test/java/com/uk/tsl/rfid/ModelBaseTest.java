/*
 * Checks that when the connected reader never answers the app's initialisation commands, pressing
 * the inventory button ends in a toast with the initialisation-failed text for that reader's
 * serial. While the reader's monitor is held, the test clicks the button and then polls the latest
 * toast. It idles the main looper every 10 ms, for at most 1000 rounds.
 */
package com.uk.tsl.rfid;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.uk.tsl.rfid.findatag.R;
import com.uk.tsl.rfid.tagfinder.FindActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.Start;
import standin.reader.StandInReader;

@RunWith(RobolectricTestRunner.class)
public class ModelBaseTest {

    @Test
    public void readerThatDoesNotAnswerTheInitialisationGivesANotice() throws Exception {
        StandInReader reader = new StandInReader();
        FindActivity activity = Start.startConnected(reader).get();
        // The expected notice comes from the same string resource, with the reader's serial filled
        // in.
        String notice = activity.getString(R.string.device_initialisation_failed_text, "1128000123");

        // Holding the stand-in's lock keeps it from answering, as a busy reader would not
        synchronized (reader) {
            activity.findViewById(R.id.goToInventoryButton).performClick();
            // The loop stops as soon as the notice appears. Idling the main looper runs the work
            // the app posted there, including showing the toast.
            for (int i = 0; i < 1000 && !notice.equals(ShadowToast.getTextOfLatestToast()); i++) {
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
        assertEquals(notice, ShadowToast.getTextOfLatestToast());
    }
}
