/*
 * Resets the reader and barcode managers' static state through reflection, so each Robolectric
 * application starts without a connection or instances left over from earlier tests, and makes
 * every media source playable.
 */
package standin;

import android.app.Application;

import com.uk.tsl.barcode.BarcodeScannerManager;
import com.uk.tsl.rfid.asciiprotocol.AsciiCommander;
import com.uk.tsl.rfid.asciiprotocol.device.ReaderManager;

import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.util.HashMap;

/**
 * Robolectric keeps one class loader for all tests, so the app's process-wide singletons outlive a test's
 * application. This is the application of every Robolectric test (src/test/resources/robolectric.properties):
 * each test starts from a new process state, and media files play as on a device (SimpleSoundPlayer).
 * A test that restarts the app calls reset() itself.
 */
public class AppReset extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        // Runs before any test code can reach the singletons.
        reset();
        // Every source reports a 100 ms duration with no preparation delay, so the shadow can
        // prepare and play any sound the app loads.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
    }

    public static void reset() {
        AsciiCommander commander = AsciiCommander.sharedInstance();
        // The reader is disconnected before its reference is dropped, so no live connection
        // carries over unseen into the next test.
        if (commander != null && commander.getReader() != null) {
            commander.getReader().disconnect();
        }
        set(AsciiCommander.class, "sharedInstance", null);
        set(ReaderManager.class, "instance", null);
        set(ReaderManager.class, "transportIds", new HashMap<>());
        set(BarcodeScannerManager.class, "instance", null);
    }

    /**
     * Writes a static field regardless of its access, since the target is null. A missing field
     * becomes an IllegalStateException, so the test fails at once.
     */
    private static void set(Class<?> type, String name, Object value) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
