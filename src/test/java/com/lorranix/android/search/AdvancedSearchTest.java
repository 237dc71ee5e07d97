/*
 * Exercises the advanced search form, listing-number search and the quick-search refine popup by
 * issuing commands. Each test checks both the screen text and the Search URL the app last cached,
 * which shows which filters reached the server. Small helpers move seek bars, read their status
 * labels and fetch that URL. Most tests open the form from home and end on the combined results
 * activity.
 */
package com.lorranix.android.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lorranix.android.AppTestBase;
import com.lorranix.android.db.DBhelper;
import com.lorranix.android.lib.R;
import com.lorranix.android.util.ServerCache;

import org.junit.Test;

/** Advanced search, MLS number search and the refine popup, reached from home screen 8. */
public class AdvancedSearchTest extends AppTestBase {

    /**
     * Prefix of the screen text when the combined results activity is on top.
     */
    private static final String RESULTS = "activity: com.lorranix.android.results.CombinedResults";

    /** Moves a seek bar (by its layout) to an option, as a finished drag leaves it. */
    private String seek(int layout, int option) {
        ((SeekBar) top().findViewById(layout).findViewById(R.id.seek)).setProgress(option * 1000);
        // Progress is the option times 1000, so option 6 sets 6000. The screen command then
        // returns the screen after the change.
        return run("screen");
    }

    /**
     * Reads the status label inside the given seek layout, e.g. "$1,000,000 " with its trailing
     * space.
     */
    private String status(int layout) {
        return ((TextView) top().findViewById(layout).findViewById(R.id.status)).getText().toString();
    }

    /**
     * The URL the app last cached under the Search key; the tests match its query parameters.
     */
    private static String searchUrl() {
        return ServerCache.getCachedURL("Search");
    }

    @Test
    public void advancedSearchSendsItsFiltersAndOpensTheResults() throws Exception {
        home();
        run("tap searchIcon");
        run("pick searchTypeSpinner 0"); // the search provider outlives an earlier test's choice
        run("type addressField San Francisco");
        // Min option 6 reads $1,000,000 and must appear as minPrice=1000000. Max is left unset, so
        // maxPrice must be absent.
        seek(R.id.minSeekLayout, 6);
        assertEquals("$1,000,000 ", status(R.id.minSeekLayout));
        seek(R.id.bedSeekLayout, 2);
        // The property-type section is opened before single-family is ticked; the tick becomes
        // propertyType=SINGLE_FAMILY in the URL.
        run("tap layoutHeadding");
        run("tap checkBoxSingle");
        run("tap openHouseToggle");
        String screen = run("tap Search");
        assertTrue(screen, screen.startsWith(RESULTS));
        assertTrue(screen, screen.contains("ListView #resultList (1 items)") && screen.contains("120 Lombard St"));
        String url = searchUrl();
        // Each listed parameter must be in the URL. statuses=ACTIVE and resultsPerPage=25 appear
        // without being set by the test.
        has(url, "searchType=2", "applicationType=FOR_SALE", "address=San+Francisco", "minPrice=1000000",
                "beds=2", "propertyType=SINGLE_FAMILY", "statuses=ACTIVE", "openHouses=A", "resultsPerPage=25");
        assertFalse(url, url.contains("maxPrice"));
    }

    @Test
    public void searchTypeReloadsOptionsPricesAreCheckedAllExcludesOthersAndClearRestoresDefaults() throws Exception {
        home();
        run("tap searchIcon");
        // Switching to For Rent reloads the form's options, which the status section below shows.
        String screen = run("pick searchTypeSpinner 1");
        assertTrue(screen, screen.contains("selected \"For Rent\""));
        run("tap Status"); // For Sale had four status boxes, For Rent has two
        assertTrue(run("screen").contains("#checkBox2 \"Active\" [x]"));
        assertFalse(run("screen").contains("#checkBox3"));
        run("tap Status");
        // On the For Rent price scale, max option 8 reads $7,500.
        assertEquals("$7,500 ", seekStatus(R.id.maxSeekLayout, 8));
        // Min option 5 set above max option 2 is refused on Search: a dialog explains it and the
        // form stays on top.
        seek(R.id.minSeekLayout, 5);
        seek(R.id.maxSeekLayout, 2);
        screen = run("tap Search");
        assertTrue(screen, screen.contains("Max price should be greater than Min price."));
        assertTrue(screen, screen.startsWith("activity: com.lorranix.android.search.AdvanceFilterSearch"));
        run("dialog OK");

        run("tap layoutHeadding");
        run("tap checkBoxSingle");
        // Ticking All sets the property-type label to All. Ticking a single type afterwards
        // unticks All, so the two exclude each other.
        run("tap checkBoxAll");
        assertEquals("All", ((TextView) top().findViewById(R.id.propertyType)).getText().toString());
        run("tap checkBoxcoop");
        assertFalse(((CheckBox) top().findViewById(R.id.checkBoxAll)).isChecked());
        run("tap openHouseToggle");
        run("tap togglePropertyStatus");
        run("tap checkBox1");

        // Clear must undo every change above: no price bounds, no type, open house off and status
        // Active. The URL then has FOR_RENT and ACTIVE only; "Price=" catches both minPrice and
        // maxPrice.
        run("tap Clear");
        assertEquals("No Min ", status(R.id.minSeekLayout));
        assertEquals("No Max ", status(R.id.maxSeekLayout));
        assertEquals("", ((TextView) top().findViewById(R.id.propertyType)).getText().toString());
        assertFalse(((CheckBox) top().findViewById(R.id.openHouseToggle)).isChecked());
        assertEquals("Active", ((TextView) top().findViewById(R.id.statusType)).getText().toString());
        screen = run("tap Search");
        assertTrue(screen, screen.startsWith(RESULTS));
        String url = searchUrl();
        assertTrue(url, url.contains("applicationType=FOR_RENT") && url.contains("statuses=ACTIVE"));
        assertFalse(url, url.contains("Price=") || url.contains("propertyType") || url.contains("openHouses"));
    }

    /**
     * Moves a seek bar and returns its status label in one step.
     */
    private String seekStatus(int layout, int option) {
        seek(layout, option);
        return status(layout);
    }

    @Test
    public void countryProvinceAndCityPickerSetTheSearch() throws Exception {
        home();
        // After this link the form shows countrySelect, on which every later step of this test
        // depends.
        run("open sampleagent://launch?textcode=AGENT4"); // an international brand
        run("tap searchIcon");
        run("pick searchTypeSpinner 0");
        // Choosing a country and then cancelling the province dialog leaves no province or city,
        // and Search refuses to run.
        run("tap countrySelect");
        run("dialog Canada");
        String screen = run("dialog Cancel");
        screen = run("tap Search");
        assertTrue(screen, screen.contains("Please select a province and city"));
        run("dialog OK");
        // Country, province and city are picked in three successive dialogs, and the city spinner
        // ends on the chosen city.
        run("tap countrySelect");
        run("dialog Canada");
        run("dialog Ontario");
        screen = run("dialog Toronto");
        assertTrue(screen, screen.contains("Spinner #citySpinner (2 items, selected \"Toronto\")"));
        screen = run("tap Search");
        assertTrue(screen, screen.startsWith(RESULTS));
        has(searchUrl(), "searchType=3", "country=CA", "province=ON", "city=Toronto");
        // Another country: Canada's province and city go, Mexico's first city stands
        run("back");
        run("tap countrySelect");
        run("dialog Mexico");
        // Cancelling the province dialog still fills the city spinner with the new country's
        // cities.
        screen = run("dialog Cancel");
        assertTrue(screen, screen.contains("Spinner #citySpinner (2 items, selected \"Cancun\")"));
        screen = run("tap Search");
        assertTrue(screen, screen.startsWith(RESULTS) && screen.contains("Blvd Kukulcan Km 9"));
        // The URL must carry the new country and city and no province left from the previous
        // country.
        assertTrue(searchUrl(), searchUrl().contains("country=MX") && searchUrl().contains("city=Cancun") && !searchUrl().contains("province"));
    }

    @Test
    public void addressHistoryIsSuggestedAndTheLocationButtonSearchesAroundHere() throws Exception {
        // Searching Oakland from the home address field records it, and the search form's address
        // field then offers it as its first suggestion.
        home();
        run("type addressField Oakland");
        run("tap search");
        run("back");
        run("tap searchIcon");
        AutoCompleteTextView address = (AutoCompleteTextView) top().findViewById(R.id.addressField);
        assertEquals("Oakland", address.getAdapter().getItem(0));
        // With a GPS fix set, the location button makes the search use the fix. The URL carries
        // the fix's latitude and longitude right after searchType.
        run("gps 37.78 -122.41");
        run("tap GPSLocator");
        String screen = run("tap Search");
        assertTrue(screen, screen.startsWith(RESULTS));
        assertTrue(searchUrl(), searchUrl().contains("searchType=10&latitude=37.78&longitude=-122.41"));
    }

    @Test
    public void refineSettingsAreKeptForADay() throws Exception {
        home();
        // Read before the form opens, so the expiry written later should be a day after this time
        // plus at most a little delay.
        long before = System.currentTimeMillis();
        run("tap searchIcon");
        // Polls the cache table up to 40 times at 50 ms (about 2 s) until a RefineSettings row
        // appears. expires stays 0 if none is found.
        long expires = 0;
        for (int i = 0; i < 40 && expires == 0; i++, Thread.sleep(50)) // the cache is written on its own thread
            try (Cursor c = DBhelper.getDefaultInstace().getReadableDatabase().rawQuery(
                    "SELECT expires FROM xml_cache WHERE url LIKE '%RefineSettings.action%'", null)) {
                expires = c.moveToFirst() ? c.getLong(0) : 0;
            }
        // 86400000 ms is 24 hours, and the expiry must lie within one minute of before plus a day.
        // E.g. before = 1000 needs expires between 86341000 and 86461000 exclusive.
        assertTrue(String.valueOf(expires - before), Math.abs(expires - before - 86400000L) < 60000);
    }

    @Test
    public void listingNumberSearchShowsThatListing() throws Exception {
        home();
        run("tap searchIcon");
        // Find with an empty listing number is refused with a dialog, and no search runs.
        String screen = run("tap Find");
        assertTrue(screen, screen.contains("Please enter valid MLS number"));
        run("dialog OK");
        run("type mlsNumber SA1005");
        screen = run("tap Find");
        assertTrue(screen, screen.startsWith(RESULTS) && screen.contains("ListView #resultList (1 items)"));
        assertTrue(searchUrl(), searchUrl().contains("searchType=6") && searchUrl().contains("listingNumber=SA1005"));
        // Opening the single result shows the listing's detail, with its address and the number
        // searched for.
        screen = run("pick resultList 0");
        assertTrue(screen, screen.contains("\"31 Grand View Ave \"") && screen.contains("\"SA1005\""));
    }

    @Test
    public void aListingNumberSearchDoesNotNarrowALaterQuickSearch() throws Exception {
        home();
        run("gps 37.79 -122.40");
        run("tap searchIcon");
        run("type mlsNumber SA1003");
        String screen = run("tap Find");
        assertTrue(screen, screen.contains("ListView #resultList (1 items)"));
        // Two backs leave the results and the form, returning home before the menu.
        run("back");
        run("back");
        run("tap Menu");
        run("tap Quick Search");
        // Rows 2 and 3 of the refine list choose two property types; a search needs at least one.
        run("pick refinelist 2");
        run("pick refinelist 3");
        screen = run("tap searchbtn");
        assertTrue(screen, screen.startsWith(RESULTS) && screen.contains("88 King St #1204"));
        // The quick search must not inherit listingNumber from the earlier listing-number search.
        assertFalse(searchUrl(), searchUrl().contains("listingNumber"));
    }

    @Test
    public void refinePopupAsksForAChoiceThenRunsTheRefinedSearch() throws Exception {
        home();
        run("tap Menu");
        String screen = run("tap Quick Search");
        // The popup opens with the current-location placeholder in its address field.
        assertTrue(screen, screen.startsWith("activity: com.lorranix.android.search.PopupRefineActivity"));
        assertTrue(screen, screen.contains("EditText #addressField \"[CurrentLocation]\""));
        // With no property type chosen, search is refused with a dialog.
        screen = run("tap searchbtn");
        assertTrue(screen, screen.contains("Please select at least one Property Type to perform search."));
        run("dialog OK");
        run("pick refinelist 2");
        run("pick refinelist 3");
        screen = run("tap searchbtn");
        assertTrue(screen, screen.startsWith(RESULTS));
        // Rows 2 and 3 become propertyType=CONDO,TOWNHOUSE, with the comma URL-encoded as %2C.
        assertTrue(searchUrl(), searchUrl().contains("searchType=0") && searchUrl().contains("propertyType=CONDO%2CTOWNHOUSE"));
        // In another country, a search around here keeps the choice
        run("open sampleagent://launch?textcode=AGENT4");
        run("tap Menu");
        run("tap Quick Search");
        run("tap countrySelect");
        run("dialog Canada");
        run("dialog Cancel");
        // After Canada is chosen with its province cancelled, the location button searches around
        // the current position. Only row 2 (CONDO) is picked.
        run("tap GPSLocator");
        run("pick refinelist 2");
        screen = run("tap searchbtn");
        assertTrue(screen, screen.startsWith(RESULTS) && screen.contains("15 Queens Quay W #2101") && !screen.contains("2250 W 4th Ave"));
        assertTrue(searchUrl(), searchUrl().contains("searchType=0") && searchUrl().contains("propertyType=CONDO") && searchUrl().contains("country=CA"));
    }
}
