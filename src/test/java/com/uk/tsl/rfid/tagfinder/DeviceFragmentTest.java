/*
 * Checks the device status screen against the values the StandInReader reports, the support email
 * it builds, and how it behaves once the reader is gone. The same menu item opens and closes the
 * screen. Its fields fill asynchronously, so the test polls until they appear. The email is read
 * from the chooser intent, whose wrapped send intent holds the recipient, subject and body.
 */
package com.uk.tsl.rfid.tagfinder;

import static standin.Wait.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static standin.Start.text;

import android.content.Intent;
import android.os.Looper;
import android.widget.ImageView;

import com.uk.tsl.rfid.asciiprotocol.AsciiCommander;
import com.uk.tsl.rfid.findatag.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import standin.Start;
import standin.reader.StandInReader;

@RunWith(RobolectricTestRunner.class)
public class DeviceFragmentTest {

    private final StandInReader reader = new StandInReader();
    private FindActivity activity;

    @Test
    public void statusShowsTheReaderAndEmailsItsDetails() throws Exception {
        reader.setSerialNumber("2128P000456");
        reader.setBatteryLevel(64);
        activity = Start.startConnected(reader).get();
        shadowOf(activity).clickMenuItem(R.id.action_device_info);
        // The view may not exist yet while the fragment is still being added, so the null check
        // comes before reading its text.
        waitFor(() -> activity.findViewById(R.id.deviceSerialNumberTextView) != null
                && text(activity, R.id.deviceSerialNumberTextView).equals("2128P000456") && text(activity, R.id.deviceBatteryTextView).equals("64%"));

        assertEquals(activity.getString(R.string.device_status_update_text), ShadowToast.getTextOfLatestToast());
        // The radio serial is the device serial with an R prefix. Firmware and bootloader values
        // are not set here, so they are the reader's own.
        assertEquals("R2128P000456", text(activity, R.id.deviceRadioSerialNumberTextView));
        assertEquals("1.2.0", text(activity, R.id.deviceFirmwareTextView));
        assertEquals("1.0.0", text(activity, R.id.deviceRadioBootloaderTextView));
        // --- is the placeholder for an unread field, so any other text means the clock was read.
        assertNotEquals("---", text(activity, R.id.deviceDateTextView));
        assertNotEquals("---", text(activity, R.id.deviceTimeTextView));
        // The picture shown matches the 2128P serial set above.
        assertEquals(R.drawable.device_2128p,
                shadowOf(((ImageView) activity.findViewById(R.id.deviceImageView)).getDrawable()).getCreatedFromResId());

        activity.findViewById(R.id.reportToManufacturerButton).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The chooser wraps the actual send intent in EXTRA_INTENT.
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertEquals("message/rfc822", email.getType());
        assertEquals(activity.getString(R.string.device_setup_tsl_support_email_address), email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertTrue(email.getStringExtra(Intent.EXTRA_SUBJECT).endsWith("2128P000456"));
        String body = email.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(body, body.contains("Serial Number: 2128P000456\n") && body.contains("Firmware: 1.2.0\n")
                && body.contains("Battery Level: 64%\n") && !body.contains("Clock Date: ---"));

        // The same menu item toggles back to the find screen.
        shadowOf(activity).clickMenuItem(R.id.action_device_info);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof FindFragment);
        // Lets pending main-looper work finish before the status screen is opened again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        shadowOf(activity).clickMenuItem(R.id.action_device_info);
        reader.powerOff();
        waitFor(() -> !AsciiCommander.sharedInstance().isConnected());
        activity.findViewById(R.id.reportToManufacturerButton).performClick();
        // Without a connected reader, the report button shows a toast instead of starting an
        // email.
        assertEquals(activity.getString(R.string.device_setup_tsl_support_no_device_text), ShadowToast.getTextOfLatestToast());
    }
}
