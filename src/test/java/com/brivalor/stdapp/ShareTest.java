/*
 * Drives MainActivity on a simulated Device to check what each ACTION_SEND app gets when an item
 * is shared. Text apps get one plain line, the mail app gets a subject and HTML with links, and
 * Facebook opens FacebookActivity with the item's subject and link. The @Before method starts the
 * sample server and clears the active Facebook session, and the @After method ends the device, so
 * no session or device state carries from one test to the next. The share helper clicks a share
 * button and picks an app from the chooser; the tests then read the intent that app was handed.
 */
package com.brivalor.stdapp;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spanned;
import android.text.style.URLSpan;

import com.brivalor.device.Device;
import com.brivalor.widget.facebook.FacebookActivity;
import com.facebook.Session;

import org.junit.Before;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import static com.brivalor.stdapp.ScreensTest.assertShows;
import static com.brivalor.stdapp.ScreensTest.handedOn;
import static com.brivalor.stdapp.ScreensTest.openFromMenu;
import static com.brivalor.stdapp.ScreensTest.start;
import static com.brivalor.stdapp.ScreensTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** ShareWidget through MainActivity: the ACTION_SEND apps (Device installs them) and what each one gets. */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {
    @After
    public void endApp() {
        Device.end();
    }

    /**
     * Store link appended to shared text; the Facebook post text and the mail's second link both
     * end with it.
     */
    private static final String APP_URL = "http://play.google.com/store/apps/details?id=com.brivalor.stdapp";

    /**
     * Each app test sets this with start; the recreated Facebook test never uses it.
     */
    private Device mDevice;

    @Before
    public void serveTheSampleData() {
        Device.startServer();
        // Clearing the session first means the app id checked later can only come from what the
        // app sets up during the test.
        Session.setActiveSession(null);
    }

    /**
     * Asserts the click succeeded, with the button id as the failure message, and waits for the
     * app's chooser row before picking it.
     */
    private void share(String shareButton, String app) {
        assertTrue(shareButton, mDevice.click(shareButton));
        waitFor(mDevice, app);
        mDevice.click(app);
    }

    @Test
    public void newsItemGoesToFacebookWithTheConfiguredAppId() {
        mDevice = start("SAMPLEFM");
        openFromMenu(mDevice, "News");
        waitFor(mDevice, "New bike lanes open downtown");
        // A row's share button shares the row's item
        share("widgetLib_newsViewHolder_button_share", "Messaging");
        assertEquals("New bike lanes open downtown http://samplefm.example/news/bike-lanes.html",
                handedOn(mDevice).getStringExtra(Intent.EXTRA_TEXT));
        mDevice.click("New bike lanes open downtown");
        waitFor(mDevice, "widgetLib_newsViewHolder_textView_longDescription");

        // Sharing from the item's detail view: the chooser must list the mail and text apps but
        // leave out the ignored one.
        mDevice.click("widgetLib_newsViewHolder_button_share");
        waitFor(mDevice, "Gmail");
        waitFor(mDevice, "Messaging");
        assertNull("an ignored app", mDevice.find("Dropbox"));
        mDevice.click("Facebook");

        assertTrue(mDevice.activity() instanceof FacebookActivity);
        Intent intent = mDevice.activity().getIntent();
        assertEquals("New bike lanes open downtown", intent.getStringExtra("Subject"));
        assertEquals(Uri.parse("http://samplefm.example/news/bike-lanes.html"), intent.getParcelableExtra("LinkUri"));
        // The session the app opens carries the configured application id.
        assertEquals("100000000000001", Session.getActiveSession().getApplicationId());
        // The post text is title and link, then the credit line with the station name and the
        // store link.
        assertShows(mDevice, "New bike lanes open downtown http://samplefm.example/news/bike-lanes.html (shared from Sample FM 101.5 with the Radio app for Android: " + APP_URL + ")");
        mDevice.click("Share");
        // Sharing goes back to MainActivity without handing any intent to another app.
        assertTrue(mDevice.activity() instanceof MainActivity);
        assertTrue(mDevice.handedOn().isEmpty());
    }

    @Test
    public void facebookShareRecreatedAfterTheProcessDiedShowsTheFeedDialog() {
        // The activity's saved state holds a session that had not opened yet; the new process has no active session.
        Bundle saved = new Bundle();
        // Saves a session that was built but never opened into the state bundle; setup(saved) then
        // creates the activity from it as after a process restart.
        Session.saveSession(new Session.Builder(RuntimeEnvironment.getApplication()).setApplicationId("100000000000001").build(), saved);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FacebookActivity.class).putExtra("Subject", "New bike lanes open downtown");
        ActivityController<FacebookActivity> facebook = Robolectric.buildActivity(FacebookActivity.class, intent).setup(saved);
        // The feed dialog shows even though no session was active before the activity was created.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("100000000000001", Session.getActiveSession().getApplicationId());
        // Runs the activity through the rest of its lifecycle so its dialog does not outlive the
        // test.
        facebook.pause().stop().destroy();
    }

    @Test
    public void mailGetsSubjectAndHtmlAndShortTextAppsTheShortText() {
        mDevice = start("SAMPLEFM");
        // The song of the stream's first 20 s: its artist comes from the media's main artist
        waitFor(mDevice, "Morning Placeholder");
        // Sharing the current song builds its text as song, artist, station name and store link.
        share("widgetLib_mediaViewHolder_button_share", "Messaging");
        Intent sms = handedOn(mDevice);
        assertEquals(Intent.ACTION_SEND, sms.getAction());
        assertEquals("text/plain", sms.getType());
        assertEquals("Morning Placeholder by The Test Patterns on Sample FM 101.5 " + APP_URL, sms.getStringExtra(Intent.EXTRA_TEXT));

        openFromMenu(mDevice, "Podcasts");
        waitFor(mDevice, "The Morning Show: best of the week");
        mDevice.click("The Morning Show: best of the week");
        waitFor(mDevice, "widgetLib_podcastViewHolder_button_play");
        share("widgetLib_podcastViewHolder_button_share", "Gmail");
        Intent mail = handedOn(mDevice);
        // The mail intent is sent straight to the mail app's package, not through a chooser.
        assertEquals("com.google.android.gm", mail.getComponent().getPackageName());
        assertEquals("message/rfc822", mail.getType());
        assertEquals("The Morning Show: best of the week", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // The HTML body arrives as a Spanned: markup became text and link spans, so no tag or
        // bracket may remain in the plain text.
        Spanned html = (Spanned) mail.getCharSequenceExtra(Intent.EXTRA_TEXT);
        String text = html.toString();
        assertTrue(text, text.startsWith("Listen to the podcast The Morning Show: best of the week."));
        assertTrue(text, text.contains("Shared from Sample FM 101.5 with the Radio app for Android."));
        assertFalse(text, text.contains("[") || text.contains("<"));
        URLSpan[] links = html.getSpans(0, html.length(), URLSpan.class);
        // Link spans come in text order: the podcast's audio file first, then the store link.
        assertEquals("http://samplefm.example/podcasts/audio/ep1.mp3", links[0].getURL());
        assertEquals(APP_URL, links[1].getURL());

        // Past 140 characters a text message takes the short form
        share("widgetLib_podcastViewHolder_button_share", "Messaging");
        // The long text would pass 140 characters, so the text app gets only title and link.
        assertEquals("The Morning Show: best of the week http://samplefm.example/podcasts/audio/ep1.mp3",
                handedOn(mDevice).getStringExtra(Intent.EXTRA_TEXT));
    }
}
