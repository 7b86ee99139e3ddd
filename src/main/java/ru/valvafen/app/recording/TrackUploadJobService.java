/*
 * Runs queued track uploads for the signed-in account as a persisted Android job that needs any
 * network. `schedule` registers the job only when a session exists and the account's store has
 * queued uploads, and it stamps the account id into the job extras. `onStartJob` rejects a run
 * whose stamped account no longer matches the session, then hands a batch to a single background
 * thread. Each batch claims tasks from `TrackStore`, publishes them through `TrackUploadProcessor`
 * and records every outcome in the store. `onStopJob` and `onDestroy` end it through a shared
 * cancellation flag.
 */
package ru.valvafen.app.recording;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.os.PersistableBundle;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

import ru.valvafen.app.data.ApiClient;
import ru.valvafen.app.data.AppConfig;
import ru.valvafen.app.diagnostics.Log;

public final class TrackUploadJobService extends JobService {
    /**
     * Shared by `schedule` and `cancel`, so at most one upload job exists at a time, and
     * scheduling again replaces the pending one.
     */
    private static final int JOB_ID = 2107;

    /**
     * One thread, so batches from successive job starts run one after another and never in
     * parallel.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Cancellation flag of the most recent start; `onStopJob` and `onDestroy` set it so the
     * running batch stops between tasks.
     */
    private AtomicBoolean stopped;

    public static void schedule(Context context) {
        ApiClient.Session session = new ApiClient(context).captureSession();
        // Without both a user id and a token there is no one to upload for.
        if (session.userId().isEmpty() || session.token().isEmpty()) return;
        try (TrackStore store = new TrackStore(context, session.userId())) {
            if (!store.hasQueuedUploads()) return;
            JobScheduler scheduler = context.getSystemService(JobScheduler.class);
            JobInfo existing = scheduler.getPendingJob(JOB_ID);
            // A pending job for the same account is kept as is; one stamped with another account
            // falls through and is replaced under the same id.
            if (existing != null && session.userId().equals(existing.getExtras().getString("accountId"))) return;
            PersistableBundle extras = new PersistableBundle();
            extras.putString("accountId", session.userId());
            JobInfo job = new JobInfo.Builder(JOB_ID, new ComponentName(context, TrackUploadJobService.class))
                    .setExtras(extras)
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .setPersisted(true)
                    .setBackoffCriteria(AppConfig.Upload.BACKOFF_MILLIS, JobInfo.BACKOFF_POLICY_EXPONENTIAL)
                    .build();
            int result = scheduler.schedule(job);
            if (result != JobScheduler.RESULT_SUCCESS) {
                // Thrown only to reach the catch below, which logs it; callers are not told
                // scheduling failed.
                throw new IllegalStateException("Android rejected upload job result=" + result);
            }
        } catch (Exception error) {
            Log.e("VmesteRecording", "Cannot schedule upload account=" + session.userId(), error);
        }
    }

    public static void cancel(Context context) {
        context.getSystemService(JobScheduler.class).cancel(JOB_ID);
    }

    @Override
    public boolean onStartJob(JobParameters parameters) {
        ApiClient api = new ApiClient(this);
        ApiClient.Session session = api.captureSession();
        // Returning false ends the job with no work when the account changed since scheduling or
        // the token is gone.
        if (!session.userId().equals(parameters.getExtras().getString("accountId")) || session.token().isEmpty()) return false;
        AtomicBoolean cancellation = new AtomicBoolean(false);
        // A new flag per start, so stopping a later run cannot be undone by an earlier batch's
        // state.
        stopped = cancellation;
        executor.execute(() -> uploadBatch(parameters, api, session, cancellation));
        // True keeps the job alive until the batch calls `jobFinished`.
        return true;
    }

    private void uploadBatch(JobParameters parameters, ApiClient api, ApiClient.Session session, AtomicBoolean cancellation) {
        boolean reschedule = false;
        try (TrackStore store = new TrackStore(this, session.userId())) {
            TrackUploadProcessor processor = new TrackUploadProcessor(
                    store,
                    (method, path, body) -> api.requestBlocking(method, path, body, session),
                    () -> !cancellation.get() && session.equals(api.captureSession()));
            // Caps one run at `BATCH_SIZE` tasks; any remainder is picked up through the
            // reschedule decision below.
            for (int index = 0; index < AppConfig.Upload.BATCH_SIZE && !cancellation.get(); index++) {
                if (!session.equals(api.captureSession())) break;
                // Claims a lease stamped with the current time; null means nothing is claimable
                // now.
                TrackStore.UploadTask task = store.claimNextUpload(System.currentTimeMillis());
                if (task == null) {
                    break;
                }
                try {
                    JSONObject response = processor.publish(task);
                    Log.i("VmesteRecording", "Upload response stored account=" + session.userId()
                            + " track=" + task.trackId() + " attempt=" + task.attempt()
                            + " privacyPending=" + store.isPrivacyPending(task.trackId())
                            + " response=" + response);
                } catch (Exception error) {
                    // A lost lease or cancelled run gives the task back unchanged and ends the
                    // batch without rescheduling.
                    if (error instanceof TrackUploadPausedException) {
                        store.releaseUpload(task);
                        reschedule = false;
                        Log.i("VmesteRecording", "Upload paused account=" + session.userId()
                                + " track=" + task.trackId() + " attempt=" + task.attempt()
                                + " cause=" + error);
                        return;
                    }
                    boolean retryable = TrackUploadErrorMapper.isRetryable(error);
                    ApiClient.ApiException httpError = TrackUploadErrorMapper.findHttpFailure(error);
                    RecordingPlanRejection planRejection = TrackUploadErrorMapper.findPlanRejection(error);
                    // Privacy failures are recorded first, so a plan rejection only counts for
                    // errors outside the privacy step.
                    if (error instanceof TrackPrivacyException) {
                        store.markPrivacyFailed(task, error.toString(), retryable, System.currentTimeMillis());
                    } else if (planRejection == null) {
                        store.markUploadFailed(task, error.toString(), retryable, System.currentTimeMillis());
                    } else {
                        store.markPlanRejected(task, error.toString(), planRejection, System.currentTimeMillis());
                    }
                    Log.e("VmesteRecording", "Upload failed account=" + session.userId()
                            + " track=" + task.trackId() + " attempt=" + task.attempt()
                            + " retryable=" + retryable
                            + " response=" + (httpError == null ? "no HTTP response" : httpError.responseBody)
                            + " payload=" + task.payload(), error);
                    // A 401 response ends the batch without rescheduling, leaving later tasks
                    // queued.
                    if (httpError != null && httpError.status == 401) {
                        reschedule = false;
                        return;
                    }
                }
            }
            // Asks for a retry only if work remains and the same session is still signed in.
            reschedule = store.hasQueuedUploads() && session.equals(api.captureSession());
        } catch (Exception error) {
            // Failures outside a single task, such as opening the store, retry with the job's
            // exponential backoff.
            reschedule = true;
            Log.e("VmesteRecording", "Upload batch failed account=" + session.userId(), error);
        } finally {
            // Skipped once cancelled, because `onStopJob` already returned true and the system
            // handles rescheduling.
            if (!cancellation.get()) jobFinished(parameters, reschedule);
        }
    }

    @Override
    public boolean onStopJob(JobParameters parameters) {
        // Returning true asks the system to run the job again later.
        if (stopped != null) stopped.set(true);
        return true;
    }

    @Override
    public void onDestroy() {
        if (stopped != null) stopped.set(true);
        // Interrupts a batch still running so it does not outlive the service.
        executor.shutdownNow();
        super.onDestroy();
    }
}
