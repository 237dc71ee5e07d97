/*
 * Drives the search-results screen with typed commands and checks the screen text that run
 * returns. A San Francisco search feeds the list and map checks, where rows and map places open
 * listing details or a building's units. Restarting the screen with extras checks the start view
 * and scroll position. A direct paged search checks that reaching the end of the list fetches the
 * next page.
 */
package com.lorranix.android.results;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.lorranix.android.AppTestBase;
import com.lorranix.android.data.SearchProvider;
import com.lorranix.android.lib.R;
import com.lorranix.android.model.Location;
import com.lorranix.android.util.ProjectUtil;
import com.lorranix.android.util.ServerCache;

import org.junit.Test;

/** The search-results screen (action "CombinedResultScreen"): list, map, paging, detail and units. */
public class ResultsTest extends AppTestBase {

    /**
     * Starts from home and returns the screen text after Search, so each caller asserts on the
     * results screen it opens.
     */
    private String searchSanFrancisco() throws Exception {
        home();
        run("tap searchIcon");
        run("pick searchTypeSpinner 0"); // the search provider outlives an earlier test's choice
        run("type addressField San Francisco");
        return run("tap Search");
    }

    @Test
    public void listOpensListingDetailAndBuildingUnitsAndStartsAtPosition() throws Exception {
        String screen = searchSanFrancisco();
        assertTrue(screen, screen.startsWith("activity: com.lorranix.android.results.CombinedResults"));
        assertTrue(screen, screen.contains("ListView #resultList (4 items)"));
        screen = run("pick resultList 0");
        assertTrue(screen, screen.startsWith("activity: com.lorranix.android.results.PropertyDetail") && screen.contains("120 Lombard St"));
        run("back");
        ListView list = (ListView) top().findViewById(R.id.resultList);
        // The list mixes listing rows with building rows (Location items). The loop scans from
        // position 0 to the first Location, and the test then opens that row as a building of
        // units.
        int building = 0;
        while (!(list.getAdapter().getItem(building) instanceof Location)) building++;
        screen = run("pick resultList " + building);
        assertTrue(screen, screen.startsWith("activity: com.lorranix.android.results.PropertyList") && screen.contains("500 Harbor Blvd"));
        run("back");
        // A restart with position 2 must scroll the list so that row 2 is the first visible one,
        // as the next assertion reads back.
        screen = run("start CombinedResultScreen defaultView:int=0 position:int=2");
        assertEquals(2, ((ListView) top().findViewById(R.id.resultList)).getFirstVisiblePosition());
    }

    @Test
    public void mapFollowsPreferenceAndExtraAndItsPlacesOpenTheirDetail() throws Exception {
        // The view preference is written before the search, so the results open on the map with
        // all 4 places.
        prefs().edit().putInt("default_view_new", 2).commit();
        String screen = searchSanFrancisco();
        assertTrue(screen, screen.contains("FrameLayout #mapContainer") && screen.contains("View 4 of 4"));
        // Tapping a map place by its price label opens the same listing detail as row 0 of the
        // list.
        screen = run("tap $1,450,000");
        assertTrue(screen, screen.startsWith("activity: com.lorranix.android.results.PropertyDetail") && screen.contains("120 Lombard St"));
        run("back");
        // The defaultView extra of 0 overrides the stored map preference, and the screen opens on
        // the list of 4 rows.
        screen = run("start CombinedResultScreen defaultView:int=0");
        assertTrue(screen, screen.contains("ListView #resultList (4 items)"));
    }

    @Test
    public void moreResultsLoadAsTheListReachesItsEnd() throws Exception {
        home();
        run("gps 37.78 -122.41");
        // Earlier advanced filters are cleared and the application type is set, so state left by
        // another test does not narrow this search.
        SearchProvider.getInstance().clearAdvancedSearchParams();
        SearchProvider.getInstance().setApplication("FOR_SALE");
        // The 10 and the 3 reappear in the next request's URL as searchType and resultsPerPage; 3
        // rows load at first.
        ProjectUtil.callSearchResults(top(), 10, 0, 3);
        String screen = run("screen");
        assertTrue(screen, screen.contains("ListView #resultList (3 items)"));
        ListView list = (ListView) top().findViewById(R.id.resultList);
        // Selecting row 2, the last of 3, reaches the end of the list and triggers the next page.
        // 3 more rows make 6, and the cached Search URL must ask for page=1 with the same page
        // size.
        list.setSelection(2);
        screen = run("screen");
        assertTrue(screen, screen.contains("ListView #resultList (6 items)"));
        assertTrue(ServerCache.getCachedURL("Search"), ServerCache.getCachedURL("Search").contains("page=1&resultsPerPage=3&searchType=10"));
    }
}
