/*
 * Checks the country, province and city picker on home templates 7 and 5 and on the default 8,
 * each reached after a RE_BRAND link with bcode B400. pickToronto runs the whole chain, checks the
 * codes stored in HomeActivity.serverInputs and returns the screen after the search.
 */
package com.lorranix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class PickerTest extends AppTestBase {

    /** Country, province, then the city list filtered by its search box; the picks are searched. */
    String pickToronto(String template) throws Exception {
        home();
        run("gps 37.79 -122.40");
        run("open com.lorranix.android.sampleagent://?type=RE_BRAND&bcode=B400");
        // A null template keeps the screen the rebrand leaves open, which is HomeScreen8.
        if (template != null) run("start " + template);
        has(run("tap countrySelect"), "Select Country", "United States", "Canada");
        has(run("dialog Canada"), "Select Province", "Ontario");
        has(run("dialog Ontario"), "Select City", "#searchBox");
        // Typing "tor" narrows the city list to a single row before it is picked.
        run("type searchBox tor");
        has(run("screen"), "ListView #list (1 items)");
        run("dialog Toronto");
        // serverInputs holds codes such as CA and ON, not the names shown in the dialogs.
        assertEquals("Toronto", HomeActivity.serverInputs.get("city"));
        assertEquals("CA", HomeActivity.serverInputs.get("country"));
        assertEquals("ON", HomeActivity.serverInputs.get("province"));
        return run("tap search");
    }

    @Test
    public void home7PicksCountryProvinceCityAndSearches() throws Exception {
        has(pickToronto("HomeScreen7"), "results.CombinedResults", "Toronto");
        run("back");
        run("tap countrySelect");
        String s = run("dialog United States");
        // Picking the United States swaps the province and city steps for a free address field.
        has(s, "#addressField");
    }

    @Test
    public void home5Picker() throws Exception {
        has(pickToronto("HomeScreen5"), "results.CombinedResults");
    }

    @Test
    public void home8PickerThroughSearchBarObserver() throws Exception {
        has(pickToronto(null), "results.CombinedResults");
    }

    @Test
    public void flagHiddenWithoutInternationalApp() throws Exception {
        home();
        run("gps 37.79 -122.40");
        // Without the rebrand link no country picker is shown.
        assertFalse(run("start HomeScreen7").contains("countrySelect"));
    }
}
