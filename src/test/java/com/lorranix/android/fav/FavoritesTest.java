/*
 * Covers saving searches and listings, editing saved ones and the favorites list. Screens are
 * walked with run, and the web sign-in is finished by posting its form straight to the server over
 * HttpURLConnection. searchAndOpenSave and listingAndOpenSave go from home to a save form,
 * favorites backs out and opens Saved Favorites, and bell reads which drawable a row's bell was
 * made from. Under the default brand, saving needs signIn first and offers alert options; after a
 * RE_BRAND link with bcode AGENT4, saves go through without alerts or a sign-in.
 * StandInServer.recorded("save") lets a test check the requests the server received.
 */
package com.lorranix.android.fav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import com.lorranix.android.AppTestBase;
import com.lorranix.android.lib.R;
import standin.server.StandInServer;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/** Saving searches and listings, with and without alerts, the favorites list, editing, the calendar. */
public class FavoritesTest extends AppTestBase {

    /**
     * The default save names; each one appears quoted in its confirmation text.
     */
    static final String SEARCH = "Homes for sale in San Francisco", LISTING = "120 Lombard St San Francisco, CA 94111";

    /**
     * Returns group 1 of the first match. A missing match fails the test with the whole screen as
     * the message, so callers never get null.
     */
    static String find(String regex, String screen) {
        Matcher m = Pattern.compile(regex).matcher(screen);
        assertTrue(screen, m.find());
        return m.group(1);
    }

    /** The sign-in page's form as a user sends it; its redirect is the link back into the app. */
    String signInOnPage(String screen) throws Exception {
        // \S+ takes the WebView url up to the first whitespace in the screen text.
        HttpURLConnection c = (HttpURLConnection) new URL(find("WebView #webview url=(\\S+)", screen)).openConnection();
        c.setInstanceFollowRedirects(false);
        // setDoOutput turns the request into a POST that carries the form body written below.
        c.setDoOutput(true);
        try (OutputStream o = c.getOutputStream()) { o.write("user=pat&password=harbor1".getBytes()); }
        // A 302 means the sign-in succeeded, and its Location is the link back into the app.
        assertEquals(302, c.getResponseCode());
        // The Location is handed to run as a web step, so the app itself handles the link.
        return run("web " + c.getHeaderField("Location"));
    }

    /** Signs in through action ProAuthenticate; back on the home screen. */
    void signIn() throws Exception {
        assertTrue(signInOnPage(run("start ProAuthenticate")).contains("Signed in as Pat Agent."));
        run("dialog OK");
    }

    String searchAndOpenSave() {
        run("tap Menu");
        // Save is pressed only once the menu has reached CombinedResults.
        assertTrue(run("tap Homes For Sale").startsWith("activity: com.lorranix.android.results.CombinedResults"));
        return run("menu Save");
    }

    String listingAndOpenSave() {
        run("tap Menu");
        run("tap Homes For Sale");
        run("tap 120 Lombard St");
        return run("menu Save");
    }

    String favorites() {
        // favorites() expects to be two screens above the one whose Menu holds Saved Favorites, as
        // it is after saving a listing and closing the dialog.
        run("back");
        run("back");
        run("tap Menu");
        return run("tap Saved Favorites");
    }

    int bell(int row) {
        // The bell is the editNotification image inside the given row. getCreatedFromResId gives
        // the resource it was built from, for comparing with R.drawable ids.
        View v = top().findViewById(row).findViewById(R.id.editNotification);
        return shadowOf(((ImageView) v).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void saveSearchWithAlertsSubscribesWithChosenFrequencyAndDelivery() throws Exception {
        home();
        signIn();
        String s = searchAndOpenSave();
        assertTrue(s, s.startsWith("activity: com.lorranix.android.fav.SaveSearchActivity"));
        assertTrue(s, s.contains("#saveName \"" + SEARCH + "\""));
        // Daily and e-mail start checked, so weekly on, daily off and push on leave "weekly by
        // email,push", as the confirmation reads.
        run("tap weeklyCheckBox");
        run("tap dailyCheckBox");
        run("tap pushCheckBox");
        s = run("tap buttonSave");
        assertTrue(s, s.contains("\"" + SEARCH + "\" is saved. Alerts weekly by email,push."));
    }

    @Test
    public void withAlertsOffSearchAndListingAreSavedThroughSearchProvider() throws Exception {
        home();
        run("open com.lorranix.android.sampleagent://?type=RE_BRAND&bcode=AGENT4");
        String s = searchAndOpenSave();
        // Under this brand the alert section is not on the form.
        assertFalse(s, s.contains("notificationLayout"));
        s = run("tap buttonSave");
        assertTrue(s, s.contains("\"" + SEARCH + "\" is saved to your favorites."));
        run("dialog OK");
        run("tap 120 Lombard St");
        run("menu Save");
        assertTrue(run("tap buttonSave").contains("\"" + LISTING + "\" is saved to your favorites."));
        // The last two recorded saves are this search and then this listing; the brandCode sent
        // with both is B400.
        List<Map<String, String>> saves = StandInServer.recorded("save");
        Map<String, String> search = saves.get(saves.size() - 2), listing = saves.get(saves.size() - 1);
        assertEquals(List.of("SaveSearch", SEARCH, "B400"), List.of(search.get("action"), search.get("name"), search.get("brandCode")));
        assertEquals(List.of("SaveProperty", "SA1001", "B400"), List.of(listing.get("action"), listing.get("propId"), listing.get("brandCode")));
    }

    @Test
    public void saveListingSubscribesToItsTriggersAndItsEditPutsTheChange() throws Exception {
        home();
        signIn();
        String s = listingAndOpenSave();
        assertTrue(s, s.startsWith("activity: com.lorranix.android.fav.SavePropertyActivity"));
        // The defaults are price changes and open houses checked, with off market unchecked.
        for (String v : new String[] {"#price \"$1,450,000\"", "#listingId \"MLS# SA1001 \"", "#saveName \"" + LISTING + "\"",
                "#priceChangeCheckBox \"Price changes\" [x]", "#openHouseCheckBox \"Open houses\" [x]", "#offMarketCheckBox \"Off market\" [ ]"})
            assertTrue(v + "\n" + s, s.contains(v));
        // Off market goes on and price changes go off; frequency and delivery keep their defaults,
        // so alerts are daily by email.
        run("tap offMarketCheckBox");
        run("tap priceChangeCheckBox");
        assertTrue(run("tap buttonSave").contains("\"" + LISTING + "\" is saved. Alerts daily by email."));
        run("dialog OK");
        favorites();
        s = run("tap editNotification");
        assertTrue(s, s.contains("#title \"Edit Saved Property\""));
        // The edit form reloads the triggers as they were saved, not the defaults.
        assertTrue(s, s.contains("#priceChangeCheckBox \"Price changes\" [ ]") && s.contains("#offMarketCheckBox \"Off market\" [x]"));
        // editSaveName opens the saveNameEdit field, whose text becomes the new name.
        run("tap editSaveName");
        run("type saveNameEdit Lombard");
        assertTrue(run("tap buttonSave").contains("\"Lombard\" is updated."));
        // After OK, the list row shows the new name in userNotes.
        assertTrue(run("dialog OK").contains("#userNotes \"Lombard\""));
    }

    @Test
    public void signInNeededOffersTheSignInPageAfterWhichSavingWorks() throws Exception {
        home();
        searchAndOpenSave();
        String s = run("tap buttonSave");
        // Without a sign-in the save is refused with a login prompt, and OK opens the sign-in page
        // in SAWebView.
        assertTrue(s, s.contains("You need to login before you can save. Please Press OK to login."));
        s = run("dialog OK");
        assertTrue(s, s.startsWith("activity: com.lorranix.android.search.SAWebView") && s.contains("/sa/SignIn.action"));
        assertTrue(signInOnPage(s).contains("Signed in as Pat Agent."));
        run("dialog OK");
        // After signing in, the same save goes through.
        searchAndOpenSave();
        assertTrue(run("tap buttonSave").contains("\"" + SEARCH + "\" is saved."));
    }

    @Test
    public void favoritesListShowsSavedListingsAndSearchesWithTheirBells() throws Exception {
        home();
        signIn();
        listingAndOpenSave();
        run("tap buttonSave");
        run("dialog OK");
        run("back");
        run("menu Save");
        // notification_on_off turns alerts off for this search save, so its bell is notify_off
        // while the listing keeps notify.
        run("tap notification_on_off");
        run("tap buttonSave");
        run("dialog OK");
        run("back");
        run("tap Menu");
        String s = run("tap Saved Favorites");
        assertTrue(s, s.startsWith("activity: com.lorranix.android.fav.SavedFavoritesV2"));
        // Cutting the text at the Saved Properties heading keeps the matches to the list itself.
        String list = s.substring(s.indexOf("\"Saved Properties\""));
        for (String v : new String[] {"#userNotes \"" + LISTING + "\"", "#price \"$1,450,000\"", "#listingId \"MLS# SA1001 \"",
                "#beds \"3\"", "#propertyStatus \"For Sale : Active\"", "#newListingText \"New\"", "#title \"Saved Searches\"",
                "#searchParamDisplay1 \"" + SEARCH + "\"", "#searchParamDisplay3 \"Any price, any size\""})
            assertTrue(v + "\n" + s, list.contains(v));
        // Saved searches come after the listing rows.
        assertTrue(s, list.indexOf("Saved Searches") > list.indexOf("#userNotes"));
        assertEquals(R.drawable.notify, bell(R.id.locationItemLayout));
        assertEquals(R.drawable.notify_off, bell(R.id.savedSearchLayout));
    }

    @Test
    public void editSavedSearchPutsTheChangeAndTheListShowsIt() throws Exception {
        home();
        signIn();
        searchAndOpenSave();
        run("tap buttonSave");
        run("dialog OK");
        run("back");
        run("tap Menu");
        run("tap Saved Favorites");
        String s = run("tap editNotification");
        assertTrue(s, s.contains("#title \"Edit Saved Search\"") && s.contains("#saveName \"" + SEARCH + "\""));
        // The saved search kept the default daily frequency and e-mail delivery.
        assertTrue(s, s.contains("#dailyCheckBox \"Daily\" [x]") && s.contains("#emailCheckBox \"E-mail\" [x]"));
        run("tap editSaveName");
        run("type saveNameEdit SF weekly");
        // Weekly on and daily off give alerts weekly by email.
        run("tap weeklyCheckBox");
        run("tap dailyCheckBox");
        s = run("tap buttonSave");
        assertTrue(s, s.contains("\"SF weekly\" is updated. Alerts weekly by email."));
        s = run("dialog OK");
        assertTrue(s, s.startsWith("activity: com.lorranix.android.fav.SavedFavoritesV2") && s.contains("#searchParamDisplay1 \"SF weekly\""));
        // A saved search no longer in the cache: saving sends the form without it.
        run("start fav.EditSaveSearchActivity chacheParam=gone");
        run("tap editSaveName");
        run("type saveNameEdit Gone");
        s = run("tap buttonSave");
        // Only checks that no error marker appears.
        assertFalse(s, s.contains("error:"));
    }

    @Test
    public void openHouseOfSavedListingGoesToTheCalendar() throws Exception {
        home();
        run("open com.lorranix.android.sampleagent://?type=RE_BRAND&bcode=AGENT4");
        listingAndOpenSave();
        run("tap buttonSave");
        run("dialog OK");
        favorites();
        String s = run("tap openHouseLayout");
        assertTrue(s, s.contains("\"Add to My Calendar\"") && s.contains("\"Sat, May 18 at 01:00 PM\""));
        s = run("dialog May 18");
        // The screen reports the outgoing intent in URI form, and parseUri rebuilds it so its
        // extras can be read.
        Intent i = Intent.parseUri(find("sent to another app: (\\S+)", s), 0);
        // The expected times are parsed in the JVM's default time zone.
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        assertEquals(Intent.ACTION_EDIT, i.getAction());
        assertEquals("vnd.android.cursor.item/event", i.getType());
        // The event runs from 13:00 to 16:00, three hours from the start of the open house.
        assertEquals(f.parse("2030-05-18 13:00").getTime(), i.getLongExtra("beginTime", 0));
        assertEquals(f.parse("2030-05-18 16:00").getTime(), i.getLongExtra("endTime", 0));
        assertEquals("Open Sat 1:00 PM", i.getStringExtra("title"));
        assertEquals("120 Lombard St, San Francisco, CA 94111", i.getStringExtra("eventLocation"));
        // The description starts with the open house line and holds the propId line, a blank line
        // and then the listing's note.
        assertTrue(i.getStringExtra("description"), i.getStringExtra("description").startsWith("Open house at 120 Lombard St")
                && i.getStringExtra("description").contains("propId=SA1001\n\nNote: Refreshments served"));
    }

    @Test
    public void saveFormKeepsOneOfEachGroupCheckedAndRefusesAnEmptyName() throws Exception {
        home();
        listingAndOpenSave();
        String[][] cases = {{"dailyCheckBox", "at least one frequency"}, {"emailCheckBox", "at least one delivery method"},
                {"openHouseCheckBox", "at least one notification trigger"}};
        // Turning price changes off first leaves open houses as the only checked trigger, just as
        // daily and e-mail are the only checked frequency and delivery.
        run("tap priceChangeCheckBox");
        for (String[] c : cases) {
            String s = run("tap " + c[0]);
            // Tapping the last checked box of a group shows the refusal, and the box stays [x];
            // (?s) lets .* cross line breaks in the screen text.
            assertTrue(s, s.contains(c[1]) && s.matches("(?s).*#" + c[0] + " \"[^\"]*\" \\[x\\].*"));
            run("dialog OK");
        }
        run("tap editSaveName");
        // Types nothing, which leaves the name empty.
        run("type saveNameEdit ");
        String s = run("tap buttonSave");
        // The user is not signed in here, yet the empty-name error comes instead of the login
        // prompt, so the name is checked first.
        assertTrue(s, s.contains("The name cannot be empty.") && !s.contains("You need to login"));
    }
}
