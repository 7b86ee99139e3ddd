/*
 * Shows one chat thread, direct or community, with a composer that can attach photos and, when the
 * linked entry is an active lost notice owned by the chat partner, add a sighting time and map
 * point. Once attached, a main-thread loop refetches history, the header and the linked entry, and
 * every reply is ignored unless isCurrent still holds. Composer state is mirrored into a
 * per-thread SharedPreferences draft, and its revision lets a send that finished while detached
 * clear the composer on the next attach. history holds messages by id, renderMessages rebuilds the
 * list from it, and receipts lets polls update read status in place.
 */
package ru.valvafen.app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.valvafen.app.auth.AuthSessionGuard;
import ru.valvafen.app.data.ApiClient;
import ru.valvafen.app.data.AppConfig;
import ru.valvafen.app.diagnostics.Log;

/**
 * Children top to bottom: identity row, an optional linked-publication button inserted at index 1,
 * the status line, the message scroll view taking all spare height through weight 1, and the
 * composer.
 */
public final class ChatThreadView extends LinearLayout {
    /**
     * Navigation and picker actions handed outward; close is called when the session has expired
     * and is also passed to the mute dialog.
     */
    public interface Host {
        void chooseImage(ImageAttachmentsView target);
        void openPerson(String userId, String name);
        void openEntry(String entryId);
        void close();
    }

    private final Activity activity;
    private final Ui ui;
    private final ApiClient api;
    private final String accountId;
    private final String target;
    private final String contextId;
    private final boolean group;
    private final double centerLatitude;
    private final double centerLongitude;
    private final Host host;
    /**
     * Session captured at construction; isCurrent compares against it, so replies that belong to
     * an earlier login are dropped.
     */
    private final ApiClient.Session owner;

    /**
     * Messages by id in insertion order; the display order comes from sorting in renderMessages,
     * not from this map.
     */
    private final Map<String, JSONObject> history = new LinkedHashMap<>();
    /**
     * Receipt labels from the last render, by message id, so a poll can update read status without
     * rebuilding bubbles; cleared on every render.
     */
    private final Map<String, TextView> receipts = new LinkedHashMap<>();
    private final LinearLayout identity;
    private final TextView status;
    private final ScrollView scroll;
    private final LinearLayout messages;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final EditText body;
    private final ImageAttachmentsView photos;
    private final CheckBox witnessMode;
    private final Button observedTime;
    private final Button location;
    private final Button send;
    /**
     * Sighting time as an ISO offset date-time string, empty when unset.
     */
    private String observedAt;
    /**
     * Random id of the last saved draft, compared with the stored acknowledgedRevision to learn
     * whether a sent draft is still the current one.
     */
    private String draftRevision;
    /**
     * Client id sent with the next message; it is kept while the payload stays the same, so a
     * retry carries the same id.
     */
    private String messageClientId;
    /**
     * JSON of the last payload sent with messageClientId, empty when no send is pending.
     */
    private String sendFingerprint;
    private boolean started, loading, sending, witnessActive, accessRevoked, olderAvailable, contextLoading;
    private boolean identityLoaded, identityLoading;
    /**
     * Oldest message id at the moment the server last reported no older page; see load.
     */
    private String exhaustedOldestId = "";
    /**
     * Chosen sighting point; both are null when none is set.
     */
    private Double latitude, longitude;
    private final Button attachmentAction;
    private final Button observationAction;
    private AlertDialog attachmentDialog;
    private AlertDialog observationDialog;
    /**
     * Attachment count seen at the previous change, used to notice when a photo has been added.
     */
    private int observedAttachmentCount;

    /**
     * Builds the whole layout and restores composer state from the draft; network work starts only
     * in onAttachedToWindow.
     */
    public ChatThreadView(Activity activity, Ui ui, ApiClient api, String target, String contextId,
                          boolean group, double centerLatitude, double centerLongitude, Host host) {
        super(activity);
        this.activity = activity;
        this.ui = ui;
        this.api = api;
        this.target = target;
        this.contextId = contextId;
        this.group = group;
        this.host = host;
        this.centerLatitude = centerLatitude;
        this.centerLongitude = centerLongitude;
        accountId = api.getUserId();
        owner = api.captureSession();
        // Without a stored draft, a fresh random revision and client id are made each time the
        // view is built.
        draftRevision = readDraft().getString("revision", UUID.randomUUID().toString());
        messageClientId = readDraft().getString("clientId", UUID.randomUUID().toString());
        sendFingerprint = readDraft().getString("sendFingerprint", "");

        setOrientation(VERTICAL);
        identity = ui.row();
        ui.separateRow(identity);
        identity.setPadding(ui.dp(16), ui.dp(4), ui.dp(16), ui.dp(4));
        addView(identity);
        status = ui.text("Загружаем переписку…", 13, Ui.MUTED, false);
        status.setPadding(ui.dp(16), 0, ui.dp(16), 0);
        addView(status);

        scroll = new ScrollView(activity);
        scroll.setFillViewport(true);
        messages = ui.column();
        scroll.addView(messages);
        addView(scroll, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));

        LinearLayout composer = ui.column();
        composer.setPadding(ui.dp(12), ui.dp(4), ui.dp(12), ui.dp(8));
        composer.setBackgroundColor(Ui.SURFACE);
        // The field gets its saved text before the watcher is added, so restoring it does not
        // trigger a save.
        body = ui.field("Сообщение", readDraft().getString("body", ""));
        body.setSingleLine(false);
        body.setMaxLines(3);
        body.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence text, int start, int count, int after) {}
            // Every keystroke rewrites the whole draft and gives it a new revision.
            @Override public void onTextChanged(CharSequence text, int start, int before, int count) { saveDraft(); }
            @Override public void afterTextChanged(Editable edited) {}
        });
        // A corrupt stored list is logged and replaced by an empty one.
        JSONArray restoredPhotos = new JSONArray();
        try {
            restoredPhotos = new JSONArray(readDraft().getString("mediaIds", "[]"));
        } catch (JSONException invalidDraft) {
            Log.e("VmesteChat", "Cannot restore attachments target=" + target, invalidDraft);
        }
        // Starting from the restored count keeps onAttachmentsChanged from treating restored
        // photos as a new addition.
        observedAttachmentCount = restoredPhotos.length();
        photos = new ImageAttachmentsView(activity, ui, api, restoredPhotos,
                () -> host.chooseImage(getPhotos()), this::onAttachmentsChanged);
        witnessMode = new CheckBox(activity);
        witnessMode.setText("Возможное совпадение · сообщить владельцу");
        witnessMode.setTextColor(Ui.INK);
        // Restored before the checked-change listener is set, so restoring neither saves nor
        // toggles the other controls.
        witnessMode.setChecked(readDraft().getBoolean("witness", false));
        // Stays hidden until refreshContext confirms an active sighting context.
        witnessMode.setVisibility(GONE);
        observedAt = readDraft().getString("observedAt", "");
        // The real click handler is set on the next line because a lambda passed here could not
        // read observedTime before it is assigned.
        observedTime = ui.button(observedAt.isEmpty() ? "Когда видели велосипед" : formatObservedAt(observedAt), Color.WHITE, () -> {});
        observedTime.setOnClickListener(v -> chooseObservedAt(observedAt, selectedTime -> {
            // The picker may finish after detach or after the search has closed, so the result is
            // applied only while both still hold.
            if (isCurrent() && witnessActive) {
                observedAt = selectedTime;
                observedTime.setText(formatObservedAt(selectedTime));
                saveDraft();
                refreshComposerActions();
            }
        }));
        observedTime.setVisibility(GONE);
        LinearLayout actions = ui.row();
        ui.separateRow(actions);
        attachmentAction = ui.button("Фото", Color.WHITE, this::showAttachmentDialog);
        actions.addView(attachmentAction, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        observationAction = ui.button("Наблюдение", Color.WHITE, this::showObservationDialog);
        observationAction.setVisibility(GONE);
        actions.addView(observationAction, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        location = ui.button("Место наблюдения", Color.WHITE, () -> chooseLocation(centerLatitude, centerLongitude));
        location.setVisibility(GONE);
        // Location and time show only when the box is checked and sighting is active; unchecking
        // also drops any chosen point.
        witnessMode.setOnCheckedChangeListener((ignored, checked) -> {
            location.setVisibility(checked && witnessActive ? VISIBLE : GONE);
            observedTime.setVisibility(checked && witnessActive ? VISIBLE : GONE);
            if (!checked) { latitude = null; longitude = null; location.setText("Место наблюдения"); }
            saveDraft();
            refreshComposerActions();
        });
        // An empty stored latitude means no point; the longitude falls back to zero if its key is
        // missing.
        String draftLatitude = readDraft().getString("latitude", "");
        if (!draftLatitude.isEmpty()) {
            latitude = Double.valueOf(draftLatitude);
            longitude = Double.valueOf(readDraft().getString("longitude", "0"));
            location.setText("Место выбрано ✓");
        }
        send = ui.button("Отправить", Ui.BLUE, this::sendMessage);
        composer.addView(actions);
        // At or above the large-text font scale, the field and the send button are stacked
        // full-width instead of sharing one row.
        boolean largeText = activity.getResources().getConfiguration().fontScale >= AppConfig.Accessibility.LARGE_TEXT_THRESHOLD;
        LinearLayout inputRow = largeText ? ui.column() : ui.row();
        ui.separateRow(inputRow);
        inputRow.addView(body, new LayoutParams(largeText ? LayoutParams.MATCH_PARENT : 0,
                LayoutParams.WRAP_CONTENT, largeText ? 0 : 1));
        inputRow.addView(send, new LayoutParams(largeText ? LayoutParams.MATCH_PARENT : LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT));
        composer.addView(inputRow);
        addView(composer);
        refreshComposerActions();
        // Inserted at index 1, just under the identity row and above the status line.
        if (!contextId.isEmpty()) {
            Button context = ui.button("Связанная публикация", Color.WHITE, () -> host.openEntry(contextId));
            addView(context, 1);
        }
    }

    /**
     * Both getters return the same attachments view.
     */
    public ImageAttachmentsView getPhotos() { return photos; }
    public ImageAttachmentsView getAttachments() { return photos; }

    /**
     * Loads the header: group threads read the entry, direct ones the user profile. identityLoaded
     * is set only on success, so the poll retries after a failure, and identityLoading keeps
     * requests from overlapping.
     */
    private void loadIdentity() {
        if (!isCurrent() || identityLoaded || identityLoading || accessRevoked) return;
        identityLoading = true;
        api.request("GET", group ? "/entries/" + target : "/users/" + target, null, new ApiClient.Callback() {
            @Override public void complete(JSONObject response) {
                identityLoading = false;
                if (!isCurrent()) return;
                identityLoaded = true;
                // Replaces any earlier header content.
                identity.removeAllViews();
                String title = response.optString(group ? "title" : "name");
                // Only direct chats show an avatar, at size 40.
                if (!group) identity.addView(new AvatarView(activity, ui, api, title,
                        response.optString("avatarMediaId"), 40));
                Button open = ui.button(title, Color.WHITE, () -> {
                    if (group) host.openEntry(target); else host.openPerson(target, title);
                });
                identity.addView(open, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
                // The bell opens mute settings for the community or the user and passes close so
                // that dialog can shut the chat.
                identity.addView(ui.icon("bell", "Уведомления чата", () ->
                        NotificationMuteDialog.show(activity, ui, api,
                        group ? "community" : "user", target, host::close)), new LayoutParams(ui.dp(48), ui.dp(48)));
            }

            @Override public void fail(ApiClient.ApiException error) {
                identityLoading = false;
                // An expired session signs out and closes the chat; other errors go to the status
                // line.
                if (isCurrent() && AuthSessionGuard.isExpiredSession(error)) {
                    api.clearSession(); host.close(); return;
                }
                fail(error.getMessage());
            }

            @Override public void fail(String message) {
                identityLoading = false;
                if (isCurrent()) status.setText(message);
            }
        });
    }

    /**
     * Moves the shared attachments view into a fresh dialog each time. It is detached first and
     * again on dismiss because a view can have only one parent, and the next dialog must be able
     * to add it.
     */
    private void showAttachmentDialog() {
        if (!isCurrent() || sending || accessRevoked) return;
        detachFromParent(photos);
        photos.setVisibility(VISIBLE);
        ScrollView picker = new ScrollView(activity);
        picker.setFillViewport(false);
        picker.setPadding(ui.dp(16), 0, ui.dp(16), 0);
        picker.addView(photos);
        attachmentDialog = new AlertDialog.Builder(activity).setTitle("Фото и видео")
                .setView(picker).setPositiveButton("Готово", null).create();
        attachmentDialog.setOnDismissListener(ignored -> detachFromParent(photos));
        attachmentDialog.show();
        // Высота панели — половина экрана, но не меньше 160 dp и не больше 360 dp.
        int screenHeight = getRootView().getHeight();
        picker.getLayoutParams().height = Math.min(ui.dp(360), Math.max(ui.dp(160), screenHeight / 2));
        picker.requestLayout();
    }

    /**
     * Builds the sighting panel from the same checkbox, time and location controls the view owns.
     * They are detached before and after for the single-parent reason, and the composer labels are
     * refreshed on close.
     */
    private void showObservationDialog() {
        if (!isCurrent() || !witnessActive || sending || accessRevoked) return;
        detachFromParent(witnessMode);
        detachFromParent(observedTime);
        detachFromParent(location);
        LinearLayout panel = ui.column();
        panel.setPadding(ui.dp(16), ui.dp(4), ui.dp(16), ui.dp(12));
        panel.addView(witnessMode);
        panel.addView(observedTime);
        panel.addView(location);
        observationDialog = new AlertDialog.Builder(activity).setTitle("Наблюдение")
                .setView(panel).setPositiveButton("Готово", null).create();
        observationDialog.setOnDismissListener(ignored -> {
            detachFromParent(witnessMode);
            detachFromParent(observedTime);
            detachFromParent(location);
            refreshComposerActions();
        });
        observationDialog.show();
    }

    /**
     * Removes a view from whatever ViewGroup holds it; does nothing when it has no parent.
     */
    private static void detachFromParent(View child) {
        ViewParent parent = child.getParent();
        if (parent instanceof ViewGroup) ((ViewGroup) parent).removeView(child);
    }

    /**
     * Called by the attachments view on any change. It saves the draft and closes the picker once
     * a photo has been added and nothing is uploading: going from 1 seen to 2 now closes the
     * dialog, while going from 2 to 1 keeps it open.
     */
    private void onAttachmentsChanged() {
        if (!isCurrent()) return;
        saveDraft();
        int attachmentCount = photos.getIds().length();
        if (attachmentCount > observedAttachmentCount && !photos.isUploading()
                && attachmentDialog != null) attachmentDialog.dismiss();
        observedAttachmentCount = attachmentCount;
        refreshComposerActions();
    }

    /**
     * Does nothing until both action buttons exist. The photo label shows the count, such as 'Фото
     * · 3', and both buttons are disabled while sending or after access is lost.
     */
    private void refreshComposerActions() {
        if (attachmentAction == null || observationAction == null) return;
        int count = photos.getIds().length();
        attachmentAction.setText(count == 0 ? "Фото" : "Фото · " + count);
        attachmentAction.setEnabled(!sending && !accessRevoked);
        observationAction.setEnabled(!sending && !accessRevoked);
        observationAction.setVisibility(witnessActive ? VISIBLE : GONE);
        // Label steps: unchecked shows the plain name, checked without a time asks for one, and
        // checked with a time shows a check mark.
        observationAction.setText(!witnessMode.isChecked() ? "Наблюдение"
                : observedAt == null || observedAt.isEmpty() ? "Указать время"
                : "Наблюдение ✓");
    }

    /**
     * Marks the view started before the first loads, since each of them checks isCurrent; posting
     * poll starts the refresh loop, whose first run comes on the next main-loop pass.
     */
    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        started = true;
        loadIdentity();
        // Runs at attach, so a send that finished while the view was gone clears the composer now.
        reconcileAcknowledgedDraft();
        refreshContext();
        handler.post(poll);
    }

    @Override protected void onDetachedFromWindow() {
        // A history reply that arrives while detached is dropped, so loading is cleared here.
        started = false; loading = false;
        // Stops the loop and closes any open dialog so that none outlives the view.
        handler.removeCallbacks(poll);
        if (attachmentDialog != null) attachmentDialog.dismiss();
        if (observationDialog != null) observationDialog.dismiss();
        super.onDetachedFromWindow();
    }

    /**
     * Reposts itself every POLL_INTERVAL_MILLIS for as long as it is queued. The refresh work is
     * skipped while the view is detached or the window lacks focus, but the loop keeps
     * rescheduling until onDetachedFromWindow removes it.
     */
    private final Runnable poll = new Runnable() {
        @Override public void run() {
            if (isAttachedToWindow() && activity.hasWindowFocus()) {
                reconcileAcknowledgedDraft();
                load(false);
                loadIdentity();
                refreshContext();
            }
            handler.postDelayed(this, AppConfig.Chat.POLL_INTERVAL_MILLIS);
        }
    };

    /**
     * True only between attach and detach and while the API session equals the one captured at
     * construction; callbacks check this before touching views or state.
     */
    private boolean isCurrent() { return started && isAttachedToWindow() && owner.equals(api.captureSession()); }
    /**
     * One preferences file per account, target and context, so drafts never mix between threads or
     * logins.
     */
    private SharedPreferences readDraft() {
        return activity.getSharedPreferences("chat-" + accountId + "-" + target + "-" + contextId, Context.MODE_PRIVATE);
    }
    /**
     * Writes the full composer state with a new revision each time, and does nothing until both
     * body and photos exist. Any edit after a send therefore changes the revision and stops that
     * send from acknowledging the new draft.
     */
    private void saveDraft() {
        if (body == null || photos == null) return;
        draftRevision = UUID.randomUUID().toString();
        readDraft().edit()
                .putString("revision", draftRevision)
                .putString("clientId", messageClientId)
                .putString("sendFingerprint", sendFingerprint)
                .putString("body", body.getText().toString())
                .putString("mediaIds", photos.getIds().toString())
                .putString("latitude", latitude == null ? "" : latitude.toString())
                .putString("longitude", longitude == null ? "" : longitude.toString())
                .putBoolean("witness", witnessMode != null && witnessMode.isChecked())
                .putString("observedAt", observedAt != null ? observedAt : "")
                .apply();
    }

    /**
     * Only direct threads with a linked entry check it. Sighting is active when the entry is a
     * lost notice owned by the chat partner and its details status is active, with a missing
     * status counting as active.
     */
    private void refreshContext() {
        if (group || contextId.isEmpty() || contextLoading || !isCurrent()) return;
        contextLoading = true;
        api.request("GET", "/entries/" + contextId, null, new ApiClient.Callback() {
            @Override public void complete(JSONObject response) {
                contextLoading = false;
                if (!isCurrent()) return;
                JSONObject details = response.optJSONObject("details");
                boolean peerLostNotice = response.optString("kind").equals("lost")
                        && response.optString("ownerId").equals(target);
                witnessActive = peerLostNotice && details != null
                        && details.optString("status", "active").equals("active");
                witnessMode.setVisibility(witnessActive ? VISIBLE : GONE);
                // The box is checked by default only when no draft has stored the witness key yet;
                // saveDraft always writes that key, so after the first save the user's choice
                // stands.
                if (witnessActive && !readDraft().contains("witness")) witnessMode.setChecked(true);
                if (!witnessActive) {
                    // A notice appears only if the user had started a sighting, with the box
                    // checked or a point chosen; unchecking fires the listener, which saves the
                    // cleared draft.
                    if (witnessMode.isChecked() || latitude != null) status.setText(peerLostNotice
                            ? "Розыск завершён. Можно продолжить обычный разговор."
                            : "Наблюдение недоступно. Можно продолжить разговор.");
                    witnessMode.setChecked(false); latitude = null; longitude = null;
                    if (observationDialog != null) observationDialog.dismiss();
                }
                location.setVisibility(witnessActive && witnessMode.isChecked() ? VISIBLE : GONE);
                observedTime.setVisibility(witnessActive && witnessMode.isChecked() ? VISIBLE : GONE);
                refreshComposerActions();
            }
            // A failed lookup hides every sighting control but leaves the checkbox value, so a
            // send with it checked is refused until sighting becomes active again.
            @Override public void fail(String message) {
                contextLoading = false;
                if (!isCurrent()) return;
                witnessActive = false; witnessMode.setVisibility(GONE); location.setVisibility(GONE);
                observedTime.setVisibility(GONE); refreshComposerActions();
                if (observationDialog != null) observationDialog.dismiss();
            }
        });
    }

    /**
     * Loads history through requestHistory. A refresh (older false) starts at offset 0 and asks
     * for at least as many messages as are held; loading older starts at the held count and asks
     * for one page. In a direct chat holding 120 messages, a refresh wants max(50, 120) = 120,
     * while older wants 50 from offset 120.
     */
    private void load(boolean older) {
        if (loading || accessRevoked || !isCurrent()) return;
        loading = true;
        int offset = older ? history.size() : 0;
        int knownReplayCount = group
                ? (older ? 100 : Math.max(100, history.size()))
                : (older ? 50 : Math.max(50, history.size()));
        requestHistory(offset, knownReplayCount, new JSONArray(), new ApiClient.Callback() {
            @Override public void complete(JSONObject response) {
                loading = false; if (!isCurrent()) return;
                JSONArray items = response.optJSONArray("items");
                boolean changed = false;
                boolean previousOlderAvailable = olderAvailable;
                // On refresh, held ids the server no longer returns are dropped, and that removal
                // counts as a change.
                if (!older) {
                    Set<String> returnedIds = new HashSet<>();
                    for (int index = 0; items != null && index < items.length(); index++)
                        returnedIds.add(items.optJSONObject(index).optString("id"));
                    changed = history.keySet().removeIf(id -> !returnedIds.contains(id));
                }
                for (int i = 0; items != null && i < items.length(); i++) {
                    JSONObject item = items.optJSONObject(i);
                    String id = item.optString("id");
                    // A change is a new id, or an existing id whose JSON text differs; receipt
                    // labels are updated in place either way.
                    changed |= !history.containsKey(id);
                    JSONObject old = history.get(id);
                    if (old != null && !old.toString().equals(item.toString())) changed = true;
                    history.put(id, item);
                    TextView receipt = receipts.get(id);
                    if (receipt != null) receipt.setText(formatReceipt(item));
                }
                // Oldest by createdAt text, then by id, both compared as strings.
                String oldestId = history.values().stream().min(Comparator
                        .comparing((JSONObject item) -> item.optString("createdAt"))
                        .thenComparing(item -> item.optString("id"))).map(item -> item.optString("id")).orElse("");
                if (!response.optBoolean("hasOlder")) exhaustedOldestId = oldestId;
                // Когда сервер сообщил, что старших сообщений нет, самое раннее запоминается,
                // и загрузка предыдущих для него больше не предлагается.
                olderAvailable = response.optBoolean("hasOlder")
                        && !oldestId.equals(exhaustedOldestId);
                status.setText(history.isEmpty() ? "Начните разговор" : "");
                // Rebuilds only if something changed, the older-button state flipped, or nothing
                // is shown yet.
                if (changed || previousOlderAvailable != olderAvailable || messages.getChildCount() == 0) {
                    // Measured before rebuilding: content height minus viewport height minus
                    // scroll offset is the gap to the bottom. With 2000 px of content, an 800 px
                    // viewport and an offset of 1150, the gap is 50 px, so the list follows new
                    // messages when dp(100) is larger.
                    boolean nearBottom = scroll.getChildAt(0).getHeight() - scroll.getHeight()
                            - scroll.getScrollY() < ui.dp(100);
                    renderMessages();
                    // Loading older messages never jumps to the bottom.
                    if (!older && nearBottom) scroll.post(() -> scroll.fullScroll(View.FOCUS_DOWN));
                }
                // Read marks are sent only while the window has focus.
                if (activity.hasWindowFocus()) markRead();
            }
            @Override public void fail(ApiClient.ApiException error) {
                // A 401 signs out and closes. A 403 or 404 revokes access for this view: history
                // and bubbles are cleared, the composer is disabled, and later loads return early.
                if (isCurrent() && error.status == 401) {
                    api.clearSession(); host.close(); return;
                }
                if (isCurrent() && (error.status == 403 || error.status == 404 || error.status == 401)) {
                    accessRevoked = true; history.clear(); messages.removeAllViews(); receipts.clear();
                    send.setEnabled(false); body.setEnabled(false); photos.setVisibility(GONE);
                    location.setVisibility(GONE);
                }
                // Passes on to the string handler, which clears loading and shows the message.
                fail(error.getMessage());
            }
            @Override public void fail(String message) { loading = false; if (isCurrent()) status.setText(message); }
        });
    }

    /**
     * Fetches pages of 100 (group) or 50 (direct) from offset and keeps going while each page is
     * full, fewer than wantedCount items are collected, and the next offset stays at or below
     * 10000. hasOlder reports whether the last page was full. Wanting 120 in a direct chat fetches
     * offsets 0, 50 and 100, then stops with up to 150 collected.
     */
    private void requestHistory(int offset, int wantedCount, JSONArray collected, ApiClient.Callback callback) {
        String path = group
                ? "/communities/" + target + "/messages?offset=" + offset
                : "/messages?peer=" + target + "&offset=" + offset;
        api.request("GET", path, null, new ApiClient.Callback() {
            @Override public void complete(JSONObject response) {
                // A reply after detach or a session change ends the chain without calling the
                // callback.
                if (!isCurrent()) return;
                JSONArray page = response.optJSONArray("items");
                int pageSize = group ? 100 : 50;
                for (int index = 0; page != null && index < page.length(); index++)
                    collected.put(page.optJSONObject(index));
                boolean pageFull = page != null && page.length() == pageSize;
                if (pageFull && collected.length() < wantedCount && offset + pageSize <= 10_000) {
                    requestHistory(offset + pageSize, wantedCount, collected, callback);
                    return;
                }
                callback.complete(json("items", collected, "hasOlder", pageFull));
            }

            @Override public void fail(ApiClient.ApiException error) { callback.fail(error); }

            @Override public void fail(String message) { callback.fail(message); }
        });
    }

    /**
     * Rebuilds every bubble from history, sorted by createdAt then id, with the load-older button
     * first when older messages exist.
     */
    private void renderMessages() {
        messages.removeAllViews(); receipts.clear();
        if (olderAvailable) messages.addView(ui.button("Загрузить предыдущие", Color.WHITE, () -> load(true)));
        List<JSONObject> ordered = new ArrayList<>(history.values());
        ordered.sort(Comparator.comparing((JSONObject item) -> item.optString("createdAt"))
                .thenComparing(item -> item.optString("id")));
        for (JSONObject item : ordered) {
            // Own messages are labelled 'Вы', get their own background and are indented more on
            // the left; other messages are indented more on the right.
            boolean own = item.optString("senderId").equals(accountId);
            LinearLayout bubble = ui.card();
            bubble.setBackground(ui.background(own ? 0xffe8f0ff : 0xffffffff, 18));
            LayoutParams params = (LayoutParams) bubble.getLayoutParams();
            params.setMargins(ui.dp(own ? 40 : 12), ui.dp(4), ui.dp(own ? 12 : 40), ui.dp(4));
            messages.addView(bubble);
            bubble.addView(ui.text(own ? "Вы" : item.optString("senderName", "Собеседник"), 12, Ui.MUTED, true));
            JSONObject witness = item.optJSONObject("witness");
            // A witness message shows its status (withdrawn, rejected, otherwise a possible match)
            // and the sighting time, or a note that none was given.
            if (witness != null) {
                String witnessStatus = witness.optString("status");
                bubble.addView(ui.text(witnessStatus.equals("withdrawn") ? "Наблюдение отозвано автором"
                                : witnessStatus.equals("not_match") ? "Владелец отметил: не похоже"
                                : "Возможное совпадение",
                        14, Ui.INK, true));
                String observed = witness.isNull("observedAt") ? "" : witness.optString("observedAt");
                bubble.addView(ui.text(observed.isEmpty() ? "Время наблюдения не указано"
                        : "Когда видели: " + formatObservedAt(observed), 13, Ui.MUTED, false));
            }
            String text = item.optString("body");
            if (!text.isEmpty()) {
                TextView value = ui.text(text, 16, Ui.INK, false);
                value.setTextIsSelectable(true);
                bubble.addView(value);
            }
            JSONArray mediaIds = item.optJSONArray("mediaIds");
            if (mediaIds != null && mediaIds.length() > 0)
                bubble.addView(new MediaGalleryView(activity, ui, api, mediaIds));
            // A stored point is drawn as a single marker on a small map at zoom 15.
            if (!item.isNull("latitude") && item.has("latitude")) {
                GeographicMapView map = new GeographicMapView(activity);
                map.setCenter(item.optDouble("latitude"), item.optDouble("longitude"), 15);
                map.setPoints(new JSONArray().put(new JSONArray()
                        .put(Double.valueOf(item.optDouble("latitude")))
                        .put(Double.valueOf(item.optDouble("longitude")))));
                map.setContentDescription("Место находки. Только участники переписки");
                bubble.addView(map, new LayoutParams(LayoutParams.MATCH_PARENT, ui.dp(180)));
            }
            String entryId = item.isNull("contextId") ? "" : item.optString("contextId");
            if (!entryId.isEmpty()) bubble.addView(ui.button("Открыть публикацию", Color.WHITE, () -> host.openEntry(entryId)));
            // Sighting actions appear only in direct chats and only as the server's canEdit,
            // canWithdraw and canReject flags allow; withdrawing asks for confirmation first.
            if (witness != null && !group) {
                if (witness.optBoolean("canEdit")) bubble.addView(ui.button("Уточнить наблюдение", Color.WHITE,
                        () -> editObservation(item)));
                if (witness.optBoolean("canWithdraw")) bubble.addView(ui.button("Отозвать ошибочное наблюдение", Color.WHITE,
                        () -> new AlertDialog.Builder(activity)
                                .setMessage("Отозвать это наблюдение? У владельца исчезнут его описание, фото, время и точка.")
                                .setNegativeButton("Оставить", null)
                                .setPositiveButton("Отозвать", (dialog, which) ->
                                        changeObservation(item.optString("id"), "withdraw")).show()));
                if (witness.optBoolean("canReject")) bubble.addView(ui.button("Не похоже", Color.WHITE,
                        () -> changeObservation(item.optString("id"), "not-match")));
            }
            // The label is registered by id so load can update it without a rebuild.
            TextView receipt = ui.text(formatReceipt(item), 11, Ui.MUTED, false);
            receipt.setGravity(Gravity.END); bubble.addView(receipt);
            receipts.put(item.optString("id"), receipt);
        }
    }

    /**
     * The server time is read as UTC, with the space replaced by 'T', and shown in the device
     * zone: time only for today, otherwise day, short Russian month and time. An unparseable value
     * is logged and leaves only the suffix.
     */
    private String formatReceipt(JSONObject item) {
        String created = item.optString("createdAt");
        String when = "";
        try {
            LocalDateTime serverTime = LocalDateTime.parse(created.replace(' ', 'T'));
            ZonedDateTime local = serverTime.atOffset(ZoneOffset.UTC).atZoneSameInstant(ZoneId.systemDefault());
            String pattern = local.toLocalDate().equals(LocalDate.now()) ? "HH:mm" : "d MMM · HH:mm";
            when = local.format(DateTimeFormatter.ofPattern(pattern, new Locale("ru")));
        } catch (DateTimeParseException invalidDate) {
            Log.e("VmesteChat", "Invalid message timestamp id=" + item.optString("id")
                    + " createdAt=" + created, invalidDate);
        }
        boolean own = item.optString("senderId").equals(accountId);
        // Only own messages get a suffix: in groups the read count, such as ' · Прочитали 3 из 5',
        // in direct chats sent or read depending on whether readAt is null.
        String readSuffix = !own ? "" : group
                ? " · Прочитали " + item.optInt("readCount") + " из " + item.optInt("memberCount")
                : item.isNull("readAt") ? " · Отправлено" : " · Прочитано";
        return when + readSuffix;
    }

    /**
     * Posts a read mark only when some message from someone else has a null readAt, iterating over
     * a copy of the history values; errors go to the status line.
     */
    private void markRead() {
        boolean unread = false; for (JSONObject item : new ArrayList<>(history.values()))
            unread |= !item.optString("senderId").equals(accountId) && item.isNull("readAt");
        if (!unread) return;
        api.request("POST", group ? "/communities/" + target + "/messages/read" : "/messages/read",
                group ? json() : json("peerId", target), new ApiClient.Callback() {
            @Override public void complete(JSONObject response) {}
            @Override public void fail(String message) { if (isCurrent()) status.setText(message); }
        });
    }

    /**
     * Clears the composer when the current draft revision is the one a send acknowledged. This
     * covers a send whose reply came while the view was detached, so the acknowledgment was stored
     * but the composer was not cleared. The save afterwards writes a new revision, so this runs at
     * most once per send.
     */
    private void reconcileAcknowledgedDraft() {
        String acknowledgedRevision = readDraft().getString("acknowledgedRevision", "");
        if (acknowledgedRevision.isEmpty() || !acknowledgedRevision.equals(draftRevision)) return;
        messageClientId = UUID.randomUUID().toString();
        sendFingerprint = "";
        body.setText("");
        JSONArray ids = photos.getIds();
        while (ids.length() > 0) ids.remove(ids.length() - 1);
        photos.reset();
        photos.setVisibility(GONE);
        latitude = null; longitude = null; location.setText("Место находки");
        saveDraft();
        refreshComposerActions();
    }

    /**
     * Validates, builds the payload, settles the client id, saves the draft and locks the composer
     * until the reply arrives.
     */
    private void sendMessage() {
        // Пока идёт отправка или загрузка фото, новая отправка не начинается.
        if (sending || photos.isUploading()) { status.setText("Дождитесь загрузки фото"); return; }
        // A checked sighting needs an active context and a time; otherwise a hint is shown and
        // nothing is sent.
        if (witnessMode.isChecked() && (!witnessActive || observedAt.isEmpty())) {
            status.setText(witnessActive ? "Укажите, когда видели велосипед" : "Проверьте, открыт ли розыск");
            return;
        }
        String text = body.getText().toString().trim();
        // A message with no text needs at least an attachment or a point; otherwise focus returns
        // to the field.
        if (text.isEmpty() && photos.getIds().length() == 0 && latitude == null) { body.requestFocus(); return; }
        JSONObject data = json("body", text, "mediaIds", copyIds(photos.getIds()));
        // Direct messages name the recipient and send contextId as JSON null when there is none.
        if (!group) { put(data, "recipientId", target); put(data, "contextId", contextId.isEmpty() ? JSONObject.NULL : contextId); }
        if (latitude != null) { put(data, "latitude", latitude); put(data, "longitude", longitude); }
        if (!group && witnessMode.isChecked()) {
            put(data, "witness", true);
            put(data, "observedAt", observedAt);
        }
        // The payload without clientId serves as the fingerprint: an identical payload reuses the
        // stored id, a different one gets a new id. Sending 'hi', failing, then sending 'hi' again
        // repeats the id; editing it to 'hi!' makes a new one.
        String payloadFingerprint = data.toString();
        if (!sendFingerprint.isEmpty() && !sendFingerprint.equals(payloadFingerprint))
            messageClientId = UUID.randomUUID().toString();
        sendFingerprint = payloadFingerprint;
        put(data, "clientId", messageClientId);
        // Saved after the fingerprint so a restart before the reply keeps the same id; the
        // revision saved here is the one the reply may acknowledge.
        saveDraft();
        String sentRevision = draftRevision;
        sending = true; refreshComposerActions(); send.setEnabled(false);
        body.setEnabled(false); setChildrenEnabled(photos, false); location.setEnabled(false);
        api.request("POST", group ? "/communities/" + target + "/messages" : "/messages", data, new ApiClient.Callback() {
            @Override public void complete(JSONObject response) {
                // Controls are unlocked before the isCurrent check, so the view is never left
                // locked by a reply that arrives while it is detached.
                sending = false; refreshComposerActions(); send.setEnabled(true); body.setEnabled(true);
                setChildrenEnabled(photos, true); location.setEnabled(true);
                SharedPreferences draftStore = readDraft();
                // Черновик отмечается подтверждённым, только если его не меняли во время отправки.
                if (draftStore.getString("revision", "").equals(sentRevision))
                    draftStore.edit().putString("acknowledgedRevision", sentRevision).apply();
                // A detached view stops here, and reconcileAcknowledgedDraft clears the composer
                // on the next attach.
                if (!isCurrent()) return;
                messageClientId = UUID.randomUUID().toString();
                sendFingerprint = "";
                body.setText("");
                JSONArray ids = photos.getIds(); while (ids.length() > 0) ids.remove(ids.length() - 1);
                photos.reset(); photos.setVisibility(GONE);
                latitude = null; longitude = null; location.setText("Место находки");
                saveDraft();
                refreshComposerActions();
                if (isCurrent()) {
                    // The scroll waits a fixed half second rather than being tied to the reload
                    // finishing.
                    load(false); scroll.postDelayed(() -> scroll.fullScroll(View.FOCUS_DOWN), 500);
                }
            }
            // On failure the draft and clientId stay as they are, so retrying the same content
            // reuses the id.
            @Override public void fail(String message) {
                sending = false; refreshComposerActions(); send.setEnabled(true); body.setEnabled(true);
                setChildrenEnabled(photos, true); location.setEnabled(true); if (isCurrent()) status.setText(message);
            }
        });
    }

    /**
     * Opens a map picker centred on the current point or the given default. Taps only update a
     * pending copy, so Cancel changes nothing, while Remove clears the point at once and saves.
     */
    private void chooseLocation(double defaultLatitude, double defaultLongitude) {
        if (!isCurrent() || !witnessActive || !witnessMode.isChecked()) return;
        LinearLayout panel = ui.column();
        TextView instruction = ui.text("Отметьте место на карте. Его увидит только владелец объявления.", 15, Ui.INK, false);
        instruction.setPadding(ui.dp(16), ui.dp(8), ui.dp(16), ui.dp(8)); panel.addView(instruction);
        GeographicMapView map = new GeographicMapView(activity);
        map.setCenter(latitude == null ? defaultLatitude : latitude.doubleValue(),
                longitude == null ? defaultLongitude : longitude.doubleValue(), 13);
        panel.addView(map, new LayoutParams(LayoutParams.MATCH_PARENT, ui.dp(330)));
        Double[] selected = {latitude, longitude};
        map.setOnMapTapListener((mapLatitude, mapLongitude) -> {
            selected[0] = mapLatitude; selected[1] = mapLongitude;
            map.setPoints(new JSONArray().put(new JSONArray()
                    .put(Double.valueOf(mapLatitude)).put(Double.valueOf(mapLongitude))));
            instruction.setText("Место отмечено. Отправьте его вместе с сообщением.");
        });
        AlertDialog dialog = new AlertDialog.Builder(activity).setView(panel).setNegativeButton("Отмена", null)
                .setNeutralButton("Убрать место", (unused, which) -> {
                    latitude = null; longitude = null; location.setText("Место находки"); saveDraft();
                }).setPositiveButton("Выбрать", null).create();
        // The positive button is rewired after show so that pressing it without a point keeps the
        // dialog open with a hint; it just closes if sighting became unavailable meanwhile.
        dialog.setOnShowListener(unused -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(button -> {
            if (!isCurrent() || !witnessActive || !witnessMode.isChecked()) {
                dialog.dismiss(); return;
            }
            if (selected[0] == null) {
                instruction.setText("Нажмите на карту, чтобы отметить место"); return;
            }
            latitude = selected[0]; longitude = selected[1]; location.setText("Место выбрано ✓"); saveDraft();
            dialog.dismiss();
        }));
        dialog.show();
    }

    /**
     * Posts a withdraw or not-match action for one message and reloads history on success; an
     * expired session signs out.
     */
    private void changeObservation(String messageId, String action) {
        if (!isCurrent()) return;
        api.request("POST", "/messages/" + messageId + "/witness/" + action, json(),
                new ApiClient.Callback() {
                    @Override public void complete(JSONObject response) { if (isCurrent()) load(false); }
                    @Override public void fail(ApiClient.ApiException error) {
                        if (isCurrent() && AuthSessionGuard.isExpiredSession(error)) {
                            api.clearSession(); host.close(); return;
                        }
                        fail(error.getMessage());
                    }
                    @Override public void fail(String message) { if (isCurrent()) status.setText(message); }
                });
    }

    /**
     * Edits a sighting in a dialog with its own local status label and scroll view, which shadow
     * the fields of the same names.
     */
    private void editObservation(JSONObject original) {
        JSONObject witness = original.optJSONObject("witness");
        if (!isCurrent() || witness == null || !witness.optBoolean("canEdit")) return;
        LinearLayout form = ui.column();
        form.setPadding(ui.dp(16), ui.dp(8), ui.dp(16), ui.dp(8));
        EditText text = ui.field("Что видели", original.optString("body")); text.setSingleLine(false);
        form.addView(text);
        // One-element arrays let the lambdas below update the chosen time and point.
        String[] editedObservedAt = {witness.isNull("observedAt") ? "" : witness.optString("observedAt")};
        Button editedTime = ui.button(editedObservedAt[0].isEmpty()
                ? "Когда видели велосипед" : formatObservedAt(editedObservedAt[0]), Color.WHITE, () -> {});
        // Set after creation because the lambda updates editedTime, which it could not reference
        // inside its own initializer.
        editedTime.setOnClickListener(timeButton -> chooseObservedAt(editedObservedAt[0], selected -> {
            editedObservedAt[0] = selected;
            editedTime.setText(formatObservedAt(selected));
        }));
        form.addView(editedTime);
        form.addView(ui.text("Точку получит владелец. На общей карте её не будет.", 13, Ui.MUTED, false));
        Double[] selectedPoint = {original.isNull("latitude") ? null
                : Double.valueOf(original.optDouble("latitude")), original.isNull("longitude") ? null
                : Double.valueOf(original.optDouble("longitude"))};
        GeographicMapView map = new GeographicMapView(activity);
        map.setCenter(selectedPoint[0] == null ? centerLatitude : selectedPoint[0].doubleValue(),
                selectedPoint[1] == null ? centerLongitude : selectedPoint[1].doubleValue(), 13);
        // An existing point is shown as a marker; tapping moves it, and Remove clears it so it is
        // sent as JSON null.
        if (selectedPoint[0] != null) map.setPoints(new JSONArray()
                .put(new JSONArray().put(selectedPoint[0]).put(selectedPoint[1])));
        map.setOnMapTapListener((tappedLatitude, tappedLongitude) -> {
            selectedPoint[0] = tappedLatitude;
            selectedPoint[1] = tappedLongitude;
            map.setPoints(new JSONArray().put(new JSONArray()
                    .put(Double.valueOf(tappedLatitude)).put(Double.valueOf(tappedLongitude))), false);
        });
        form.addView(map, new LayoutParams(LayoutParams.MATCH_PARENT, ui.dp(210)));
        form.addView(ui.button("Убрать точное место", Color.WHITE, () -> {
            selectedPoint[0] = null; selectedPoint[1] = null; map.setPoints(new JSONArray());
        }));
        TextView status = ui.text("", 13, Ui.MUTED, false); form.addView(status);
        ScrollView scroll = new ScrollView(activity); scroll.addView(form);
        AlertDialog dialog = new AlertDialog.Builder(activity).setTitle("Уточнить наблюдение")
                .setView(scroll).setNegativeButton("Отмена", null)
                .setPositiveButton("Сохранить", null).create();
        // Saving needs a time. The body, original media ids, point, time and witness revision are
        // sent by PATCH; the save button stays disabled during the request and is re-enabled on
        // failure only while the dialog is still open.
        dialog.setOnShowListener(unused -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(button -> {
            if (!isCurrent() || editedObservedAt[0].isEmpty()) {
                status.setText("Укажите время наблюдения");
                return;
            }
            JSONObject data = json("body", text.getText().toString().trim(),
                    "mediaIds", copyIds(original.optJSONArray("mediaIds")),
                    "latitude", selectedPoint[0] == null ? JSONObject.NULL : selectedPoint[0],
                    "longitude", selectedPoint[1] == null ? JSONObject.NULL : selectedPoint[1],
                    "observedAt", editedObservedAt[0],
                    "revision", witness.optInt("revision"));
            Button save = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            save.setEnabled(false);
            api.request("PATCH", "/messages/" + original.optString("id") + "/witness", data,
                    new ApiClient.Callback() {
                        @Override public void complete(JSONObject response) {
                            if (isCurrent()) { dialog.dismiss(); load(false); }
                        }
                        @Override public void fail(String message) {
                            if (isCurrent() && dialog.isShowing()) { save.setEnabled(true); status.setText(message); }
                        }
                    });
        }));
        dialog.show();
    }

    /**
     * Starts both pickers at the current value in the device zone, or at now when it is empty or
     * unparseable. The date picker's month is zero-based, hence the +1 and -1. Future days are
     * blocked by the max date, and a time more than 300 seconds ahead is rejected with a message.
     * The result is an ISO offset date-time in the device zone.
     */
    private void chooseObservedAt(String current, Consumer<String> callback) {
        ZonedDateTime initial = ZonedDateTime.now();
        if (!current.isEmpty()) {
            try { initial = OffsetDateTime.parse(current).atZoneSameInstant(ZoneId.systemDefault()); }
            catch (Exception exception) { Log.e("VmesteChat", "Cannot restore observation timestamp value=" + current, exception); }
        }
        ZonedDateTime start = initial;
        DatePickerDialog date = new DatePickerDialog(activity, (datePicker, year, month, day) ->
            new TimePickerDialog(activity, (timePicker, hour, minute) -> {
                ZonedDateTime selected = ZonedDateTime.of(LocalDate.of(year, month + 1, day),
                        LocalTime.of(hour, minute), ZoneId.systemDefault());
                if (selected.toInstant().isAfter(Instant.now().plusSeconds(300))) {
                    new AlertDialog.Builder(activity).setMessage("Время наблюдения не может быть в будущем")
                            .setPositiveButton("Понятно", null).show();
                    return;
                }
                callback.accept(selected.format(DateTimeFormatter.ISO_OFFSET_DATE_TIME));
            }, start.getHour(), start.getMinute(), true).show(),
            start.getYear(), start.getMonthValue() - 1, start.getDayOfMonth());
        date.getDatePicker().setMaxDate(System.currentTimeMillis());
        date.show();
    }

    /**
     * Shows an ISO offset value in the device zone as day, short Russian month, year, time and
     * offset such as +03:00; anything unparseable is logged and replaced by a fixed notice.
     */
    private static String formatObservedAt(String value) {
        try {
            return OffsetDateTime.parse(value).atZoneSameInstant(ZoneId.systemDefault())
                    .format(DateTimeFormatter.ofPattern("d MMM yyyy · HH:mm xxx", new Locale("ru")));
        } catch (Exception invalidDate) {
            Log.e("VmesteChat", "Cannot format observation timestamp value=" + value, invalidDate);
            return "Время наблюдения недоступно";
        }
    }
    /**
     * Enables or disables a view and all of its descendants, recursively.
     */
    private static void setChildrenEnabled(View view, boolean enabled) { view.setEnabled(enabled); if (view instanceof ViewGroup) { ViewGroup group = (ViewGroup) view; for (int i = 0; i < group.getChildCount(); i++) setChildrenEnabled(group.getChildAt(i), enabled); } }
    /**
     * Copies the ids as strings into a new array, so clearing the attachments afterwards does not
     * alter the payload.
     */
    private static JSONArray copyIds(JSONArray source) { JSONArray result = new JSONArray(); for (int i = 0; i < source.length(); i++) result.put(source.optString(i)); return result; }
    /**
     * Builds an object from alternating key and value arguments, with keys taken through toString;
     * an odd count would run past the end.
     */
    private static JSONObject json(Object... values) { JSONObject result = new JSONObject(); for (int i = 0; i < values.length; i += 2) put(result, values[i].toString(), values[i + 1]); return result; }
    /**
     * Turns the checked org.json exception, raised for example by a non-finite number, into an
     * unchecked one naming the key.
     */
    private static void put(JSONObject object, String key, Object value) { try { object.put(key, value); } catch (JSONException exception) { throw new IllegalArgumentException("Cannot encode chat field=" + key, exception); } }
}
