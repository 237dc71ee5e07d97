/*
 * Checks a building's unit list, reached from the first page of the home screen's pager, and the
 * actions on it. These are opening a unit, loading more rows, the Area, Refine, Save, View and
 * Home menu entries, and the call button. units sets the fix, stops the pager with a touch, picks
 * page 0 and taps Details, then asserts that the list screen opened. harbor fixes the location
 * that most of the tests use.
 */
package com.lorranix.android.results;

import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;

import com.lorranix.android.AppTestBase;
import com.lorranix.android.lib.R;

import org.junit.Test;

public class PropertyListTest extends AppTestBase {

    /** The units of the building nearest to the fix (the pager's first page), as a user opens them. */
    String units(String lat, String lon) throws Exception {
        run("gps " + lat + " " + lon);
        home();
        long t = SystemClock.uptimeMillis();
        top().findViewById(R.id.propGallery).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // Page 0 here is a building, so Details opens PropertyList; a single listing's page opens
        // PropertyDetail instead.
        run("pick propGallery 0");
        String screen = run("tap Details");
        assertTrue(screen, screen.startsWith("activity: com.lorranix.android.results.PropertyList"));
        return screen;
    }

    String harbor() throws Exception {
        return units("37.7825", "-122.388");
    }

    @Test
    public void buildingListsItsUnitsAndAUnitOpensItsDetail() throws Exception {
        String screen = harbor();
        assertTrue(screen, screen.contains("#ResultList (3 items)") && screen.contains("500 Harbor Blvd 12C"));
        screen = run("tap 500 Harbor Blvd 12C");
        assertTrue(screen, screen.startsWith("activity: com.lorranix.android.results.PropertyDetail")
                && screen.contains("#PriceText \"$1,180,000\""));
    }

    @Test
    public void moreRowLoadsTheNextUnits() throws Exception {
        // This fix gives 11 rows. Index 10 is the last one, and picking it grows the list to 12.
        String screen = units("45.53", "-122.684");
        assertTrue(screen, screen.contains("#ResultList (11 items)"));
        screen = run("pick ResultList 10");
        assertTrue(screen, screen.contains("#ResultList (12 items)"));
    }

    @Test
    public void areaPromptsThenOpensTheAreaPage() throws Exception {
        harbor();
        String screen = run("menu Area");
        // Area shows a toast and a choice dialog together.
        assertTrue(screen, screen.contains("toast: Tap Area") && screen.contains("dialog:"));
        screen = run("dialog For Sale");
        // The chosen type becomes applicationType, and street and city are URL-encoded with %20
        // for spaces.
        assertTrue(screen, screen.startsWith("activity: com.lorranix.android.search.SAWebView")
                && screen.contains("name=area&applicationType=FOR_SALE&street=500%20Harbor%20Blvd&city=San%20Francisco"));
    }

    @Test
    public void refineOpensTheAdvancedSearch() throws Exception {
        harbor();
        assertTrue(run("menu Refine").startsWith("activity: com.lorranix.android.search.AdvanceFilterSearch"));
    }

    @Test
    public void saveSavesTheFirstUnitUnderItsName() throws Exception {
        // The agent brand (install referrer bcode B400) saves without alerts.
        run("broadcast com.android.vending.INSTALL_REFERRER referrer=bcode%3DB400");
        harbor();
        String screen = run("menu Save");
        // The form carries the MLS number of the first unit.
        assertTrue(screen, screen.startsWith("activity: com.lorranix.android.search.SaveSearch") && screen.contains("MLS# SA1006"));
        // "button" is the save button on this form.
        screen = run("tap button");
        assertTrue(screen, screen.contains("\"500 Harbor Blvd San Francisco, CA 94107\" is saved to your favorites."));
    }

    @Test
    public void viewPhotoAndMap() throws Exception {
        harbor();
        run("menu View");
        String screen = run("dialog Photo");
        // The photo view opens on the first of three photos, and tapping its counter opens that
        // unit's detail.
        assertTrue(screen, screen.startsWith("activity: com.lorranix.android.results.PhotoView") && screen.contains("1 of 3"));
        screen = run("tap 1 of 3");
        assertTrue(screen, screen.startsWith("activity: com.lorranix.android.results.PropertyDetail") && screen.contains("4B"));
        // Two backs leave the detail and the photo view and return to the list.
        run("back");
        run("back");
        run("menu View");
        assertTrue(run("dialog List").startsWith("activity: com.lorranix.android.results.PropertyList"));
        run("menu View");
        assertTrue(run("dialog Map").startsWith("activity: com.lorranix.android.mapper.SearchMapper"));
    }

    @Test
    public void homeAndCallButton() throws Exception {
        harbor();
        String screen = run("tap TopBarCall");
        // The call button asks for confirmation first, and Cancel closes the dialog without
        // calling.
        assertTrue(screen, screen.contains("dialog:") && screen.contains("Call 4155550100"));
        run("dialog Cancel");
        // Home in the menu returns to HomeScreen8.
        assertTrue(run("menu Home").startsWith("activity: com.lorranix.android.HomeScreen8"));
    }
}
