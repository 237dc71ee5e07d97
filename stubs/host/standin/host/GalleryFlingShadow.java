/*
 * The host's part (the device stand-in), not app code: a gallery's fling as on a device. The fling
 * posts itself until its scroller's time is up, and each post runs a display frame later; the
 * paused main looper runs posted work without moving the clock, so the fling never ended.
 */
package standin.host;

import static org.robolectric.util.reflector.Reflector.reflector;

import java.time.Duration;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(className = "android.widget.Gallery$FlingRunnable", isInAndroidSdk = false)
public class GalleryFlingShadow {
    @RealObject Object real;

    @Implementation
    public void run() {
        ShadowSystemClock.advanceBy(Duration.ofMillis(16));
        reflector(Real.class, real).run();
    }

    @ForType(className = "android.widget.Gallery$FlingRunnable")
    interface Real {
        @Direct void run();
    }
}
