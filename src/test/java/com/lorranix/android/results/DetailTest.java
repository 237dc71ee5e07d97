/*
 * Opens a listing's detail from page 1 of the home screen's pager and checks that the detail is
 * filled from the server. It then moves to the next and previous result and opens the photo show
 * from the detail's gallery. homeAt sets the location fix before home, so the pager lists results
 * near it.
 */
package com.lorranix.android.results;

import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;

import com.lorranix.android.AppTestBase;
import com.lorranix.android.lib.R;

import org.junit.Test;

public class DetailTest extends AppTestBase {

    /** Home screen 8 around Harbor Towers, its pager stopped by a touch and turned to page n. */
    String homeAt(int n) throws Exception {
        run("gps 37.7825 -122.388");
        home();
        long t = SystemClock.uptimeMillis();
        // MotionEvent.obtain takes the down time, event time, action, x, y and meta state. A DOWN
        // at (10,10) with no UP is the touch that stops the pager.
        top().findViewById(R.id.propGallery).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        return run("pick propGallery " + n);
    }

    @Test
    public void detailIsFilledFromTheServerAndMovesThroughTheResults() throws Exception {
        homeAt(1);
        String screen = run("tap Details");
        // The pager's listing is a summary: the description comes only with the full listing.
        assertTrue(screen, screen.startsWith("activity: com.lorranix.android.results.PropertyDetail")
                && screen.contains("#AddressText \"88 King St #1204") && screen.contains("#PriceText \"$899,000\"")
                && screen.contains("Gallery (3 items)") && screen.contains("\"Description\"") && screen.contains("Offered by Sample Realty"));
        // Next and then Prev return to the listing opened first, so both buttons walk the same
        // result order.
        screen = run("tap NextProperty");
        assertTrue(screen, screen.contains("#AddressText \"120 Lombard St") && screen.contains("Offered by Bay Realty"));
        screen = run("tap PrevProperty");
        assertTrue(screen, screen.contains("#AddressText \"88 King St #1204"));
    }

    @Test
    public void galleryOpensThePhotoShowWithItsInfoCard() throws Exception {
        homeAt(1);
        run("tap Details");
        // Tapping the "2 of 3" counter opens PhotoShow for that listing.
        String screen = run("tap 2 of 3");
        assertTrue(screen, screen.startsWith("activity: com.lorranix.android.results.PhotoShow")
                && screen.contains("88 King St") && screen.contains("$899,000"));
    }
}
