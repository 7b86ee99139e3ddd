/*
 * Requests one location fix from the GPS and network providers and reports exactly one outcome:
 * the first usable fix to the success callback, or a message to the failure callback. start()
 * clears any earlier request, checks permission and provider state, registers the shared listener
 * with each enabled provider on the main looper, and arms a timeout on a main-thread handler. The
 * running flag gates every callback; cancel() clears it, drops the timeout and unregisters the
 * listener, so any later fix, provider change or timeout is ignored.
 */
package ru.valvafen.app.location;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.List;
import java.util.function.Consumer;

import ru.valvafen.app.data.AppConfig;
import ru.valvafen.app.data.MapLocationFix;
import ru.valvafen.app.data.MapLocationRules;
import ru.valvafen.app.diagnostics.Log;

public final class OneShotMapLocation {
    /**
     * This order is both the registration order in start() and the check order in
     * hasEnabledProvider().
     */
    private static final List<String> PROVIDERS = List.of(
            LocationManager.GPS_PROVIDER,
            LocationManager.NETWORK_PROVIDER
    );

    private final Context context;
    private final LocationManager manager;
    /**
     * The timeout and the listener callbacks both run on the main looper, so the running checks
     * and cancel() are never interleaved between them.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Consumer<MapLocationFix> success;
    private final Consumer<String> failure;
    /**
     * running is true from registration until the first outcome; listening records whether
     * removeUpdates is still owed.
     */
    private boolean running;
    private boolean listening;

    /**
     * Goes through fail(), so a timeout arriving after a fix or cancel() finds running false and
     * does nothing.
     */
    private final Runnable timeout = () ->
            fail("Не удалось определить место. Попробуйте ещё раз на открытом воздухе или выберите область вручную.");

    private final LocationListener listener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            // Drops updates that were queued before removeUpdates took effect.
            if (!running) return;
            MapLocationFix fix = new MapLocationFix(
                    location.getLatitude(),
                    location.getLongitude(),
                    location.hasAccuracy() ? location.getAccuracy() : -1.0
            );
            // Both ages come from the elapsed-realtime clock, so wall-clock changes cannot make a
            // fix look fresh; a rejected fix keeps the request running with its timeout still
            // armed.
            if (!MapLocationRules.isUsable(
                    fix,
                    location.getElapsedRealtimeNanos(),
                    SystemClock.elapsedRealtimeNanos(),
                    AppConfig.MapLocation.MAX_FIX_AGE_MILLIS
            )) {
                Log.w(
                        "VmesteMapLocation",
                        "Ignored stale or invalid map fix provider=" + location.getProvider()
                                + " location=" + location
                                + " elapsedNanos=" + location.getElapsedRealtimeNanos()
                                + " maxAgeMillis=10000"
                );
                return;
            }
            // The listener and timeout are removed before the callback runs, so a callback that
            // immediately calls start() again begins from a clean state.
            cancel();
            success.accept(fix);
        }

        @Override
        public void onProviderDisabled(String provider) {
            // Fails only when every provider is off; switching off GPS while network stays on
            // keeps waiting.
            if (running && !hasEnabledProvider()) {
                fail("Определение местоположения выключено. Выберите область вручную или включите геолокацию в настройках телефона.");
            }
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    };

    public OneShotMapLocation(
            Context context,
            Consumer<MapLocationFix> success,
            Consumer<String> failure
    ) {
        this.context = context;
        this.success = success;
        this.failure = failure;
        manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public static boolean hasPermission(Context context) {
        // Either grant is enough; with coarse only, start() skips GPS and uses the network
        // provider.
        return context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED
                || context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    public boolean isRunning() {
        return running;
    }

    @SuppressLint("MissingPermission")
    public void start() {
        // Prevents a second registration of the same listener and a stale timeout from an earlier
        // start().
        cancel();
        if (!hasPermission(context)) {
            // Calls failure directly rather than fail(), because running is false here and fail()
            // would drop the message.
            failure.accept("Доступ к местоположению не разрешён. Карту можно перемещать вручную.");
            return;
        }
        if (manager == null || !hasEnabledProvider()) {
            failure.accept("Определение местоположения выключено. Выберите область вручную или включите геолокацию в настройках телефона.");
            return;
        }
        // Set before the loop so the fail() call below, reached when no provider accepts, actually
        // reports.
        running = true;
        boolean accepted = false;
        Exception unavailable = null;
        for (String provider : PROVIDERS) {
            try {
                if (provider.equals(LocationManager.GPS_PROVIDER)
                        && context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED) {
                    continue;
                }
                if (manager.isProviderEnabled(provider)) {
                    // Zero minimum time and distance asks for the first update available; one
                    // listener serves both providers.
                    manager.requestLocationUpdates(
                            provider,
                            0,
                            0,
                            listener,
                            Looper.getMainLooper()
                    );
                    accepted = true;
                    listening = true;
                }
            } catch (RuntimeException exception) {
                if (unavailable == null) {
                    unavailable = exception;
                } else {
                    unavailable.addSuppressed(exception);
                }
                Log.w(
                        "VmesteMapLocation",
                        "Cannot request one-shot map location provider=" + provider
                                + " timeoutMillis=25000",
                        exception
                );
            }
        }
        // For example, coarse-only permission skips GPS and the network request throws, so nothing
        // is registered.
        if (!accepted) {
            Log.e(
                    "VmesteMapLocation",
                    "No available provider accepted one-shot map request",
                    unavailable
            );
            fail("Не удалось запросить местоположение. Попробуйте снова или перемещайте карту вручную.");
            return;
        }
        // Armed only once at least one provider has accepted the request.
        handler.postDelayed(timeout, AppConfig.MapLocation.TIMEOUT_MILLIS);
    }

    /**
     * Repeated calls are harmless: listening is already false, so removeUpdates is skipped;
     * cancel() itself never calls the failure callback.
     */
    public void cancel() {
        running = false;
        handler.removeCallbacks(timeout);
        // manager can be null when the system service is unavailable; start() already refuses to
        // run in that case.
        if (manager != null && listening) {
            listening = false;
            try {
                manager.removeUpdates(listener);
            } catch (RuntimeException exception) {
                Log.e(
                        "VmesteMapLocation",
                        "Cannot remove map location listener after cancellation",
                        exception
                );
            }
        }
    }

    /**
     * A provider whose check throws is logged and treated as disabled, so the loop moves on to the
     * next one.
     */
    private boolean hasEnabledProvider() {
        for (String provider : PROVIDERS) {
            try {
                if (manager.isProviderEnabled(provider)) {
                    return true;
                }
            } catch (RuntimeException exception) {
                Log.w(
                        "VmesteMapLocation",
                        "Cannot inspect map location provider=" + provider,
                        exception
                );
            }
        }
        return false;
    }

    private void fail(String message) {
        if (!running) return;
        cancel();
        failure.accept(message);
    }
}
