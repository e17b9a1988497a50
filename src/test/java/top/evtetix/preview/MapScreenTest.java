/*
 * Runs the full map screen against a local TestServer. MainActivity starts OfflineMapActivity,
 * which loads the map, the public feed and weather for the remembered city. Helpers walk the view
 * tree to find the CityMapView and TextViews, click a view by label prefix, and press Enter to
 * open the dialog of the marker nearest the centre. Tests follow a place into the menu and dialer,
 * switch cities, sign in to see friends, and ask for the device position. They check the requests
 * the server recorded and the texts on screen.
 */
package top.evtetix.preview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MapScreenTest {
    /**
     * Sits at the coordinates where Enter on the opening view finds it. Its local phone number
     * becomes tel:+983531234567.
     */
    static final String CAFE = "{\"id\":\"cafe1\",\"kind\":\"place\",\"data\":{\"title\":\"کافه نارنج\",\"address\":\"بلوار اصلی\","
            + "\"type\":\"کافه\",\"lat\":32.259,\"lng\":54.016,\"phone\":\"035 3123 4567\"}}";
    static final String NEWS = "{\"id\":\"n1\",\"kind\":\"news\",\"publishedAt\":1700000000000,"
            + "\"data\":{\"title\":\"بازگشایی کتابخانه\",\"body\":\"متن\",\"category\":\"culture\"}}";
    static final String WEATHER = "{\"available\":true,\"status\":\"ok\",\"observation\":{\"temperatureC\":21.5,\"stale\":false}}";

    TestServer server;
    final Application app = RuntimeEnvironment.getApplication();

    /**
     * Each test starts with a server answering the public feed with one news item and the cafe,
     * and weather with a non-stale 21.5 °C observation.
     */
    @Before public void serve() throws Exception {
        server = new TestServer().on("/pilot/api/public", 200, "{\"records\":[" + NEWS + "," + CAFE + "]}")
                .on("/pilot/api/weather", 200, WEATHER);
    }

    @After public void stop() { server.close(); }

    /**
     * Takes the intent MainActivity started, launches OfflineMapActivity from it, and waits until
     * the map is ready or has failed to load.
     */
    static OfflineMapActivity start() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        OfflineMapActivity activity = Robolectric.buildActivity(OfflineMapActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        TestServer.await(() -> map(activity).isReady() || map(activity).hasLoadError());
        return activity;
    }

    /**
     * Collects matches depth-first, a parent before its children, so tree order decides the first
     * match.
     */
    static <T extends View> List<T> views(View view, Class<T> type) {
        List<T> out = new ArrayList<>();
        if (type.isInstance(view)) out.add(type.cast(view));
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.addAll(views(((ViewGroup) view).getChildAt(i), type));
        }
        return out;
    }

    static CityMapView map(OfflineMapActivity activity) {
        return views(activity.getWindow().getDecorView(), CityMapView.class).get(0);
    }

    static String screen(View root) {
        StringBuilder out = new StringBuilder();
        for (TextView text : views(root, TextView.class)) out.append(text.getText()).append('\n');
        return out.toString();
    }

    /**
     * Clicks the first TextView in tree order whose text starts with label, and fails if none
     * does.
     */
    static void click(OfflineMapActivity activity, String label) {
        for (TextView view : views(activity.getWindow().getDecorView(), TextView.class)) {
            if (view.getText().toString().startsWith(label)) { view.performClick(); return; }
        }
        throw new AssertionError("no " + label);
    }

    /** The marker nearest the map's centre, as Enter chooses it. */
    static AlertDialog tapCentre(OfflineMapActivity activity) {
        map(activity).onKeyDown(KeyEvent.KEYCODE_ENTER, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * 21.5 appears in Persian digits with the Arabic decimal separator. The positive button opens
     * MenuActivity with the place id, and the neutral button dials the normalised number. Picking
     * Yazd by its ordinal in the city list remembers it, so the next screen loads Yazd and
     * requests the city-prefixed public path.
     */
    @Test public void showsNewsWeatherPlacesAndKeepsTheChosenCity() {
        OfflineMapActivity activity = start();
        View root = activity.getWindow().getDecorView();
        TestServer.await(() -> screen(root).contains("۲۱٫۵"));
        assertTrue(screen(root).contains("بازگشایی کتابخانه"));

        AlertDialog place = tapCentre(activity);
        assertEquals("کافه نارنج", shadowOf(place).getTitle().toString());
        place.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent menu = shadowOf(activity).getNextStartedActivity();
        assertEquals(MenuActivity.class.getName(), menu.getComponent().getClassName());
        assertEquals("cafe1", menu.getStringExtra("place"));
        place.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("tel:+983531234567", shadowOf(activity).getNextStartedActivity().getDataString());

        click(activity, City.MEYBOD.title);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(City.YAZD.ordinal());
        assertEquals(City.YAZD, City.lastUsed(app));
        OfflineMapActivity next = start();
        assertTrue(map(next).isReady());
        assertTrue(screen(next.getWindow().getDecorView()).contains(City.YAZD.title));
        TestServer.await(() -> server.requests.toString().contains("GET /pilot/city/yazd/api/public"));
    }

    @Test public void eachCityMapLoads() {
        for (City city : City.values()) {
            // Remembering each city before start() makes the new screen open on it.
            city.remember(app);
            assertTrue(city.id, map(start()).isReady());
        }
    }

    /**
     * A 401 login shows the server's error text inside the still-open dialog. A second attempt
     * answered with a session cookie signs in and changes the screen text. People are then fetched
     * with that cookie. Since the feed is empty here, Enter eventually opens the friend standing
     * at the centre.
     */
    @Test public void signInPutsFriendsOnTheMapAndShowsTheServersError() {
        server.on("/pilot/api/public", 200, "{\"records\":[]}")
                .on("/pilot/api/login", 401, "{\"error\":\"رمز درست نیست\"}")
                .on("/pilot/api/people", 200, "{\"serverTime\":1000,\"friends\":[{\"id\":\"f1\",\"name\":\"رضا\","
                        + "\"position\":{\"lat\":32.259,\"lon\":54.016,\"updated\":1000}}],\"publicPeople\":[]}");
        OfflineMapActivity activity = start();
        click(activity, "ورود");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        List<EditText> fields = views(dialog.getWindow().getDecorView(), EditText.class);
        fields.get(0).setText("sara");
        fields.get(1).setText("bad");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestServer.await(() -> screen(dialog.getWindow().getDecorView()).contains("رمز درست نیست"));
        // Recorded requests read method and path, cookie header (null before sign-in) and body,
        // separated by bars.
        assertTrue(server.requests.toString().contains("POST /pilot/api/login|null|{\"username\":\"sara\",\"password\":\"bad\"}"));

        server.on("/pilot/api/login", 200, "{}", "Set-Cookie: mm_session=abc; Path=/");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestServer.await(() -> Api.signedIn(app, City.MEYBOD) && screen(activity.getWindow().getDecorView()).contains("وارد شده‌ای"));
        TestServer.await(() -> server.requests.toString().contains("GET /pilot/api/people|mm_session=abc"));
        // Retries Enter until a dialog other than the login one opens, because the people markers
        // arrive asynchronously.
        TestServer.await(() -> tapCentre(activity) != dialog);
        assertEquals("رضا · الان", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    /**
     * Without permission, the button asks for it and shows no toast. With permission and GPS on, a
     * fix near the cafe recentres at about zoom 2.5 with no toast. A fix far from the city gives a
     * toast containing بیرون.
     */
    @Test public void myPositionShowsTheDotOrSaysItIsOutside() {
        OfflineMapActivity activity = start();
        click(activity, "موقعیت من");
        assertNull(ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(activity).getLastRequestedPermission().requestCode > 0);

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager manager = app.getSystemService(LocationManager.class);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        click(activity, "موقعیت من");
        shadowOf(manager).simulateLocation(fix(32.2595, 54.0165));
        shadowOf(Looper.getMainLooper()).idle();
        Bundle camera = new Bundle();
        map(activity).saveCameraState(camera);
        assertEquals(2.5, camera.getBundle("nativeMapCamera").getDouble("zoom"), 0.01);
        assertNull(ShadowToast.getTextOfLatestToast());

        click(activity, "موقعیت من");
        shadowOf(manager).simulateLocation(fix(35.6892, 51.389));
        TestServer.await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("بیرون"));
    }

    /**
     * Uses 10 m accuracy and current wall and elapsed time, so the fix counts as fresh and
     * accurate.
     */
    static Location fix(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(10);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }
}
