package standin;

import com.uk.tsl.barcode.BarcodeScannerManager;
import com.uk.tsl.rfid.asciiprotocol.AsciiCommander;
import com.uk.tsl.rfid.asciiprotocol.device.ReaderManager;

import java.lang.reflect.Field;
import java.util.HashMap;

/**
 * Robolectric keeps one class loader for all tests, so the app's process-wide singletons outlive a test's
 * application: each test starts from a new process state through this.
 */
public final class AppReset {
    public static void reset() throws Exception {
        AsciiCommander commander = AsciiCommander.sharedInstance();
        if (commander != null && commander.getReader() != null) {
            commander.getReader().disconnect();
        }
        set(AsciiCommander.class, "sharedInstance", null);
        set(ReaderManager.class, "instance", null);
        set(ReaderManager.class, "transportIds", new HashMap<>());
        set(BarcodeScannerManager.class, "instance", null);
    }

    private static void set(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
