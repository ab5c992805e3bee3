/*
 * Robolectric tests of the finder screen covering identifier checks for each encoding, prefix
 * search, the RSSI display while the trigger is held, the detection threshold, power ramping and
 * barcode entry. The helpers build on each other. start connects a StandInReader, enter submits an
 * identifier with the Done action, and startFinding waits for the trigger set-up, presses the
 * trigger and waits for the searching message. Tags are added to the reader with a signal
 * strength. The tests then read the percentage text, the RssiBarView column height and whether a
 * tone thread is running.
 */
package com.uk.tsl.rfid.tagfinder;

import static standin.Wait.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static standin.Start.text;
import static standin.Start.triggerSetUp;

import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.Spinner;

import com.uk.tsl.graphics.RssiBarView;
import com.uk.tsl.rfid.findatag.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

import standin.Start;
import standin.reader.StandInReader;

@RunWith(RobolectricTestRunner.class)
public class FindFragmentTest {
    private static final String SGTIN = "3074257BF7194E4000001A85";
    /**
     * The ellipsis is one character, and the text must match it exactly.
     */
    private static final String SEARCHING = "Searching…";
    private static final String READY = "Pull the trigger to search";

    private final StandInReader reader = new StandInReader();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    /**
     * The controller is kept so tests can pause and resume the same activity.
     */
    private ActivityController<FindActivity> controller;
    private FindActivity activity;

    private void start() throws InterruptedException {
        controller = Start.startConnected(reader);
        activity = controller.get();
    }

    private float bar() {
        // The column height is a fraction: the same -45 tag that shows 70% gives about 0.7.
        return ((RssiBarView) activity.findViewById(R.id.rssiBarView)).getColumnHeight();
    }

    private void enter(String target) {
        EditText box = activity.findViewById(R.id.identifierEditText);
        box.setText(target);
        box.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // Idling the main looper runs the posted validation and UI updates before the caller
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A tone counts as sounding only while some thread has ToneGenerator frames in its stack; the
     * check scans every live thread's stack.
     */
    private static boolean toneSounding() {
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            if (Arrays.toString(stack).contains("app.tone.ToneGenerator")) {
                return true;
            }
        }
        return false;
    }

    private void startFinding(String target) throws InterruptedException {
        enter(target);
        waitFor(() -> ".sa -xon-spoff-dpoff-ason".equals(triggerSetUp(reader)));
        reader.pressTrigger();
        waitFor(() -> text(activity, R.id.instructionMessageTextView).equals(SEARCHING));
    }

    @Test
    public void targetInEachEncodingIsValidatedInTheLabel() throws Exception {
        // Retain keeps the reader connected through the pause and resume in the loop, and the
        // stored prefix and filter let the GS1 identifiers be checked.
        prefs.edit().putBoolean("pref_key_retain_reader", true).putString("pref_key_gs1_company_prefix", "0614141")
                .putString("pref_key_epc_filter", "3").commit();
        start();
        String[][] cases = {
                {"Hex", "12G4", "Use only the hex digits 0-9 and A-F", SGTIN},
                {"ASCII", "caf\u00e9", "Use only printable ASCII characters", "Pallet 7"},
                {"SGTIN-96", "806141411234596789", "The GTIN check digit should be 8", "806141411234586789"},
                {"GRAI-96", "00614141123459400", "The GRAI check digit should be 2", "00614141123452400"}};
        for (String[] c : cases) {
            prefs.edit().putString("identifier_type_v1.3", c[0]).commit();
            // Pausing and resuming makes the fragment read the newly stored encoding.
            controller.pause().resume();
            int inputClass = ((EditText) activity.findViewById(R.id.identifierEditText)).getInputType() & InputType.TYPE_MASK_CLASS;
            // Encodings ending in -96 need a numeric keyboard; Hex and ASCII use text. The
            // encoding name is the failure message.
            assertEquals(c[0], c[0].endsWith("-96") ? InputType.TYPE_CLASS_NUMBER : InputType.TYPE_CLASS_TEXT, inputClass);
            // Each invalid input shows its error in the label. For SGTIN-96, 806141411234596789
            // gets "should be 8", and the valid case differs only by that digit being 8; GRAI
            // likewise turns 9 into 2.
            enter(c[1]);
            assertEquals(c[0], c[2], text(activity, R.id.identifierLabelTextView));
            // A valid identifier puts the normal label back and shows the ready message.
            enter(c[3]);
            assertEquals("Identifier to find (" + c[0] + "):", text(activity, R.id.identifierLabelTextView));
            assertEquals(READY, text(activity, R.id.instructionMessageTextView));
        }
    }

    @Test
    public void prefixSearchChosenInTheSpinnerIsStoredAndWarnsOfSeveralMatchingTags() throws Exception {
        reader.addTag(SGTIN, -45);
        start();
        Spinner spinner = activity.findViewById(R.id.searchTypeSpinner);
        // Spinner position 1 is stored as the int 1 under the search type key.
        spinner.setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, prefs.getInt("pref_key_search_type", 0));

        // 3074 is the start of the SGTIN EPC, so this target matches it as a prefix.
        startFinding("3074");
        waitFor(() -> text(activity, R.id.rssiValueTextView).trim().equals("70%"));
        // A second tag with the same prefix makes the multiple-targets warning appear.
        reader.addTag("3074257BF7194E4000001A86", -50);
        waitFor(() -> activity.findViewById(R.id.multipleTargetsDetectedTextView).getVisibility() == View.VISIBLE);
    }

    @Test
    public void holdingTheTriggerShowsTheTargetsSignalUntilReleased() throws Exception {
        reader.addTag(SGTIN, -45);
        // A stronger tag with another EPC is added; with an exact target it must not change the
        // 70% reading or show the warning.
        reader.addTag("3074257BF7194E4000001A86", -40);
        start();
        startFinding(SGTIN);
        waitFor(() -> text(activity, R.id.rssiValueTextView).trim().equals("70%"));
        assertEquals(0.7f, bar(), 0.01f);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.multipleTargetsDetectedTextView).getVisibility());
        assertTrue(toneSounding());

        // Releasing ends the search: the ready message returns and the tone thread is gone.
        reader.releaseTrigger();
        waitFor(() -> text(activity, R.id.instructionMessageTextView).equals(READY));
        assertFalse(toneSounding());
    }

    @Test
    public void signalBelowTheDetectionThresholdShowsNotInRange() throws Exception {
        // With a threshold of 45, the -70 tag still moves the bar to about 0.2, but the text shows
        // --- and no tone plays.
        prefs.edit().putBoolean("pref_key_threshold_enabled", true).putInt("pref_key_threshold_level", 45).commit();
        StandInReader.Tag tag = reader.addTag(SGTIN, -70);
        start();
        startFinding(SGTIN);
        waitFor(() -> Math.abs(bar() - 0.2f) < 0.01f);
        assertEquals("---", text(activity, R.id.rssiValueTextView));
        assertFalse(toneSounding());

        // Raising the tag to -45 puts it over the threshold, so the percentage appears.
        tag.setStrength(-45);
        waitFor(() -> text(activity, R.id.rssiValueTextView).trim().equals("70%"));
    }

    @Test
    public void strongSignalRampsThePowerDown() throws Exception {
        // Ramping between 10 and 29 with a threshold of 50, and a strong -35 tag.
        prefs.edit().putBoolean("pref_key_ramp_enabled", true).putInt("pref_key_ramp_maximum_power", 29)
                .putInt("pref_key_ramp_minimum_power", 10).putInt("pref_key_ramp_threshold", 50).commit();
        reader.addTag(SGTIN, -35);
        start();
        startFinding(SGTIN);
        // Power commands start at the 29 maximum, and the strong signal must bring a later one
        // down to 21.
        waitFor(() -> reader.getReceivedCommands().stream().anyMatch(c -> c.startsWith(".ft -o21-")));
        assertTrue(reader.getReceivedCommands().stream().anyMatch(c -> c.startsWith(".ft -o29-")));
        // Even at lower power the bar stays above 0.8.
        assertTrue(bar() > 0.8f);
    }

    @Test
    public void barcodeReadByTheReaderBecomesTheTarget() throws Exception {
        start();
        // A barcode read on the reader fills the identifier and leaves the screen ready to search.
        reader.scanBarcode(SGTIN);
        waitFor(() -> text(activity, R.id.identifierEditText).equals(SGTIN));
        assertEquals(READY, text(activity, R.id.instructionMessageTextView));
    }
}
