/*
 * Drives the home screen through the device's run commands and checks the rendered screen text.
 * Each test calls home(), which reboots the app and accepts the terms. Where nearby listings
 * matter, a location is set with the gps command first. The tests cover the automatic listing
 * pager and its empty placeholder, the fly-out menu, the header search icon and where each menu
 * entry leads.
 */
package com.lorranix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.GradientDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.lorranix.android.lib.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

public class HomeScreen8Test extends AppTestBase {

    /**
     * Reads the current page index from screen text such as "#propGallery (page 3 of 8)", giving
     * 3. If the pager is missing from the text, the test fails instead of the method returning.
     */
    static int page(String screen) {
        Matcher m = Pattern.compile("#propGallery \\(page (\\d+) of").matcher(screen);
        assertTrue(screen, m.find());
        return Integer.parseInt(m.group(1));
    }

    /** A finger down on the pager, as a user touches it. */
    void touchPager() {
        long t = SystemClock.uptimeMillis();
        // Only a down event is sent, with no matching up; the test below relies on that single
        // touch to stop the automatic paging.
        top().findViewById(R.id.propGallery).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
    }

    @Test
    public void nearbyListingsPageEveryThreeSecondsUntilTouched() throws Exception {
        run("gps 37.7825 -122.388");
        String screen = home();
        assertTrue(screen, screen.contains("(page 0 of 8)") && screen.contains("#street \"500 Harbor Blvd\"")
                && screen.contains("#cityState \"San Francisco, CA\"") && screen.contains("#price \"$650,000 - $1,180,000\""));
        // Waiting past one three-second period before each read means at least one automatic page
        // turn falls between the two reads.
        Thread.sleep(3500);
        int before = page(run("screen"));
        Thread.sleep(3500);
        assertNotEquals(before, page(screen = run("screen")));
        // After the touch, the page must stay the same through a further 3.5 seconds, which is
        // longer than one paging period.
        touchPager();
        int stopped = page(run("screen"));
        Thread.sleep(3500);
        assertEquals(stopped, page(run("screen")));
    }

    @Test
    public void noListingsNearbyShowsThePlaceholder() throws Exception {
        // With no listing near 0,0 the pager is never added, and the container's background must
        // be the GradientDrawable placeholder.
        run("gps 0 0");
        String screen = home();
        assertFalse(screen, screen.contains("ViewPager #propGallery"));
        assertTrue(top().findViewById(R.id.propGalleryLayout).getBackground() instanceof GradientDrawable);
    }

    @Test
    public void flyOutOpensClosesOnBackAndReachesContact() throws Exception {
        home();
        // The fly-out lists 8 entries; back must close it while leaving HomeScreen8 on top.
        assertTrue(run("tap Menu").contains("ListView #menuList (8 items)"));
        String screen = run("back");
        assertTrue(screen, screen.startsWith("activity: com.lorranix.android.HomeScreen8") && !screen.contains("#menuList"));
        run("tap Menu");
        screen = run("tap Contact Us");
        assertTrue(screen, screen.contains("dialog:") && screen.contains("4155550100"));
    }

    @Test
    public void headerSearchIconOpensAdvancedSearch() throws Exception {
        home();
        assertTrue(run("tap searchIcon").startsWith("activity: com.lorranix.android.search.AdvanceFilterSearch"));
    }

    @Test
    public void menuItemsOpenWhatTheirFieldsSay() throws Exception {
        home();
        // Each pair is a menu label and the activity, relative to com.lorranix.android, that
        // tapping it must start. Pressing back after each one returns to the home screen for the
        // next Menu tap.
        String[][] items = { { "Our Agents", "search.SAWebView" }, { "Quick Search", "search.PopupRefineActivity" },
                { "Advanced Search", "search.AdvanceFilterSearch" }, { "Saved Favorites", "fav.SavedFavoritesV2" },
                { "Homes For Rent", "results.CombinedResults" } };
        for (String[] item : items) {
            run("tap Menu");
            String screen = run("tap " + item[0]);
            assertTrue(item[0] + "\n" + screen, screen.startsWith("activity: com.lorranix.android." + item[1]));
            run("back");
        }
        // The grid's first icon: Homes For Sale, a search by its parameters.
        String screen = run("tap menuImage");
        assertTrue(screen, screen.startsWith("activity: com.lorranix.android.results.CombinedResults") && screen.contains("Lombard"));
    }
}
