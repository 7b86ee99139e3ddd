/*
 * Wraps the app's HTTP API for JSON requests, image download and upload, and video upload, and
 * keeps the signed-in user's token and id in private shared preferences. Each asynchronous call
 * first takes a snapshot of the session, does its network work on a shared three-thread pool, and
 * posts the outcome to the main thread. There the outcome is delivered only if the stored session
 * still equals the snapshot; otherwise the callback is never called. requestBlocking is the common
 * JSON path, and callers off the main thread can also use it directly. Video uploads pass through
 * a private cache file and a watchdog that disconnects any transfer running past the upload time
 * limit.
 */
package ru.valvafen.app.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import ru.valvafen.app.BuildConfig;
import ru.valvafen.app.diagnostics.Log;

public final class ApiClient {
    private static final String API_BASE_URL = BuildConfig.API_URL;
    private static final int API_CONNECT_TIMEOUT_MILLIS = AppConfig.Network.CONNECT_TIMEOUT_MILLIS;
    private static final int API_READ_TIMEOUT_MILLIS = AppConfig.Network.READ_TIMEOUT_MILLIS;
    /**
     * Video uploads use this value twice: as the socket read timeout and as the deadline for the
     * whole transfer.
     */
    private static final int API_VIDEO_TRANSFER_TIMEOUT_MILLIS = AppConfig.Media.UPLOAD_TIMEOUT_MILLIS;

    /**
     * Holds the "token" and "userId" keys that make up the session, plus challenge keys that
     * saveSession removes.
     */
    private final SharedPreferences preferences;
    /**
     * Shared by JSON requests, image loads, both uploads and cache discards, so at most three of
     * these run at once and the rest queue.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(3);
    /**
     * Every callback and progress update is posted through this handler, so callers always receive
     * results on the main thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
        /**
         * Used only to schedule the disconnect that ends a video upload once its deadline passes;
         * cancelled when the upload finishes first.
         */
        private final ScheduledExecutorService uploadWatchdog =
            Executors.newSingleThreadScheduledExecutor();

    /**
     * Called on the main thread. The default fail(ApiException) forwards only the message, so an
     * implementer that needs the HTTP status must override it.
     */
    public interface Callback {
        void complete(JSONObject response);
        void fail(String message);
        default void fail(ApiException error) {
            fail(error.getMessage());
        }
    }
    /**
     * status is the HTTP status code; responseBody is the server's JSON text, or an empty string
     * when the two-argument constructor is used.
     */
    public static final class ApiException extends Exception {
        public final int status;
        public final String responseBody;
        public ApiException(int status, String message) {
            this(status, message, "");
        }
        public ApiException(int status, String message, String responseBody) {
            super(message);
            this.status = status;
            this.responseBody = responseBody;
        }
    }
    public interface ImageCallback { void complete(Bitmap bitmap); void fail(String message); }
    /**
     * Receives the bytes sent so far and the total file length, both in bytes.
     */
    public interface UploadProgress { void update(long uploaded, long total); }
    /**
     * Record equality compares both fields, and the stale-result checks rely on that: a sign-out
     * or a switch to another account makes a snapshot unequal.
     */
    public record Session(String userId, String token) {}
    public ApiClient(Context context) {
        preferences = context.getSharedPreferences("account", Context.MODE_PRIVATE);
    }
    /**
     * A stored empty token counts the same as no token at all.
     */
    public boolean hasSession() { return !preferences.getString("token", "").isEmpty(); }
    public String getUserId() { return preferences.getString("userId", ""); }
    /**
     * Missing values and non-string values both become empty strings, so a signed-out state yields
     * Session("", "") and never contains nulls.
     */
    public Session captureSession() {
        Map<String, ?> values = preferences.getAll();
        Object userId = values.get("userId");
        Object token = values.get("token");
        return new Session(
                userId instanceof String ? (String) userId : "",
                token instanceof String ? (String) token : ""
        );
    }
    /**
     * Clears any pending challenge and stores the new session in one edit. optString turns absent
     * keys into empty strings, so a response without a token leaves hasSession false.
     */
    public void saveSession(JSONObject account) {
        preferences.edit().remove("challengeId").remove("phone").remove("challengeExpires")
                .putString("token", account.optString("token"))
                .putString("userId", account.optString("userId"))
                .apply();
    }
    /**
     * Removes every key in the "account" preferences, not only the session keys.
     */
    public void clearSession() { preferences.edit().clear().apply(); }
    /**
     * The session is captured before queueing. The Authorization header and the later staleness
     * check then use the same snapshot, even if the account changes while the task waits in the
     * pool.
     */
    public void request(String method, String path, JSONObject body, Callback callback) {
        Session requestSession = captureSession();
        executor.execute(() -> {
            try {
                JSONObject result = requestBlocking(method, path, body, requestSession);
                // Results are dropped when the account changed while the request was running.
                main.post(() -> {
                    if (captureSession().equals(requestSession)) callback.complete(result);
                });
            } catch (Exception exception) {
                // Failures are logged with the full request context, and the server's response
                // body is included when one was received.
                Log.e("VmesteApi",
                        "Request failed method=" + method + " path=" + path
                                + " body=" + body
                                + " api=" + API_BASE_URL
                                + " connectTimeoutMillis=" + API_CONNECT_TIMEOUT_MILLIS
                                + " readTimeoutMillis=" + API_READ_TIMEOUT_MILLIS
                                + " response=" + (exception instanceof ApiException e
                                ? e.responseBody : "no HTTP response"),
                        exception);
                main.post(() -> {
                    // A stale session also suppresses failures, so after an account change the
                    // callback receives neither complete nor fail.
                    if (!captureSession().equals(requestSession)) return;
                    // Server errors keep their status through fail(ApiException). Connection,
                    // timeout and JSON parse errors all get the same fixed message.
                    if (exception instanceof ApiException failure) {
                        callback.fail(failure);
                    } else {
                        callback.fail("Нет связи с сервером. Проверьте подключение и повторите.");
                    }
                });
            }
        });
    }
    /**
     * Blocks the calling thread on network I/O and uses whatever session is stored at the moment
     * of the call.
     */
    public JSONObject requestBlocking(String method, String path, JSONObject body) throws Exception {
        return requestBlocking(method, path, body, captureSession());
    }
    public JSONObject requestBlocking(
            String method, String path, JSONObject body, Session requestSession) throws Exception {
        // The path is concatenated straight onto the base URL, so it must begin with "/".
        HttpURLConnection connection = (HttpURLConnection) new URL(API_BASE_URL + path).openConnection();
        connection.setConnectTimeout(API_CONNECT_TIMEOUT_MILLIS);
        connection.setReadTimeout(API_READ_TIMEOUT_MILLIS);
        connection.setRequestMethod(method);
        connection.setRequestProperty("Accept", "application/json");
        // The header is always sent; with no session it carries "Bearer " followed by an empty
        // token.
        connection.setRequestProperty("Authorization", "Bearer " + requestSession.token());
        try {
            // A request body is written only when one is given, so a null body sends no
            // Content-Type and no output.
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream output = connection.getOutputStream()) {
                    output.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            // This call sends the request if it has not been sent yet and waits for the status
            // line.
            int status = connection.getResponseCode();
            String source;
            // For statuses of 400 and above the body comes from the error stream. A null stream is
            // treated as an empty JSON object, and reads are passed a limit of 8,000,000.
            try (InputStream stream = status < 400 ? connection.getInputStream() : connection.getErrorStream()) {
                source = stream == null ? "{}" : StreamReader.readUtf8(stream, 8_000_000);
            }
            // A body that is not JSON throws a JSONException here, even on an error status, so
            // that failure reaches callers as a plain exception rather than an ApiException.
            JSONObject result = new JSONObject(source);
            // The user-facing message comes from the server's "message" field, with a fixed
            // fallback; the whole parsed body is kept for logging.
            if (status >= 400) {
                throw new ApiException(
                        status,
                        result.optString("message", "Не удалось выполнить запрос"),
                        result.toString());
            }
            return result;
        } finally { connection.disconnect(); }
    }
    /**
     * 960 pixels is the default longest decoded edge, and the public and submission variants use
     * it too.
     */
    public void loadImage(String attachmentId, ImageCallback callback) {
        loadImage(attachmentId, 960, callback);
    }
    public void loadImage(String attachmentId, int maximumBitmapEdge, ImageCallback callback) {
        loadImagePath("/media/" + attachmentId, maximumBitmapEdge, callback);
    }
    public void loadPublicImage(String entryId, String mediaId, ImageCallback callback) {
        loadImagePath("/public/entries/" + entryId + "/media/" + mediaId, 960, callback);
    }
    /**
     * When poster is true, "/poster" is appended to the submission media path.
     */
    public void loadSubmissionImage(
            String communityId, String entryId, String imageId, boolean poster, ImageCallback callback) {
        loadImagePath(
                "/communities/" + communityId + "/submissions/" + entryId + "/media/"
                        + imageId + (poster ? "/poster" : ""),
                960,
                callback);
    }
    private void loadImagePath(String path, int maximumBitmapEdge, ImageCallback callback) {
        Session requestSession = captureSession();
        executor.execute(() -> {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(API_BASE_URL + path)
                        .openConnection();
                connection.setRequestProperty("Authorization", "Bearer " + requestSession.token());
                connection.setConnectTimeout(API_CONNECT_TIMEOUT_MILLIS);
                connection.setReadTimeout(API_READ_TIMEOUT_MILLIS);
                // Any status other than 200 counts as a failure, including other 2xx codes, and
                // reaches the callback as the generic photo failure.
                if (connection.getResponseCode() != 200) {
                    throw new IOException("Image HTTP " + connection.getResponseCode());
                }
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                try (InputStream stream = connection.getInputStream()) {
                    byte[] chunk = new byte[8192];
                    int read;
                    while ((read = stream.read(chunk)) != -1) {
                        buffer.write(chunk, 0, read);
                        // The size check runs after each chunk is written, so the buffer can
                        // briefly exceed 8,000,000 bytes by up to one chunk before the exception.
                        if (buffer.size() > 8_000_000) {
                            throw new IOException("Image exceeds 8 MB path=" + path);
                        }
                    }
                }
                byte[] bytes = buffer.toByteArray();
                BitmapFactory.Options bounds = new BitmapFactory.Options();
                bounds.inJustDecodeBounds = true;
                // With inJustDecodeBounds set, this call only fills outWidth and outHeight; if the
                // bytes are not an image they stay at -1, the loop below is skipped, and the real
                // decode then returns null.
                BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
                BitmapFactory.Options options = new BitmapFactory.Options();
                // Worked case: a 3000×2000 image with a 960 edge needs factor 2 (1500×1000, still
                // too wide), then factor 4 (750×500), so the decode is about 750×500.
                options.inSampleSize = 1;
                // Halve the decoded size until both edges fit the requested maximum.
                while (bounds.outWidth / options.inSampleSize > maximumBitmapEdge
                        || bounds.outHeight / options.inSampleSize > maximumBitmapEdge) {
                    options.inSampleSize *= 2;
                }
                Bitmap decoded = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
                if (decoded == null) {
                    throw new IOException("Cannot decode image " + path);
                }
                // The decoded bitmap is handed over only if the same account is still signed in;
                // otherwise it is dropped without a callback.
                main.post(() -> {
                    if (captureSession().equals(requestSession)) callback.complete(decoded);
                });
            }
                        catch (Exception e) {
                Log.e("VmesteMedia", "Load image failed path=" + path
                        + " user=" + requestSession.userId(), e);
                main.post(() -> {
                    if (captureSession().equals(requestSession)) {
                        callback.fail("Не удалось загрузить фото");
                    }
                });
            } finally {
                // Runs on success and on failure, so each connection is released exactly once.
                if (connection != null) connection.disconnect();
            }
        });
    }
    /**
     * The URI is opened three separate times, for bounds, for pixels and for EXIF, because each
     * decode consumes its stream.
     */
    public void uploadImage(Context context, Uri uri, Callback callback) {
        Session uploadSession = captureSession();
        executor.execute(() -> {
            HttpURLConnection connection = null;
            try {
                BitmapFactory.Options bounds = new BitmapFactory.Options();
                bounds.inJustDecodeBounds = true;
                try (InputStream stream = context.getContentResolver().openInputStream(uri)) {
                    BitmapFactory.decodeStream(stream, null, bounds);
                }
                // Non-image content leaves the bounds unset (non-positive), and the upload stops
                // before any network call.
                if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
                    throw new IOException("Файл не является изображением");
                }
                int sampleSize = 1;
                while (bounds.outWidth / sampleSize > 1920 || bounds.outHeight / sampleSize > 1920) sampleSize *= 2;
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = sampleSize;
                Bitmap bitmap;
                try (InputStream stream = context.getContentResolver().openInputStream(uri)) {
                    bitmap = BitmapFactory.decodeStream(stream, null, options);
                }
                if (bitmap == null) throw new IOException("Не удалось прочитать изображение");
                int orientation = ExifInterface.ORIENTATION_NORMAL;
                try (
                        InputStream orientationStream =
                                context.getContentResolver().openInputStream(uri)
                ) {
                    ExifInterface exif = new ExifInterface(orientationStream);
                    orientation = exif.getAttributeInt(
                            ExifInterface.TAG_ORIENTATION,
                            ExifInterface.ORIENTATION_NORMAL);
                } catch (IOException orientationError) {
                    Log.w("VmesteMedia",
                            "No readable EXIF; keep decoded orientation uri=" + uri,
                            orientationError);
                }
                // Bake the EXIF orientation into the pixels, since the JPEG is re-encoded without EXIF.
                Matrix matrix = new Matrix();
                switch (orientation) {
                    case ExifInterface.ORIENTATION_ROTATE_90 -> matrix.setRotate(90);
                    case ExifInterface.ORIENTATION_ROTATE_180 -> matrix.setRotate(180);
                    case ExifInterface.ORIENTATION_ROTATE_270 -> matrix.setRotate(270);
                    case ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> matrix.setScale(-1, 1);
                    case ExifInterface.ORIENTATION_FLIP_VERTICAL -> matrix.setScale(1, -1);
                    // Transpose and transverse are each a rotation followed by a horizontal
                    // mirror, matching the EXIF definitions of those two orientations.
                    case ExifInterface.ORIENTATION_TRANSPOSE -> {
                        matrix.setRotate(90);
                        matrix.postScale(-1, 1);
                    }
                    case ExifInterface.ORIENTATION_TRANSVERSE -> {
                        matrix.setRotate(270);
                        matrix.postScale(-1, 1);
                    }
                    // Normal and unknown orientations leave the matrix as identity, so no
                    // transform is applied.
                    default -> {
                    }
                }
                // When the matrix is identity, Android may return the source bitmap itself, so the
                // original is recycled only when a separate oriented bitmap was created.
                Bitmap oriented = Bitmap.createBitmap(
                        bitmap,
                        0,
                        0,
                        bitmap.getWidth(),
                        bitmap.getHeight(),
                        matrix,
                        true
                );
                ByteArrayOutputStream encoded = new ByteArrayOutputStream();
                // Re-encodes the image as JPEG at quality 88; the upload body holds no EXIF, so
                // the orientation baked in above is the only one the server receives.
                oriented.compress(Bitmap.CompressFormat.JPEG, 88, encoded);
                if (oriented != bitmap) bitmap.recycle();
                oriented.recycle();
                byte[] body = encoded.toByteArray();
                connection = (HttpURLConnection) new URL(API_BASE_URL + "/media").openConnection();
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Authorization", "Bearer " + uploadSession.token());
                connection.setRequestProperty("Content-Type", "image/jpeg");
                connection.setConnectTimeout(API_CONNECT_TIMEOUT_MILLIS);
                connection.setReadTimeout(API_READ_TIMEOUT_MILLIS);
                connection.setDoOutput(true);
                // Fixed-length streaming sends an exact Content-Length and writes the body without
                // buffering it a second time in the connection.
                connection.setFixedLengthStreamingMode(body.length);
                try (OutputStream output = connection.getOutputStream()) {
                    output.write(body);
                }
                int status = connection.getResponseCode();
                String source;
                try (
                        InputStream stream = status < 400
                                ? connection.getInputStream()
                                : connection.getErrorStream()
                ) {
                    source = StreamReader.readUtf8(stream, 1_000_000);
                }
                JSONObject result = new JSONObject(source);
                // Any status below 400 counts as success, and the parsed JSON is passed on as the
                // upload result.
                if (status < 400) {
                    main.post(() -> {
                        if (captureSession().equals(uploadSession))
                            callback.complete(result);
                    });
                } else {
                    // The status and server message are lost in the catch below, which always
                    // reports one fixed photo message, unlike request.
                    throw new ApiException(status,
                            result.optString("message", "Не удалось загрузить фото"));
                }
            } catch (Exception e) {
                Log.e("VmesteMedia", "Upload failed uri=" + uri
                        + " user=" + uploadSession.userId(), e);
                main.post(() -> {
                    if (captureSession().equals(uploadSession)) {
                        callback.fail("Не удалось загрузить фото. Повторите попытку.");
                    }
                });
            } finally {
                if (connection != null) connection.disconnect();
            }
        });
    }
    /**
     * Builds the same URL that loadImage fetches; the caller must add any authorization itself.
     */
    public String getMediaUrl(String attachmentId) {
        return API_BASE_URL + "/media/" + attachmentId;
    }
        /**
         * Caches the video privately and uploads it with a transfer deadline and throttled
         * progress updates. The cache is deleted only after the server accepts the upload, so a
         * retry with the same clientId reuses the copy instead of reading the URI again.
         */
        public void uploadVideo(Context context, Uri video, String clientId,
                            UploadProgress progress, Callback callback) {
        Session uploadSession = captureSession();
        executor.execute(() -> {
            HttpURLConnection connection = null;
                        Exception failure = null;
                        ScheduledFuture<?> uploadDeadline = null;
                        // The cache name combines the user id and clientId, so the same clientId
                        // under another account never shares a file; for example user u1 and
                        // client abc give video-u1-abc.upload.
                        File cachedFile = new File(context.getCacheDir(),
                            "video-" + uploadSession.userId() + "-" + clientId + ".upload");
            try {
                // The video is first copied into a private cache so a retry works after the URI permission ends.
                if (!cachedFile.isFile()) {
                    File partialFile = new File(cachedFile.getPath() + ".partial");
                    try (
                            InputStream source = context.getContentResolver().openInputStream(video);
                            FileOutputStream cache = new FileOutputStream(partialFile)
                    ) {
                        if (source == null) {
                            throw new IOException("Video URI has no readable stream uri=" + video);
                        }
                        byte[] buffer = new byte[65536];
                        long copied = 0;
                        int read;
                        while ((read = source.read(buffer)) != -1) {
                            copied += read;
                            // The limit is checked before each write, so the partial file never
                            // holds more than the allowed size.
                            if (copied > AppConfig.Media.MAX_VIDEO_BYTES) {
                                throw new IllegalArgumentException("Выберите видео размером до 50 МБ");
                            }
                            cache.write(buffer, 0, read);
                        }
                        if (copied == 0) throw new IllegalArgumentException("Видео пустое");
                    } catch (Exception copyError) {
                        if (partialFile.exists() && !partialFile.delete()) {
                            Log.e("VmesteMedia", "Cannot remove partial video path=" + partialFile);
                        }
                        throw copyError;
                    }
                    if (!partialFile.renameTo(cachedFile)) {
                        throw new IOException("Cannot commit video cache path=" + partialFile);
                    }
                }
                // The length is checked again because a cache left over from an earlier attempt
                // skips the copy loop.
                long length = cachedFile.length();
                if (length < 1 || length > AppConfig.Media.MAX_VIDEO_BYTES) {
                    throw new IllegalArgumentException("Выберите видео размером до 50 МБ");
                }
                String contentType;
                try {
                    // After the URI permission ends, getType can throw SecurityException; the
                    // upload still goes ahead from the cache, labelled as video/mp4.
                    contentType = context.getContentResolver().getType(video);
                } catch (SecurityException permissionError) {
                                        Log.w("VmesteMedia",
                                                "Video URI permission ended; sending existing private cache uri="
                                                        + video, permissionError);
                    contentType = "video/mp4";
                }
                if (contentType == null || !contentType.startsWith("video/")) contentType = "video/mp4";
                connection = (HttpURLConnection) new URL(API_BASE_URL
                        + "/media/videos").openConnection();
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Authorization", "Bearer " + uploadSession.token());
                connection.setRequestProperty("Content-Type", contentType);
                // The client id goes to the server as X-Client-Id alongside the video body.
                connection.setRequestProperty("X-Client-Id", clientId);
                connection.setConnectTimeout(API_CONNECT_TIMEOUT_MILLIS);
                connection.setReadTimeout(API_VIDEO_TRANSFER_TIMEOUT_MILLIS);
                connection.setDoOutput(true);
                // The long overload lets the declared length cover the full cached file size, and
                // the cache is then streamed straight into the connection.
                connection.setFixedLengthStreamingMode(length);
                // This effectively final copy lets the method reference below name the connection
                // that the watchdog closes.
                HttpURLConnection activeConnection = connection;
                // Abort the whole transfer once it runs past the time limit, even if data still trickles in.
                uploadDeadline = uploadWatchdog.schedule(
                        activeConnection::disconnect,
                        API_VIDEO_TRANSFER_TIMEOUT_MILLIS,
                        TimeUnit.MILLISECONDS);
                                try (
                        FileInputStream input = new FileInputStream(cachedFile);
                        OutputStream output = connection.getOutputStream()
                ) {
                    byte[] buffer = new byte[65536];
                    long copied = 0;
                    int read;
                    long lastProgress = 0;
                    while ((read = input.read(buffer)) != -1) {
                        output.write(buffer, 0, read);
                        copied += read;
                        long now = SystemClock.elapsedRealtime();
                        // Progress is posted at most once every 250 ms, plus once at the final
                        // byte. Because lastProgress starts at 0, the first chunk always reports
                        // at once.
                        if (now - lastProgress >= 250 || copied == length) {
                            // This copy freezes the current count for the posted lambda, since
                            // copied keeps changing.
                            long uploaded = copied;
                            lastProgress = now;
                            main.post(() -> {
                                if (captureSession().equals(uploadSession)) {
                                    progress.update(uploaded, length);
                                }
                            });
                        }
                    }
                }
                int status = connection.getResponseCode();
                String source;
                try (
                        InputStream stream = status < 400
                                ? connection.getInputStream()
                                : connection.getErrorStream()
                ) {
                    source = StreamReader.readUtf8(stream, 1_000_000);
                }
                JSONObject result = new JSONObject(source);
                if (status < 400) {
                                        // The cache is deleted only on success; if deletion fails,
                                        // the file is just logged and left in place.
                                        if (!cachedFile.delete()) {
                                                Log.w("VmesteMedia",
                                                        "Uploaded video cache retained path=" + cachedFile);
                                        }
                    main.post(() -> {
                        if (captureSession().equals(uploadSession)) callback.complete(result);
                    });
                    // Returning here skips the failure logging and the failure callback that
                    // follow the try block.
                    return;
                }
                throw new ApiException(
                        status,
                        result.optString("message", "Не удалось загрузить видео"),
                        result.toString());
                            } catch (Exception uploadError) {
                                // The error is kept and reported after the finally block, so that
                                // the watchdog and the connection are already released by then.
                                failure = uploadError;
            } finally {
                                // Cancels the pending disconnect without interrupting it; if the
                                // deadline already fired, the connection was closed mid-transfer
                                // and the upload failed through the catch.
                                if (uploadDeadline != null) uploadDeadline.cancel(false);
                if (connection != null) connection.disconnect();
            }
            // Control reaches this point only through the catch, because success returns earlier,
            // so reported is never null here.
            Exception reported = failure;
            Log.e("VmesteMedia",
                    "Video upload failed uri=" + video
                            + " clientId=" + clientId
                            + " user=" + uploadSession.userId()
                            + " cachedPath=" + cachedFile
                            + " maxBytes=" + AppConfig.Media.MAX_VIDEO_BYTES
                            + " timeoutMillis="
                            + API_VIDEO_TRANSFER_TIMEOUT_MILLIS
                            + " response=" + (reported instanceof ApiException e
                            ? e.responseBody : "no HTTP response"),
                    reported);
            main.post(() -> {
                if (!captureSession().equals(uploadSession)) return;
                if (reported instanceof ApiException apiFailure) {
                    callback.fail(apiFailure);
                } else {
                    // IllegalArgumentException messages, for the size limit or an empty video, are
                    // shown to the user as written; all other errors get one fixed retry message.
                    callback.fail(reported instanceof IllegalArgumentException
                            ? reported.getMessage()
                            : "Видео не отправлено. Повторите загрузку при восстановлении связи.");
                }
            });
        });
    }

        /**
         * Accepts only 36-character ids made of hex digits and hyphens; anything else returns
         * without effect. It uses the user id stored at call time, so it finds only cache files
         * created under the current account, and it removes both the committed and the partial
         * file.
         */
        public void discardVideoUpload(Context context, String clientId) {
        if (clientId == null || !clientId.matches("[a-fA-F0-9-]{36}")) return;
        String userId = getUserId();
        executor.execute(() -> {
            for (String fileName : List.of(
                    "video-" + userId + "-" + clientId + ".upload",
                    "video-" + userId + "-" + clientId + ".upload.partial")) {
                File cachedFile = new File(context.getCacheDir(), fileName);
                if (cachedFile.exists() && !cachedFile.delete()) {
                    Log.w("VmesteMedia", "Cannot remove cancelled video upload path="
                            + cachedFile);
                }
            }
        });
    }
}
