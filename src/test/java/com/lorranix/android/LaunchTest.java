/*
 * Drives the launch activity through whole launches and checks three kinds of result: the screen
 * text that boot and run return, the shared preferences, and the static session fields of
 * DataProvider. A test starts either from an empty first launch with boot(), or from home() when
 * it needs a registered state with terms accepted, and then sends scripted steps through run. The
 * preference keys guid, terms, splashbg, splashimg and REFERRER carry state from one launch to the
 * next inside a test. Network and location conditions are set on Robolectric shadows before boot,
 * so the first launch already sees them.
 */
package com.lorranix.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.location.LocationManager;
import android.net.ConnectivityManager;

import com.lorranix.android.data.DataProvider;
import com.lorranix.android.lib.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.net.HttpURLConnection;
import java.net.URL;

/** The launch through AppLauncher against the stand-in server: register, terms, login, rebrand, checks. */
public class LaunchTest extends AppTestBase {

    /**
     * Compared with quote marks around it, so it matches only a whole quoted text on the screen
     * and not a fragment of one.
     */
    static final String SORRY = "We're sorry, we are having some unexpected issues. Please try again later.";

    // ---- one test a job ----

    @Test
    public void firstLaunchGetsGuidRegistersAndAcceptingTermsOpensHome() throws Exception {
        String screen = boot();
        assertTrue(screen, screen.contains("\"Terms of Use\""));
        // Registration happens before the terms dialog: a guid is already stored while terms is
        // still absent. The length check asks only for a non-trivial id, not for its format.
        assertTrue(prefs().getString("guid", "").length() > 5);
        assertFalse(prefs().contains("terms"));
        // Accepting is the step that writes terms=true and moves on to HomeScreen8.
        screen = run("dialog Accept");
        assertTrue(screen, screen.startsWith("activity: com.lorranix.android.HomeScreen8"));
        assertTrue(prefs().getBoolean("terms", false));
    }

    @Test
    public void returningLaunchLogsInStoresSplashAndClearsUnauthenticatedSession() throws Exception {
        home();
        String guid = prefs().getString("guid", null);
        // Removing the splash keys first proves that the returning launch writes them again
        // instead of keeping the old values.
        prefs().edit().remove("splashbg").remove("splashimg").commit();
        // A session id left over from before; the launch must clear it, because this login is not
        // a signed-in one.
        DataProvider.SECURE_LOGIN_SESSION_ID = "stale-session";
        String screen = run("start AppLauncher");
        assertTrue(screen, screen.startsWith("activity: com.lorranix.android.HomeScreen8"));
        assertFalse(screen, screen.contains("Terms of Use"));
        // An unchanged guid shows that the returning launch reused the stored one instead of
        // registering again.
        assertEquals(guid, prefs().getString("guid", null));
        assertEquals("#FFFFFF", prefs().getString("splashbg", null));
        // The leading .* accepts any host, and ?.*& requires other query parameters before the
        // timestamp; since matches() must cover the whole string, the timestamp has to be the last
        // parameter.
        assertTrue(prefs().getString("splashimg", ""), prefs().getString("splashimg", "").matches(".*/img/splash-sample\\.png\\?.*&timestamp=2024-05-01T10:00:00"));
        assertNull(DataProvider.SECURE_LOGIN_SESSION_ID);
    }

    @Test
    public void reBrandUriRebrandsBeforeLoginAndHomeShowsTheNewBrand() throws Exception {
        home();
        run("open com.lorranix.android.sampleagent://launch?type=RE_BRAND&textcode=AGENT4");
        assertAgentBrand();
    }

    @Test
    public void noNetworkAlertsAndLoadsNothing() throws Exception {
        // With no active network, set before boot, the launch should alert and stop before
        // registering, which the missing guid at the end confirms.
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        String screen = boot();
        // The expected text is read from R.string.no_connection, so a change of wording in the
        // resources keeps the test valid.
        assertTrue(screen, screen.contains("\"" + RuntimeEnvironment.getApplication().getString(R.string.no_connection) + "\""));
        assertFalse(screen, screen.contains("splashviewLayout"));
        assertNull(prefs().getString("guid", null));
    }

    @Test
    public void locationOffPromptsAndYesOpensLocationSettings() throws Exception {
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // Both providers are switched off before boot, so the first launch finds location
        // disabled.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        String screen = boot();
        assertTrue(screen, screen.contains("location services seem to be disabled"));
        screen = run("dialog Yes");
        // Yes leaves the app, and the screen reports the outgoing settings intent in its URI form.
        assertTrue(screen, screen.contains("sent to another app: #Intent;action=android.settings.LOCATION_SOURCE_SETTINGS;end"));
    }

    // ---- the rules these rest on ----

    @Test
    public void declinedTermsAreAskedAgainWithTheSameGuid() throws Exception {
        boot();
        String guid = prefs().getString("guid", null);
        // Declining writes nothing under terms, so the next launch asks again and must reuse the
        // same guid.
        run("dialog Decline");
        assertFalse(prefs().contains("terms"));
        String screen = run("start AppLauncher");
        assertTrue(screen, screen.contains("\"Terms of Use\""));
        assertEquals(guid, prefs().getString("guid", null));
    }

    @Test
    public void unknownGuidShowsApologyOverTheStoredSplash() throws Exception {
        // A guid the server doesn't know, with terms already accepted and a stored splash colour,
        // makes the launch stop on AppLauncher with the apology.
        prefs().edit().putString("guid", "no-such-guid-000").putBoolean("terms", true).putString("splashbg", "#102030").commit();
        String screen = boot();
        assertTrue(screen, screen.startsWith("activity: com.lorranix.android.AppLauncher"));
        assertTrue(screen, screen.contains("\"" + SORRY + "\""));
        // The stored #RRGGBB value is parsed with full alpha, so "#102030" becomes 0xFF102030 on
        // the splash background.
        assertEquals(0xFF102030, ((ColorDrawable) top().findViewById(R.id.splashviewLayout).getBackground()).getColor());
    }

    @Test
    public void signedInDeviceLoginKeepsTheSecureSession() throws Exception {
        home();
        String guid = prefs().getString("guid", null), base = "http://127.0.0.1:18230/sa/";
        // Signing in returns a redirect whose Location carries a tgt parameter.
        String location = redirect(base + "SignIn.action?user=pat&password=harbor1&guid=" + guid);
        // The regex keeps only the tgt value: for "...?a=1&tgt=XYZ&b=2" it leaves "XYZ".
        // WebAuthenticate then ties that value to the guid.
        redirect(base + "WebAuthenticate.action?guid=" + guid + "&tgt=" + location.replaceAll(".*[?&]tgt=([^&]+).*", "$1"));
        // Cleared here, so a non-null value afterwards can only have been set by this launch.
        DataProvider.SECURE_LOGIN_SESSION_ID = null;
        run("start AppLauncher");
        assertNotNull(DataProvider.SECURE_LOGIN_SESSION_ID);
        // The secure session that the launch sets is the current _jsessionid.
        assertEquals(DataProvider._jsessionid, DataProvider.SECURE_LOGIN_SESSION_ID);
    }

    @Test
    public void launchExtrasWithTextcodeRebrand() throws Exception {
        home();
        run("start AppLauncher textcode=AGENT4");
        assertAgentBrand();
    }

    @Test
    public void storedInstallReferrerRebrandsTheReturningLaunchOnceAndIsCleared() throws Exception {
        home();
        // A stored referrer with bcode B400 brands the launch the same way textcode AGENT4 does;
        // assertAgentBrand checks the same brand for both.
        prefs().edit().putString("REFERRER", "bcode=B400").commit();
        run("start AppLauncher");
        assertAgentBrand();
        // The referrer is removed once it has been used, so it brands only one launch.
        assertFalse(prefs().contains("REFERRER"));
    }

    @Test
    public void browserLinkWhoseOnlyExtraIsTheBrowserIdKeepsTheStoredReferrer() throws Exception {
        home();
        prefs().edit().putString("REFERRER", "bcode=B400").commit();
        // The browser id extra on its own does not replace the launch parameters, so the stored
        // referrer still brands this launch.
        run("start AppLauncher com.android.browser.application_id=com.android.browser");
        assertAgentBrand();
    }

    @Test
    public void uriWithAnotherTypeDoesNotRebrandOnItsTextcode() throws Exception {
        home();
        String screen = run("open com.lorranix.android.sampleagent://launch?type=SEARCH&textcode=AGENT4");
        assertTrue(screen, screen.startsWith("activity: com.lorranix.android.HomeScreen8"));
        // A type other than RE_BRAND ignores the textcode: the splash colour stays at the default
        // #FFFFFF and no country picker appears.
        assertEquals("#FFFFFF", prefs().getString("splashbg", null));
        assertFalse(screen, screen.contains("countrySelect"));
    }

    @Test
    public void firstLaunchWithInstallReferrerRegistersUnderItsBrand() throws Exception {
        // Stored before the first launch, so the registration after Accept happens under that
        // brand and the referrer is used up.
        prefs().edit().putString("REFERRER", "textcode=AGENT4").commit();
        boot();
        run("dialog Accept");
        assertAgentBrand();
        assertFalse(prefs().contains("REFERRER"));
    }

    /** The agent brand (level 4, international): its splash colour, background, agent name and country picker. */
    void assertAgentBrand() {
        assertEquals("#102030", prefs().getString("splashbg", null));
        // Masking with 0xFFFFFF drops the alpha byte, so only the RGB part is compared, whatever
        // alpha the drawable holds.
        assertEquals(0xF1F8E9, ((ColorDrawable) top().findViewById(R.id.screenArea).getBackground()).getColor() & 0xFFFFFF);
        // The country picker and the agent name are checked on the HomeScreen8 that the menu tap
        // returns to.
        String screen = run("tap Menu");
        assertTrue(screen, screen.startsWith("activity: com.lorranix.android.HomeScreen8"));
        assertTrue(screen, screen.contains("#countrySelect"));
        assertTrue(screen, screen.contains("TextView #agentName \"Pat Agent\""));
    }

    /**
     * Returns the Location header of a single GET without following it, or null when the response
     * has none.
     */
    static String redirect(String url) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // Without this, HttpURLConnection would follow the 302, and the Location of the first
        // response would be lost.
        c.setInstanceFollowRedirects(false);
        // getResponseCode sends the request and waits for the headers that are read next.
        c.getResponseCode();
        return c.getHeaderField("Location");
    }
}
