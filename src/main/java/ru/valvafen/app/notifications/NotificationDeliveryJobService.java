/*
 * Schedules and runs background jobs that fetch pending notifications from the server, post them
 * and acknowledge each one. schedule() registers a persisted periodic job plus a one-off job about
 * a second later, or cancels both when there is no session or notifications are blocked.
 * onStartJob captures the session and hands the work to a single background thread. deliver()
 * walks the items, posting each one not yet shown, writing a local receipt to per-user
 * preferences, acknowledging it, then removing the receipt. onStopJob and onDestroy set per-job
 * cancellation flags that deliver checks between items.
 */
package ru.valvafen.app.notifications;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.service.notification.StatusBarNotification;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.valvafen.app.MainActivity;
import ru.valvafen.app.R;
import ru.valvafen.app.data.ApiClient;
import ru.valvafen.app.data.AppConfig;
import ru.valvafen.app.diagnostics.Log;

public final class NotificationDeliveryJobService extends JobService {
    /**
     * Used both to post notifications and to pick which active notifications
     * clearPostedNotifications removes.
     */
    private static final String CHANNEL_ID = "vmeste-updates";
    /**
     * Fixed ids mean rescheduling replaces the existing jobs instead of adding more.
     */
    private static final int PERIODIC_ID = 2108;
    private static final int IMMEDIATE_ID = 2110;

    /**
     * One thread means a periodic run and an immediate run deliver one after another, never at the
     * same time.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Keyed by job id; an entry lives from onStartJob until deliver finishes or onStopJob takes it
     * out.
     */
    private final Map<Integer, AtomicBoolean> cancellations = new ConcurrentHashMap<>();

    public static void schedule(Context context) {
        ApiClient client = new ApiClient(context);
        JobScheduler scheduler = context.getSystemService(JobScheduler.class);
        // Without a session or notification access, any earlier scheduled jobs are removed instead
        // of being rescheduled.
        if (!client.hasSession() || !canNotify(context)) {
            cancel(context);
            return;
        }
        ComponentName component = new ComponentName(context, NotificationDeliveryJobService.class);
        JobInfo periodic = new JobInfo.Builder(PERIODIC_ID, component)
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPersisted(true)
                .setPeriodic(AppConfig.Notifications.POLL_INTERVAL_MILLIS)
                .build();
        JobInfo immediate = new JobInfo.Builder(IMMEDIATE_ID, component)
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setMinimumLatency(1000L)
                .build();
        // The check short-circuits: if the periodic job is rejected, the immediate one is never
        // scheduled, and the failure is only logged.
        if (scheduler.schedule(periodic) != JobScheduler.RESULT_SUCCESS
                || scheduler.schedule(immediate) != JobScheduler.RESULT_SUCCESS) {
            Log.e(
                    "VmesteNotifications",
                    "Cannot schedule notification delivery user=" + client.getUserId()
            );
        }
    }

    public static void cancel(Context context) {
        JobScheduler scheduler = context.getSystemService(JobScheduler.class);
        scheduler.cancel(PERIODIC_ID);
        scheduler.cancel(IMMEDIATE_ID);
    }

    public static void clearPostedNotifications(Context context) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        for (StatusBarNotification item : manager.getActiveNotifications()) {
            // Only this service's channel is cleared; other notifications from the app are left in
            // place.
            if (CHANNEL_ID.equals(item.getNotification().getChannelId())) {
                manager.cancel(item.getTag(), item.getId());
            }
        }
    }

    private static boolean canNotify(Context context) {
        // The POST_NOTIFICATIONS runtime permission exists only from Android 13; earlier versions
        // rely only on the app-level switch.
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                || context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED)
                && context.getSystemService(NotificationManager.class).areNotificationsEnabled();
    }

    @Override
    public boolean onStartJob(JobParameters parameters) {
        ApiClient client = new ApiClient(this);
        ApiClient.Session session = client.captureSession();
        // Returning false tells the system no work is pending, so jobFinished is not owed.
        if (session.token().isEmpty() || !canNotify(this)) return false;
        AtomicBoolean cancelled = new AtomicBoolean(false);
        cancellations.put(parameters.getJobId(), cancelled);
        // Returning true means the work continues on the executor, and deliver must end it with
        // jobFinished.
        executor.execute(() -> deliver(parameters, client, session, cancelled));
        return true;
    }

    private void deliver(
            JobParameters parameters,
            ApiClient client,
            ApiClient.Session session,
            AtomicBoolean cancelled
    ) {
        boolean retry = false;
        try {
            JSONObject response = client.requestBlocking(
                    "GET",
                    "/notifications/pending",
                    null,
                    session
            );
            JSONArray items = response.optJSONArray("items");
            SharedPreferences delivered = getSharedPreferences(
                    "notification-delivery-" + session.userId(),
                    MODE_PRIVATE
            );
            // A response without items skips the loop and finishes the job with retry false.
            for (int index = 0; items != null && index < items.length(); index += 1) {
                // Before each item, delivery stops if the job was cancelled, the stored session no
                // longer equals the captured one, or notifications are blocked; the finally block
                // still runs.
                if (cancelled.get() || !session.equals(
                        client.captureSession()
                ) || !canNotify(this)) {
                    return;
                }
                JSONObject item = items.getJSONObject(index);
                String id = item.getString("id");
                // Persist a local receipt so a failed acknowledgement cannot make it visible twice.
                boolean alreadyShown = delivered.getBoolean(id, false);
                // If the acknowledgement below throws, the receipt stays, so the next run
                // acknowledges the item again without posting it a second time.
                if (!alreadyShown) {
                    showNotification(session.userId(), item);
                    delivered.edit().putBoolean(id, true).apply();
                }
                client.requestBlocking(
                        "POST",
                        "/notifications/" + id + "/delivered",
                        new JSONObject(),
                        session
                );
                // The receipt is dropped only after the server has accepted the acknowledgement.
                delivered.edit().remove(id).apply();
            }
        } catch (Exception exception) {
            // A 401 means the session was rejected, so retrying is pointless; any other failure
            // retries, including a 500 response, JSON errors and a SecurityException from
            // showNotification.
            retry = !(exception instanceof ApiClient.ApiException error)
                    || error.status != 401;
            Log.e(
                    "VmesteNotifications",
                    "Notification delivery failed jobId=" + parameters.getJobId()
                            + " user=" + session.userId() + " retry=" + retry,
                    exception
            );
        } finally {
            // The two-argument remove deletes the entry only if it is still this run's flag, so an
            // entry from a later start of the same job id survives.
            cancellations.remove(parameters.getJobId(), cancelled);
            // A cancelled job was already stopped by the system, so it must not report
            // jobFinished.
            if (!cancelled.get()) jobFinished(parameters, retry);
        }
    }

    private void showNotification(String userId, JSONObject item) throws JSONException {
        // Checks the account again just before posting; the exception aborts this run and sets it
        // up for retry.
        if (!userId.equals(new ApiClient(this).getUserId())) {
            throw new SecurityException(
                    "Notification account changed before delivery owner=" + userId
            );
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("Notification permission revoked before delivery");
        }
        NotificationManager manager = getSystemService(NotificationManager.class);
        // Creating an existing channel again is allowed, so this runs on every post.
        manager.createNotificationChannel(new NotificationChannel(
                CHANNEL_ID,
                "Сообщения и события",
                NotificationManager.IMPORTANCE_DEFAULT
        ));
        String id = item.getString("id");
        Intent open = new Intent(this, MainActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .setData(Uri.parse("valvafen://notification/" + userId + "/" + id))
                .putExtra("notificationAccount", userId)
                .putExtra("notificationCategory", item.optString("category"))
                .putExtra("notificationTargetKind", item.optString("targetKind"))
                .putExtra("notificationTargetId", item.optString("targetId"))
                .putExtra("notificationCommentId", item.isNull("commentId")
                        ? "" : item.optString("commentId"))
                .putExtra("notificationScopeKind", item.optString("scopeKind"))
                .putExtra("notificationScopeId", item.optString("scopeId"));
        // Defaults to true when the field is missing.
        open.putExtra(
                "notificationCanOpenTarget",
                item.optBoolean("canOpenTarget", true)
        );
        PendingIntent pending = PendingIntent.getActivity(
                this,
                0,
                open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
        // Lock-screen version without the notification text.
        Notification publicVersion = new Notification.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_logo)
                .setContentTitle("Вместе и точка")
                .setContentText("Новое уведомление")
                .build();
        // VISIBILITY_PRIVATE makes the lock screen show publicVersion instead of the body text.
        Notification.Builder builder = new Notification.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_logo)
                .setContentTitle("Вместе и точка")
                .setContentText(item.optString("body", "Новое уведомление"))
                .setStyle(new Notification.BigTextStyle().bigText(item.optString("body")))
                .setContentIntent(pending)
                .setAutoCancel(true)
                .setOnlyAlertOnce(true)
                .setVisibility(Notification.VISIBILITY_PRIVATE)
                .setPublicVersion(publicVersion);
        // Namespace the Android identity by account to prevent cross-user overwrites or cancels.
        manager.notify(userId, id.hashCode(), builder.build());
    }

    @Override
    public boolean onStopJob(JobParameters parameters) {
        // The running deliver sees the flag at its next item check; returning true asks the system
        // to reschedule the job.
        AtomicBoolean cancelled = cancellations.remove(parameters.getJobId());
        if (cancelled != null) cancelled.set(true);
        return true;
    }

    @Override
    public void onDestroy() {
        // The flags are set before shutdownNow interrupts the worker, so its finally block skips
        // jobFinished.
        for (AtomicBoolean cancelled : cancellations.values()) cancelled.set(true);
        executor.shutdownNow();
        super.onDestroy();
    }
}
