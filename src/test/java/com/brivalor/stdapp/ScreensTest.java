package com.brivalor.stdapp;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.AdapterView;

import com.brivalor.device.Device;
import com.brivalor.widget.view.TdImageView;

import org.junit.Before;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The station's screens of issue 6 through MainActivity: news, podcasts, About, contacts and links, the button
 * styles page. ShareTest has the share list.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    @After
    public void endApp() {
        Device.end();
    }

    private Device mDevice;

    @Before
    public void serveTheSampleData() {
        Device.startServer();
    }

    /** Launches the app on a station with the privacy policy already accepted, and waits for Now playing. */
    static Device start(String stationId) {
        RuntimeEnvironment.getApplication().getSharedPreferences("AppLoadingPrivacyPolicyFragment", Context.MODE_PRIVATE)
                .edit().putBoolean("PrivacyPolicyAccepted", true).commit();
        Device device = Device.launch(MainActivity.class, new Intent(Intent.ACTION_MAIN).putExtra("stationid", stationId));
        waitFor(device, "widgetLib_mediaViewHolder_textView_title");
        return device;
    }

    /** Polls for up to 10 s until the view is visible, scrolling its list or page into sight. */
    static View waitFor(Device device, String idOrText) {
        for (int i = 0; i < 100 && device.find(idOrText) == null; i++)
            device.waitSeconds(0.1);
        View view = device.find(idOrText);
        assertNotNull(idOrText + " in " + device.visibleTexts(), view);
        return view;
    }

    /** Asserts that a visible text starts with the given one. */
    static void assertShows(Device device, String start) {
        List<String> texts = device.visibleTexts();
        assertTrue(texts.toString(), texts.stream().anyMatch(text -> text.startsWith(start)));
    }

    /** Opens the menu with its button and clicks a row. */
    static void openFromMenu(Device device, String label) {
        // An ad (VideoPrerollActivity) may cover MainActivity for a while.
        MainActivity main = device.activity(MainActivity.class);
        DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.stdApp_main_drawerLayout);
        if (!drawer.isDrawerOpen(main.findViewById(R.id.stdApp_main_drawer_menu)))
            device.click("widgetLib_playerControls_button_menu");
        boolean clicked = false;
        for (int i = 0; i < 50 && !(clicked = device.click(label)); i++)
            device.waitSeconds(0.2);
        assertTrue(label + " in " + device.visibleTexts(), clicked);
        device.waitSeconds(0.5);
    }

    /** The intent handed on to another app, the only one since the last call. */
    static Intent handedOn(Device device) {
        assertEquals(device.handedOn().toString(), 1, device.handedOn().size());
        return device.handedOn().remove(0);
    }

    @Test
    public void newsListsTheFeedAndOpensAnItemAndItsImage() {
        mDevice = start("SAMPLEFM");
        openFromMenu(mDevice, "News");
        waitFor(mDevice, "Library extends its opening hours");
        assertNotNull(mDevice.find("Weekend weather: sun and mild temperatures"));

        mDevice.click("New bike lanes open downtown");
        waitFor(mDevice, "widgetLib_newsViewHolder_textView_longDescription");
        assertShows(mDevice, "Three new protected bike lanes opened this morning");
        Uri image = Uri.parse("http://samplefm.example/news/images/n1.png");
        assertEquals(image, ((TdImageView) mDevice.find("widgetLib_newsViewHolder_imageView_image")).getRemoteImageUri());

        mDevice.click("widgetLib_newsViewHolder_button_imageOverlay");
        assertEquals(image, ((TdImageView) waitFor(mDevice, "widgetLib_imageViewer_image")).getRemoteImageUri());
        mDevice.back();
        assertNull(mDevice.find("widgetLib_imageViewer_image"));
        assertNotNull(mDevice.find("New bike lanes open downtown"));
    }

    @Test
    public void podcastsListsTheFeedAndHandsTheEpisodeToAPlayer() {
        mDevice = start("SAMPLEFM");
        openFromMenu(mDevice, "Podcasts");
        waitFor(mDevice, "Music Talk: the making of Color Bars");

        mDevice.click("The Morning Show: best of the week");
        waitFor(mDevice, "widgetLib_podcastViewHolder_button_play");
        mDevice.click("widgetLib_podcastViewHolder_button_play");
        Intent player = handedOn(mDevice);
        assertEquals(Intent.ACTION_VIEW, player.getAction());
        assertEquals(Uri.parse("http://samplefm.example/podcasts/audio/ep1.mp3"), player.getData());
        assertEquals("audio/*", player.getType());
    }

    @Test
    public void aboutShowsVersionCopyrightLicencesAndLinks() {
        mDevice = start("SAMPLEFM");
        openFromMenu(mDevice, "About");
        waitFor(mDevice, "Version 1.0");
        assertNotNull(mDevice.find("©" + Calendar.getInstance().get(Calendar.YEAR) + " Brivalor. All rights reserved."));

        mDevice.click("Rate this app");
        assertEquals(Uri.parse("market://details?id=com.brivalor.stdapp"), handedOn(mDevice).getData());
        mDevice.click("Privacy policy");
        assertEquals(Uri.parse("http://mobileapps.example/android/config/StdApp/privacy.html"), handedOn(mDevice).getData());

        mDevice.click("Open source licenses");
        View row = waitFor(mDevice, "CircularSeekBar");
        while (!(row instanceof AdapterView))
            row = (View) row.getParent();
        assertEquals(2, ((AdapterView<?>) row).getCount());
        assertShows(mDevice, "CircularSeekBar\nCopyright (C) devadvance");
        mDevice.back();

        mDevice.click("Share this app");
        waitFor(mDevice, "Gmail");
        mDevice.click("Gmail");
        Intent mail = handedOn(mDevice);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("Radio for Android", mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void contactsAndLinksComeFromTheWebAdminDocument() {
        mDevice = start("SAMPLEFM");
        openFromMenu(mDevice, "Schedule");
        assertEquals(Uri.parse("http://samplefm.example/schedule.html"), handedOn(mDevice).getData());
        assertTrue(mDevice.click("Contact us"));
        waitFor(mDevice, "Studio line");
        assertNotNull(mDevice.find("Newsroom"));
        assertNotNull(mDevice.find("Write to us"));

        mDevice.click("Studio line");
        Intent call = handedOn(mDevice);
        assertEquals(Intent.ACTION_VIEW, call.getAction());
        assertEquals(Uri.parse("tel:+15145550101"), call.getData());

        mDevice.click("E-mail support");
        Intent mail = handedOn(mDevice);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals(Uri.parse("mailto:listeners@samplefm.example"), mail.getData());
        assertEquals("Radio support request (Android " + Build.VERSION.RELEASE + ")", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        String text = mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString();
        assertTrue(text, text.contains("Radio 1.0") && text.contains(Build.MANUFACTURER + " " + Build.MODEL + ", Android "));
        assertFalse(text, text.contains("["));
    }

    @Test
    public void supportRowOfAWebSupportPageOpensThePage() {
        // SAMPLEAM's web admin document spells its links "customs_links"; its SupportUri is a web page.
        mDevice = start("SAMPLEAM");
        openFromMenu(mDevice, "Community events");
        assertEquals(Uri.parse("http://sampleam.example/events.html"), handedOn(mDevice).getData());
        mDevice.click("Contact us");
        waitFor(mDevice, "Request line");
        mDevice.click("E-mail support");
        Intent page = handedOn(mDevice);
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals(Uri.parse("http://sampleam.example/support.html"), page.getData());
    }

    @Test
    public void debugShowsTheButtonStylesPage() {
        mDevice = start("SAMPLEFM");
        openFromMenu(mDevice, "Button styles");
        waitFor(mDevice, "Station button");
        assertNotNull(mDevice.find("Disabled button"));
    }
}
