/*
 * Drives the HomeScreen4, HomeScreen5 and HomeScreen7 variants by starting each one after home().
 * It checks their drawers, listing galleries, address search, voice input and contact actions
 * through the screen text. Some checks reach into the top activity directly: HomeScreen4's
 * resultsPerPage is lowered to force paging, and Gallery selection is set or read by view id.
 */
package com.lorranix.android;

import static org.junit.Assert.assertTrue;

import android.widget.Gallery;

import com.lorranix.android.lib.R;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;

import org.robolectric.RuntimeEnvironment;

public class HomeScreensTest extends AppTestBase {

    @Test
    public void home4DrawerOpensItemsAndGalleryLoadsNextPage() throws Exception {
        home();
        run("start HomeScreen4");
        ((HomeScreen4) top()).resultsPerPage = 3;
        has(run("gps 37.79 -122.40"), "Gallery #propGallery (8 items", "1  of  8");
        ((Gallery) top().findViewById(R.id.propGallery)).setSelection(2);
        // Moving to index 2, the last of the first three results, must leave more than three
        // places in results once the screen is refreshed.
        run("screen");
        assertTrue(((HomeScreen4) top()).results.placeCount() > 3);
        String s = run("tap Menu");
        has(s, "ListView #menuList (8 items)", "TextView #menuItem \"Homes For Sale\"", "ImageView #menuIcon (image");
        has(run("tap Homes For Sale"), "results.CombinedResults");
        run("back");
        has(run("tap Contact Us"), "Send a message");
    }

    @Test
    public void home4AddressFieldSearchesDebugAndCrash() throws Exception {
        home();
        run("gps 37.79 -122.40");
        run("start HomeScreen4");
        // An empty address field shows an alert instead of searching.
        has(run("tap Search"), "Address Please!!.");
        run("dialog OK");
        // The word debug opens a Debug dialog that reports the template number instead of
        // searching.
        run("type addressField debug");
        has(run("tap Search"), "Debug", "Template: 8");
        run("dialog OK");
        run("type addressField CRASH");
        run("tap Search");
        // Searching for CRASH must write the thrown message to the CrashReporter log file under
        // the app's files directory.
        File log = new File(RuntimeEnvironment.getApplication().getFilesDir(), CrashReporter.CRASH_LOG);
        has(new String(Files.readAllBytes(log.toPath())), "You ask me to crash");
        run("type addressField San Francisco");
        has(run("tap Search"), "results.CombinedResults");
    }

    @Test
    public void home4VoiceFillsFieldAndContactOpensDialog() throws Exception {
        home();
        run("gps 37.79 -122.40");
        run("start HomeScreen4");
        // Voice waits for a speech-recognition result; the result command answers with one phrase,
        // which must appear in addressField.
        has(run("tap Voice"), "awaiting a result from: #Intent;action=android.speech.action.RECOGNIZE_SPEECH");
        has(run("result android.speech.extra.RESULTS:list=12 Oak St"), "HomeScreen4", "#addressField \"12 Oak St\"");
        has(run("tap Contact"), "Send a message");
    }

    @Test
    public void home5GridDrawerGalleryAndAgentHeader() throws Exception {
        home();
        // Opening this link applies agent branding, so the drawer later shows the agent header,
        // nine menu entries and a Text action.
        run("open com.lorranix.android.sampleagent://?type=RE_BRAND&bcode=B400");
        run("gps 37.79 -122.40");
        String s = run("start HomeScreen5");
        has(s, "Gallery #propGallery (8 items");
        int first = ((Gallery) top().findViewById(R.id.propGallery)).getSelectedItemPosition();
        // The wait of 5.5 seconds lets the gallery advance on its own, moving the selection away
        // from its first position.
        Thread.sleep(5500);
        run("screen");
        assertTrue(((Gallery) top().findViewById(R.id.propGallery)).getSelectedItemPosition() != first);
        has(run("tap r1c1"), "results.CombinedResults");
        run("back");
        has(run("tap Show in map"), "results.CombinedResults");
        run("back");
        has(run("tap Show in list"), "results.CombinedResults");
        run("back");
        has(run("pick propGallery 0"), "results.PropertyDetail");
        run("back");
        has(run("tap menu_open"), "#agentName \"Pat Agent\"", "#menuList (9 items", "#text \"Text\"");
        has(run("tap Contact Us"), "Send a message");
        run("back");
        // The contact, email and text actions must hand off with tel:, mailto: and sms, as shown
        // in the screen text.
        has(run("tap contact"), "tel:");
        has(run("tap email"), "mailto:");
        has(run("tap text"), "sms");
    }

    @Test
    public void home5DrawerHeaderLeadBrandingOrBrandImage() throws Exception {
        home();
        run("gps 37.78 -122.41");
        run("start HomeScreen5");
        // Before any branding link is opened, the drawer header is the branding layout with a Call
        // button.
        has(run("tap menu_open"), "#brandingHeaderLayout", "ImageView #headerImage (image", "#contact \"Call\"");
        run("open com.lorranix.android.sampleagent://?type=RE_BRAND&bcode=B010");
        run("start HomeScreen5");
        String s = run("tap menu_open");
        // Opening this second agent code swaps the header for the agent photo and drops the Text
        // action.
        has(s, "#agentPhotoLayout", "#agentName \"Lee Bayside\"");
        assertTrue(s, !s.contains("#brandingHeaderLayout") && !s.contains("#text \"Text\""));
    }

    @Test
    public void home7DrawerGalleryVoiceSearchAndContact() throws Exception {
        home();
        run("gps 37.79 -122.40");
        has(run("start HomeScreen7"), "Gallery #propGallery (8 items", "#addressField");
        has(run("pick propGallery 0"), "results.PropertyDetail", "88 King St");
        run("back");
        has(run("tap Voice"), "awaiting a result from: #Intent;action=android.speech.action.RECOGNIZE_SPEECH");
        has(run("result android.speech.extra.RESULTS:list=12 Oak St"), "HomeScreen7", "#addressField \"12 Oak St\"");
        // The spoken address finds no listings here, so a no-results alert appears and is
        // dismissed.
        has(run("tap Search"), "No listings were found");
        run("dialog OK");
        has(run("tap Menu"), "#brandingHeaderLayout", "#contact \"Call\"", "#menuList (", "TextView #menuItem \"Homes For Sale\"");
        has(run("tap Homes For Sale"), "results.CombinedResults");
        run("back");
        run("tap Menu");
        has(run("tap email"), "mailto:");
    }
}
