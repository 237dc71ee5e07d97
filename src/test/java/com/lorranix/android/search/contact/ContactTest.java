/*
 * Checks the ways to contact the agent: the contact dialog's call, e-mail and text choices, a call
 * and message made from a listing in the results, the contact form's field checks and lead, and
 * analytics events. Outgoing intents show as "sent to another app" in the screen text. Call
 * tracking and leads are read from the requests the local server recorded, through last.
 */
package com.lorranix.android.search.contact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.lorranix.android.AppTestBase;
import com.lorranix.android.data.LogProvider;
import com.lorranix.android.lib.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import standin.server.StandInServer;

/** Contacting the agent: the contact dialog, call tracking, the contact form and analytics. */
public class ContactTest extends AppTestBase {

    /**
     * The latest recorded request of a kind as a parameter map, or null when none of that kind was
     * recorded.
     */
    static Map<String, String> last(String kind) {
        List<Map<String, String>> r = StandInServer.recorded(kind);
        return r.isEmpty() ? null : r.get(r.size() - 1);
    }

    /**
     * Opens the contact dialog from the menu and returns the screen text.
     */
    String contactDialog() {
        run("tap Menu");
        return run("tap Contact Us");
    }

    /**
     * The error text shown on a field, or null when the field shows none.
     */
    String error(int id) {
        CharSequence e = ((TextView) top().findViewById(id)).getError();
        return e == null ? null : e.toString();
    }

    @Test
    public void contactDialogCallsAndMailsTheBrandAndTracksTheCall() throws Exception {
        home();
        // Counting before the call lets the test check that exactly one tracking request is added.
        int calls = StandInServer.recorded("call").size();
        String s = contactDialog();
        assertTrue(s, s.contains("\"Call 4155550100\"") && s.contains("\"E-mail office@sample-realty.example\"") && s.contains("\"Send a message\""));
        // The default brand offers no Text choice; agentBrandAlsoOffersText shows it appearing
        // after a rebrand.
        assertFalse(s, s.contains("\"Text "));
        s = run("dialog Call 4155550100");
        assertTrue(s, s.contains("sent to another app: tel:4155550100#Intent;action=android.intent.action.DIAL;end"));
        assertEquals(calls + 1, StandInServer.recorded("call").size());
        Map<String, String> call = last("call");
        // The tracking request names the support-call action, the dialed number and the brand the
        // lead counts for.
        assertEquals("TrackSupportCall", call.get("action"));
        assertEquals("4155550100", call.get("phoneNumber"));
        assertEquals("B100", call.get("leadBrand"));
        contactDialog();
        s = run("dialog E-mail");
        assertTrue(s, s.contains("sent to another app: mailto:office@sample-realty.example#Intent;action=android.intent.action.SENDTO;"));
    }

    @Test
    public void listingCallAndMessageFromTheResultsCarryTheListing() throws Exception {
        home();
        run("tap Menu");
        run("tap Homes For Sale");
        // Row 5 of the results opens a unit list, and the top bar's call button is used from
        // there.
        assertTrue(run("pick resultList 5").startsWith("activity: com.lorranix.android.results.PropertyList"));
        run("tap TopBarCall");
        assertTrue(run("dialog Call 4155550100").contains("sent to another app: tel:4155550100#Intent;action=android.intent.action.DIAL;end"));
        Map<String, String> call = last("call");
        // From that screen the call is tracked as a property call, with the listing id and origin
        // SR.
        assertEquals("TrackPropertyCall", call.get("action"));
        assertEquals("SA1006", call.get("propId"));
        assertEquals("SR", call.get("origin"));
        run("tap TopBarCall");
        run("dialog Send a message");
        run("type name Jo Smith");
        run("type email jo@example.com");
        assertTrue(run("tap Send").contains("Message sent."));
        // The message sent from the same screen carries the same listing id in its lead.
        assertEquals("SA1006", last("lead").get("propId"));
    }

    @Test
    public void agentBrandAlsoOffersText() throws Exception {
        home();
        run("tap Menu");
        run("tap Our Agents");
        // The Rebrand link given to the web view switches to the agent brand, whose contact dialog
        // then offers Text.
        run("web com.lorranix.android.sampleagent://Rebrand?action=WebRebrand.action&bcode=B400&guid=" + prefs().getString("guid", null));
        run("dialog OK");
        String s = contactDialog();
        assertTrue(s, s.contains("\"Text 4155550144\""));
        s = run("dialog Text 4155550144");
        assertTrue(s, s.contains("sent to another app: sms:4155550144\n"));
    }

    @Test
    public void contactFormSendsTheLead() throws Exception {
        home();
        contactDialog();
        assertTrue(run("dialog Send a message").startsWith("activity: com.lorranix.android.search.contact.ContactFormT5"));
        run("type name Jo Smith");
        // The plus sign in the e-mail and the ampersand in the message must reach the lead
        // unchanged.
        run("type email jo+home@example.com");
        run("type phone 4155550123");
        run("type message Call me & soon");
        String s = run("tap Send");
        assertTrue(s, s.contains("Message sent."));
        Map<String, String> lead = last("lead");
        assertEquals("Jo Smith", lead.get("name"));
        assertEquals("jo+home@example.com", lead.get("email"));
        assertEquals("4155550123", lead.get("phone"));
        assertEquals("Call me & soon", lead.get("message"));
        assertEquals("B100", lead.get("leadBrand"));
        assertTrue(run("dialog OK").startsWith("activity: com.lorranix.android.HomeScreen8"));
    }

    @Test
    public void contactFormChecksEachFieldAndCancelCloses() throws Exception {
        home();
        contactDialog();
        run("dialog Send a message");
        int leads = StandInServer.recorded("lead").size();
        // Each row is name, e-mail, phone, the field that must show the error, and the error text.
        // Rows run in order on the same form, each failing one check. E.g. row 1's empty name puts
        // "Name cannot be empty." on the name field, and row 5's dashed phone fails the 10-digit
        // check.
        String[][] cases = {
                {"", "jo@example.com", "", "name", "Name cannot be empty."},
                {"Jo", "jo@example.com", "", "name", "Please enter your first and last name."},
                {"Jo Smith", "", "", "email", "E-mail cannot be empty."},
                {"Jo Smith", "jo@", "", "email", "E-mail is not valid."},
                {"Jo Smith", "jo@example.com", "415-555-0123", "phone", "Please enter a valid 10 digit phone number."}};
        for (String[] c : cases) {
            run("type name " + c[0]);
            run("type email " + c[1]);
            run("type phone " + c[2]);
            run("tap Send");
            // Maps the field name in column 3 to its view id.
            int id = c[3].equals("name") ? R.id.name : c[3].equals("email") ? R.id.email : R.id.phone;
            // The joined row is the failure message, so a failing case names itself.
            assertEquals(String.join("|", c), c[4], error(id));
        }
        // No case may send a lead.
        assertEquals(leads, StandInServer.recorded("lead").size());
        assertTrue(run("tap Cancel").startsWith("activity: com.lorranix.android.HomeScreen8"));
    }

    @Test
    public void analyticsEventsGoToTheAnalyticsLog() throws Exception {
        home();
        contactDialog();
        // The event carries the phone key twice, and the log must show only the later value for
        // it.
        LogProvider.LogFlurryEvent1(LogProvider.EVENT_CALL_CLICK, "phone", "4155550100", "phone", "4155550144");
        LogProvider.LogFlurryEvent1(LogProvider.EVENT_CALL_CONFIRM);
        // Messages logged under the analytics tag; the menu tap made by contactDialog must appear
        // among them as an event too.
        List<String> logged = ShadowLog.getLogsForTag("FlurryAgent").stream().map(l -> l.msg).collect(Collectors.toList());
        assertTrue(logged.toString(), logged.contains("event 01-Hamburger Menu {Menu Items=Contact Us}"));
        assertTrue(logged.toString(), logged.contains("event Call Button Click {phone=4155550144}"));
        assertTrue(logged.toString(), logged.contains("event Call Confirm"));
    }
}
