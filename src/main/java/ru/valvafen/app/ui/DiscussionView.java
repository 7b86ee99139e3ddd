/*
 * Shows the comment discussion for one entry and a composer that writes new comments, replies and
 * edits. Pages are fetched one at a time and merged into the comments map. Each page rebuilds the
 * rows as threads whose replies can be collapsed. Every network callback is dropped unless the
 * view is still current and its captured revision still matches, so reloads and account changes
 * orphan stale replies. The composer text and its reply or edit mode are saved to a draft store
 * for this user and entry after every change. The draft is cleared only after the server accepts a
 * send. A successful write reloads the list and highlights the affected comment.
 */
package ru.valvafen.app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.button.MaterialButton;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import ru.valvafen.app.auth.AuthSessionGuard;
import ru.valvafen.app.data.ApiClient;
import ru.valvafen.app.data.AppConfig;
import ru.valvafen.app.data.DiscussionComment;
import ru.valvafen.app.data.DiscussionCommentMapper;
import ru.valvafen.app.data.DiscussionDraft;
import ru.valvafen.app.data.DiscussionDraftStore;
import ru.valvafen.app.data.DiscussionPaging;
import ru.valvafen.app.data.DiscussionThread;
import ru.valvafen.app.data.DiscussionThreads;
import ru.valvafen.app.diagnostics.Log;

/**
 * Vertical stack of the status line, the comment rows, the "more" and "retry" actions, and then
 * the composer, which pinComposerTo can move into another container.
 */
public final class DiscussionView extends LinearLayout {
    private final Activity activity;
    private final Ui ui;
    private final ApiClient api;
    private final String entryId;
    private final Runnable requireLogin;
    /**
     * Session captured at construction. isCurrent compares it with the live session, so once the
     * account changes, every pending callback is ignored; its user id also keys the drafts and
     * decides which comments get an owner menu.
     */
    private final ApiClient.Session owner;
    private final DiscussionDraftStore drafts;
    private final TextView status;
    private final LinearLayout rows;
    private final Button more;
    private final Button retry;
    private final LinearLayout composer;
    private final LinearLayout contextRow;
    private final TextView composeContext;
    private final TextView composePreview;
    private final ImageButton cancel;
    private final EditText body;
    private final ImageButton send;
    /**
     * Keyed by comment id. A comment that reappears on a later page replaces the stored value but
     * keeps its first position, because LinkedHashMap keeps insertion order on re-put; render
     * groups comments in this order.
     */
    private final Map<String, DiscussionComment> comments = new LinkedHashMap<>();
    /**
     * Root ids of threads showing all their replies. reload does not clear it, so expanded threads
     * stay open across reloads.
     */
    private final Set<String> expanded = new HashSet<>();
    /**
     * Offset of the next page; null means no further page, which hides "more" and stops the search
     * for the target.
     */
    private Integer nextOffset;
    /**
     * requested becomes true on the first reload that passes isCurrent; loading and mutating each
     * allow one request of their kind in flight.
     */
    private boolean requested;
    private boolean loading;
    private boolean mutating;
    /**
     * Set around programmatic setText calls so the TextWatcher does not save a half-updated draft.
     */
    private boolean changingComposer;
    /**
     * Set by a 403, 404 or 410 reply; it blocks mutate and keeps send disabled until a page loads
     * successfully.
     */
    private boolean accessRevoked;
    /**
     * Becomes true when addComment builds the target's row, which ends the page-by-page search and
     * the target expansion.
     */
    private boolean targetLocated;
    private int revision;
    /**
     * Comment to scroll to and highlight, or empty for none; set from the constructor and again
     * after every successful write.
     */
    private String targetId;
    /**
     * Empty string means no reply or edit. applyCompose and cancelContext leave at most one of
     * these set; a restored draft may bring both, and then editing wins in refreshComposeContext.
     */
    private String replyToId = "";
    private String editingId = "";
    /**
     * Offset of the most recently requested page; a failed request leaves it at the page that
     * failed.
     */
    private int failedOffset;

    public DiscussionView(Activity activity, Ui ui, ApiClient api, String entryId, String targetCommentId, Runnable requireLogin) {
        super(activity);
        this.activity = activity;
        this.ui = ui;
        this.api = api;
        this.entryId = entryId;
        this.requireLogin = requireLogin;
        // A null target is normalized to empty so later isEmpty checks are enough.
        targetId = targetCommentId == null ? "" : targetCommentId;
        owner = api.captureSession();
        drafts = new DiscussionDraftStore(activity, owner.userId(), entryId);
        setOrientation(VERTICAL);
        setBackgroundColor(Ui.SURFACE);
        status = ui.text("", 14, Ui.MUTED, false);
        status.setPadding(ui.dp(20), ui.dp(20), ui.dp(20), ui.dp(12));
        // A polite live region makes accessibility services announce status changes without
        // interrupting.
        status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        status.setVisibility(GONE);
        addView(status);
        rows = ui.column();
        rows.setPadding(ui.dp(16), ui.dp(12), ui.dp(16), 0);
        addView(rows);
        // Does nothing when there is no next page. The current revision is passed, and load()
        // ignores the tap while a page, such as a reload's first page, is loading.
        more = createTextAction("Ещё комментарии", () -> { if (nextOffset != null) load(nextOffset, revision); });
        addView(more, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        // When the list is empty, because the first page failed or revoked access cleared it,
        // retry starts from offset 0; otherwise it asks again for the page that failed.
        retry = createTextAction("Повторить загрузку", () -> load(comments.isEmpty() ? 0 : failedOffset, revision));
        retry.setVisibility(GONE);
        addView(retry, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        // Stays hidden until render knows whether a next page exists.
        more.setVisibility(GONE);

        // The composer is its own column, not part of rows, so render never removes it and
        // pinComposerTo can re-parent it.
        composer = ui.column();
        composer.setPadding(ui.dp(12), 0, ui.dp(12), ui.dp(8));
        composer.setBackgroundColor(Ui.SURFACE);
        View separator = new View(activity);
        separator.setBackgroundColor(Ui.BORDER);
        composer.addView(separator, new LayoutParams(LayoutParams.MATCH_PARENT, ui.dp(1)));
        contextRow = ui.row();
        contextRow.setPadding(ui.dp(8), ui.dp(4), 0, 0);
        View accent = new View(activity);
        accent.setBackground(ui.background(Ui.ACCENT, 2));
        LayoutParams accentParams = new LayoutParams(ui.dp(3), ui.dp(36));
        accentParams.rightMargin = ui.dp(10);
        contextRow.addView(accent, accentParams);
        LinearLayout labels = ui.column();
        composeContext = ui.text("", 13, Ui.ACCENT, true);
        composeContext.setPadding(0, 0, 0, ui.dp(2));
        composeContext.setMaxLines(2);
        labels.addView(composeContext);
        composePreview = ui.text("", 13, Ui.MUTED, false);
        composePreview.setPadding(0, 0, 0, 0);
        composePreview.setSingleLine(true);
        composePreview.setEllipsize(android.text.TextUtils.TruncateAt.END);
        labels.addView(composePreview);
        contextRow.addView(labels, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        cancel = ui.icon("close", "Отменить ответ", this::cancelContext);
        contextRow.addView(cancel, new LayoutParams(ui.dp(48), ui.dp(48)));
        contextRow.setVisibility(GONE);
        composer.addView(contextRow);
        LinearLayout row = ui.row();
        row.setGravity(Gravity.BOTTOM);
        row.setPadding(0, ui.dp(8), 0, 0);
        body = ui.field("Комментарий", "");
        body.setSingleLine(false);
        body.setMinLines(1);
        body.setMaxLines(5);
        body.setMinimumHeight(ui.dp(48));
        body.setGravity(Gravity.TOP | Gravity.START);
        body.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_FLAG_MULTI_LINE
                | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        body.setPadding(ui.dp(16), ui.dp(12), ui.dp(16), ui.dp(12));
        GradientDrawable field = ui.background(Ui.PAPER, 24);
        body.setBackground(field);
        // The field gains an accent outline while focused and loses it on blur.
        body.setOnFocusChangeListener((view, focused) -> field.setStroke(focused ? ui.dp(1) : 0, Ui.ACCENT));
        row.addView(body, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        // The send icon is drawn by ComposeActionDrawable, and refreshComposeContext swaps it
        // between the send shape and the check mark.
        send = ui.icon("", "Отправить", this::sendComment);
        send.setImageDrawable(new ComposeActionDrawable(false));
        send.setPadding(ui.dp(12), ui.dp(12), ui.dp(12), ui.dp(12));
        send.setBackground(new android.graphics.drawable.RippleDrawable(
                android.content.res.ColorStateList.valueOf(0x40FFFFFF), ui.background(Ui.BLUE, 24), null));
        LayoutParams sendParams = new LayoutParams(ui.dp(48), ui.dp(48));
        sendParams.leftMargin = ui.dp(8);
        row.addView(send, sendParams);
        composer.addView(row);
        addView(composer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        // The draft is restored before the TextWatcher is attached, so setting the restored text
        // does not immediately save it again.
        restoreDraft();
        // Send is enabled only if the restored body has non-blank text, because setSendEnabled
        // also checks the body.
        setSendEnabled(true);
        body.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence value, int start, int count, int after) {}
            public void onTextChanged(CharSequence value, int start, int before, int count) {}
            public void afterTextChanged(Editable value) {
                // Each user edit persists the draft and re-evaluates send; a failed save shows a
                // status and disables send.
                if (!changingComposer) saveDraft();
            }
        });
    }

    /**
     * Moves the composer out of its current parent, initially this view, and appends it to host. A
     * view can have only one parent, so the removal must come first.
     */
    public void pinComposerTo(LinearLayout host) {
        if (composer.getParent() instanceof android.view.ViewGroup parent) {
            parent.removeView(composer);
        }
        host.addView(composer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The first load happens only on the first attach. Later re-attachments keep the loaded
        // list, unless a page or a change was pending: its reply was dropped while detached.
        if (!requested || loading || mutating) {
            reload();
        }
    }

    /**
     * True only while attached, while the activity is neither finishing nor destroyed, and while
     * the live session equals the one captured at construction. Every request start and callback
     * checks this.
     */
    private boolean isCurrent() {
        return isAttachedToWindow()
                && !activity.isFinishing()
                && !activity.isDestroyed()
                && owner.equals(api.captureSession());
    }

    /**
     * Incrementing revision orphans any page or mutation callback still in flight, because those
     * callbacks compare their captured revision with the current one. Loading and mutating are
     * cleared so the new first page and the composer are not blocked by an abandoned request.
     */
    private void reload() {
        // When not current nothing changes and requested stays false, so a later attach tries
        // again.
        if (!isCurrent()) return;
        requested = true;
        comments.clear();
        rows.removeAllViews();
        nextOffset = null;
        loading = false;
        // A pending write would otherwise leave the body and cancel button disabled; its reply is
        // now orphaned by the new revision.
        if (mutating) finishMutation();
        targetLocated = false;
        // The revision is incremented before the call so load's revision check accepts this
        // request.
        load(0, ++revision);
    }

    /**
     * Only one page loads at a time, and only for the current revision. A second tap on "more"
     * during a load is ignored. The offset is kept in failedOffset so retry asks for the same page
     * again, or for the first page once revoked access has cleared the list.
     */
    private void load(int offset, int requestRevision) {
        if (!isCurrent() || loading || requestRevision != revision) return;
        loading = true;
        // Recorded before the request so a failure can be retried at exactly this page.
        failedOffset = offset;
        retry.setVisibility(GONE);
        more.setEnabled(false);
        // While a target is set but not yet found, the status says a reply is being looked for
        // instead of the plain loading text.
        showStatus(!targetId.isEmpty() && !targetLocated ? "Находим ответ…" : "Загрузка…");
        api.request("GET", "/entries/" + entryId + "/comments?offset=" + offset, null, new ApiClient.Callback() {
            public void complete(JSONObject result) {
                if (!isCurrent() || requestRevision != revision) return;
                // loading is cleared before render and the recursive load below; otherwise load's
                // guard would reject the next page of the target search.
                loading = false;
                try {
                    List<DiscussionComment> page = DiscussionCommentMapper.parse(result);
                    // A page is merged into the map instead of replacing it, so earlier pages stay
                    // visible.
                    for (DiscussionComment comment : page) comments.put(comment.id(), comment);
                    nextOffset = DiscussionPaging.findNextOffset(offset, page.size());
                    // A successful page lifts an earlier revoked state; send stays disabled while
                    // a write is pending or the body is blank.
                    accessRevoked = false;
                    setSendEnabled(!mutating);
                    render();
                    // If the target is not on this page and more pages exist, the next page loads
                    // at once with the same revision. For example, a target on the third page is
                    // reached through three calls, each rendering before the next starts.
                    if (!targetId.isEmpty() && !targetLocated && nextOffset != null) {
                        load(nextOffset, requestRevision);
                    }
                } catch (JSONException e) {
                    Log.e("VmesteDiscussion", "Cannot parse comments entry=" + entryId + " offset=" + offset + " response=" + result, e);
                    // Calls this callback's own fail(String), which clears loading and offers
                    // retry.
                    fail("Не удалось прочитать комментарии. Повторите загрузку.");
                }
            }

            public void fail(ApiClient.ApiException error) {
                if (!isCurrent() || requestRevision != revision) return;
                if (AuthSessionGuard.isExpiredSession(error)) {
                    // An expired session is cleared and the login flow is run; no status or retry
                    // is shown here.
                    api.clearSession();
                    requireLogin.run();
                } else if (isAccessRevoked(error)) {
                    // Send is disabled and the list is emptied, but the draft store is left as it
                    // is, so the typed text is kept.
                    accessRevoked = true;
                    setSendEnabled(false);
                    loading = false;
                    comments.clear();
                    rows.removeAllViews();
                    more.setVisibility(GONE);
                    // With the map now empty, the composer context falls back to its generic reply
                    // label without a preview.
                    refreshComposeContext();
                    showStatus("Доступ к обсуждению закрыт. Черновик сохранён на устройстве.");
                    retry.setVisibility(View.VISIBLE);
                } else {
                    fail(error.getMessage());
                }
            }

            public void fail(String value) {
                if (!isCurrent() || requestRevision != revision) return;
                loading = false;
                showStatus(value);
                retry.setVisibility(View.VISIBLE);
                // "more" is re-enabled so it can also repeat the request once a next page is
                // known.
                more.setEnabled(true);
            }
        });
    }

    /**
     * Rebuilds every row from the map on each call, after each page and each toggle, so no view is
     * ever updated in place.
     */
    private void render() {
        rows.removeAllViews();
        List<DiscussionComment> ordered = new ArrayList<>(comments.values());
        for (DiscussionThread thread : DiscussionThreads.group(ordered)) {
            // The thread holding the target is expanded before drawing, so the target cannot be
            // hidden among collapsed replies.
            if (!targetLocated && !targetId.isEmpty() && DiscussionThreads.contains(thread, targetId)) {
                expanded.add(thread.root().id());
            }
            LinearLayout group = ui.column();
            LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            params.bottomMargin = ui.dp(8);
            rows.addView(group, params);
            addComment(group, thread.root(), false);
            boolean show = expanded.contains(thread.root().id());
            // Collapsed threads show at most COLLAPSED_REPLIES replies. With a limit of k and k +
            // 3 replies, k are shown and the toggle offers 3 more.
            int visible = show ? thread.replies().size() : Math.min(AppConfig.Comments.COLLAPSED_REPLIES, thread.replies().size());
            for (int index = 0; index < visible; index++) {
                addComment(group, thread.replies().get(index), true);
            }
            if (thread.replies().size() > AppConfig.Comments.COLLAPSED_REPLIES) {
                int hidden = thread.replies().size() - AppConfig.Comments.COLLAPSED_REPLIES;
                Button toggle = createTextAction(show ? "Свернуть ответы" : "Показать ещё " + DiscussionLabels.formatReplyCount(hidden),
                        () -> {
                            // Set.add returns false when the id is already present, so each tap
                            // flips the thread between expanded and collapsed.
                            if (!expanded.add(thread.root().id())) expanded.remove(thread.root().id());
                            render();
                        });
                toggle.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                LayoutParams toggleParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                toggleParams.leftMargin = ui.dp(44);
                group.addView(toggle, toggleParams);
            }
        }
        // The replied-to or edited comment may have just arrived, so the label and preview are
        // refreshed.
        refreshComposeContext();
        more.setEnabled(true);
        more.setVisibility(nextOffset == null ? GONE : VISIBLE);
        // An empty list with a target means the target is gone; a non-empty list with the target
        // still missing and no next page means all pages were searched without finding it.
        if (comments.isEmpty()) {
            showStatus(targetId.isEmpty()
                    ? "Пока нет комментариев. Будьте первым."
                    : "Ответ недоступен. Можно продолжить обсуждение.");
        } else if (!targetId.isEmpty() && !targetLocated && nextOffset == null) {
            showStatus("Ответ недоступен. Остальные комментарии показаны ниже.");
        } else {
            showStatus("");
        }
    }

    /**
     * Builds one comment row with avatar, author, time, optional menu, text and actions, indented
     * when nested. The "comment:" tag carries the id on the row.
     */
    private void addComment(LinearLayout parent, DiscussionComment item, boolean nested) {
        LinearLayout row = ui.row();
        row.setGravity(Gravity.TOP);
        row.setPadding(0, ui.dp(4), 0, 0);
        row.setTag("comment:" + item.id());
        LayoutParams rowParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        rowParams.leftMargin = nested ? ui.dp(44) : 0;
        parent.addView(row, rowParams);
        int avatarSize = nested ? 28 : 36;
        AvatarView avatar = new AvatarView(activity, ui, api, item.authorName(), "", avatarSize);
        avatar.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        LayoutParams avatarParams = new LayoutParams(ui.dp(avatarSize), ui.dp(avatarSize));
        avatarParams.rightMargin = ui.dp(nested ? 8 : 12);
        avatarParams.topMargin = ui.dp(3);
        row.addView(avatar, avatarParams);

        LinearLayout content = ui.column();
        row.addView(content, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        LinearLayout header = ui.row();
        header.setGravity(Gravity.TOP);
        LinearLayout identity = ui.column();
        TextView author = ui.text(item.authorName(), 14, Ui.INK, true);
        author.setPadding(0, 0, 0, ui.dp(2));
        identity.addView(author);
        TextView date = ui.text(formatCommentTime(item), 12, Ui.MUTED, false);
        date.setPadding(0, 0, 0, ui.dp(6));
        identity.addView(date);
        header.addView(identity, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        // The edit and delete menu appears only on comments whose author id equals the captured
        // user's id.
        if (item.authorId().equals(owner.userId())) {
            // The icon starts with a no-op action and the listener is replaced next, because the
            // lambda needs the menu as an anchor.
            ImageButton menu = ui.icon("more", "Меню комментария", () -> {});
            menu.setOnClickListener(view -> showCommentMenu(menu, item));
            menu.setPadding(ui.dp(15), ui.dp(12), ui.dp(15), ui.dp(12));
            header.addView(menu, new LayoutParams(ui.dp(48), ui.dp(48)));
        }
        content.addView(header);
        DiscussionComment parentComment = comments.get(item.replyToId());
        // The "in reply to" line appears only for nested replies whose parent is itself a reply
        // (depth above zero) and is loaded; a reply to the root is clear from the grouping.
        if (nested && parentComment != null && parentComment.depth() > 0) {
            TextView reference = ui.text("В ответ " + parentComment.authorName(), 12, Ui.ACCENT, false);
            reference.setPadding(0, 0, 0, ui.dp(4));
            content.addView(reference);
        }
        TextView message = ui.text(item.body(), 16, Ui.INK, false);
        message.setPadding(0, 0, 0, 0);
        message.setLineSpacing(ui.dp(3), 1);
        message.setTextIsSelectable(true);
        content.addView(message);
        LinearLayout actions = ui.row();
        Button reply = createTextAction("Ответить", () -> compose(item, false));
        reply.setPadding(0, ui.dp(8), ui.dp(8), ui.dp(8));
        reply.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        actions.addView(reply, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        // A like posts an empty JSON object, keeps the draft untouched and passes this comment as
        // the fallback target, so the reload highlights it.
        Button like = createTextAction(String.valueOf(item.likes()), () -> mutate("POST", "/comments/" + item.id() + "/like", new JSONObject(), item.id(), false));
        like.setTextColor(Ui.MUTED);
        like.setContentDescription("Нравится · " + item.likes());
        SymbolDrawable heart = new SymbolDrawable("heart", Ui.MUTED);
        heart.setBounds(0, 0, ui.dp(18), ui.dp(18));
        like.setCompoundDrawablesRelative(heart, null, null, null);
        like.setCompoundDrawablePadding(ui.dp(5));
        actions.addView(like, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        content.addView(actions);

        // Only the first row built with the target id is highlighted, and setting targetLocated
        // here ends the page search and tells render the target was found.
        if (item.id().equals(targetId) && !targetLocated) {
            targetLocated = true;
            row.setBackground(ui.background(Ui.TINT, 20));
            // Posted so the row has been laid out and has a size before it is scrolled into view
            // and announced.
            row.post(() -> {
                if (isCurrent()) {
                    row.requestRectangleOnScreen(new android.graphics.Rect(0, 0, row.getWidth(), row.getHeight()), false);
                    row.announceForAccessibility("Комментарий из уведомления");
                }
            });
            // The tint is removed after HIGHLIGHT_MILLIS whether or not the view is still current.
            row.postDelayed(() -> row.setBackgroundColor(Color.TRANSPARENT), AppConfig.Comments.HIGHLIGHT_MILLIS);
        }
    }

    private Button createTextAction(String label, Runnable action) {
        // The cast requires ui.button to return a MaterialButton; any other type throws
        // ClassCastException here.
        MaterialButton control = (MaterialButton) ui.button(label, Color.WHITE, action);
        control.setTextColor(Ui.ACCENT);
        control.setBackgroundTintList(android.content.res.ColorStateList.valueOf(Color.TRANSPARENT));
        control.setStrokeWidth(0);
        control.setInsetTop(0);
        control.setInsetBottom(0);
        // Both minimum-width setters are set to 48dp so short labels such as a like count keep a
        // usable touch target.
        control.setMinWidth(ui.dp(48));
        control.setMinimumWidth(ui.dp(48));
        control.setPadding(ui.dp(8), ui.dp(8), ui.dp(8), ui.dp(8));
        control.setTextSize(13);
        return control;
    }

    private void showCommentMenu(View anchor, DiscussionComment item) {
        android.widget.PopupMenu menu = new android.widget.PopupMenu(activity, anchor);
        menu.getMenu().add("Редактировать").setOnMenuItemClickListener(value -> { compose(item, true); return true; });
        menu.getMenu().add("Удалить").setOnMenuItemClickListener(value -> { confirmDelete(item); return true; });
        menu.show();
    }

    private void confirmDelete(DiscussionComment item) {
        new AlertDialog.Builder(activity)
                .setMessage("Удалить комментарий?")
                .setNegativeButton("Отмена", null)
                .setPositiveButton("Удалить", (dialog, which) -> mutate("DELETE", "/comments/" + item.id(), null, item.id(), false))
                .show();
    }

    private String formatCommentTime(DiscussionComment item) {
        String base;
        try {
            // createdAt is parsed as an ISO local date-time after a space separator is replaced
            // with 'T'. It is read as UTC and converted to the device time zone.
            ZonedDateTime value = LocalDateTime.parse(item.createdAt().replace(' ', 'T'))
                    .atOffset(ZoneOffset.UTC)
                    .atZoneSameInstant(ZoneId.systemDefault());
            // Comments from today show only the time; older ones add day and abbreviated month,
            // formatted in Russian.
            String pattern = value.toLocalDate().equals(LocalDate.now()) ? "HH:mm" : "d MMM · HH:mm";
            base = value.format(DateTimeFormatter.ofPattern(pattern, new Locale("ru")));
        } catch (DateTimeParseException e) {
            Log.e("VmesteDiscussion", "Cannot format comment timestamp entry=" + entryId
                    + " comment=" + item.id() + " createdAt=" + item.createdAt(), e);
            // An unparsable timestamp is shown as the raw string instead of failing the row.
            base = item.createdAt();
        }
        // A non-empty editedAt adds an "edited" suffix to either form.
        return item.editedAt().isEmpty() ? base : base + " · изм.";
    }

    private void compose(DiscussionComment item, boolean editing) {
        // Ignored while a write is pending, since the body is disabled then.
        if (mutating) return;
        // Editing would overwrite typed text that differs from the comment, so that case asks
        // first. Starting a reply keeps whatever is typed.
        if (editing && !body.getText().toString().isEmpty() && !body.getText().toString().equals(item.body())) {
            new AlertDialog.Builder(activity)
                    .setMessage("Заменить набранный текст редактируемым комментарием?")
                    .setNegativeButton("Отмена", null)
                    .setPositiveButton("Заменить", (dialog, which) -> applyCompose(item, true))
                    .show();
            return;
        }
        applyCompose(item, editing);
    }

    private void applyCompose(DiscussionComment item, boolean editing) {
        replyToId = editing ? "" : item.id();
        editingId = editing ? item.id() : "";
        if (editing) {
            // The setText is wrapped in changingComposer so the TextWatcher does not save the new
            // text with the old mode; saveDraft below stores text and mode together.
            changingComposer = true;
            body.setText(item.body());
            changingComposer = false;
        }
        body.setSelection(body.length());
        refreshComposeContext();
        saveDraft();
        composer.requestRectangleOnScreen(new android.graphics.Rect(0, 0, composer.getWidth(), composer.getHeight()), false);
        body.requestFocus();
        // The keyboard request is posted so it runs after the focus request, and only if the view
        // is still current.
        body.post(() -> {
            InputMethodManager manager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
            if (isCurrent() && manager != null) manager.showSoftInput(body, InputMethodManager.SHOW_IMPLICIT);
        });
    }

    /**
     * Used after a send is acknowledged and its draft cleared. The text is emptied with draft
     * saving suppressed, so no empty draft is written back.
     */
    private void resetComposer() {
        changingComposer = true;
        replyToId = "";
        editingId = "";
        body.setText("");
        changingComposer = false;
        refreshComposeContext();
        setSendEnabled(!mutating && !accessRevoked);
    }

    /**
     * Drops the reply or edit mode but keeps the typed text, and saves that state as the draft.
     */
    private void cancelContext() {
        replyToId = "";
        editingId = "";
        refreshComposeContext();
        saveDraft();
    }

    private void refreshComposeContext() {
        boolean editing = !editingId.isEmpty();
        boolean reply = !replyToId.isEmpty();
        // When editing, the edited comment is looked up; otherwise the replied-to one. item is
        // null when that comment is not loaded, for example right after a draft restore.
        DiscussionComment item = comments.get(editing ? editingId : replyToId);
        String label = "";
        if (editing) label = "Редактирование комментария";
        else if (reply) label = item == null ? "Ответ на комментарий" : "Ответ: " + item.authorName();
        composeContext.setText(label);
        composePreview.setText(item == null ? "" : item.body());
        composePreview.setVisibility(item == null ? GONE : VISIBLE);
        contextRow.setVisibility(editing || reply ? VISIBLE : GONE);
        cancel.setContentDescription(editing ? "Отменить редактирование" : "Отменить ответ");
        send.setContentDescription(editing ? "Сохранить" : (reply ? "Отправить ответ" : "Отправить"));
        send.setImageDrawable(new ComposeActionDrawable(editing));
    }

    private void setSendEnabled(boolean enabled) {
        // Send needs both the caller's permission and a body that is not blank after trimming; the
        // dimmed alpha marks it disabled.
        boolean canSend = enabled && !body.getText().toString().trim().isEmpty();
        send.setEnabled(canSend);
        send.setAlpha(canSend ? 1f : 0.40f);
    }

    private void showStatus(String value) {
        status.setText(value);
        status.setVisibility(android.text.TextUtils.isEmpty(value) ? GONE : VISIBLE);
    }

    private DiscussionDraft currentDraft() {
        return new DiscussionDraft(body.getText().toString(), replyToId, editingId);
    }

    /**
     * Returns false when the store throws a RuntimeException. mutate then refuses to send, so text
     * is never submitted without a saved copy.
     */
    private boolean saveDraft() {
        try {
            drafts.save(currentDraft());
            setSendEnabled(!mutating && !accessRevoked);
            return true;
        } catch (RuntimeException error) {
            Log.e("VmesteDiscussion", "Cannot persist comment draft account=" + owner.userId()
                    + " entry=" + entryId, error);
            showStatus("Не удалось сохранить черновик. Освободите место и повторите.");
            setSendEnabled(false);
            return false;
        }
    }

    private void restoreDraft() {
        try {
            DiscussionDraft draft = drafts.read();
            if (draft == null) return;
            replyToId = draft.replyToId();
            editingId = draft.editingId();
            body.setText(draft.body());
            // At construction the map is still empty, so this shows the generic label; render
            // refreshes it once the comment loads.
            refreshComposeContext();
        } catch (RuntimeException error) {
            Log.e("VmesteDiscussion", "Cannot restore comment draft account=" + owner.userId()
                    + " entry=" + entryId, error);
            showStatus("Не удалось восстановить черновик. Повторите вход в обсуждение.");
        }
    }

    private boolean isAccessRevoked(ApiClient.ApiException error) {
        // 403, 404 and 410 all count as lost access to this discussion, as opposed to a transient
        // failure.
        return error.status == 403 || error.status == 404 || error.status == 410;
    }

    private void sendComment() {
        // The blank check trims, but the body is sent untrimmed.
        if (body.getText().toString().trim().isEmpty()) {
            body.setError("Напишите комментарий");
            return;
        }
        JSONObject request = new JSONObject();
        try {
            request.put("body", body.getText().toString());
            // replyToId is included only when set; an edit normally has none, because applyCompose
            // clears it when editing.
            if (!replyToId.isEmpty()) request.put("replyToId", replyToId);
        } catch (JSONException e) {
            Log.e("VmesteDiscussion", "Cannot build comment entry=" + entryId
                    + " reply=" + replyToId, e);
            showStatus("Не удалось подготовить комментарий. Повторите.");
            return;
        }
        // An empty editingId means a new comment posted to the entry; otherwise the edited comment
        // is patched and its id is the fallback target.
        mutate(editingId.isEmpty() ? "POST" : "PATCH",
                editingId.isEmpty() ? "/entries/" + entryId + "/comments" : "/comments/" + editingId,
                request,
                editingId,
                true);
    }

    /**
     * fallbackTarget becomes the highlighted comment after reload when the response has no "id".
     * For a new comment it is editingId, which is empty. A delete highlights nothing.
     */
    private void mutate(String method, String path, JSONObject request, String fallbackTarget, boolean clearComposer) {
        if (!isCurrent() || mutating || accessRevoked) return;
        // Writes that clear the composer first persist the draft, so a failed save stops the send.
        if (clearComposer && !saveDraft()) return;
        // Snapshot of exactly what was sent, passed to clearAcknowledged after the server accepts
        // it.
        DiscussionDraft submitted = currentDraft();
        mutating = true;
        setSendEnabled(false);
        body.setEnabled(false);
        cancel.setEnabled(false);
        // Captured so a reload during the request orphans its reply.
        int requestRevision = revision;
        api.request(method, path, request, new ApiClient.Callback() {
            public void complete(JSONObject result) {
                if (!isCurrent() || requestRevision != revision) return;
                // Re-enables the composer before reload; reload only calls finishMutation itself
                // while mutating is still true.
                finishMutation();
                // The response id, or the fallback, becomes the target so that the reload scrolls
                // to and highlights the affected comment. A deleted comment is gone, so a delete
                // leaves no target.
                targetId = method.equals("DELETE") ? "" : result.optString("id", fallbackTarget);
                if (clearComposer) {
                    try {
                        drafts.clearAcknowledged(submitted);
                    } catch (RuntimeException error) {
                        Log.e("VmesteDiscussion", "Cannot clear sent comment draft account="
                                + owner.userId() + " entry=" + entryId + " response=" + result, error);
                        setSendEnabled(false);
                        showStatus("Комментарий отправлен. Не удалось убрать черновик с устройства.");
                        // If the draft cannot be removed, the composer keeps its text with send
                        // disabled and no reload happens.
                        return;
                    }
                    resetComposer();
                }
                reload();
            }

            public void fail(ApiClient.ApiException error) {
                if (!isCurrent() || requestRevision != revision) return;
                if (AuthSessionGuard.isExpiredSession(error)) {
                    api.clearSession();
                    requireLogin.run();
                } else if (isAccessRevoked(error)) {
                    // accessRevoked is set before finishMutation so send stays disabled when
                    // finishMutation re-evaluates it.
                    accessRevoked = true;
                    comments.clear();
                    rows.removeAllViews();
                    more.setVisibility(GONE);
                    refreshComposeContext();
                    finishMutation();
                    showStatus("Доступ к обсуждению закрыт. Черновик сохранён на устройстве.");
                    retry.setVisibility(View.VISIBLE);
                } else {
                    fail(error.getMessage());
                }
            }

            public void fail(String message) {
                if (!isCurrent() || requestRevision != revision) return;
                // Other failures re-enable the composer with the text and mode intact, so the
                // write can be retried.
                finishMutation();
                showStatus(message);
            }
        });
    }

    private void finishMutation() {
        mutating = false;
        // Send stays disabled when access is revoked or the body is blank.
        setSendEnabled(!accessRevoked);
        body.setEnabled(true);
        cancel.setEnabled(true);
    }

    /**
     * Draws white stroked icons in a 24 by 24 unit space scaled to its bounds: a check mark while
     * editing, otherwise a send arrow outline with its inner fold line.
     */
    private static final class ComposeActionDrawable extends Drawable {
        private final boolean editing;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path path = new Path();

        private ComposeActionDrawable(boolean editing) {
            this.editing = editing;
            paint.setColor(Color.WHITE);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(1.8f);
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setStrokeCap(Paint.Cap.ROUND);
        }

        @Override
        public void draw(Canvas canvas) {
            canvas.save();
            canvas.translate(getBounds().left, getBounds().top);
            // Width and height scale separately, so non-square bounds stretch the shape; the
            // stroke width scales with it.
            float scale = getBounds().width() / 24f;
            canvas.scale(scale, getBounds().height() / 24f);
            // The shared path is reset on each draw, because it is reused between draws.
            path.reset();
            if (editing) {
                path.moveTo(5, 12);
                path.lineTo(10, 17);
                path.lineTo(20, 7);
            } else {
                path.moveTo(3, 10);
                path.lineTo(21, 3);
                path.lineTo(15, 21);
                path.lineTo(10, 14);
                path.close();
                path.moveTo(10, 14);
                path.lineTo(21, 3);
            }
            canvas.drawPath(path, paint);
            // Restores the translation and scaling saved above, so they do not affect later
            // drawing on the canvas.
            canvas.restore();
        }

        @Override
        public void setAlpha(int alpha) {
            paint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            paint.setColorFilter(colorFilter);
        }

        @Override
        public int getOpacity() {
            // Reported as translucent because only the strokes are painted and the rest stays
            // transparent.
            return PixelFormat.TRANSLUCENT;
        }
    }

}
