/*
 * Keeps a list of uploaded media ids for a form and lets the user add photos or one video at a
 * time, or drop the last attachment. Each add button records the MIME type the host should read
 * through getPendingMimeType, then runs the caller's chooseMedia; the host passes the picked Uri
 * to add. Photos upload in one call; a video uploads under a random client id that
 * collectUploadDraft can save and restoreUploadDraft can bring back, so it can be resumed. One
 * uploading flag blocks new additions while any upload runs, and redraw rebuilds the gallery and
 * status after each change.
 */
package ru.valvafen.app.ui;

import android.app.Activity;
import android.graphics.Color;
import android.net.Uri;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.valvafen.app.data.ApiClient;

public final class ImageAttachmentsView extends LinearLayout {
    private final Activity activity;
    private final Ui ui;
    private final ApiClient api;
    /**
     * When the caller passes an array, that same array is kept and changed in place, so the caller
     * sees every addition and removal through it.
     */
    private final JSONArray ids;
    private final Runnable changed;
    private final int maximumAttachments;
    private TextView status;
    private LinearLayout gallery;
    private boolean uploading;
    private String pendingMimeType = "image/*";
    /**
     * Set and cleared together with pendingVideoClientId; the id is passed to uploadVideo and
     * discardVideoUpload so later calls refer to the same upload.
     */
    private Uri pendingVideoUri;
    private String pendingVideoClientId;

    public ImageAttachmentsView(Activity activity, Ui ui, ApiClient api, JSONArray initialIds, Runnable chooseMedia, Runnable changed) {
        // Uses 8, the highest limit the full constructor accepts.
        this(activity, ui, api, initialIds, chooseMedia, changed, 8);
    }

    public ImageAttachmentsView(Activity activity, Ui ui, ApiClient api, JSONArray initialIds, Runnable chooseMedia, Runnable changed, int maximumAttachments) {
        super(activity);
        if (maximumAttachments < 1 || maximumAttachments > 8) {
            throw new IllegalArgumentException("Число фотографий должно быть от 1 до 8");
        }
        this.maximumAttachments = maximumAttachments;
        this.activity = activity;
        this.ui = ui;
        this.api = api;
        this.ids = initialIds == null ? new JSONArray() : initialIds;
        this.changed = changed;
        setOrientation(VERTICAL);
        status = ui.text("", 13, Ui.MUTED, false);
        addView(status);
        gallery = ui.column();
        addView(gallery);
        addView(ui.button("Добавить фото", Color.WHITE, () -> {
            pendingMimeType = "image/*";
            chooseMedia.run();
        }));
        // With a limit of one, only photos are offered, and add also turns away a picked video.
        if (maximumAttachments > 1) {
            addView(ui.button("Добавить видео", Color.WHITE, () -> {
                pendingMimeType = "video/*";
                chooseMedia.run();
            }));
        }
        // Draws any initial ids straight away.
        redraw();
    }

    public String getPendingMimeType() { return pendingMimeType; }

    public JSONObject collectUploadDraft() throws JSONException {
        JSONObject result = new JSONObject();
        // Without a pending video the draft is an empty object, which restoreUploadDraft ignores
        // because its uri is empty.
        if (pendingVideoUri != null && pendingVideoClientId != null) {
            result.put("uri", pendingVideoUri.toString());
            result.put("clientId", pendingVideoClientId);
        }
        return result;
    }

    public void restoreUploadDraft(JSONObject draft) {
        // The stored client id must have the shape of a UUID string
        if (draft == null || draft.optString("uri").isEmpty() || !draft.optString("clientId").matches("[a-fA-F0-9-]{36}")) return;
        pendingVideoUri = Uri.parse(draft.optString("uri"));
        pendingVideoClientId = draft.optString("clientId");
        // The status is set after redraw because redraw overwrites it with the attachment count.
        redraw();
        status.setText("Загрузка видео не завершена. Можно продолжить.");
    }

    public JSONArray getIds() { return ids; }
    public boolean isUploading() { return uploading; }

    public void reset() {
        redraw();
    }

    public void add(Uri uri) {
        // The limit message is also shown while an upload is running, even when the count is below
        // the limit.
        if (uploading || ids.length() >= maximumAttachments) {
            status.setText("Можно добавить файлов: " + maximumAttachments);
            return;
        }
        String mimeType = activity.getContentResolver().getType(uri);
        // A null MIME type is not a video, so the file goes to the photo upload.
        if (mimeType != null && mimeType.startsWith("video/")) {
            if (maximumAttachments == 1) {
                status.setText("Здесь можно выбрать только фотографию");
                return;
            }
            // Any earlier pending video is dropped before the new one replaces it; on the first
            // video the client id passed here is still null.
            api.discardVideoUpload(activity, pendingVideoClientId);
            pendingVideoUri = uri;
            pendingVideoClientId = UUID.randomUUID().toString();
            changed.run();
            uploadPendingVideo();
            return;
        }
        uploading = true;
        status.setText("Фото загружается…");
        api.uploadImage(activity, uri, new ApiClient.Callback() {
            public void complete(JSONObject value) {
                // The limit is checked only before the upload starts.
                ids.put(value.optString("id"));
                uploading = false;
                changed.run();
                redraw();
            }
            public void fail(String message) {
                uploading = false;
                status.setText(message);
            }
        });
    }

    private void uploadPendingVideo() {
        if (uploading || pendingVideoUri == null || pendingVideoClientId == null) return;
        uploading = true;
        redraw();
        status.setText("Готовим видео…");
        // Progress is a whole percentage, for example 512 of 2048 bytes gives 25%; Math.max keeps
        // a total of 0 from dividing by zero.
        api.uploadVideo(
            activity,
            pendingVideoUri,
            pendingVideoClientId,
            (sent, total) -> status.setText("Видео загружается: " + (100L * sent / Math.max(1L, total)) + "%"),
            new ApiClient.Callback() {
                public void complete(JSONObject value) {
                    ids.put(value.optString("id"));
                    pendingVideoUri = null;
                    pendingVideoClientId = null;
                    uploading = false;
                    changed.run();
                    redraw();
                    status.setText("Видео добавлено. Можно публиковать.");
                }
                // The pending video is kept, so redraw offers the resume and cancel buttons again.
                public void fail(String message) {
                    uploading = false;
                    redraw();
                    status.setText(message);
                }
            }
        );
    }

    private void redraw() {
        gallery.removeAllViews();
        status.setText(ids.length() == 0 ? "" : "Вложений: " + ids.length());
        // Resume and cancel are hidden while an upload runs so the same video is not sent twice at
        // once.
        if (pendingVideoUri != null && !uploading) {
            gallery.addView(ui.button("Продолжить загрузку видео", Ui.BLUE, this::uploadPendingVideo));
            gallery.addView(ui.button("Отменить загрузку видео", Color.WHITE, () -> {
                api.discardVideoUpload(activity, pendingVideoClientId);
                pendingVideoUri = null;
                pendingVideoClientId = null;
                changed.run();
                redraw();
            }));
        }
        if (ids.length() > 0) {
            gallery.addView(new MediaGalleryView(activity, ui, api, ids));
            gallery.addView(ui.button("Убрать последнее вложение", Color.WHITE, () -> {
                // Only the local list entry is removed; nothing is sent to the api.
                ids.remove(ids.length() - 1);
                changed.run();
                redraw();
            }));
        }
    }
}
