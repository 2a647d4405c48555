/*
 * Checks weather end to end through MainActivity: what the widgets show is compared both with the
 * forecast files read by place() and with what WeatherService itself holds, fetched through
 * serviceForecast. start sets the location property only while the app starts and clears it right
 * after, so each test picks its place at launch. Temperatures are checked as rounded Fahrenheit or
 * Celsius text with the Unicode ℉ (U+2109) or ℃ (U+2103) sign. Icons must match the ICON pattern
 * and be loaded as 32 px bitmaps. The empty cases wait a few seconds and then assert that nothing
 * appeared.
 */
package com.brivalor.widget;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.brivalor.device.Device;
import com.brivalor.stdapp.AppSteps;
import com.brivalor.util.ResultReceiverWrapper;
import com.brivalor.widget.view.TdImageView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import static com.brivalor.stdapp.AppSteps.launcher;
import static com.brivalor.stdapp.AppSteps.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Weather (issue 8) through MainActivity: WeatherService takes the network fix that the device supplies
 * (-Dlocation, default downtown Montreal), the stand-in weather service answers from stubs/data's forecast
 * data of that place, and WeatherWidget, WeatherAlertWidget and Now Playing's weather button show it.
 */
@RunWith(RobolectricTestRunner.class)
public class WeatherTest {
    /**
     * matches() needs the whole URI to fit: an optional nt_ prefix, then a lowercase name ending
     * in .png; the dots are escaped so that they only match dots.
     */
    private static final String ICON = "http://mobileapps\\.example/iphone/meteo/v4/(nt_)?[a-z]+\\.png";
    /**
     * Coordinates whose forecast file has alerts.
     */
    private static final String QUEBEC = "46.81,-71.21";

    @After
    public void locationBackToDefault() {
        Device.end();
        // Clears the property again in case a test failed inside start before start cleared it.
        System.clearProperty("location");
    }

    @Test
    public void forecastShowsConditionsDaysHoursAndIconsInTheChosenUnit() throws Exception {
        Device device = start(null);
        openWeather(device);
        // Day 0 of the served file, expected to be the first row of the daily list.
        JSONObject today = place("montreal").getJSONArray("days").getJSONObject(0);
        Bundle current = serviceForecast(device).getBundle("WeatherBundle");

        // Current conditions, in Fahrenheit by default in the US; the unrounded Celsius value is converted
        float celsius = current.getFloat("TemperatureCelcius");
        // "TemperatureCelcius" is the service's key as spelled; the value is unrounded.
        assertEquals(current.getString("Description"), text(device.find("widgetLib_weatherViewHolder_textView_description")));
        // For example, 21.4 °C gives 21.4 × 9 / 5 + 32 = 70.52, which rounds to 71℉.
        assertEquals(Math.round(celsius * 9 / 5 + 32) + "\u2109", text(device.find("widgetLib_weatherViewHolder_textView_temperature")));
        assertIcon(device.find("widgetLib_weatherViewHolder_imageView"), null);
        assertNull("Montreal has no alert", device.find("Weather alert"));

        // Daily list: the first 7 of the 10 served days; hourly strip: 24 hours, each with its icon
        AdapterView<?> days = (AdapterView<?>) device.find("widgetLib_listWidget_listView");
        // An AdapterView's count is its adapter's item count, so these checks don't depend on how
        // many rows are on screen.
        AdapterView<?> hours = (AdapterView<?>) device.find("widgetLib_weather_horizontalListView_hourly");
        assertEquals(7, days.getCount());
        assertEquals(24, hours.getCount());
        // getChildAt(0) is the first visible row, which is today while the list is at its top.
        View firstDay = days.getChildAt(0);
        assertEquals(today.getString("conditions"), text(firstDay, R.id.widgetLib_weatherViewHolder_textView_description));
        // The daily high and low are whole Celsius degrees, converted by fahrenheit().
        assertEquals(fahrenheit(today.getInt("high")), text(firstDay, R.id.widgetLib_weatherViewHolder_textView_temperatureMax));
        assertEquals(fahrenheit(today.getInt("low")), text(firstDay, R.id.widgetLib_weatherViewHolder_textView_temperatureMin));
        assertIcon(firstDay.findViewById(R.id.widgetLib_weatherViewHolder_imageView), today.getString("icon"));
        assertIcon(hours.getChildAt(0).findViewById(R.id.widgetLib_weatherViewHolder_imageView), null);

        // Celsius converts every shown temperature at once, and Fahrenheit brings them back
        assertTrue(device.click("°C"));
        // A click returns true only if the text was found and clicked.
        assertEquals(Math.round(celsius) + "\u2103", text(device.find("widgetLib_weatherViewHolder_textView_temperature")));
        // In Celsius the daily high shows as the served integer, unconverted.
        assertEquals(today.getInt("high") + "\u2103", text(days.getChildAt(0), R.id.widgetLib_weatherViewHolder_textView_temperatureMax));
        assertTrue(text(hours.getChildAt(0), R.id.widgetLib_weatherViewHolder_textView_temperature).endsWith("\u2103"));
        assertTrue(device.click("°F"));
        assertEquals(fahrenheit(today.getInt("low")), text(days.getChildAt(0), R.id.widgetLib_weatherViewHolder_textView_temperatureMin));
    }

    @Test
    public void alertMarkerAndButtonShowTheActiveAlert() throws Exception {
        Device device = start(QUEBEC);
        // Now Playing's header marks the alert
        openNowPlaying(device);
        // The forecast arrives asynchronously, so the test waits for the marker before going on.
        waitUntil(device, () -> device.find("widgetLib_weatherAlertViewHolder_view_showHide_hasAlert") != null);

        openWeather(device);
        assertNotNull(device.find("widgetLib_weatherAlertViewHolder_view_showHide_hasAlert"));
        // The alert opens a new window, counted as one more root view.
        int windows = Device.rootViews().size();
        assertTrue(device.click("Weather alert"));
        assertEquals(windows + 1, Device.rootViews().size());
        // The service lists an expired advisory first: the button opens the first alert still active
        JSONObject active = place("quebec").getJSONArray("alerts").getJSONObject(1);
        // Title and message come from the alert at index 1 of the served list.
        assertEquals(active.getString("description"), text(device.find("widgetLib_weatherAlertViewHolder_textView_title")));
        assertEquals(active.getString("message"), text(device.find("widgetLib_weatherAlertViewHolder_textView_description")));
        // No text of the expired advisory may show.
        assertFalse(device.visibleTexts().contains("Freezing Drizzle Advisory"));
    }

    @Test
    public void nowPlayingWeatherButtonShowsTheConditions() throws Exception {
        Device device = start(null);
        View button = openNowPlaying(device);
        // Waits for both the temperature text and a loaded icon, since they may arrive at
        // different times.
        waitUntil(device, () -> text(button, R.id.widgetLib_weatherViewHolder_textView_temperature).length() > 0
                && loaded(button.findViewById(R.id.widgetLib_weatherViewHolder_imageView)));
        Bundle current = serviceForecast(device).getBundle("WeatherBundle");
        assertTrue(button.isEnabled());
        assertEquals(Math.round(current.getFloat("TemperatureCelcius") * 9 / 5 + 32) + "\u2109",
                text(button, R.id.widgetLib_weatherViewHolder_textView_temperature));
        assertIcon(button.findViewById(R.id.widgetLib_weatherViewHolder_imageView), null);
        // Montreal's file has no alert, so the marker in the button is GONE.
        assertEquals(View.GONE, button.findViewById(R.id.widgetLib_weatherAlertViewHolder_view_showHide_hasAlert).getVisibility());
    }

    @Test
    public void withoutLocationTheWidgetsStayEmpty() {
        // With "off", the device supplies no fix, and nothing may be shown.
        Device device = start("off");
        openWeatherList(device);
        // Gives any fetch 2 s to arrive; it must still be empty after that.
        device.waitSeconds(2);
        assertEmptyForecast(device);
    }

    @Test
    public void forecastComesAtTheNextPollOnceLocationIsOnAgain() {
        Device device = start(null);
        LocationManager locations = (LocationManager) device.activity().getSystemService(Context.LOCATION_SERVICE);
        // Turns off only the network provider through the shadow LocationManager, so no network
        // fix can be had at startup.
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        openWeatherList(device);
        device.waitSeconds(2);
        assertEmptyForecast(device);

        // Location on again: the next hourly poll takes a fix and fetches the forecast
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // Moving the clock by an hour reaches the next poll.
        device.advanceClock(Duration.ofHours(1));
        waitUntil(device, () -> device.find("widgetLib_listWidget_listView") instanceof AdapterView
                && ((AdapterView<?>) device.find("widgetLib_listWidget_listView")).getCount() > 0);
    }

    @Test
    public void placeWithoutForecastDataLeavesTheWidgetsEmpty() {
        // The service answers "querynotfound" for a place it has no forecast for
        Device device = start("10.0,10.0");
        // Coordinates with no forecast file behind them.
        openWeatherList(device);
        device.waitSeconds(3);
        assertEmptyForecast(device);
        Bundle forecast = serviceForecast(device);
        // The service keeps an empty current-weather bundle and no daily list at all.
        assertTrue(forecast.getBundle("WeatherBundle").isEmpty());
        assertNull(forecast.getParcelableArrayList("DailyForecastWeatherBundleArrayList"));
    }

    // -------------------------------------------------------------------------------------------

    private static Device start(String location) {
        // The property is read while the app starts, so it must be set before AppSteps.start and
        // can be cleared right after.
        if (location != null)
            System.setProperty("location", location);
        Device device = AppSteps.start(launcher(null));
        System.clearProperty("location");
        // The station list is showing, so the app is ready for clicks.
        waitUntil(device, () -> device.find("Sample FM 101.5") != null);
        return device;
    }

    /** Picking a station opens Now Playing, with the weather button in its header. */
    private static View openNowPlaying(Device device) {
        assertTrue(device.click("Sample FM 101.5"));
        waitUntil(device, () -> device.find("stdApp_nowPlaying_header_button_weather") != null);
        // Looks the button up again after the wait, since the lambda can't hand it back.
        return device.find("stdApp_nowPlaying_header_button_weather");
    }

    private static void openWeatherList(Device device) {
        assertTrue(device.click("Menu"));
        // Half a second lets the menu open before Weather is clicked.
        device.waitSeconds(0.5);
        assertTrue(device.click("Weather"));
    }

    /** Opens Weather from the menu and waits for the served forecast and its icons. */
    private static void openWeather(Device device) {
        // The wait needs the list to have rows and the first icon to be loaded; the extra second
        // lets the remaining rows and icons finish.
        openWeatherList(device);
        waitUntil(device, () -> {
            View days = device.find("widgetLib_listWidget_listView");
            View icon = device.find("widgetLib_weatherViewHolder_imageView");
            return days instanceof AdapterView && ((AdapterView<?>) days).getCount() > 0 && loaded(icon);
        });
        device.waitSeconds(1);
    }

    private static void assertEmptyForecast(Device device) {
        // An empty forecast shows the placeholder text, no hourly items, no alert button, and no
        // text ending in either degree sign.
        assertNotNull(device.find("Nothing to show."));
        assertEquals(0, ((AdapterView<?>) device.find("widgetLib_weather_horizontalListView_hourly")).getCount());
        assertNull(device.find("Weather alert"));
        for (String text : device.visibleTexts())
            assertFalse(text, text.endsWith("\u2103") || text.endsWith("\u2109"));
    }

    /** The forecast that WeatherService holds, as its sync() hands it to the widgets. */
    private static Bundle serviceForecast(Device device) {
        // A one-element array lets the lambda store the result, since a captured local must be
        // effectively final.
        Bundle[] forecast = new Bundle[1];
        ResultReceiverWrapper receiver = new ResultReceiverWrapper(new Handler(Looper.getMainLooper()));
        receiver.setListener((sender, resultCode, data) ->
                forecast[0] = data.getBundle("com.brivalor.widget.WeatherService.extra.bundle.WeatherForecast"));
        // The answer is posted to the main looper, so idle() must run before it is read;
        // assertNotNull fails if no answer came.
        WeatherService.sync(device.activity(), receiver);
        device.idle();
        assertNotNull(forecast[0]);
        return forecast[0];
    }

    private static JSONObject place(String name) throws Exception {
        // The path is relative to the working directory the tests run in.
        return new JSONObject(new String(Files.readAllBytes(
                Paths.get("stubs/data/api.wunderground.com/forecasts/" + name + ".json")), StandardCharsets.UTF_8));
    }

    private static String fahrenheit(int celsius) {
        // Dividing by 5.0 keeps the fraction: for −3 °C, −27 / 5.0 + 32 = 26.6, which rounds to
        // 27℉, where integer division would give 27 too but 21 °C would give 69.8 → 70 instead of
        // 69.
        return Math.round(celsius * 9 / 5.0 + 32) + "\u2109";
    }

    /** The icon is the served one, loaded (the icons are 32 px; the default image is larger). */
    private static void assertIcon(View view, String name) {
        // String.valueOf turns a null URI into "null", which fails the match and shows up in the
        // failure message.
        String uri = String.valueOf(((TdImageView) view).getRemoteImageUri());
        assertTrue(uri, uri.matches(ICON));
        if (name != null)
            assertTrue(uri, uri.endsWith("/" + name + ".png"));
        assertTrue(uri, loaded(view));
    }

    private static boolean loaded(View view) {
        // False for a null view, one that isn't a TdImageView, or one still showing a non-bitmap
        // drawable.
        return view instanceof TdImageView && ((TdImageView) view).getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) ((TdImageView) view).getDrawable()).getBitmap().getWidth() == 32;
    }

    private static String text(View root, int id) {
        return text(root.findViewById(id));
    }

    private static String text(View view) {
        // Throws if the view is null or isn't a TextView, which fails the test where a label is
        // missing.
        return ((TextView) view).getText().toString();
    }
}
