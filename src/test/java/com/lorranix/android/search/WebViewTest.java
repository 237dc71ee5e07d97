/*
 * Tests pages the app shows in its web view: the URL it loads, how the web view's client routes
 * links to other apps or into the app, and the sign-in flow. The sign-in ends in an app link that
 * carries tickets. A web command hands a URL to the client as a page link would. Assertions read
 * the screen text, the stored preferences, the server's redirect and the headers sent on later
 * pages.
 */
package com.lorranix.android.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.lorranix.android.AppTestBase;
import com.lorranix.android.data.DataProvider;
import com.lorranix.android.data.SearchProvider;
import com.lorranix.android.lib.R;

import org.junit.Test;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Web pages in SAWebView: links to other apps and back into the app, and the pro sign-in. */
public class WebViewTest extends AppTestBase {
    /**
     * Prefix of links the app handles itself rather than loading as pages.
     */
    static final String APP_LINK = "com.lorranix.android.sampleagent://";

    /**
     * The device guid from the app's preferences, or null if none is stored. Rebrand and sign-in
     * links carry it.
     */
    String guid() {
        return prefs().getString("guid", null);
    }

    @Test
    public void flyOutWebPageSendsLinksToAppsAndRebrands() throws Exception {
        home();
        run("tap Menu");
        String s = run("tap Our Agents");
        assertTrue(s, s.startsWith("activity: com.lorranix.android.search.SAWebView"));
        // The loaded URL must carry the page name, the app-link protocol and a session id, with no
        // unfilled "{" placeholder left in the screen.
        assertTrue(s, s.contains("url=http://127.0.0.1:18230/sa/Page.action?name=agents&protocol=com.lorranix.android.sampleagent&jsessionid="));
        assertFalse(s, s.contains("{"));
        List<Boolean> allowed = new ArrayList<>();
        // Raises the page's geolocation prompt directly. The callback records each allow decision,
        // so the list stays empty until the dialog is answered.
        shadowOf((WebView) top().findViewById(R.id.webview)).getWebChromeClient()
                .onGeolocationPermissionsShowPrompt("http://127.0.0.1:18230", (origin, allow, retain) -> allowed.add(allow));
        s = run("screen");
        assertTrue(s, s.contains("http://127.0.0.1:18230 wants to use your location.") && allowed.isEmpty());
        // Don't Allow must answer the prompt exactly once, with false.
        run("dialog Don't Allow");
        assertEquals(List.of(false), allowed);
        // A tel link becomes a DIAL intent sent to another app instead of being loaded.
        assertTrue(run("web tel:4155550144").contains("sent to another app: tel:4155550144#Intent;action=android.intent.action.DIAL;end"));
        // mailto and sms links go out with no Intent fragment after the URI.
        s = run("web mailto:pat@harbor-homes.example");
        assertTrue(s, s.contains("sent to another app: mailto:pat@harbor-homes.example\n"));
        s = run("web sms:4155550144");
        assertTrue(s, s.contains("sent to another app: sms:4155550144\n"));
        // The Rebrand link switches the home brand: a welcome dialog shows, OK returns home, and
        // the brand held by SearchProvider changes.
        s = run("web " + APP_LINK + "Rebrand?action=WebRebrand.action&bcode=B400&guid=" + guid());
        assertTrue(s, s.contains("Welcome to Pat Agent, Harbor Homes."));
        s = run("dialog OK");
        assertTrue(s, s.startsWith("activity: com.lorranix.android.HomeScreen8"));
        assertEquals("Pat Agent, Harbor Homes", SearchProvider.getHomeBrand().getBrandName());
    }

    @Test
    public void proSignInEndsInTheAuthenticateLinkAndSignsIn() throws Exception {
        home();
        String s = run("start ProAuthenticate");
        assertTrue(s, s.contains("url=http://127.0.0.1:18230/sa/SignIn.action?protocol=com.lorranix.android.sampleagent&jsessionid="));
        String form = "http://127.0.0.1:18230/sa/SignIn.action?protocol=com.lorranix.android.sampleagent&guid=" + guid() + "&user=pat&password=harbor1";
        // The filled sign-in form URL goes to the web view as if it had been submitted.
        run("web " + form);
        // The same form is fetched directly with redirects off, to read the server's answer: a 302
        // whose Location is the app's Authenticate link.
        HttpURLConnection c = (HttpURLConnection) new URL(form).openConnection();
        c.setInstanceFollowRedirects(false);
        assertEquals(302, c.getResponseCode());
        String link = c.getHeaderField("Location");
        assertTrue(link, link.startsWith(APP_LINK + "Authenticate?"));
        // The Authenticate link is handed to the web view with a service ticket appended as st.
        s = run("web " + link + "&st=ST-1-service");
        assertTrue(s, s.contains("Signed in as Pat Agent."));
        // A successful sign-in sets the secure session id and stores the link's tgt and the st in
        // preferences.
        assertNotNull(DataProvider.SECURE_LOGIN_SESSION_ID);
        String ticket = prefs().getString("tgt", null);
        assertTrue(link, link.contains("tgt=" + ticket + "&"));
        assertEquals("ST-1-service", prefs().getString("st", null));
        assertTrue(run("dialog OK").startsWith("activity: com.lorranix.android.HomeScreen8"));
        run("tap Menu");
        run("tap Our Agents");
        // Web pages opened after sign-in send both tickets as extra HTTP headers.
        Map<String, String> headers = shadowOf((WebView) top().findViewById(R.id.webview)).getLastAdditionalHttpHeaders();
        assertEquals(ticket, headers.get("X-LORRANIX-TGT"));
        assertEquals("ST-1-service", headers.get("X-LORRANIX-ST"));
    }

    @Test
    public void failedSignInExitLinkAndPopupMenu() throws Exception {
        home();
        run("start ProAuthenticate");
        // A stale tgt fails: an expiry message shows and no session id is set.
        String s = run("web " + APP_LINK + "Authenticate?action=WebAuthenticate.action&type=TGT&tgt=TGT-0-stale&guid=" + guid());
        assertTrue(s, s.contains("Your sign-in has expired. Please sign in again."));
        assertNull(DataProvider.SECURE_LOGIN_SESSION_ID);
        assertTrue(run("dialog OK").startsWith("activity: com.lorranix.android.HomeScreen8"));

        run("start ProAuthenticate");
        // The exitwebview link closes the web view and lands on home.
        assertTrue(run("web " + APP_LINK + "exitwebview").startsWith("activity: com.lorranix.android.HomeScreen8"));

        // Without the popup extras the web view has no Home menu item, so the menu command reports
        // it missing.
        run("start search.SAWebView url=http://127.0.0.1:18230/sa/Page.action?name=agents");
        s = run("menu Home");
        assertTrue(s, s.contains("no menu item \"Home\""));
        run("back");
        // popup=true with the area flag gives Home and Area menu items: Home goes home and Area
        // opens a dialog.
        String popup = "start search.SAWebView url=http://127.0.0.1:18230/sa/Page.action?name=agents popup=true area:bool=true";
        run(popup);
        assertTrue(run("menu Home").startsWith("activity: com.lorranix.android.HomeScreen8"));
        run(popup);
        s = run("menu Area");
        assertTrue(s, s.contains("dialog:"));
    }
}
