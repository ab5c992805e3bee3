/*
 * Lets Robolectric tests wait for work that arrives from background threads. Each round sleeps
 * briefly, then drains the main looper so posted callbacks run. The final check is an assertion,
 * so a timeout fails the test.
 */
package standin;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

/** Waits for the reader's replies as the app receives them: the main looper runs meanwhile. */
public final class Wait {
    /** Waits up to 5 s for the condition, idling the main looper meanwhile, and asserts it holds. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }
}
