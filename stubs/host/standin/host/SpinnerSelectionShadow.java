/*
 * The host's part (the device stand-in), not app code: Spinner.setSelection as on a device.
 * Robolectric's own shadow tells the OnItemSelectedListener at once on every setSelection, even
 * for the position already selected, so a listener that selects its own position again recurses
 * without end; on a device the listener hears of a change only, after the next layout.
 */
package standin.host;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.widget.AbsSpinner;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAbsSpinner;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(AbsSpinner.class)
public class SpinnerSelectionShadow extends ShadowAbsSpinner {
    @RealObject AbsSpinner real;

    @Implementation
    @Override
    protected void setSelection(int position) {
        reflector(Real.class, real).setSelection(position);
    }

    @ForType(AbsSpinner.class)
    interface Real {
        @Direct void setSelection(int position);
    }
}
