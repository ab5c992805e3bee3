/*
 * Robolectric host fix, not part of the app: Robolectric's ShadowAbsSpinner calls the item-selected listener from
 * inside setSelection(int); Android calls it later, from layout. This shadow keeps Android's order, so the app runs
 * under Robolectric as it does on a device. Registered in src/test/resources/robolectric.properties.
 */
package standin;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.widget.AbsSpinner;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAbsSpinner;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(AbsSpinner.class)
public class ShadowLayoutAbsSpinner extends ShadowAbsSpinner {
    @RealObject
    private AbsSpinner mRealSpinner;

    @Implementation
    @Override
    protected void setSelection(int position) {
        reflector(AbsSpinnerReflector.class, mRealSpinner).setSelection(position);
    }

    @ForType(AbsSpinner.class)
    interface AbsSpinnerReflector {
        @Direct
        void setSelection(int position);
    }
}
