/*
 * Drives a CityMapView set to City.MEYBOD inside a Robolectric activity, using key events as input
 * and the "nativeMapCamera" bundle to read and set the camera. restore() writes a camera state
 * through restoreCameraState and camera() reads one back through saveCameraState. Tests therefore
 * move the view by restoring a state and check the outcome by saving. x and y are world-unit
 * offsets, and the city opens at 0,0 with zoom 1.
 */
package top.evtetix.preview;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class CityMapViewTest {
    /**
     * 256 * 2^14 = 4,194,304 world units; place() maps x units to x*360/WORLD degrees of
     * longitude.
     */
    static final double WORLD = 256.0 * (1 << 14);
    CityMapView map;

    @Before public void show() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        map = new CityMapView(activity);
        activity.setContentView(map);
        map.setCity(City.MEYBOD);
        // Waits until the map reports ready and has been laid out, since centre hit-tests and
        // panning depend on its size.
        TestServer.await(() -> map.isReady() && map.getWidth() > 0);
    }

    void key(int code) { assertTrue(map.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code))); }

    void restore(String city, double x, double y, double zoom) {
        Bundle state = new Bundle(), out = new Bundle();
        state.putString("city", city);
        state.putDouble("x", x);
        state.putDouble("y", y);
        state.putDouble("zoom", zoom);
        out.putBundle("nativeMapCamera", state);
        map.restoreCameraState(out);
    }

    Bundle saved() {
        Bundle out = new Bundle();
        map.saveCameraState(out);
        return out.getBundle("nativeMapCamera");
    }

    void camera(double x, double y, double zoom) {
        Bundle c = saved();
        assertEquals("meybod", c.getString("city"));
        assertEquals(x, c.getDouble("x"), 1e-3);
        assertEquals(y, c.getDouble("y"), 1e-3);
        assertEquals(zoom, c.getDouble("zoom"), 1e-9);
    }

    /** A place x world units east of the centre. */
    static CityApi.Place place(String title, double x, double lat) {
        // For example, x = 202 gives 202*360/4194304 ≈ 0.0173° east of 54.016.
        return new CityApi.Place(title, "", "", lat, 54.016 + x * 360 / WORLD);
    }

    /**
     * At zoom 1, Enter on a and b (2.6 units apart) zooms to their midpoint 1.3 at zoom 4, leaving
     * out "far" at a lower latitude. At zoom 16 centred on 200, p, q and r (198..202) still cannot
     * split, so a list opens and item 2 picks r with the camera unchanged. At 0,0 and zoom 16, a
     * is picked directly. The coincident s and t at -200 open a list where item 1 is t.
     */
    @Test public void clusterTapZoomsInThenListsWhatCannotSplit() {
        List<CityApi.Place> picked = new ArrayList<>();
        map.setOnPlaceClick(picked::add);
        CityApi.Place a = place("a", 0, 32.259), r = place("r", 202, 32.259), t = place("t", -200, 32.259);
        map.setPlaces(Arrays.asList(a, place("b", 2.6, 32.259), place("far", 0, 32.2545),
                place("p", 200, 32.259), place("q", 198, 32.259), r, place("s", -200, 32.259), t));
        key(KeyEvent.KEYCODE_ENTER);
        camera(1.3, 0, 4);
        restore("meybod", 200, 0, 16);
        key(KeyEvent.KEYCODE_ENTER);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        camera(200, 0, 16);
        restore("meybod", 0, 0, 16);
        key(KeyEvent.KEYCODE_ENTER);
        restore("meybod", -200, 0, 1);
        key(KeyEvent.KEYCODE_ENTER);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        camera(-200, 0, 1);
        assertEquals(Arrays.asList(r, a, t), picked);
    }

    /**
     * Rejected restores leave the 0,0 zoom 1 camera: another city, zoom 0.124 or 16.001, x or y
     * beyond ±WORLD, NaN, or a missing x. The bounds themselves (zoom 0.125 and 16, x = WORLD, y =
     * -WORLD) are accepted. After panning right from the x limit, saving stores no camera bundle.
     */
    @Test public void cameraIsSavedAndRestoredOnlyWhenValid() {
        camera(0, 0, 1);
        restore("yazd", 10, 10, 2);
        restore("meybod", 10, 10, 0.124);
        restore("meybod", 10, 10, 16.001);
        restore("meybod", WORLD + 1, 10, 2);
        restore("meybod", 10, -WORLD - 1, 2);
        restore("meybod", Double.NaN, 10, 2);
        Bundle partial = new Bundle(), state = new Bundle();
        state.putString("city", "meybod");
        state.putDouble("y", 10);
        state.putDouble("zoom", 2);
        partial.putBundle("nativeMapCamera", state);
        map.restoreCameraState(partial);
        camera(0, 0, 1);
        restore("meybod", 10, -5, 0.125);
        camera(10, -5, 0.125);
        restore("meybod", WORLD, -WORLD, 16);
        camera(WORLD, -WORLD, 16);
        key(KeyEvent.KEYCODE_DPAD_RIGHT);
        assertNull(saved());
    }

    /**
     * Plus and equals multiply zoom by 1.5 and minus divides by it, keeping x and y, so zoom is
     * about the centre. Each arrow moves 48/zoom world units: 48/1.5 = 32 at zoom 1.5. Zoom clamps
     * at 16 and 0.125, and Home returns to 0,0 with zoom 1.
     */
    @Test public void keysPanZoomAboutTheCentreAndStopAtLimits() {
        key(KeyEvent.KEYCODE_PLUS);
        camera(0, 0, 1.5);
        key(KeyEvent.KEYCODE_DPAD_RIGHT);
        key(KeyEvent.KEYCODE_DPAD_DOWN);
        camera(32, 32, 1.5);
        key(KeyEvent.KEYCODE_EQUALS);
        camera(32, 32, 2.25);
        key(KeyEvent.KEYCODE_DPAD_LEFT);
        key(KeyEvent.KEYCODE_DPAD_UP);
        key(KeyEvent.KEYCODE_MINUS);
        camera(32 - 48 / 2.25, 32 - 48 / 2.25, 1.5);
        for (int i = 0; i < 10; i++) key(KeyEvent.KEYCODE_PLUS);
        camera(32 - 48 / 2.25, 32 - 48 / 2.25, 16);
        for (int i = 0; i < 20; i++) key(KeyEvent.KEYCODE_MINUS);
        camera(32 - 48 / 2.25, 32 - 48 / 2.25, 0.125);
        key(KeyEvent.KEYCODE_MOVE_HOME);
        camera(0, 0, 1);
    }
}
