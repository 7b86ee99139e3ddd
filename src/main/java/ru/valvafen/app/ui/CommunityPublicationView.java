/*
 * Shows and edits which community a draft publication goes to, or none for a personal one, and
 * checks that the current account may create this kind of publication there. A picker dialog pages
 * through joined communities. A tap loads that community's membership and stores it as the
 * confirmed choice only if CommunityPublicationMapper allows creation for the kind. Each async
 * reply is dropped once the view detaches, the activity ends or the session changes. A reply is
 * also dropped when a newer selection has started, tracked by a shared revision counter. Only
 * confirmed and communityId feed getCommunityId, getSummary and needsApproval.
 */
package ru.valvafen.app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.HashSet;
import java.util.Set;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.valvafen.app.data.ApiClient;
import ru.valvafen.app.data.AppConfig;
import ru.valvafen.app.data.CommunityPublicationChoice;
import ru.valvafen.app.data.CommunityPublicationMapper;
import ru.valvafen.app.diagnostics.Log;

public final class CommunityPublicationView extends LinearLayout {
    private final Activity activity;
    private final Ui ui;
    private final ApiClient api;
    private final String kind;
    private final boolean fixed;
    private final boolean editing;
    private final Runnable changed;
    private final ApiClient.Session account;
    private final TextView title;
    private final Button choose;
    private final Button clear;
    private final TextView status;
    private String communityId;
    private String communityTitle = "Выбранное сообщество";
    /**
     * Set only after a membership check for communityId passed canCreate. It stays null for a
     * preset community until ensureReady or a new choice checks it.
     */
    private CommunityPublicationChoice confirmed;
    private AlertDialog activeDialog;
    private boolean editable = true;
    /**
     * Raised by clearing, by each membership request and by detaching. A membership reply applies
     * only if the counter still equals the value it was started with.
     */
    private int selectionRevision;

    public CommunityPublicationView(Activity activity, Ui ui, ApiClient api, String kind, String communityId,
                             String communityTitle, boolean fixed, boolean editing, Runnable changed) {
        super(activity); this.activity = activity; this.ui = ui; this.api = api; this.kind = kind; this.fixed = fixed;
        this.editing = editing; this.changed = changed; this.communityId = communityId; this.communityTitle = communityTitle;
        // The session is captured once here, so isCurrent later rejects replies that arrive after
        // a logout or an account switch.
        account = api.captureSession(); setOrientation(VERTICAL);
        addView(ui.text("Сообщество", 13, Ui.MUTED, false));
        title = ui.text("", 16, Ui.INK, true); addView(title);
        LinearLayout row = ui.row();
        choose = ui.button("Выбрать сообщество", Color.WHITE, this::chooseCommunity);
        row.addView(choose, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        clear = ui.button("Убрать", Color.WHITE, () -> {
            if (!editable || fixed) return;
            // The revision is raised first so that a membership check still in flight cannot bring
            // the removed community back.
            selectionRevision++; this.communityId = ""; confirmed = null; refresh(); changed.run();
        });
        row.addView(clear); addView(row);
        status = ui.text("", 13, Ui.MUTED, false); addView(status); refresh();
    }

    public String getCommunityId() { return communityId; }
    public String getSummary() { return communityId.isEmpty() ? "Личная публикация" : communityTitle; }
    /**
     * False while no membership has been confirmed, including for a preset community that was
     * never rechecked.
     */
    public boolean needsApproval() { return confirmed != null && CommunityPublicationMapper.needsApproval(confirmed, kind); }

    public void setEditable(boolean editable) { this.editable = editable; refresh(); }

    /**
     * Calls ready at once for a personal draft, while editing, or when a confirmed choice already
     * allows creation. Java groups the last two tests with && before ||. Otherwise ready runs only
     * after a successful membership check. If the check fails or creation is refused, the status
     * shows the error and ready is not called.
     */
    public void ensureReady(Runnable ready) {
        if (communityId.isEmpty() || editing || confirmed != null && CommunityPublicationMapper.canCreate(confirmed, kind)) { ready.run(); return; }
        status.setText("Проверяем правила сообщества…");
        // The final argument is false, so a passing check here updates state without calling
        // changed.
        loadMembership(communityId, communityTitle, false, choice -> ready.run());
    }

    private void refresh() {
        title.setText(communityId.isEmpty() ? "В личном профиле" : communityTitle);
        choose.setVisibility(fixed ? GONE : VISIBLE);
        choose.setEnabled(editable); choose.setText(communityId.isEmpty() ? "Выбрать сообщество" : "Сменить сообщество");
        clear.setVisibility(!fixed && !communityId.isEmpty() ? VISIBLE : GONE); clear.setEnabled(editable);
        status.setText(needsApproval() ? "Публикация появится в сообществе после одобрения" : communityId.isEmpty()
                ? "Можно опубликовать в одном из ваших сообществ" : "Аудиторию публикации вы выбираете отдельно");
    }

    private void chooseCommunity() {
        if (!editable || fixed || !isCurrent()) return;
        LinearLayout rows = ui.column(); rows.setPadding(ui.dp(16), ui.dp(8), ui.dp(16), ui.dp(8));
        ScrollView scroll = new ScrollView(activity); scroll.addView(rows);
        AlertDialog dialog = new AlertDialog.Builder(activity).setTitle("Ваши сообщества").setView(scroll)
                .setNegativeButton("Закрыть", null).create();
        // A dismissed dialog clears activeDialog only if it is still the current one, so an older
        // dialog closing late does not drop the reference to a newer one.
        activeDialog = dialog; dialog.setOnDismissListener(ignored -> { if (activeDialog == dialog) activeDialog = null; });
        dialog.show(); loadChoices(0, rows, dialog, new HashSet<>());
    }

    /**
     * The seen set of ids is shared across pages and retries, so a community returned again on a
     * later page is skipped instead of listed twice.
     */
    private void loadChoices(int offset, LinearLayout rows, AlertDialog dialog, Set<String> seen) {
        TextView progress = ui.text("Загрузка…", 14, Ui.MUTED, false); rows.addView(progress);
        api.request("GET", "/communities?joined=true&limit=" + AppConfig.Community.PAGE_SIZE + "&offset=" + offset, null, new ApiClient.Callback() {
            @Override public void complete(JSONObject response) {
                // The dialog may have been closed while the page loaded, and then nothing is added
                // to it.
                if (!isCurrent() || !dialog.isShowing()) return; rows.removeView(progress);
                JSONArray items = response.optJSONArray("items");
                for (int i = 0; items != null && i < items.length(); i++) {
                    JSONObject item = items.optJSONObject(i); if (item == null || !seen.add(item.optString("id"))) continue;
                    String id = item.optString("id"); String name = item.optString("title", "Сообщество");
                    // Tapping a community runs a user-driven membership check. The dialog closes
                    // only if the check succeeds. On refusal it stays open and a popup explains
                    // why.
                    rows.addView(ui.button(name, Color.WHITE, () -> loadMembership(id, name, true, choice -> dialog.dismiss())));
                }
                // The empty message is added only when no community has been listed on any page so
                // far.
                if (seen.isEmpty()) rows.addView(ui.text("Вы пока не вступили в сообщества", 14, Ui.MUTED, false));
                // A non-null nextOffset means more pages exist. The button removes itself and
                // requests the next page at the offset the server returned.
                if (response.has("nextOffset") && !response.isNull("nextOffset")) {
                    Button more = ui.button("Ещё сообщества", Color.WHITE, () -> {});
                    more.setOnClickListener(ignored -> { rows.removeView(more); loadChoices(response.optInt("nextOffset"), rows, dialog, seen); });
                    rows.addView(more);
                }
            }
            @Override public void fail(String message) {
                if (!isCurrent() || !dialog.isShowing()) return; progress.setText(message);
                // Retries the same offset with the same seen set, so listed communities are not
                // repeated. The button removes itself, like the one for more.
                Button retry = ui.button("Повторить", Color.WHITE, () -> {});
                retry.setOnClickListener(ignored -> { rows.removeView(progress); rows.removeView(retry); loadChoices(offset, rows, dialog, seen); });
                rows.addView(retry);
            }
        });
    }

    private void loadMembership(String id, String name, boolean userDriven, Consumer<CommunityPublicationChoice> ready) {
        // Example: tapping A and then B gives A revision 1 and B revision 2. If A answers last, 1
        // differs from 2 and A's reply is ignored.
        int revision = ++selectionRevision;
        api.request("GET", "/communities/" + id + "/membership", null, new ApiClient.Callback() {
            @Override public void complete(JSONObject response) {
                // Replies are also dropped while editing is disabled, so setEditable(false) blocks
                // a pending choice from applying.
                if (!isCurrent() || revision != selectionRevision || !editable) return;
                try {
                    CommunityPublicationChoice parsed = CommunityPublicationMapper.parse(id, name, response);
                    if (!CommunityPublicationMapper.canCreate(parsed, kind)) {
                        showSelectionError(kind.equals("events") ? "Встречи создаёт команда сообщества" : "Публикации доступны участникам сообщества");
                        return;
                    }
                    confirmed = parsed; communityId = id; communityTitle = name; refresh(); if (userDriven) changed.run(); ready.accept(parsed);
                } catch (Exception e) { Log.e("VmesteEditor", "Cannot read publication capabilities community=" + id + " response=" + response, e); showSelectionError("Не удалось проверить правила сообщества"); }
            }
            @Override public void fail(String message) { if (isCurrent() && revision == selectionRevision) showSelectionError(message); }
        });
    }

    private void showSelectionError(String message) {
        // The message always goes to the status line. It appears as a popup only while the picker
        // dialog is open, so the user sees it over the list.
        status.setText(message); if (activeDialog != null && activeDialog.isShowing()) new AlertDialog.Builder(activity).setMessage(message).setPositiveButton("Понятно", null).show();
    }

    private boolean isCurrent() { return isAttachedToWindow() && !activity.isDestroyed() && !activity.isFinishing() && account.equals(api.captureSession()); }

    @Override protected void onAttachedToWindow() {
        // Only a preset or restored community id is refreshed. A personal draft makes no request.
        super.onAttachedToWindow(); if (communityId.isEmpty()) return; String requested = communityId;
        api.request("GET", "/communities/" + requested, null, new ApiClient.Callback() {
            // The title is replaced only if the selection has not changed meanwhile and the server
            // returned the same id. Otherwise the stored title stays.
            @Override public void complete(JSONObject value) { if (!isCurrent() || !communityId.equals(requested) || !requested.equals(value.optString("id"))) return; communityTitle = value.optString("title", communityTitle); refresh(); }
            @Override public void fail(String message) { if (isCurrent() && communityId.equals(requested)) status.setText(message + ". Выбранная группа сохранена в черновике."); }
        });
    }

    @Override protected void onDetachedFromWindow() {
        // Raising the revision makes membership replies still in flight stale, and the open picker
        // is closed with the view.
        selectionRevision++; if (activeDialog != null) activeDialog.dismiss(); super.onDetachedFromWindow();
    }
}
