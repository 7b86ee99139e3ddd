/*
 * Keeps one account's chosen GPX activity on disk as a JSON file written through AtomicFile. Its
 * hash, idempotency client id, city id and any submission marker sit in a per-account
 * SharedPreferences file. readSource accepts the file only when its hash matches the stored one
 * and a valid client id exists, so both halves must be in place. A different source is refused
 * while a submission is recorded, and clear removes both halves.
 */
package ru.valvafen.app.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;

import ru.valvafen.app.diagnostics.Log;

/** Stores the selected GPX track of one account together with its draft metadata. */
public final class GpxDraftStore {
    private final AtomicFile sourceFile;
    private final SharedPreferences preferences;

    public GpxDraftStore(Context context, String userId) {
        // The id must be 32 lowercase hex characters, because it becomes part of both the file
        // name and the preferences name.
        if (!userId.matches("[a-f0-9]{32}")) {
            throw new IllegalArgumentException("GPX draft requires an authenticated account id=" + userId);
        }
        sourceFile = new AtomicFile(new File(
                context.getFilesDir(),
                "gpx-import-" + userId + ".json"
        ));
        preferences = context.getSharedPreferences(
                "gpx-import-" + userId,
                Context.MODE_PRIVATE
        );
    }

    public boolean hasSource() {
        return sourceFile.getBaseFile().isFile();
    }

    public SharedPreferences getPreferences() {
        return preferences;
    }

    public void saveSource(GpxActivityDto activity, String cityId) throws Exception {
        // A draft counts as the same only if its file exists and the stored hash equals the new
        // one. A stored hash without a file is handled as a new source.
        boolean samePendingSource = sourceFile.getBaseFile().isFile()
                && preferences.getString("sourceSha256", "")
                .equals(activity.sourceSha256());
        if (
                !samePendingSource
                        && !preferences.getString("submission", "").isEmpty()
        ) {
            throw new IllegalStateException("Сначала подтвердите сохранение предыдущей тренировки из GPX");
        }
        if (samePendingSource) {
            String existingClientId = preferences.getString("clientId", "");
            if (!isValidClientId(existingClientId)) {
                // A missing or malformed key is replaced only while no submission is recorded;
                // with one recorded, the method throws instead.
                if (!preferences.getString("submission", "").isEmpty()) {
                    throw new IllegalStateException(
                            "Pending GPX draft has lost its idempotency key path="
                                    + sourceFile.getBaseFile()
                    );
                }
                if (!preferences.edit()
                        .putString("clientId", UUID.randomUUID().toString())
                        .commit()) {
                    throw new IllegalStateException(
                            "GPX draft idempotency key write failed path="
                                    + sourceFile.getBaseFile()
                    );
                }
            }
            // readSource checks the stored client id, so the key repair above must run before this
            // check or an invalid key would always force a rewrite.
            try {
                // An intact draft of the same source is kept; a damaged one is rewritten below.
                readSource();
                return;
            } catch (Exception recoveryFailure) {
                Log.e(
                        "VmesteGpx",
                        "Rebuilding damaged GPX draft from explicitly selected source path="
                                + sourceFile.getBaseFile(),
                        recoveryFailure
                );
            }
        }
        JSONObject json = new JSONObject();
        json.put("sourceSha256", activity.sourceSha256());
        json.put("points", MapPointCodec.encode(activity.points()));
        json.put(
                "durationSeconds",
                activity.durationSeconds() == null ? JSONObject.NULL : activity.durationSeconds()
        );
        json.put(
                "startedAt",
                activity.startedAt() == null ? JSONObject.NULL : activity.startedAt().toString()
        );
        json.put("timestampedPoints", activity.timestampedPoints());
        // The exact bytes are kept so the reread below can compare them byte for byte.
        byte[] encoded = json.toString().getBytes(StandardCharsets.UTF_8);
        FileOutputStream output = sourceFile.startWrite();
        try {
            output.write(encoded);
            // The descriptor is synced before finishWrite, so the bytes reach storage before
            // AtomicFile replaces the base file. On any failure, failWrite drops the partial file
            // and the previous one stays.
            output.getFD().sync();
            sourceFile.finishWrite(output);
        } catch (Exception exception) {
            sourceFile.failWrite(output);
            throw new IllegalStateException(
                    "GPX draft file write failed path=" + sourceFile.getBaseFile(),
                    exception
            );
        }
        // A file that cannot be reread exactly is not trusted.
        if (!Arrays.equals(encoded, sourceFile.readFully())) {
            throw new IllegalStateException(
                    "GPX draft file verification failed path=" + sourceFile.getBaseFile()
            );
        }
        // For the same source, the hash, client id, city id and submission marker stay as they
        // were, so a rewritten draft keeps its key.
        if (samePendingSource) return;
        // Start a new idempotency key for a newly selected source.
        if (!preferences.edit()
                .clear()
                .putString("sourceSha256", activity.sourceSha256())
                .putString("clientId", UUID.randomUUID().toString())
                .putString("cityId", cityId)
                .commit()) {
            throw new IllegalStateException(
                    "GPX draft metadata write failed path=" + sourceFile.getBaseFile()
            );
        }
    }

    public GpxActivityDto readSource() throws Exception {
        // No file means no draft, which is reported as null rather than as an error.
        if (!sourceFile.getBaseFile().isFile()) return null;
        // The size is checked before reading, so an oversized file is never loaded into memory.
        if (sourceFile.getBaseFile().length() > AppConfig.Gpx.MAX_BYTES) {
            throw new IllegalStateException(
                    "GPX draft exceeds supported size path=" + sourceFile.getBaseFile()
            );
        }
        JSONObject json = new JSONObject(new String(
                sourceFile.readFully(),
                StandardCharsets.UTF_8
        ));
        String hash = json.getString("sourceSha256");
        // The hash must be 64 lowercase hex characters and equal the one in the metadata. This
        // ties the file to the saved client id and city id.
        if (
                !hash.matches("[a-f0-9]{64}")
                        || !hash.equals(preferences.getString("sourceSha256", ""))
        ) {
            throw new IllegalStateException(
                    "GPX draft source does not match saved metadata path="
                            + sourceFile.getBaseFile()
            );
        }
        if (!isValidClientId(preferences.getString("clientId", ""))) {
            throw new IllegalStateException(
                    "GPX draft idempotency key is invalid path=" + sourceFile.getBaseFile()
            );
        }
        Double duration = json.isNull("durationSeconds")
                ? null
                : json.getDouble("durationSeconds");
        Instant startedAt = json.isNull("startedAt")
                ? null
                : Instant.parse(json.getString("startedAt"));
        List<MapPoint> points = MapPointCodec.decode(json.getJSONArray("points"));
        int timestamped = json.getInt("timestampedPoints");
        // A draft needs at least two points and a timestamped count from 0 up to the point count.
        // Its duration must be null, or finite, above zero and at most the configured maximum;
        // anything else is rejected.
        if (
                points.size() < 2
                        || timestamped < 0
                        || timestamped > points.size()
                        || (
                        duration != null
                                && (!Double.isFinite(duration) || duration <= 0 || duration > AppConfig.Gpx.MAX_DURATION_SECONDS)
                )
        ) {
            throw new IllegalStateException(
                    "GPX draft content is invalid path=" + sourceFile.getBaseFile()
            );
        }
        return new GpxActivityDto(
                Collections.unmodifiableList(points),
                duration,
                startedAt,
                timestamped,
                hash
        );
    }

    public void clear() {
        // The file is deleted before the metadata is cleared, and the delete result is not
        // checked. A failed commit throws after the file is already gone.
        sourceFile.delete();
        if (!preferences.edit().clear().commit()) {
            throw new IllegalStateException(
                    "Failed to clear GPX draft metadata path=" + sourceFile.getBaseFile()
            );
        }
    }

    private static boolean isValidClientId(String value) {
        // Matches the lowercase 8-4-4-4-12 hex form that UUID.toString produces, so keys minted by
        // this class pass.
        return value != null && value.matches(
                "[a-f0-9]{8}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{12}"
        );
    }
}
