/*
 * Runs a foreground service that records a workout track from GPS fixes, driven by START, RESUME,
 * PAUSE, STOP and RECOVER actions. onStartCommand loads or creates the active track through
 * TrackStore, restores time and distance from it, then either saves a final state through finish
 * or subscribes to GPS and starts the repeating checkpoint runnable. Each fix that passes the
 * checks in onLocationChanged adds distance or opens a new segment and is written as a checkpoint.
 * Rejected fixes only update signal telemetry. Failures and GPS loss go through pauseAfterFailure,
 * which saves the track as paused and stops the service.
 */
package ru.valvafen.app.recording;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;

import ru.valvafen.app.MainActivity;
import ru.valvafen.app.R;
import ru.valvafen.app.data.AppConfig;
import ru.valvafen.app.diagnostics.Log;

public final class RecordingService extends Service implements LocationListener {
    /**
     * Empty while nothing records; set when GPS recording starts and cleared whenever the service
     * stops or is destroyed, volatile so readers on other threads see the latest value.
     */
    private static volatile String recordingAccountId = "";

    /**
     * Elapsed time is always read with SystemClock.elapsedRealtime, so it keeps counting while the
     * device sleeps.
     */
    private final RecordingClock clock = new RecordingClock();
    /**
     * Bound to the main looper, so the checkpoint runnable runs on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private TrackStore.Track track;
    private TrackStore store;
    private RecordingTelemetryStore telemetry;
    private LocationManager locations;
    /**
     * Last accepted fix; reset to null on every resume so time spent paused is never measured as
     * movement.
     */
    private Location previous;
    /**
     * Total meters, loaded from the stored track and increased only by fixes that pass the speed
     * and gap checks.
     */
    private double distance;
    /**
     * Taken from store.findNextSegment on each resume and raised by one whenever two fixes cannot
     * be joined.
     */
    private int segment;

    public static boolean isRecordingForAccount(String userId) {
        // An empty userId never matches, so the idle empty value cannot look like an active
        // recording.
        return !userId.isEmpty() && userId.equals(recordingAccountId);
    }

    @Override public void onCreate() {
        super.onCreate();
        store = new TrackStore(this);
        // Telemetry is tied to the account present at creation; ensureAccount later rejects any
        // other account.
        telemetry = new RecordingTelemetryStore(this, store.getAccountId());
        locations = getSystemService(LocationManager.class);
        NotificationManager manager = getSystemService(NotificationManager.class);
        // The channel must exist before showNotification calls startForeground with the same
        // channel id.
        manager.createNotificationChannel(new NotificationChannel("recording", "Запись тренировки", NotificationManager.IMPORTANCE_LOW));
    }

    @Override public IBinder onBind(Intent intent) { return null; }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // The system restarts a sticky service with a null intent; that case is handled as
        // RECOVER.
        String action = intent == null ? "RECOVER" : intent.getAction();
        try {
            ensureAccount();
            // The track is loaded only on the first command; later commands reuse the field.
            if (track == null) {
                track = store.findActive();
                // Only START creates a new track; any other action with no active track stops the
                // service below.
                if (track == null && "START".equals(action)) {
                    RecordingPlan plan = new RecordingPlanPreferences(this, store.getAccountId())
                            .getForStart(intent.getStringExtra("plan"));
                    track = store.start(intent.getStringExtra("sport"), plan);
                }
                if (track != null) {
                    // Restoring time and distance from storage lets a restarted service continue
                    // the saved totals.
                    clock.recover(track.elapsedMillis());
                    distance = track.distanceMeters();
                }
            }
            // Runs before any action branch, so the service enters the foreground even when it
            // stops right away.
            showNotification();
            if (track == null || !isRecordable(track.state())) { stopRecordingService(); return START_NOT_STICKY; }
            if ("STOP".equals(action)) { finish("ready"); return START_NOT_STICKY; }
            // RECOVER saves the track as paused instead of resuming GPS after a restart.
            if ("PAUSE".equals(action) || "RECOVER".equals(action)) { finish("paused"); return START_NOT_STICKY; }
            // The thrown exception is caught below, so an unknown action also pauses the track.
            if (!"START".equals(action) && !"RESUME".equals(action)) throw new IllegalArgumentException("Unknown recording action=" + action);
            // A repeated START or RESUME while running keeps the current subscription and clock.
            if (clock.isRunning()) return START_STICKY;
            // A track in the ready state is finished and cannot be resumed.
            if ("ready".equals(track.state())) { stopRecordingService(); return START_NOT_STICKY; }
            // Without fine-location permission or with GPS off, the track is saved as paused
            // rather than recording.
            if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED ||
                    !locations.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                finish("paused");
                return START_NOT_STICKY;
            }
            previous = null;
            telemetry.begin(track.id());
            segment = store.findNextSegment(track.id());
            clock.resume(SystemClock.elapsedRealtime());
            recordingAccountId = store.getAccountId();
            // The state is persisted first and the track reloaded, so later updates start from the
            // stored copy.
            store.update(track, "recording", clock.read(SystemClock.elapsedRealtime()), distance);
            track = store.findById(track.id());
            locations.requestLocationUpdates(LocationManager.GPS_PROVIDER, AppConfig.Recording.LOCATION_INTERVAL_MILLIS, 0, this);
            // Removing before posting keeps only one checkpoint loop queued.
            handler.removeCallbacks(checkpoint);
            handler.post(checkpoint);
            return START_STICKY;
        } catch (Exception error) {
            logFailure("start action=" + action, error);
            pauseAfterFailure();
            return START_NOT_STICKY;
        }
    }

    /**
     * Tracks in any other state are never written; the service just stops.
     */
    private boolean isRecordable(String state) {
        return "recording".equals(state) || "paused".equals(state) || "ready".equals(state);
    }

    /**
     * Compares the track store's owner with the signed-in userId; on mismatch it throws, and each
     * caller catches this and pauses.
     */
    private void ensureAccount() {
        String current = getSharedPreferences("account", MODE_PRIVATE).getString("userId", "");
        if (!store.getAccountId().equals(current)) {
            throw new IllegalStateException("Recording account changed owner=" + store.getAccountId() + " current=" + current);
        }
    }

    /**
     * The clock is paused first so the saved time ends here; a SecurityException from removing
     * updates is only logged so the state still gets saved.
     */
    private void finish(String state) {
        long elapsed = clock.pause(SystemClock.elapsedRealtime());
        handler.removeCallbacks(checkpoint);
        try { locations.removeUpdates(this); }
        catch (SecurityException error) {
            logFailure("remove location subscription", error);
        }
        if (track != null && isRecordable(track.state())) {
            store.update(track, state, elapsed, distance);
            track = store.findById(track.id());
        }
        stopRecordingService();
    }

    /**
     * If saving the paused state throws, the service is still stopped.
     */
    private void pauseAfterFailure() {
        try {
            finish("paused");
        } catch (Exception error) {
            logFailure("persist paused after recording failure", error);
            stopRecordingService();
        }
    }

    /**
     * Location updates are not removed here; stopSelf leads to onDestroy, which removes them.
     */
    private void stopRecordingService() {
        recordingAccountId = "";
        handler.removeCallbacks(checkpoint);
        clock.pause(SystemClock.elapsedRealtime());
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf();
    }

    private void showNotification() {
        Intent open = new Intent(this, MainActivity.class).putExtra("recording", true);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent and refreshes its
        // extras.
        PendingIntent pending = PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        Notification notification = new Notification.Builder(this, "recording")
                .setContentTitle("Вместе и точка")
                .setContentText("Идёт запись тренировки")
                .setSmallIcon(R.drawable.ic_logo)
                .setContentIntent(pending)
                .setOngoing(true)
                .build();
        // The fixed id 10 makes every command replace the same notification.
        startForeground(10, notification);
    }

    @Override public void onLocationChanged(Location location) {
        if (track == null || !clock.isRunning()) return;
        // Both timestamps use the elapsed-realtime clock; a negative age means a stamp in the
        // future and fails the check.
        long ageNanos = SystemClock.elapsedRealtimeNanos() - location.getElapsedRealtimeNanos();
        // Only accurate, well-formed and recent fixes are recorded; others just mark the signal as weak.
        boolean valid = location.hasAccuracy() && Float.isFinite(location.getAccuracy()) &&
                location.getAccuracy() >= 0f &&
                location.getAccuracy() <= AppConfig.Recording.MAX_ACCURACY_METERS &&
                Double.isFinite(location.getLatitude()) &&
                Double.isFinite(location.getLongitude()) &&
                Math.abs(location.getLatitude()) <= 90d &&
                Math.abs(location.getLongitude()) <= 180d &&
                ageNanos >= 0 &&
                ageNanos <= AppConfig.Recording.MAX_LOCATION_AGE_NANOS;
        if (!valid) {
            telemetry.saveWeak(track.id(),
                    location.hasAccuracy() ? location.getAccuracy() : null);
            return;
        }
        try {
            ensureAccount();
            long elapsed = clock.read(SystemClock.elapsedRealtime());
            // New values are computed in locals and copied to the fields only after
            // store.checkpoint succeeds, so a failed write never advances distance or segment.
            double nextDistance = distance;
            int nextSegment = segment;
            Double measuredSpeed = null;
            if (previous != null) {
                double moved = previous.distanceTo(location);
                // Example: 30 m moved over 6 s gives 5 m/s, added to distance if the gap is below
                // MAX_GAP_SECONDS and 5 m/s is within the sport's limit.
                double seconds = (location.getElapsedRealtimeNanos() - previous.getElapsedRealtimeNanos()) / 1_000_000_000d;
                double speed = moved / seconds;
                // Every sport other than ride uses the run limit.
                double limit = "ride".equals(track.sport()) ? AppConfig.Recording.MAX_RIDE_METERS_PER_SECOND : AppConfig.Recording.MAX_RUN_METERS_PER_SECOND;
                // Implausible jumps or long gaps start a new segment instead of adding distance.
                if (seconds > 0 && seconds < AppConfig.Recording.MAX_GAP_SECONDS && speed <= limit) {
                    nextDistance += moved;
                    measuredSpeed = speed;
                } else {
                    // Equal or out-of-order timestamps, long gaps and too-fast jumps land here;
                    // the fix still becomes previous, so the new segment starts from it.
                    nextSegment += 1;
                }
            }
            // Coordinates are stored with the segment they belong to.
            store.checkpoint(track, elapsed, nextDistance, location.getLatitude(), location.getLongitude(), nextSegment);
            distance = nextDistance;
            segment = nextSegment;
            previous = new Location(location);
            telemetry.saveAccepted(track.id(), location.getElapsedRealtimeNanos(),
                    measuredSpeed, location.getAccuracy());
        } catch (Exception error) {
            logFailure("persist GPS latitude=" + location.getLatitude() + " longitude=" + location.getLongitude() +
                    " accuracy=" + location.getAccuracy(), error);
            pauseAfterFailure();
        }
    }

    @Override public void onProviderEnabled(String provider) {}
    @Override public void onStatusChanged(String provider, int status, Bundle extras) {}
    /**
     * Only losing the GPS provider while the clock runs pauses the track.
     */
    @Override public void onProviderDisabled(String provider) {
        if (LocationManager.GPS_PROVIDER.equals(provider) && clock.isRunning()) {
            Log.w("VmesteRecording", "GPS disabled; pausing account=" + store.getAccountId() +
                    " track=" + (track == null ? "" : track.id()));
            pauseAfterFailure();
        }
    }

    private void logFailure(String operation, Exception error) {
        Log.e("VmesteRecording", "Recording failed operation=" + operation +
                " account=" + store.getAccountId() +
                " track=" + (track == null ? "" : track.id()) +
                " elapsed=" + clock.read(SystemClock.elapsedRealtime()) +
                " distance=" + distance, error);
    }

    /**
     * Saves time and distance with no coordinates every CHECKPOINT_INTERVAL_MILLIS, rescheduling
     * only after a successful write; the loop ends once the clock stops or the track is null.
     */
    private final Runnable checkpoint = new Runnable() {
        @Override public void run() {
            if (track == null || !clock.isRunning()) return;
            try {
                ensureAccount();
                store.checkpoint(track, clock.read(SystemClock.elapsedRealtime()), distance, null, null, segment);
                handler.postDelayed(this, AppConfig.Recording.CHECKPOINT_INTERVAL_MILLIS);
            } catch (Exception error) {
                logFailure("checkpoint", error);
                pauseAfterFailure();
            }
        }
    };

    /**
     * A track still running is saved as paused. The location updates and the callbacks are removed
     * and the store is closed even if that save fails.
     */
    @Override public void onDestroy() {
        // Cleared before the save so readers see no recording even if the save fails.
        recordingAccountId = "";
        try {
            // A track whose clock is not running was already written by finish.
            if (track != null && clock.isRunning()) {
                store.update(track, "paused", clock.pause(SystemClock.elapsedRealtime()), distance);
            }
        } catch (Exception error) {
            logFailure("destroy recording service", error);
        } finally {
            try { locations.removeUpdates(this); }
            catch (SecurityException error) {
                logFailure("remove location subscription", error);
            }
            handler.removeCallbacks(checkpoint);
            // Closed only after the location listener and checkpoint callbacks are removed, so
            // neither can write to a closed store.
            store.close();
            super.onDestroy();
        }
    }
}
