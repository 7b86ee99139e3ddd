/*
 * Stores one account's workout recordings in a SQLite database and moves each track through a
 * lifecycle: recording or paused, then queued with a frozen upload payload, then a leased upload
 * attempt that ends as uploaded, backed off, blocked or rejected. claimNextUpload leases one due
 * queued row and returns an UploadTask whose payload and attempt count act as a match key. The
 * result methods then change the row only while that key still matches. Privacy intents, route
 * plans and route-rejection proofs live in side tables keyed by track id. A pending privacy intent
 * keeps a track queued after an attempt so the upload is sent again.
 */
package ru.valvafen.app.recording;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.valvafen.app.data.AppConfig;
import ru.valvafen.app.diagnostics.Log;

public final class TrackStore extends SQLiteOpenHelper {
  /**
   * onUpgrade accepts only old versions 1 to 3 and moves them to this value, so raising it needs a
   * matching migration branch there.
   */
  private static final int VERSION = 4;
  /**
   * readTrack reads these columns by position, so changing this order or adding a column in the
   * middle breaks every Track built from a query.
   */
  private static final String TRACK_COLUMNS = "id,sport,state,elapsed,distance,payload";
  /**
   * Bound to the three placeholders in findActive, so the array length must equal the number of
   * question marks there.
   */
  private static final String[] ACTIVE_STATES = { "recording", "paused", "ready" };

  /**
   * Selects the database file and gates recording: an empty id opens the guest database, and start
   * refuses to record for it.
   */
  private final String accountId;

  /**
   * Falls back to an empty id, and so to the guest database, when the shared preference has no
   * stored user id.
   */
  public TrackStore(Context context) {
    this(context, context.getSharedPreferences("account", Context.MODE_PRIVATE).getString("userId", ""));
  }

  public TrackStore(Context context, String accountId) {
    // databaseName runs as a super argument, so an invalid id throws before the helper is built.
    // The application context keeps the helper from holding a shorter-lived context.
    super(context.getApplicationContext(), databaseName(accountId), null, VERSION);
    this.accountId = accountId;
  }

  /**
   * The pattern allows only letters, digits, underscore and hyphen, up to 128 characters, so no
   * path separator or dot can enter the file name. Example: "abc_1" gives "tracks-abc_1.db", ""
   * gives "tracks-guest.db", and "a/b" or null throws.
   */
  private static String databaseName(String accountId) {
    if (accountId == null
      || !accountId.matches("[A-Za-z0-9_-]{0,128}")) {
      throw new IllegalArgumentException(
        "Invalid track account id=" + accountId);
    }
    return "tracks-" + (accountId.isEmpty() ? "guest" : accountId) + ".db";
  }

  public String getAccountId() {
    return accountId;
  }

  @Override
  public void onCreate(SQLiteDatabase db) {
    // Builds the version-4 schema in one step. The upload columns here must stay in line with
    // those the version-1 branch of onUpgrade adds.
    db.execSQL("CREATE TABLE tracks(id TEXT PRIMARY KEY,sport TEXT NOT NULL,state TEXT NOT NULL,"
      + "elapsed INTEGER NOT NULL DEFAULT 0,distance REAL NOT NULL DEFAULT 0,"
      + "payload TEXT NOT NULL DEFAULT '',attempts INTEGER NOT NULL DEFAULT 0,"
      + "next_attempt_at INTEGER NOT NULL DEFAULT 0,lease_until INTEGER NOT NULL DEFAULT 0,"
      + "last_error TEXT NOT NULL DEFAULT '',remote_id TEXT NOT NULL DEFAULT '')");
    // The (track_id, elapsed) key allows one point per millisecond of a track, and addPoint
    // ignores any later point with the same key.
    db.execSQL("CREATE TABLE points(track_id TEXT,latitude REAL,longitude REAL,"
      + "elapsed INTEGER,segment INTEGER,PRIMARY KEY(track_id,elapsed))");
    // Covers the state, next_attempt_at and lease_until filter that claimNextUpload uses to find
    // due work.
    db.execSQL("CREATE INDEX track_uploads ON tracks(state,next_attempt_at,lease_until)");
    createPlanTable(db);
    createPrivacyTable(db);
  }

  /**
   * Both tables cascade from tracks, and that cascade and the reference check only apply because
   * onConfigure turns on foreign keys.
   */
  private void createPlanTable(SQLiteDatabase db) {
    db.execSQL("CREATE TABLE track_plans(track_id TEXT PRIMARY KEY,"
      + "route_json TEXT NOT NULL,FOREIGN KEY(track_id) REFERENCES tracks(id) ON DELETE CASCADE)");
    db.execSQL("CREATE TABLE track_upload_rejections(track_id TEXT PRIMARY KEY,"
      + "code TEXT NOT NULL,received_at INTEGER NOT NULL,"
      + "FOREIGN KEY(track_id) REFERENCES tracks(id) ON DELETE CASCADE)");
  }

  private void createPrivacyTable(SQLiteDatabase db) {
    db.execSQL(
      "CREATE TABLE track_privacy_intents(track_id TEXT PRIMARY KEY,"
        + "intent_id TEXT NOT NULL,requested_at INTEGER NOT NULL,"
        + "acknowledged_at INTEGER NOT NULL DEFAULT 0,"
        + "entry_id TEXT NOT NULL DEFAULT '',"
        + "FOREIGN KEY(track_id) REFERENCES tracks(id) ON DELETE CASCADE)");
  }

  @Override
  public void onConfigure(SQLiteDatabase db) {
    super.onConfigure(db);
    // SQLite leaves foreign keys off per connection unless asked. Without this call, deleting a
    // track would leave plan, rejection and privacy rows behind, and an insert for an unknown
    // track id would not fail.
    db.setForeignKeyConstraintsEnabled(true);
  }

  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    // Any other path, such as a downgrade or a jump from 0, throws, so the database fails to open
    // instead of running with a partial schema.
    if (oldVersion < 1 || oldVersion > 3 || newVersion != VERSION) {
      throw new IllegalStateException("No migration from " + oldVersion + " to " + newVersion);
    }
    // Version 1 had only the base tracks columns, so it gets all upload bookkeeping columns and
    // the upload index.
    if (oldVersion == 1) {
      db.execSQL("ALTER TABLE tracks ADD COLUMN attempts INTEGER NOT NULL DEFAULT 0");
      db.execSQL("ALTER TABLE tracks ADD COLUMN next_attempt_at INTEGER NOT NULL DEFAULT 0");
      db.execSQL("ALTER TABLE tracks ADD COLUMN lease_until INTEGER NOT NULL DEFAULT 0");
      db.execSQL("ALTER TABLE tracks ADD COLUMN last_error TEXT NOT NULL DEFAULT ''");
      db.execSQL("ALTER TABLE tracks ADD COLUMN remote_id TEXT NOT NULL DEFAULT ''");
      db.execSQL("CREATE INDEX track_uploads ON tracks(state,next_attempt_at,lease_until)");
    }
    // Versions 1 and 2 lack the plan and rejection tables.
    if (oldVersion < 3) {
      createPlanTable(db);
    }
    // No supported old version has the privacy table, so it is always created. Example: upgrading
    // from 2 creates the plan tables and then this one.
    createPrivacyTable(db);
  }

  /**
   * Returns the newest active track by insertion order. start relies on this to allow at most one
   * unfinished track.
   */
  public Track findActive() {
    try (Cursor cursor = getReadableDatabase().rawQuery(
      "SELECT " + TRACK_COLUMNS + " FROM tracks WHERE state IN "
        + "(?,?,?) ORDER BY rowid DESC LIMIT 1",
      ACTIVE_STATES)) {
      return cursor.moveToFirst() ? readTrack(cursor) : null;
    }
  }

  public Track findById(String id) {
    try (Cursor cursor = getReadableDatabase().rawQuery(
      "SELECT " + TRACK_COLUMNS + " FROM tracks WHERE id=?", new String[] { id })) {
      return cursor.moveToFirst() ? readTrack(cursor) : null;
    }
  }

  /**
   * Oldest first, and includes blocked tracks, which claimNextUpload never picks up.
   */
  public List<Track> listPendingUploads() {
    List<Track> tracks = new ArrayList<>();
    try (Cursor cursor = getReadableDatabase().rawQuery(
      "SELECT " + TRACK_COLUMNS + " FROM tracks WHERE state IN "
        + "('queued','upload_blocked') ORDER BY rowid", null)) {
      while (cursor.moveToNext()) {
        tracks.add(readTrack(cursor));
      }
    }
    return tracks;
  }

  /**
   * Newest first. Uploaded and discarded tracks are left out.
   */
  public List<Track> listLocalRecords() {
    List<Track> tracks = new ArrayList<>();
    try (Cursor cursor = getReadableDatabase().rawQuery(
      "SELECT " + TRACK_COLUMNS + " FROM tracks WHERE state IN "
        + "('recording','paused','ready','queued','upload_blocked') "
        + "ORDER BY rowid DESC", null)) {
      while (cursor.moveToNext()) {
        tracks.add(readTrack(cursor));
      }
    }
    return tracks;
  }

  private Track readTrack(Cursor cursor) {
    return new Track(
      cursor.getString(0),
      cursor.getString(1),
      cursor.getString(2),
      cursor.getLong(3),
      cursor.getDouble(4),
      cursor.getString(5));
  }

  public Track start(String sport) {
    return start(sport, null);
  }

  /**
   * Guest accounts cannot record, and only the sports "run" and "ride" are accepted.
   */
  public Track start(String sport, RecordingPlan plan) {
    if (accountId.isEmpty()) {
      throw new IllegalStateException("Recording requires a signed-in account");
    }
    if (!"run".equals(sport) && !"ride".equals(sport)) {
      throw new IllegalArgumentException("Invalid recording sport=" + sport);
    }
    String planJson = null;
    if (plan != null) {
      try {
        // The plan is written and read back so the stored JSON has the mapper's form, and the
        // sport check uses the value as read back. A plan with sport "all" fits either sport.
        RecordingPlan selected = RecordingPlanMapper.readRoute(
            RecordingPlanMapper.writeRoute(plan));
        if (!selected.sport().equals("all") && !selected.sport().equals(sport)) {
          throw new IllegalArgumentException("Выберите маршрут для выбранного вида спорта");
        }
        planJson = RecordingPlanMapper.writeRoute(selected).toString();
      } catch (JSONException exception) {
        throw new IllegalArgumentException("Не удалось прочитать выбранный маршрут", exception);
      }
    }
    // Both the active-track check and the inserts run inside one transaction. A second start
    // cannot add another active track between the check and the insert, and a failed plan insert
    // rolls back the track row.
    SQLiteDatabase db = getWritableDatabase();
    db.beginTransaction();
    try {
      Track active = findActive();
      if (active != null) {
        throw new IllegalStateException("Unfinished track already exists id=" + active.id());
      }
      String id = UUID.randomUUID().toString();
      ContentValues values = new ContentValues();
      values.put("id", id);
      values.put("sport", sport);
      values.put("state", "recording");
      // elapsed, distance and payload take their column defaults of 0, 0 and an empty string.
      db.insertOrThrow("tracks", null, values);
      if (planJson != null) {
        ContentValues planValues = new ContentValues();
        planValues.put("track_id", id);
        planValues.put("route_json", planJson);
        db.insertOrThrow("track_plans", null, planValues);
      }
      db.setTransactionSuccessful();
      // Reads the new row back inside the still-open transaction, so the caller gets the stored
      // defaults.
      return findById(id);
    } finally {
      db.endTransaction();
    }
  }

  /**
   * Returns null when the track has no plan. A stored plan that no longer parses throws instead,
   * so it is not mistaken for no plan.
   */
  public RecordingPlan getPlan(String trackId) {
    JSONObject json = getPlanJson(trackId);
    if (json == null) return null;
    try {
      return RecordingPlanMapper.readRoute(json);
    } catch (JSONException exception) {
      throw new IllegalStateException(
          "Cannot read stored recording plan track=" + trackId, exception);
    }
  }

  public JSONObject getPlanJson(String trackId) {
    // The join returns nothing for a plan whose track row is gone.
    try (Cursor cursor = getReadableDatabase().rawQuery(
        "SELECT p.route_json FROM track_plans p "
            + "JOIN tracks t ON t.id=p.track_id WHERE p.track_id=?",
        new String[] { trackId })) {
      if (!cursor.moveToFirst()) return null;
      String routeJson = cursor.getString(0);
      try {
        return new JSONObject(routeJson);
      } catch (JSONException exception) {
        throw new IllegalStateException(
            "Stored plan JSON invalid account=" + accountId
                + " track=" + trackId + " route=" + routeJson, exception);
      }
    }
  }

  /**
   * Moves only between the three active states; queued, uploaded or discarded rows are left
   * unchanged without error. MAX keeps both metrics from going down. Example: stored elapsed 5000
   * with a call passing 4000 keeps 5000.
   */
  public void update(Track track, String state, long elapsed, double distance) {
    if (!"recording".equals(state) && !"paused".equals(state) && !"ready".equals(state)) {
      throw new IllegalArgumentException("Invalid recording state=" + state);
    }
    validateMetrics(elapsed, distance);
    getWritableDatabase().execSQL(
      "UPDATE tracks SET state=?,elapsed=MAX(elapsed,?),"
        + "distance=MAX(distance,?) WHERE id=? AND state IN ('recording','paused','ready')",
      new Object[] { state, elapsed, distance, track.id() });
  }

  /**
   * Requires a track still in the recording state. The optional point and the metric update commit
   * together or not at all.
   */
  public void checkpoint(
    Track track,
    long elapsed,
    double distance,
    Double latitude,
    Double longitude,
    int segment) {
    validateMetrics(elapsed, distance);
    SQLiteDatabase db = getWritableDatabase();
    db.beginTransaction();
    try {
      Track current = findById(track.id());
      if (current == null || !"recording".equals(current.state())) {
        throw new IllegalStateException("Track is not recording id=" + track.id());
      }
      // A point is stored only when both coordinates are present; otherwise only the metrics
      // advance.
      if (latitude != null && longitude != null) {
        addPoint(track.id(), latitude, longitude, elapsed, segment);
      }
      update(track, "recording", elapsed, distance);
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
    }
  }

  /**
   * Zero is allowed for both values. NaN, infinite or negative distance and negative elapsed are
   * rejected.
   */
  private void validateMetrics(long elapsed, double distance) {
    if (elapsed < 0
      || !Double.isFinite(distance)
      || distance < 0) {
      throw new IllegalArgumentException(
        "Invalid track metrics elapsed=" + elapsed + " distance=" + distance);
    }
  }

  /**
   * Returns one past the highest stored segment. Example: with no points MAX is null, so COALESCE
   * gives -1 and the result is 0; with a highest segment of 2 the result is 3.
   */
  public int findNextSegment(String id) {
    try (Cursor cursor = getReadableDatabase().rawQuery(
      "SELECT COALESCE(MAX(segment),-1)+1 FROM points WHERE track_id=?",
      new String[] { id })) {
      // An aggregate query always yields one row, so the result of moveToFirst is not needed.
      cursor.moveToFirst();
      return cursor.getInt(0);
    }
  }

  /**
   * Checks coordinate ranges and non-negative elapsed and segment, but not the track's state. A
   * duplicate (track, elapsed) keeps the first point stored.
   */
  public void addPoint(String id, double latitude, double longitude, long elapsed, int segment) {
    if (!Double.isFinite(latitude) || !Double.isFinite(longitude)
      || Math.abs(latitude) > 90
      || Math.abs(longitude) > 180
      || elapsed < 0
      || segment < 0) {
      throw new IllegalArgumentException(
        "Invalid GPS point track=" + id + " latitude=" + latitude
          + " longitude=" + longitude + " elapsed=" + elapsed
          + " segment=" + segment);
    }
    ContentValues values = new ContentValues();
    values.put("track_id", id);
    values.put("latitude", latitude);
    values.put("longitude", longitude);
    values.put("elapsed", elapsed);
    values.put("segment", segment);
    getWritableDatabase().insertWithOnConflict("points", null, values, SQLiteDatabase.CONFLICT_IGNORE);
  }

  /**
   * Each entry is [latitude, longitude, seconds, segment], ordered by time. Elapsed milliseconds
   * become fractional seconds, for example 1500 becomes 1.5.
   */
  public JSONArray getPoints(String id) throws Exception {
    JSONArray points = new JSONArray();
    try (Cursor cursor = getReadableDatabase().rawQuery(
      "SELECT latitude,longitude,elapsed,segment FROM points WHERE track_id=? ORDER BY elapsed",
      new String[] { id })) {
      while (cursor.moveToNext()) {
        JSONArray point = new JSONArray();
        point.put(cursor.getDouble(0));
        point.put(cursor.getDouble(1));
        point.put(cursor.getLong(2) / 1000.0);
        point.put(cursor.getInt(3));
        points.put(point);
      }
    }
    return points;
  }

  /**
   * Returns null when no intent has been requested for the track.
   */
  public TrackPrivacyIntent getPrivateIntent(String trackId) {
    try (Cursor cursor = getReadableDatabase().rawQuery(
      "SELECT intent_id,requested_at,acknowledged_at,entry_id "
        + "FROM track_privacy_intents WHERE track_id=?",
      new String[] { trackId })) {
      return cursor.moveToFirst()
        ? new TrackPrivacyIntent(
          trackId,
          cursor.getString(0),
          cursor.getLong(1),
          cursor.getLong(2),
          cursor.getString(3))
        : null;
    }
  }

  /**
   * An acknowledged_at of 0 means the intent still waits for the server. acknowledgePrivate stores
   * at least 1, so an acknowledged intent never reads as pending.
   */
  public boolean isPrivacyPending(String trackId) {
    TrackPrivacyIntent intent = getPrivateIntent(trackId);
    return intent != null && intent.acknowledgedAt() == 0;
  }

  public boolean isPrivacyAcknowledged(String trackId) {
    TrackPrivacyIntent intent = getPrivateIntent(trackId);
    return intent != null && intent.acknowledgedAt() > 0;
  }

  /**
   * Eligible only once a payload exists, no intent exists yet, and the track is queued, blocked or
   * uploaded.
   */
  public boolean canMakePrivate(String trackId) {
    Track track = findById(trackId);
    if (track == null
        || getPrivateIntent(trackId) != null
        || track.payload().isEmpty()) {
      return false;
    }
    if (!track.state().equals("queued")
        && !track.state().equals("upload_blocked")
        && !track.state().equals("uploaded")) {
      return false;
    }
    try {
      JSONObject payload = new JSONObject(track.payload());
      // A payload with no audience field gives an empty string here, so it counts as not yet
      // private.
      return trackId.equals(payload.optString("clientId"))
          && !payload.optString("audience").equals("private");
    } catch (JSONException exception) {
      // An unparsable payload is logged and treated as not eligible rather than thrown.
      Log.e(
          "VmesteRecording",
          "Cannot inspect pending audience account=" + accountId
              + " track=" + trackId
              + " payload=" + track.payload(),
          exception);
      return false;
    }
  }

  /**
   * Returns false and commits nothing new when an intent already exists, so repeated requests are
   * harmless. Otherwise it returns true after recording the intent.
   */
  public boolean requestPrivate(String trackId) {
    SQLiteDatabase db = getWritableDatabase();
    db.beginTransaction();
    try {
      if (getPrivateIntent(trackId) != null) {
        db.setTransactionSuccessful();
        return false;
      }
      if (!canMakePrivate(trackId)) {
        throw new IllegalStateException(
            "Cannot narrow pending activity account=" + accountId
                + " track=" + trackId);
      }
      ContentValues intent = new ContentValues();
      intent.put("track_id", trackId);
      intent.put("intent_id", UUID.randomUUID().toString());
      intent.put("requested_at", System.currentTimeMillis());
      // Inserts the intent, then puts the track back in the queue and due at once, even if it was
      // already uploaded, and drops any rejection proof, all in one transaction.
      db.insertOrThrow("track_privacy_intents", null, intent);
      ContentValues track = new ContentValues();
      track.put("state", "queued");
      track.put("next_attempt_at", 0);
      track.put("last_error", "");
      db.update("tracks", track, "id=?", new String[] { trackId });
      db.delete(
          "track_upload_rejections", "track_id=?", new String[] { trackId });
      db.setTransactionSuccessful();
      return true;
    } finally {
      db.endTransaction();
    }
  }

  /**
   * Matching on both ids means an acknowledgement for a different intent updates nothing and
   * throws. Example: an acknowledgedAt of 0 is stored as 1.
   */
  public void acknowledgePrivate(
      TrackPrivacyIntent intent, String entryId, long acknowledgedAt) {
    ContentValues values = new ContentValues();
    values.put("acknowledged_at", Math.max(1, acknowledgedAt));
    values.put("entry_id", entryId);
    int updated = getWritableDatabase().update(
        "track_privacy_intents", values,
        "track_id=? AND intent_id=?",
        new String[] { intent.trackId(), intent.intentId() });
    if (updated != 1) {
      throw new IllegalStateException(
          "Privacy acknowledgement has no matching intent account="
              + accountId + " track=" + intent.trackId()
              + " intent=" + intent.intentId());
    }
  }

  /**
   * True only while the row still holds this task's payload and attempt, is queued and has a
   * lease. The lease is not compared with the current time here.
   */
  public boolean isCurrentUpload(UploadTask task) {
    try (Cursor cursor = getReadableDatabase().rawQuery(
        "SELECT 1 FROM tracks WHERE id=? AND payload=? AND attempts=? "
            + "AND state='queued' AND lease_until>0",
        new String[] {
            task.trackId(), task.payload(), Integer.toString(task.attempt())
        })) {
      return cursor.moveToFirst();
    }
  }

  /**
   * The payload must name this track as its clientId.
   */
  public void queue(Track track, JSONObject payload) {
    if (!track.id().equals(payload.optString("clientId"))) {
      throw new IllegalArgumentException(
        "Upload clientId must equal track id=" + track.id());
    }
    SQLiteDatabase db = getWritableDatabase();
    db.beginTransaction();
    try {
      Track current = findById(track.id());
      // A track still recording must be paused or finished before it can be queued.
      if (current == null || "recording".equals(current.state())) {
        throw new IllegalStateException("Pause track before queueing id=" + track.id());
      }
      // Once a payload is stored it cannot change. Queuing the same serialized payload again is a
      // no-op, and a different one throws.
      if (!current.payload().isEmpty()) {
        if (!current.payload().equals(payload.toString())) {
          throw new IllegalStateException("Queued payload is immutable track=" + track.id());
        }
        db.setTransactionSuccessful();
        return;
      }
      // With no payload yet, only paused or ready tracks can be queued. A discarded track, for
      // example, throws here.
      if (!"paused".equals(current.state()) && !"ready".equals(current.state())) {
        throw new IllegalStateException("Cannot queue track state=" + current.state());
      }
      ContentValues values = new ContentValues();
      values.put("state", "queued");
      values.put("payload", payload.toString());
      db.update("tracks", values, "id=?", new String[] { track.id() });
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
    }
  }

  /**
   * Picks the oldest queued row that is due and whose lease is unset or expired. It returns null
   * when there is none, and nothing is written in that case.
   */
  public UploadTask claimNextUpload(long now) {
    SQLiteDatabase db = getWritableDatabase();
    db.beginTransaction();
    try {
      UploadTask task;
      try (Cursor cursor = db.rawQuery(
        "SELECT id,payload,attempts FROM tracks WHERE state='queued' AND "
          + "next_attempt_at<=? AND lease_until<=? ORDER BY rowid LIMIT 1",
        new String[] { Long.toString(now), Long.toString(now) })) {
        if (!cursor.moveToFirst()) return null;
        // The attempt number is the stored count plus one. Example: a row with attempts 0 yields
        // attempt 1, and 1 is written back.
        task = new UploadTask(
          cursor.getString(0),
          cursor.getString(1),
          cursor.getInt(2) + 1);
        // Lease the track for two minutes while the upload runs.
        ContentValues values = new ContentValues();
        values.put("lease_until", now + AppConfig.Upload.LEASE_MILLIS);
        // Storing the new count makes it part of the match key. A worker holding attempt 1 can no
        // longer update the row once another claim has written 2.
        values.put("attempts", task.attempt());
        db.update("tracks", values, "id=?", new String[] { task.trackId() });
        db.setTransactionSuccessful();
      }
      return task;
    } finally {
      db.endTransaction();
    }
  }

  /**
   * Builds the task from whatever payload and attempt count the row holds now, so it matches any
   * current lease. A row that is not queued is left as is.
   */
  public void markUploadSucceeded(String id, String remoteId) {
    SQLiteDatabase db = getWritableDatabase();
    db.beginTransaction();
    try (Cursor cursor = db.rawQuery(
      "SELECT payload,attempts FROM tracks WHERE id=? AND state='queued'",
      new String[] { id })) {
      if (cursor.moveToFirst()) {
        markUploadSucceeded(
          new UploadTask(id, cursor.getString(0), cursor.getInt(1)),
          remoteId);
      }
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
    }
  }

  /**
   * Returns true only when the row matched and became uploaded. If a privacy intent is pending,
   * the row stays queued and due at once, and the result is false.
   */
  public boolean markUploadSucceeded(UploadTask task, String remoteId) {
    SQLiteDatabase db = getWritableDatabase();
    db.beginTransaction();
    try {
      boolean privatePending =
          isPrivacyPending(task.trackId());
      ContentValues values = new ContentValues();
      values.put(
          "state", privatePending ? "queued" : "uploaded");
      values.put("remote_id", remoteId);
      values.put("lease_until", 0);
      values.put("next_attempt_at", 0);
      values.put("last_error", "");
      int updated = db.update("tracks", values,
              "id=? AND state='queued' AND payload=? AND attempts=?",
              new String[] {
                task.trackId(),
                task.payload(),
                Integer.toString(task.attempt())
              });
      // Rejection proof is cleared only when this task still owned the row.
      if (updated == 1) {
        db.delete("track_upload_rejections", "track_id=?",
            new String[] { task.trackId() });
      }
      db.setTransactionSuccessful();
      return updated == 1 && !privatePending;
    } finally {
      db.endTransaction();
    }
  }

  public void markUploadFailed(
      UploadTask task, String error, boolean retryable, long now) {
    markUploadFailed(task, error, retryable, now, false);
  }

  /**
   * The privacy flag stops a pending intent from forcing an immediate requeue, so a failing
   * privacy step backs off or blocks like any other failure.
   */
  public void markPrivacyFailed(
      UploadTask task, String error, boolean retryable, long now) {
    markUploadFailed(task, error, retryable, now, true);
  }

  private void markUploadFailed(
      UploadTask task, String error, boolean retryable, long now,
      boolean privacyFailure) {
    SQLiteDatabase db = getWritableDatabase();
    db.beginTransaction();
    try {
      // With a pending intent and an ordinary upload failure, the track is requeued at once so the
      // narrowed payload is sent.
      boolean requeueForPrivacy = isPrivacyPending(task.trackId())
          && !privacyFailure;
      ContentValues values = new ContentValues();
      // A non-retryable failure blocks the track unless a privacy requeue applies.
      values.put(
        "state", retryable || requeueForPrivacy
              ? "queued" : "upload_blocked");
      values.put("lease_until", 0);
      // Exponential backoff starting at 30 seconds, capped at six hours.
      long delay = Math.min(
        AppConfig.Upload.MAX_BACKOFF_MILLIS,
        AppConfig.Upload.BACKOFF_MILLIS * (1L << Math.min(task.attempt() - 1, 10)));
      // A track requeued for privacy is due at once. Otherwise the delay doubles from 30 000 ms:
      // attempt 2 waits 60 000 ms, attempt 10 waits 15 360 000 ms, and from attempt 11 the 30 720
      // 000 ms result is capped at 21 600 000 ms.
      values.put("next_attempt_at", requeueForPrivacy ? 0 : now + delay);
      values.put("last_error", error);
      int updated = db.update("tracks", values,
              "id=? AND state='queued' AND payload=? AND attempts=?",
              new String[] {
                task.trackId(),
                task.payload(),
                Integer.toString(task.attempt())
              });
      if (updated == 1) {
        db.delete("track_upload_rejections", "track_id=?",
            new String[] { task.trackId() });
      }
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
    }
  }

  /**
   * Clears only the lease. The attempt count and due time stay as they are, so the row can be
   * claimed again at once and the next claim counts a new attempt.
   */
  public void releaseUpload(UploadTask task) {
    ContentValues values = new ContentValues();
    values.put("lease_until", 0);
    getWritableDatabase().update("tracks", values,
            "id=? AND state='queued' AND payload=? AND attempts=?",
            new String[] {
              task.trackId(),
              task.payload(),
              Integer.toString(task.attempt())
            });
  }

  /**
   * Blocks the track without touching its due time, unless a privacy intent is pending. In that
   * case the track stays queued and due at once.
   */
  public void markPlanRejected(
      UploadTask task, String error, RecordingPlanRejection rejection,
      long receivedAt) {
    SQLiteDatabase db = getWritableDatabase();
    db.beginTransaction();
    try {
      boolean requeueForPrivacy = isPrivacyPending(task.trackId());
      ContentValues values = new ContentValues();
      values.put("state",
          requeueForPrivacy ? "queued" : "upload_blocked");
      values.put("lease_until", 0);
      values.put("last_error", error);
      if (requeueForPrivacy) {
        values.put("next_attempt_at", 0);
      }
      int updated = db.update("tracks", values,
              "id=? AND state='queued' AND payload=? AND attempts=?",
              new String[] {
                task.trackId(),
                task.payload(),
                Integer.toString(task.attempt())
              });
      // Proof is written only when this task still owned the row. REPLACE keeps only the latest
      // code, and a failed insert throws and rolls back the state change as well.
      if (updated == 1) {
        ContentValues proof = new ContentValues();
        proof.put("track_id", task.trackId());
        proof.put("code", rejection.getCode());
        proof.put("received_at", receivedAt);
        if (db.insertWithOnConflict("track_upload_rejections",
            null, proof, SQLiteDatabase.CONFLICT_REPLACE) == -1) {
          throw new IllegalStateException(
              "Cannot store route rejection proof track="
                  + task.trackId() + " code=" + rejection.getCode());
        }
      }
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
    }
  }

  /**
   * True only for a blocked, unleased track whose stored rejection code is one of the two
   * route-plan codes.
   */
  public boolean canDetachRejectedPlan(String trackId) {
    try (Cursor cursor = getReadableDatabase().rawQuery(
        "SELECT 1 FROM tracks t JOIN track_upload_rejections r "
            + "ON r.track_id=t.id WHERE t.id=? "
            + "AND t.state='upload_blocked' AND t.lease_until=0 "
            + "AND r.code IN (?,?) LIMIT 1",
        new String[] {
            trackId,
            RecordingPlanRejection.ROUTE_UNAVAILABLE.getCode(),
            RecordingPlanRejection.ROUTE_VERSION_CHANGED.getCode()
        })) {
      return cursor.moveToFirst();
    }
  }

  /**
   * Strips the route reference from the frozen payload and requeues the track from a fresh start.
   * All of it rolls back if any check or the JSON parse fails.
   */
  public void detachRejectedPlan(String trackId) {
    SQLiteDatabase db = getWritableDatabase();
    db.beginTransaction();
    try {
      if (!canDetachRejectedPlan(trackId)) {
        throw new IllegalStateException(
            "Plan detach requires a confirmed route rejection track=" + trackId);
      }
      Track track = findById(trackId);
      if (track == null) {
        throw new IllegalStateException(
            "Rejected recording is missing track=" + trackId);
      }
      JSONObject payload = new JSONObject(track.payload());
      JSONObject details = payload.optJSONObject("details");
      if (details == null
          || !details.has("routeId")
          || !trackId.equals(payload.optString("clientId"))) {
        throw new IllegalStateException(
            "Rejected payload has no detachable plan track=" + trackId);
      }
      // Removing a key that is absent does nothing, so a payload without routeVersion is fine.
      details.remove("routeId");
      details.remove("routeVersion");
      ContentValues values = new ContentValues();
      values.put("payload", payload.toString());
      values.put("state", "queued");
      // Resetting attempts restarts the backoff from its base delay for the changed payload.
      values.put("attempts", 0);
      values.put("next_attempt_at", 0);
      values.put("lease_until", 0);
      values.put("last_error", "");
      db.update("tracks", values,
          "id=? AND state='upload_blocked'",
          new String[] { trackId });
      db.delete("track_upload_rejections", "track_id=?",
          new String[] { trackId });
      db.setTransactionSuccessful();
    } catch (JSONException exception) {
      throw new IllegalStateException(
          "Cannot detach rejected recording plan account="
              + accountId + " track=" + trackId, exception);
    } finally {
      db.endTransaction();
    }
  }

  /**
   * Makes every unleased queued or blocked track due now and drops its rejection proof.
   * canDetachRejectedPlan then returns false for those tracks. Rows whose lease is still running
   * are skipped.
   */
  public void retryPendingUploads() {
    getWritableDatabase().execSQL(
        "DELETE FROM track_upload_rejections WHERE track_id IN "
            + "(SELECT id FROM tracks WHERE state IN ('queued','upload_blocked') "
            + "AND lease_until<=?)",
        new Object[] { System.currentTimeMillis() });
    getWritableDatabase().execSQL(
        "UPDATE tracks SET state='queued',next_attempt_at=0 "
            + "WHERE state IN ('queued','upload_blocked') AND lease_until<=?",
        new Object[] { System.currentTimeMillis() });
  }

  /**
   * Ignores due time and lease, so this is true even when no queued track can be claimed yet.
   */
  public boolean hasQueuedUploads() {
    try (Cursor cursor = getReadableDatabase().rawQuery(
      "SELECT 1 FROM tracks WHERE state='queued' LIMIT 1", null)) {
      return cursor.moveToFirst();
    }
  }

  /**
   * Returns an empty string when the track does not exist.
   */
  public String getUploadError(String id) {
    try (Cursor cursor = getReadableDatabase().rawQuery(
      "SELECT last_error FROM tracks WHERE id=?", new String[] { id })) {
      return cursor.moveToFirst() ? cursor.getString(0) : "";
    }
  }

  /**
   * Marks the current queued row uploaded with an empty remote id, and does nothing for a track in
   * any other state.
   */
  public void complete(Track track) {
    markUploadSucceeded(track.id(), "");
  }

  /**
   * Refuses while a privacy intent awaits acknowledgement. Only paused, ready or blocked tracks
   * change; others stay as they are without error.
   */
  public void discard(Track track) {
    if (isPrivacyPending(track.id())) {
      throw new IllegalStateException(
          "Cannot discard unacknowledged activity privacy account="
              + accountId + " track=" + track.id());
    }
    ContentValues values = new ContentValues();
    values.put("state", "discarded");
    getWritableDatabase().update("tracks", values,
      "id=? AND state IN ('paused','ready','upload_blocked')",
      new String[] { track.id() });
  }

  /**
   * Snapshot of a claimed row. All three values must still match the row for the result methods to
   * change it.
   */
  public record UploadTask(String trackId, String payload, int attempt) {
  }

  /**
   * payload is empty until queue stores the frozen upload JSON.
   */
  public record Track(String id, String sport, String state, long elapsedMillis,
      double distanceMeters, String payload) {
  }
}
