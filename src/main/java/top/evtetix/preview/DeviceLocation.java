/*
 * Collects one device location. start subscribes to the enabled providers on the main looper and
 * arms an 18-second timeout. Each update may replace the most accurate recent fix, and finish
 * hands that fix, or null if none arrived, to the callback once. cancel tears down the
 * subscription and timeout without calling back, and the active flag turns late updates and
 * timeouts into no-ops.
 */
package top.evtetix.preview;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.function.Consumer;

final class DeviceLocation implements LocationListener {
    private static final long TIMEOUT_MS = 18_000L;
    /**
     * 30 seconds in nanoseconds, compared against elapsed-realtime timestamps.
     */
    private static final long MAX_FIX_AGE_NS = 30_000_000_000L;
    private static final float PRECISE_FIX_METERS = 75F;

    private final LocationManager manager;
    private final boolean precise;
    private final Consumer<Location> onComplete;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable timeout = this::finish;
    private boolean active;
    private Location best;

    DeviceLocation(LocationManager manager, boolean precise, Consumer<Location> onComplete) {
        this.manager = manager; this.precise = precise;
        this.onComplete = onComplete;
    }

    boolean start() {
        if (manager == null) return false;
        for (String provider : manager.getProviders(true)) {
            // Skip the passive provider, and GPS unless a precise fix was asked for.
            if ("passive".equals(provider) || (!precise && "gps".equals(provider))) continue;
            // Requests updates at most every second with no distance threshold. Providers that
            // reject the request or lack permission are skipped, and active is set only if at
            // least one registration succeeded.
            try { manager.requestLocationUpdates(provider, 1000L, 0F, this, Looper.getMainLooper()); active = true; }
            catch (IllegalArgumentException | SecurityException ignored) {}
        }
        if (active) handler.postDelayed(timeout, TIMEOUT_MS);
        return active;
    }

    void cancel() {
        if (!active) return;
        active = false; handler.removeCallbacks(timeout);
        try { manager.removeUpdates(this); } catch (SecurityException ignored) {}
        best = null;
    }

    private void finish() {
        if (!active) return;
        // best is read before cancel clears it.
        final Location result = best;
        cancel(); onComplete.accept(result);
    }

    @Override public void onLocationChanged(Location location) {
        if (!active || location == null || !location.hasAccuracy()
                || !Float.isFinite(location.getAccuracy()) || location.getAccuracy() < 0F) return;
        final long age = SystemClock.elapsedRealtimeNanos() - location.getElapsedRealtimeNanos();
        // Negative ages and fixes older than 30 seconds are ignored.
        if (age < 0L || age > MAX_FIX_AGE_NS) return;
        // Ties go to the newer fix. For example, a precise request receiving 120 m and then 60 m
        // keeps the 60 m fix and finishes on it.
        if (best == null || location.getAccuracy() <= best.getAccuracy()) best = location;
        // Coarse requests take the first fix; precise ones wait for an accurate fix or the timeout.
        if (!precise || best.getAccuracy() <= PRECISE_FIX_METERS) finish();
    }

    @Override public void onStatusChanged(String provider, int status, Bundle extras) {}
    @Override public void onProviderEnabled(String provider) {}
    @Override public void onProviderDisabled(String provider) {}
}
