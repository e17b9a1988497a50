/*
 * Feeds hand-made Location fixes straight into DeviceLocation's listener and advances the main
 * looper clock to check when fixes reach the callback. Each fix() gets a slightly different
 * latitude, so the fixes are distinct objects. It also gets an accuracy in metres and an age
 * subtracted from elapsed realtime. start() builds a fresh DeviceLocation that appends every
 * reported fix, or null, to got.
 */
package top.evtetix.preview;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeviceLocationTest {
    final Application app = RuntimeEnvironment.getApplication();
    final LocationManager manager = app.getSystemService(LocationManager.class);
    final List<Location> got = new ArrayList<>();
    DeviceLocation location;
    int count;

    @Before public void setUp() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // Advances the clock 60 s so elapsed realtime exceeds the 30-second ages that fix()
        // subtracts.
        idle(60_000);
    }

    static void idle(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

    void start(boolean precise) {
        location = new DeviceLocation(manager, precise, got::add);
        assertTrue(location.start());
    }

    Location fix(float accuracy, long ageNanos) {
        Location l = new Location(LocationManager.NETWORK_PROVIDER);
        l.setLatitude(32 + ++count / 1000.0);
        l.setLongitude(54.016);
        l.setAccuracy(accuracy);
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos() - ageNanos);
        return l;
    }

    void send(Location l) { location.onLocationChanged(l); }

    /**
     * In precise mode, fixes at 120 m and 200 m are held rather than reported. Of the two equal
     * 120 m fixes, the later one, same, is kept. It is delivered alone once 18 s pass. A 75 m fix
     * is delivered at once.
     */
    @Test public void preciseRequestKeepsTheBestFixUntilAccurateOrTimeout() {
        start(true);
        Location same = fix(120, 0);
        send(fix(120, 0));
        send(same);
        send(fix(200, 0));
        assertTrue(got.isEmpty());
        idle(18_000);
        assertEquals(Arrays.asList(same), got);
        got.clear();
        start(true);
        send(fix(120, 0));
        Location accurate = fix(75, 0);
        send(accurate);
        assertEquals(Arrays.asList(accurate), got);
    }

    /**
     * In non-precise mode, fixes without accuracy, or with NaN or negative accuracy, are ignored.
     * So are fixes older than 30 s by one nanosecond or timed in the future. A fix exactly 30 s
     * old is accepted even at 500 m.
     */
    @Test public void staleFutureOrInaccurateFixesAreIgnored() {
        start(false);
        Location none = fix(10, 0);
        none.removeAccuracy();
        send(none);
        send(fix(Float.NaN, 0));
        send(fix(-1, 0));
        send(fix(10, 30_000_000_001L));
        send(fix(10, -1));
        assertTrue(got.isEmpty());
        Location old = fix(500, 30_000_000_000L);
        send(old);
        assertEquals(Arrays.asList(old), got);
    }

    /**
     * The timeout fires at exactly 18,000 ms with a single null and removes the location listener.
     * A fix arriving later is not reported.
     */
    @Test public void timeoutWithoutFixReportsNullOnce() {
        start(true);
        idle(17_999);
        assertTrue(got.isEmpty());
        idle(1);
        assertEquals(Arrays.asList((Location) null), got);
        assertTrue(shadowOf(manager).getLocationUpdateListeners().isEmpty());
        send(fix(10, 0));
        assertEquals(1, got.size());
    }
}
