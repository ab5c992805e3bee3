/*
 * Tests that an external ACTION_TSL_TAG_FINDER_SINGLE intent sets the finder up for one tag,
 * whether the intent starts the app or reaches a running activity. Each request row holds the
 * encoding, identifier, optional company prefix and filter, and the EPC the reader must return.
 * The request helper turns the first four into extras. assertFound checks the stored encoding and
 * the fields on screen. It then replaces the one tag in the field with the row's EPC and waits
 * until a trigger press shows a percentage RSSI.
 */
package com.uk.tsl.rfid.tagfinder;

import static standin.Wait.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static standin.Start.text;
import static standin.Start.triggerSetUp;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.uk.tsl.rfid.asciiprotocol.AsciiCommander;
import com.uk.tsl.rfid.findatag.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.Start;
import standin.reader.StandInReader;

/** Issue 9: another app asks the finder for one tag. */
@RunWith(RobolectricTestRunner.class)
public class FindActivityRequestTest {

    /** encoding, identifier, company prefix, filter, the tag's EPC */
    private static final String[] HEX = {"Hex", "3005FB63AC1F3681EC880468", null, null, "3005FB63AC1F3681EC880468"};
    /**
     * For ASCII the identifier and the EPC differ; the EPC is the hex value the reader reports.
     */
    private static final String[] ASCII = {"ASCII", "FINDME123456", null, null, "46494E444D45313233343536"};
    /**
     * GS1 rows also carry a company prefix and filter, which the request sends as extras.
     */
    private static final String[] SGTIN = {"SGTIN-96", "806141411234586789", "0614141", "3", "3074257BF7194E4000001A85"};
    private static final String[] GRAI = {"GRAI-96", "095060001123435", "95060001", "0", "3312D5401081348000000005"};

    /**
     * One reader is shared by every activity instance the test builds.
     */
    private final StandInReader mReader = new StandInReader();
    /**
     * This holds the tag added by the previous assertFound, so each check leaves exactly one tag
     * in the field.
     */
    private StandInReader.Tag mTag;
    private final SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    @Test
    public void requestThatStartsTheAppSetsItUpAndFindsThatTag() throws Exception {
        ActivityController<FindActivity> controller = Start.startConnected(mReader);
        for (String[] request : new String[][] {HEX, SGTIN, ASCII, GRAI}) {
            // Retain is off by default, so destroying the activity disconnects the reader before
            // the next request starts the app.
            controller.pause().stop().destroy();
            waitFor(() -> !mReader.isConnected());

            // The request intent is the launch intent, so the new activity must set itself up from
            // its extras.
            controller = Robolectric.buildActivity(FindActivity.class, request(request)).setup();

            assertFound(controller.get(), request);
        }
    }

    @Test
    public void requestReachingAConnectedAppSetsItUpAndFindsThatTag() throws Exception {
        // Retain keeps the reader connected when the activity is destroyed, as checked on the
        // later assertTrue.
        mPrefs.edit().putBoolean("pref_key_retain_reader", true).commit();
        ActivityController<FindActivity> controller = Start.startConnected(mReader);

        // newIntent delivers the request to the running, connected activity.
        controller.newIntent(request(SGTIN));
        assertFound(controller.get(), SGTIN);

        controller.pause().stop().destroy();
        assertTrue(AsciiCommander.sharedInstance().isConnected());
        controller = Robolectric.buildActivity(FindActivity.class, request(HEX)).setup();
        assertFound(controller.get(), HEX);
    }

    @Test
    public void requestWithInvalidPrefixAndFilterKeepsTheStoredOnes() {
        // These stored values must survive a request whose prefix has a non-digit and whose filter
        // is 8.
        mPrefs.edit().putString("pref_key_gs1_company_prefix", "0614141").putString("pref_key_epc_filter", "3").commit();

        FindActivity activity = Robolectric.buildActivity(FindActivity.class,
                request(new String[] {"SGTIN-96", SGTIN[1], "06141X1", "8"})).setup().get();

        assertEquals("0614141", mPrefs.getString("pref_key_gs1_company_prefix", null));
        assertEquals("3", mPrefs.getString("pref_key_epc_filter", null));
        assertEquals("0614141", text(activity, R.id.gs1CompanyPrefixTextView));
    }

    private static Intent request(String[] request) {
        Intent intent = new Intent("com.uk.tsl.findatag.ACTION_TSL_TAG_FINDER_SINGLE")
                .putExtra("com.uk.tsl.findatag.EXTRA_ENCODING", request[0])
                .putExtra("com.uk.tsl.findatag.EXTRA_IDENTIFIER", request[1]);
        // The prefix and filter extras are added only together and only when a prefix is given, so
        // Hex and ASCII requests carry two extras.
        if (request[2] != null) {
            intent.putExtra("com.uk.tsl.findatag.EXTRA_GS1_COMPANY_NUMBER", request[2])
                    .putExtra("com.uk.tsl.findatag.EXTRA_GS1_EPC_FILTER", request[3]);
        }
        return intent;
    }

    /** The request's settings are on the screen, and only its tag is in the field: a trigger press shows its RSSI. */
    private void assertFound(FindActivity activity, String[] request) throws InterruptedException {
        // The encoding is stored by its description under the same key the settings list uses.
        assertEquals(request[0], mPrefs.getString("identifier_type_v1.3", null));
        assertEquals(request[1], text(activity, R.id.identifierEditText));
        if (request[2] != null) {
            assertEquals(request[2], text(activity, R.id.gs1CompanyPrefixTextView));
            // The filter view shows the filter digit and then a colon, so only that start is
            // checked.
            assertTrue(text(activity, R.id.epcFilterTextView).startsWith(request[3] + ":"));
        }

        // The earlier tag is removed first, so the finder sees only this request's tag.
        mReader.removeTag(mTag);
        mTag = mReader.addTag(request[4], -45);
        waitFor(() -> AsciiCommander.sharedInstance().isConnected()
                && ".sa -xon-spoff-dpoff-ason".equals(triggerSetUp(mReader)));
        mReader.pressTrigger();
        TextView rssi = activity.findViewById(R.id.rssiValueTextView);
        // Optional leading spaces, a number with no leading zero, then %, so neither 0% nor a
        // blank value passes.
        waitFor(() -> rssi.getText().toString().matches(" *[1-9][0-9]*%"));
        // Releasing here lets the next request start from an idle trigger.
        mReader.releaseTrigger();
    }
}
