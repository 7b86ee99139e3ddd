package ru.valvafen.app;

import android.app.AlertDialog;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import java.util.Locale;
import org.json.JSONObject;
import ru.valvafen.app.data.ApiClient;
import ru.valvafen.app.data.CityCatalog;
import ru.valvafen.app.diagnostics.Log;
import ru.valvafen.app.recording.RecordingMetrics;
import ru.valvafen.app.recording.RecordingTelemetry;
import ru.valvafen.app.recording.RecordingTelemetryStore;
import ru.valvafen.app.recording.TrackStore;
import ru.valvafen.app.recording.TrackUploadJobService;
import ru.valvafen.app.ui.GeographicMapView;
import ru.valvafen.app.ui.Ui;

public final class MainActivity extends AppCompatActivity {

    private Ui ui;

    private TrackStore tracks;

    private LinearLayout content;

    private String selected = "activities";

    private String cityId = "554234";

    private final Handler handler = new Handler(Looper.getMainLooper());

    // Recorder views updated in place by refreshRecordingStats.
    private GeographicMapView recordingMap;

    private TextView distanceLabel, durationLabel, averageLabel, currentLabel, gpsLabel;

    // True while the recorder screen is displayed.
    private boolean recorderVisible;
    private String renderedTrackState = "";
    // Signature of the pending uploads last rendered; a change forces a full rebuild.
    private String renderedPendingSignature = "";

    private ApiClient api;

    private CityCatalog cities;

    private void renderRecorder() {
        selected = "record";
        rememberScreen("record", this::renderRecorder);
        page("Тренировка", true);
        recorderVisible = true;
        LinearLayout state = ui.card();
        content.addView(state);
        // Tracks waiting for upload are listed above the rest of the recorder.
        TrackStore.Track active = tracks.findActive(); renderedTrackState = active == null ? "" : active.state(); java.util.List<TrackStore.Track> pending = tracks.listPendingUploads(); renderedPendingSignature = getPendingSignature(pending); if (!pending.isEmpty()) {
            state.addView(ui.text("Ожидают отправки: " + pending.size(), 14, Ui.MUTED, false));
            // Note when the first pending track has a recorded upload error.
            String tail = tracks.getUploadError(pending.get(0).id());
            if (tail != null && !tail.isEmpty()) {
                state.addView(ui.text("Тренировка сохранена. Отправка пока не завершена.", 13, Ui.MUTED, false));
            }
            state.addView(ui.button("Повторить отправку", -1,
                    () -> uploadTrack(pending.get(0))));
            for (TrackStore.Track waiting : pending) {
                state.addView(ui.text(getLocalTrackTitle(waiting), 16, Ui.INK, true));
                // A pending privacy request is shown instead of an acknowledged one, so the two
                // labels never appear together.
                if (tracks.isPrivacyPending(waiting.id())) {
                    state.addView(ui.text("Применяем «Только я»…", 14, Ui.MUTED, false));
                } else if (tracks.isPrivacyAcknowledged(waiting.id())) {
                    state.addView(ui.text("Только я", 14, Ui.INK, true));
                }
                if (tracks.canMakePrivate(waiting.id())) {
                    state.addView(ui.button("Сделать «Только я»", -1, () ->
                        new AlertDialog.Builder(this)
                            .setTitle("Оставить тренировку только себе?")
                            .setMessage("Отправим изменение доступа при подключении. Сообщества перестанут видеть тренировку после подтверждения сервера.")
                            .setNegativeButton("Отмена", null)
                            .setPositiveButton("Только я", (d, w) -> {
                                try {
                                    tracks.requestPrivate(waiting.id());
                    // The job is scheduled before the redraw so the new privacy or plan state is
                    // sent when a connection is available. If the store call throws, neither runs.
                    TrackUploadJobService.schedule(this); renderRecorder();
                                } catch (Exception e) {
                                    Log.e("Vmeste", "Cannot request private activity track=" + waiting.id(), e);
                                    toast("Изменение не сохранено. Повторите.");
                                }
                            }).show()));
                }
                if (tracks.canDetachRejectedPlan(waiting.id())) {
                    state.addView(ui.text("План изменён или стал недоступен. Сама тренировка сохранена.", 14, Ui.MUTED, false));
                    state.addView(ui.button("Отправить тренировку без плана", -1, () ->
                        new AlertDialog.Builder(this)
                            .setTitle("Отвязать план?")
                            .setMessage("Запись GPS и её настройки сохранятся. Тренировка будет отправлена без ссылки на план.")
                            .setNegativeButton("Отмена", null)
                            .setPositiveButton("Отправить", (d, w) -> {
                                try {
                                    tracks.detachRejectedPlan(waiting.id());
                    TrackUploadJobService.schedule(this); renderRecorder();
                                } catch (Exception e) {
                                    Log.e("Vmeste", "Cannot detach rejected plan track=" + waiting.id(), e);
                                    toast("Не удалось изменить отправку. Тренировка сохранена.");
                                }
                            }).show()));
                }
            }
        }
        if (active == null) {
            String startLabel = ru.valvafen.app.data.Measurements.getSystem() == ru.valvafen.app.data.MeasurementSystem.IMPERIAL
                ? "Твоя следующая миля" : "Твой следующий километр";
            state.addView(ui.text(startLabel, 24, Ui.INK, true));
            CityCatalog.City city = cities.findById(cityId);
            GeographicMapView startMap = new GeographicMapView(this);
            // With an unknown city id, the map keeps its own default centre.
            if (city != null) startMap.setCenter(city.latitude(), city.longitude());
            state.addView(startMap, new LinearLayout.LayoutParams(-1, ui.dp(150)));
            state.addView(ui.text("Положение появится после начала записи", 13, Ui.MUTED, false));
            Spinner sport = spinner(state, "Вид спорта", new String[]{"Бег", "Велосипед"});
            // Plan picker; follows the sport chosen in the spinner.
            ru.valvafen.app.ui.RecorderPlanView planView =
                new ru.valvafen.app.ui.RecorderPlanView(this, ui, api, null, () -> {});
            state.addView(planView);
            sport.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Position 0 is "run" and any other position is "ride". This must match the
                    // spinner order above and the mapping used for the START command.
                    planView.setSport(position == 0 ? "run" : "ride");
                }
                @Override public void onNothingSelected(AdapterView<?> parent) {}
            });
            state.addView(ui.button("Начать", Ui.ORANGE, () -> {
                // The plan check comes before prepareGps, so an unusable plan stops the start
                // without any GPS preparation. A false result from prepareGps also sends nothing.
                if (!planView.canStart()) { toast("Выберите подходящий маршрут или уберите его"); return; }
                if (!prepareGps()) return;
                // The chosen plan goes along as a START extra.
                sendRecording("START", sport.getSelectedItemPosition() == 0 ? "run" : "ride", planView.getStartPlanExtra());
                // The screen is redrawn after a delay rather than at once, and the track state is
                // read again at that point.
                handler.postDelayed(this::renderRecorder, 500);
            }));
            return;
        }
        // Any sport other than "ride" is labelled as running.
        String sport = active.sport().equals("ride") ? "Велосипед" : "Бег";
        state.addView(ui.text(sport, 14, Ui.MUTED, false));
        distanceLabel = ui.text(
            ru.valvafen.app.data.Measurements.formatDistanceValue(active.distanceMeters(), 2),
            64, Ui.INK, true);
        state.addView(distanceLabel);
        state.addView(ui.text(ru.valvafen.app.data.Measurements.getDistanceUnitName(), 15, Ui.MUTED, false));
        durationLabel = ui.text(formatDuration(active.elapsedMillis()), 32, Ui.INK, true);
        state.addView(durationLabel);
        averageLabel = ui.text("", 18, Ui.INK, true);
        currentLabel = ui.text("", 18, Ui.INK, false);
        gpsLabel = ui.text("", 14, Ui.MUTED, false);
        state.addView(averageLabel); state.addView(currentLabel); state.addView(gpsLabel);
        updateRecordingMetrics(active);
        // Show any plan attached to this recording.
        JSONObject currentPlan = tracks.getPlanJson(active.id());
        if (currentPlan != null) {
            state.addView(new ru.valvafen.app.ui.RecorderPlanView(this, ui, api, currentPlan, () -> {}));
            state.addView(ui.text("Как получилось", 14, Ui.MUTED, true));
        }
        GeographicMapView live = new GeographicMapView(this);
        // The map is kept so that refreshRecordingStats can add points without rebuilding the
        // screen.
        recordingMap = live;
        CityCatalog.City city = cities.findById(cityId);
        if (city != null) live.setCenter(city.latitude(), city.longitude());
        // Pre-load the points already stored for this track.
        try { live.setPoints(tracks.getPoints(active.id())); }
        catch (Exception e) { Log.e("Vmeste", "Cannot read track=" + active.id(), e); }
        state.addView(live, new LinearLayout.LayoutParams(-1, ui.dp(150)));
        switch (active.state()) {
            case "recording":
                state.addView(ui.button("Пауза", Ui.BLUE, () -> {
                    sendRecording("PAUSE", active.sport());
                    handler.postDelayed(this::renderRecorder, 400);
                }));
                state.addView(ui.button("Завершить", -1, () -> new AlertDialog.Builder(this)
                    .setTitle("Завершить тренировку?")
                    .setMessage("Запись остановится. Затем можно проверить и сохранить тренировку.")
                    .setNegativeButton("Продолжить запись", null)
                    .setPositiveButton("Завершить", (d, w) -> {
                        sendRecording("STOP", active.sport());
                        handler.postDelayed(this::renderRecorder, 400);
                    }).show()));
                break;
            case "paused":
                state.addView(ui.text("На паузе", 16, Ui.MUTED, false));
                state.addView(ui.button("Продолжить", Ui.ORANGE, () -> {
                    if (prepareGps()) {
                        sendRecording("RESUME", active.sport());
                        handler.postDelayed(this::renderRecorder, 400);
                    }
                }));
                state.addView(ui.button("Сохранить тренировку", Ui.BLUE, () -> showPublishTrack(active)));
                break;
            // Covers "queued" and any state not listed above. The state is checked again when the
            // button is pressed, using the track captured at render.
            default:
                // Queued tracks retry the upload; any other state goes through the save dialog.
                state.addView(ui.button(active.state().equals("queued") ? "Повторить отправку"
                                : "Сохранить тренировку",
                        Ui.BLUE, () -> {
                            if (active.state().equals("queued")) {
                                uploadTrack(active);
                            } else {
                                showPublishTrack(active);
                            }
                        }));
        }
        // Deletion is offered in every state except "recording", so a running recording must be
        // paused or stopped first.
        if (!active.state().equals("recording")) {
            state.addView(ui.button("Удалить тренировку", -1, () -> new AlertDialog.Builder(this)
                .setMessage("Удалить запись с телефона?")
                .setNegativeButton("Отмена", null)
                .setPositiveButton("Удалить", (d, w) -> {
                    // The screen is rebuilt right after the track is discarded, so it falls back
                    // to the start screen or the next active track.
                    tracks.discard(active);
                    renderRecorder();
                }).show()));
        }
    }
    /** Updates the recorder's stats and map in place; rebuilds the screen only when the pending set
     * or the active track's state changed. */
    private void refreshRecordingStats() {
        // Does nothing until the track store exists and while the recorder is not on screen.
        if (!recorderVisible || tracks == null) return;
        TrackStore.Track active = tracks.findActive();
        java.util.List<TrackStore.Track> pending = tracks.listPendingUploads();
        String sig = getPendingSignature(pending);
        // The pending list is checked before the track state, and both cases return after a
        // rebuild, because renderRecorder replaces the labels and map that the in-place update
        // below would write to.
        if (!sig.equals(renderedPendingSignature)) {
            renderRecorder();
            return;
        }
        if (active != null && !active.state().equals(renderedTrackState)) {
            renderRecorder();
            return;
        }
        // Returns with no update when no track is active or the labels were never built, which is
        // the case on the start screen.
        if (active == null || distanceLabel == null || durationLabel == null) return;
        distanceLabel.setText(ru.valvafen.app.data.Measurements.formatDistanceValue(active.distanceMeters(), 2));
        durationLabel.setText(formatDuration(active.elapsedMillis()));
        updateRecordingMetrics(active);
        try {
            // The second argument is true only while the map still holds no points, so it is set
            // for the first batch only.
            recordingMap.setPoints(tracks.getPoints(active.id()),
                    recordingMap.getPoints().length() == 0);
        } catch (Exception e) { Log.e("Vmeste", "Cannot refresh GPS track=" + active.id(), e); }
    }

    private String formatDuration(long ms) {
        // Hours are not wrapped, so 3,725,000 ms gives "01:02:05" and runs past 99 hours widen to
        // three digits. Locale.ROOT keeps the digits ASCII whatever the device locale.
        return String.format(Locale.ROOT, "%02d:%02d:%02d", ms / 3_600_000, ms / 60_000 % 60, ms / 1_000 % 60);
    }


    private void updateRecordingMetrics(TrackStore.Track active) {
        // Telemetry is looked up per user id and per track, through a new store instance on every
        // call.
        RecordingTelemetry telemetry = new RecordingTelemetryStore(this, api.getUserId()).find(active.id());
        long elapsedNanos = android.os.SystemClock.elapsedRealtimeNanos();
        // Only the "recording" state counts as receiving, so paused and finished tracks are
        // formatted as having no live signal.
        boolean receiving = active.state().equals("recording");
        averageLabel.setText(RecordingMetrics.formatAverage(active.sport(), active.elapsedMillis(), active.distanceMeters()));
        currentLabel.setText(RecordingMetrics.formatCurrent(active.sport(), telemetry, elapsedNanos, receiving));
        gpsLabel.setText(RecordingMetrics.formatSignal(telemetry, elapsedNanos, receiving));
    }
}
