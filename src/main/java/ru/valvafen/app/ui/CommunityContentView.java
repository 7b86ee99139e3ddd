/*
 * Shows one community's content inside a card. It first fetches the viewer's membership, then
 * builds action buttons and a tab row from that answer's permission flags, and pages through
 * posts, events, activities or submission lists for the chosen tab. Every load and mutation
 * captures the generation and contentRevision counters. Its callback drops the result once the
 * view is detached, the activity is finishing or destroyed, the session captured at construction
 * has changed, or a newer load has bumped a counter. Moderators approve or reject submissions and
 * authors withdraw them. Members can share one of their own follower-audience activities after
 * previewing its privacy-filtered route, and a client id stored per entry makes a retried share
 * reuse the same key.
 */
package ru.valvafen.app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.valvafen.app.auth.AuthSessionGuard;
import ru.valvafen.app.data.ActivityPrivacyFilter;
import ru.valvafen.app.data.ApiClient;
import ru.valvafen.app.data.AppConfig;
import ru.valvafen.app.data.MapPointCodec;
import ru.valvafen.app.data.PrivacyZone;
import ru.valvafen.app.diagnostics.Log;

/**
 * A vertical layout holding a single card. Nothing loads until the view is attached, because
 * reload bails out while isCurrent is false.
 */
public final class CommunityContentView extends LinearLayout {
    private final Activity activity;
    private final Ui ui;
    private final ApiClient api;
    private final String communityId;
    private final Host host;
    /**
     * Captured once at construction. isCurrent compares it with the live session, so after logout
     * or an account switch no pending callback touches the UI again.
     */
    private final ApiClient.Session owner;
    /**
     * Named from the captured user id and the community id, so one account's pending client ids
     * are never read under another. Per entry it holds the client id under the entry id, plus
     * "-unknown" and "-attempt" companion keys.
     */
    private final SharedPreferences submissions;
    /**
     * Containers that reload empties and rebuilds. select rebuilds filters and tabs, and pages
     * append to rows.
     */
    private final LinearLayout actions, tabs, filters, rows;
    private final TextView status;
    private JSONObject membership = new JSONObject();
    private Tab selected = Tab.Posts;
    private SubmissionFilter selectedFilter = SubmissionFilter.Pending;
    /**
     * Bumped by reload and on detach. Membership and mutation callbacks proceed only while it
     * still equals the value they captured.
     */
    private int generation;
    /**
     * Bumped by reload, by every select and on detach. Page callbacks check it together with
     * generation, so switching tabs discards a slower page from the previous tab.
     */
    private int contentRevision;
    /**
     * Set once a reload starts while current. Cleared on detach or when reload finds the view not
     * current, so the next attach loads again.
     */
    private boolean requested;
    /**
     * Last dialog opened here, so detach can dismiss it. chooseActivity declares a local of the
     * same name that hides this field inside its callbacks.
     */
    private AlertDialog activeDialog;

    public interface Host {
        void create(String kind, String communityId);
        void requireLogin();
        void openEntry(String entryId);
    }

    /**
     * path is the URL segment under the community. Review and Mine share the submissions path and
     * differ only in the status and mine query that loadPage appends.
     */
    private enum Tab {
        Posts("posts", "Публикации"),
        Events("events", "Встречи"),
        Activities("activities", "Тренировки"),
        Review("submissions", "На проверке"),
        Mine("submissions", "Мои заявки");

        final String path;
        final String label;
        Tab(String path, String label) { this.path = path; this.label = label; }
    }

    /**
     * value is sent as the status query parameter on the Mine tab. The Review tab always asks for
     * pending.
     */
    private enum SubmissionFilter {
        Pending("pending", "Ожидают"),
        Approved("approved", "Одобрены"),
        Rejected("rejected", "Отклонены"),
        Withdrawn("withdrawn", "Отозваны");

        final String value;
        final String label;
        SubmissionFilter(String value, String label) { this.value = value; this.label = label; }
    }

    /**
     * Only builds the widget tree: a header with a refresh button, the actions column, tab and
     * filter rows inside horizontal scrolls without scrollbars, the status line and the rows
     * column.
     */
    public CommunityContentView(Activity activity, Ui ui, ApiClient api, String communityId, Host host) {
        super(activity);
        this.activity = activity; this.ui = ui; this.api = api; this.communityId = communityId; this.host = host;
        owner = api.captureSession();
        // For example, user id u1 in community c9 gives the preferences file
        // community-submit-u1-c9.
        submissions = activity.getSharedPreferences("community-submit-" + owner.userId() + "-" + communityId, Context.MODE_PRIVATE);
        setOrientation(VERTICAL);
        LinearLayout card = ui.card(); addView(card);
        LinearLayout head = ui.row();
        head.addView(ui.text("В сообществе", 19, Ui.INK, true), new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        head.addView(ui.button("Обновить", Color.WHITE, () -> reload()), new LayoutParams(LayoutParams.WRAP_CONTENT, ui.dp(44)));
        card.addView(head);
        actions = ui.column(); card.addView(actions);
        tabs = ui.row(); HorizontalScrollView tabScroll = new HorizontalScrollView(activity);
        tabScroll.setHorizontalScrollBarEnabled(false); tabScroll.addView(tabs); card.addView(tabScroll);
        filters = ui.row();
        HorizontalScrollView filterScroll = new HorizontalScrollView(activity);
        filterScroll.setHorizontalScrollBarEnabled(false); filterScroll.addView(filters); card.addView(filterScroll);
        status = ui.text("", 14, Ui.MUTED, false); card.addView(status);
        rows = ui.column(); card.addView(rows);
    }

    /**
     * Clears every container, bumps both counters and requests membership. For example, with
     * generation at 3 the request expects 4. A second reload before the answer raises it to 5, so
     * the first response returns at the check without rendering.
     */
    public void reload() {
        if (!isCurrent()) { requested = false; return; } requested = true; int expected = ++generation; contentRevision++; rows.removeAllViews(); actions.removeAllViews(); tabs.removeAllViews(); filters.removeAllViews(); status.setText("Загрузка…");
        api.request("GET", base() + "/membership", null, new ApiClient.Callback() {
            @Override public void complete(JSONObject response) {
                if (!isCurrent() || expected != generation) return;
                membership = response;
                // A non-member gets only the status prompt: no actions, no tabs and no content
                // request.
                if (!response.optBoolean("joined")) { status.setText("Вступите в сообщество, чтобы видеть его публикации и встречи"); return; }
                renderActions();
                // Keeps the current tab across reloads but falls back to Posts when the Review tab
                // is no longer permitted.
                select(selected == Tab.Review && !membership.optBoolean("canReviewSubmissions") ? Tab.Posts : selected);
            }
            // Session expiry is handled only for the latest generation. A stale error falls
            // through to fail(String), which ignores it.
            @Override public void fail(ApiClient.ApiException error) { if (expected == generation && handleAuth(error)) return; fail(error.getMessage()); }
            @Override public void fail(String message) { if (isCurrent() && expected == generation) status.setText(message); }
        });
    }

    /**
     * Each button appears only when its membership flag is true. The approval notice shows when
     * the publication policy is approval and immediate publishing is not allowed.
     */
    private void renderActions() {
        actions.removeAllViews();
        if (membership.optBoolean("canPublishPost")) actions.addView(ui.button("Написать публикацию", Ui.BLUE, () -> host.create("posts", communityId)));
        if (membership.optBoolean("canCreateEvent")) actions.addView(ui.button("Создать встречу", Color.WHITE, () -> host.create("events", communityId)));
        if (membership.optBoolean("canShareActivity")) actions.addView(ui.button("Добавить свою тренировку", Color.WHITE, () -> chooseActivity(0, null, null)));
        if (membership.optString("publicationPolicy").equals("approval") && !membership.optBoolean("canPublishImmediately"))
            actions.addView(ui.text("Публикации появятся после проверки командой сообщества", 13, Ui.MUTED, false));
    }

    /**
     * Rebuilds the filter row only for Mine, highlighting the chosen filter. It then rebuilds the
     * tab row, hiding Review without canReviewSubmissions, and reloads the first page of the tab.
     * A filter button stores its filter and re-enters select(Tab.Mine), so the highlight and the
     * list refresh together.
     */
    private void select(Tab tab) {
        if (!isCurrent()) return; selected = tab; filters.removeAllViews();
        if (tab == Tab.Mine) for (SubmissionFilter filter : SubmissionFilter.values())
            filters.addView(ui.button(filter.label, selectedFilter == filter ? Ui.BLUE : Color.WHITE, () -> {
                selectedFilter = filter; select(Tab.Mine);
            }), new LayoutParams(LayoutParams.WRAP_CONTENT, ui.dp(44)));
        tabs.removeAllViews();
        for (Tab item : Tab.values()) if (item != Tab.Review || membership.optBoolean("canReviewSubmissions"))
            tabs.addView(ui.button(item.label, item == selected ? Ui.BLUE : Color.WHITE, () -> select(item)), new LayoutParams(LayoutParams.WRAP_CONTENT, ui.dp(44)));
        // The pre-increment gives this load a fresh contentRevision, which invalidates any
        // in-flight page of the previous tab. generation is passed unchanged.
        rows.removeAllViews(); loadPage(0, ++contentRevision, generation, selected);
    }

    private void loadPage(int offset, int expectedContent, int expectedGeneration, Tab tab) {
        status.setText("Загрузка…");
        // For example, Mine with the Approved filter at offset 0 gives
        // ?limit=PAGE_SIZE&offset=0&status=approved&mine=true. Review gives status=pending and
        // mine=false, and the other tabs add no status parameter.
        String query = "?limit=" + AppConfig.Community.PAGE_SIZE + "&offset=" + offset +
                (tab == Tab.Review || tab == Tab.Mine ? "&status=" + (tab == Tab.Mine ? selectedFilter.value : "pending") +
                        "&mine=" + (tab == Tab.Mine) : "");
        api.request("GET", base() + "/" + tab.path + query, null, new ApiClient.Callback() {
            @Override public void complete(JSONObject response) {
                if (!isCurrent(expectedContent, expectedGeneration)) return; status.setText("");
                JSONArray list = response.optJSONArray("items");
                // A missing items array renders nothing, and entries that are not objects are
                // skipped.
                for (int index = 0; list != null && index < list.length(); index++) {
                    JSONObject item = list.optJSONObject(index); if (item != null) renderEntry(item, tab == Tab.Review || tab == Tab.Mine);
                }
                // The empty message appears only if rows is still empty after this page. Later
                // pages append to earlier entries, so it cannot show then.
                if (rows.getChildCount() == 0) status.setText(tab == Tab.Review ? "Нет заявок на проверке"
                        : tab == Tab.Mine ? "Здесь пока нет заявок" : "Здесь пока нет публикаций");
                // The button is made with an empty action first, so the real listener can refer to
                // it and remove it before loading the next page. The next page reuses the same
                // expected counters, so a tab switch cancels it.
                if (!response.isNull("nextOffset")) { Button more = ui.button("Показать ещё", Color.WHITE, () -> {});
                    more.setOnClickListener(view -> { rows.removeView(more); loadPage(response.optInt("nextOffset"), expectedContent, expectedGeneration, tab); });
                    rows.addView(more); }
            }
            @Override public void fail(ApiClient.ApiException error) {
                if (!isCurrent(expectedContent, expectedGeneration)) return;
                if (handleAuth(error)) return;
                // A 403 or 404 clears the shown entries and actions, and the message is still
                // shown below.
                if (error.status == 403 || error.status == 404) { rows.removeAllViews(); actions.removeAllViews(); }
                fail(error.getMessage());
            }
            // The retry button re-selects the tab, which restarts from offset 0 under a new
            // contentRevision.
            @Override public void fail(String message) { if (isCurrent(expectedContent, expectedGeneration)) { status.setText(message); rows.addView(ui.button("Повторить загрузку", Color.WHITE, () -> select(tab))); } }
        });
    }

    /**
     * Submission items wrap the entry under "entry" and carry status, reason and review flags
     * beside it. Tab items are the entry itself, so entry is null only in the inbox case, which
     * gets a placeholder title.
     */
    private void renderEntry(JSONObject item, boolean inbox) {
        JSONObject entry = inbox ? item.optJSONObject("entry") : item; LinearLayout card = ui.column(); card.setPadding(0, ui.dp(10), 0, ui.dp(10)); rows.addView(card);
        card.addView(ui.text(entry == null ? "Публикация недоступна" : entry.optString("title"), 18, Ui.INK, true));
        // Inbox cards name the submission's author. Plain cards name the entry's owner.
        card.addView(ui.text(inbox ? item.optString("authorName") : entry.optString("ownerName"), 13, Ui.MUTED, false));
        if (entry != null) {
            String description = entry.optString("description"); if (!description.isEmpty()) card.addView(ui.text(description, 15, Ui.INK, false));
            JSONObject details = entry.optJSONObject("details");
            // The start time is shown only when details has a non-empty startsAt, as event entries
            // do.
            if (details != null && !details.optString("startsAt").isEmpty()) card.addView(ui.text(formatDate(details.optString("startsAt")), 14, Ui.INK, true));
            JSONArray points = details == null ? null : details.optJSONArray("points");
            if (points != null && points.length() > 0) { GeographicMapView map = new GeographicMapView(activity); map.setPoints(points); card.addView(map, new LayoutParams(LayoutParams.MATCH_PARENT, ui.dp(170))); }
            JSONArray media = details == null ? null : details.optJSONArray("mediaIds");
            if (media != null && media.length() > 0) {
                // Inbox media are loaded through CommunitySubmissionMediaView, keyed by the
                // submission's entry id and each media id, and pass the host's login request for
                // session problems. Published entries use MediaGalleryView.
                if (inbox) {
                    LinearLayout strip = ui.row(); HorizontalScrollView scroll = new HorizontalScrollView(activity); scroll.addView(strip); card.addView(scroll);
                    for (int index = 0; index < media.length(); index++)
                        strip.addView(new CommunitySubmissionMediaView(activity, ui, api, communityId,
                                item.optString("entryId"), media.optString(index), host::requireLogin), new LayoutParams(ui.dp(220), ui.dp(160)));
                } else card.addView(new MediaGalleryView(activity, ui, api, media));
            }
        }
        if (inbox) {
            String state = item.optString("status");
            // Any status outside the four known values gets the generic unavailable label.
            String label = switch (state) {
                case "approved" -> "Одобрено";
                case "rejected" -> "Отклонено";
                case "withdrawn" -> "Заявка отозвана";
                case "pending" -> "Ожидает проверки";
                default -> "Статус недоступен";
            };
            card.addView(ui.text(label, 13, Ui.MUTED, false));
            if (!item.isNull("reason") && !item.optString("reason").isEmpty())
                card.addView(ui.text(item.optString("reason"), 14, Ui.INK, false));
            // Review buttons need both the pending status and the item's canReview flag. The
            // withdraw button depends only on canWithdraw.
            if (state.equals("pending") && item.optBoolean("canReview")) {
                card.addView(ui.button("Одобрить", Ui.BLUE, () -> decide(item, "approve")));
                card.addView(ui.button("Отклонить", Color.WHITE, () -> decide(item, "reject")));
            }
            if (item.optBoolean("canWithdraw")) card.addView(ui.button("Отозвать заявку", Color.WHITE, () -> withdraw(item.optString("entryId"))));
        } else {
            // Published entries can be opened through the host. Removal from the community is
            // offered only when the entry's permissions allow it.
            card.addView(ui.button("Открыть", Color.WHITE, () -> host.openEntry(entry.optString("id"))));
            JSONObject permissions = entry.optJSONObject("permissions");
            if (permissions != null && permissions.optBoolean("canRemoveFromCommunity"))
                card.addView(ui.button("Убрать из сообщества", Color.WHITE, () -> confirmDetach(entry.optString("id"))));
        }
    }

    /**
     * Opens a decision dialog with an optional comment of up to 1000 characters. The positive
     * button is created without a listener and overridden in the show listener, so a click does
     * not auto-dismiss. The dialog stays open until mutation dismisses it, and a failed request
     * re-enables the button so the moderator can retry.
     */
    private void decide(JSONObject submission, String decision) {
        LinearLayout form = ui.column(); form.setPadding(ui.dp(16), ui.dp(8), ui.dp(16), ui.dp(8));
        EditText reason = ui.field("Комментарий автору · необязательно", "");
        reason.setSingleLine(false); reason.setFilters(new android.text.InputFilter[]{new android.text.InputFilter.LengthFilter(1000)}); form.addView(reason);
        TextView feedback = ui.text("", 13, Ui.MUTED, false); form.addView(feedback);
        AlertDialog dialog = new AlertDialog.Builder(activity).setTitle(decision.equals("approve") ? "Одобрить публикацию" : "Отклонить публикацию").setView(form)
                .setNegativeButton("Отмена", null).setPositiveButton("Подтвердить", null).create(); activeDialog = dialog;
        dialog.setOnShowListener(ignored -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
            // Disabling the button prevents a second decision request while one is in flight.
            if (!isCurrent() || !dialog.isShowing()) return; dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
            // Sends the submission's revision with the decision and the trimmed reason. mutation
            // treats a 409 reply as the entry having changed.
            api.request("POST", base() + "/submissions/" + submission.optString("entryId") + "/decision",
                    json("decision", decision, "revision", submission.optInt("revision"), "reason", reason.getText().toString().trim()), mutation(dialog, feedback));
        }));
        dialog.show();
    }

    /**
     * Withdraws without confirmation. Errors land in the status line because there is no dialog.
     */
    private void withdraw(String entryId) {
        if (!isCurrent()) return; api.request("DELETE", base() + "/submissions/" + entryId, null, mutation(null, status));
    }

    /**
     * Asks before detaching. The request is sent only if the view is still current when the user
     * confirms.
     */
    private void confirmDetach(String entryId) {
        activeDialog = new AlertDialog.Builder(activity).setMessage("Убрать публикацию из этого сообщества?").setNegativeButton("Оставить", null)
                .setPositiveButton("Убрать", (dialog, which) -> { if (isCurrent()) api.request("DELETE", base() + "/content/" + entryId, null, mutation(null, status)); }).show();
    }

    /**
     * Captures generation when the callback is built, not when the reply arrives. Success
     * dismisses the dialog and reloads the current tab. A 403 or 404 triggers a full reload,
     * because membership may have changed. A 409 with a dialog dismisses it, refreshes and shows a
     * toast. Any other error shows its message in feedback and re-enables the dialog's button.
     */
    private ApiClient.Callback mutation(AlertDialog dialog, TextView feedback) {
        final int expectedGeneration = generation;
        return new ApiClient.Callback() { @Override public void complete(JSONObject response) {
            if (!isCurrent() || expectedGeneration != generation) return;
            if (dialog != null) dialog.dismiss(); select(selected); }
            @Override public void fail(ApiClient.ApiException error) {
                if (!isCurrent() || expectedGeneration != generation) return; if (handleAuth(error)) return;
                if (isCurrent() && (error.status == 403 || error.status == 404)) {
                    if (dialog != null) dialog.dismiss(); rows.removeAllViews(); reload(); return;
                }
                // Without a dialog, as in withdraw or detach, a 409 is reported as a plain message
                // instead.
                if (error.status == 409 && dialog != null) { dialog.dismiss(); select(selected);
                    Toast.makeText(activity, "Публикация изменилась. Проверьте обновлённую версию", Toast.LENGTH_LONG).show(); return; }
                fail(error.getMessage());
            }
            @Override public void fail(String message) { if (!isCurrent() || expectedGeneration != generation) return; feedback.setText(message);
                if (dialog != null && dialog.isShowing()) dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true); }
        };
    }

    /**
     * The first call (dialog null) builds a scrolling dialog. "More" calls pass that dialog and
     * list back to append the next page. The local activeDialog lets the callbacks stop rendering
     * once this particular dialog is closed.
     */
    private void chooseActivity(int offset, AlertDialog dialog, LinearLayout list) {
        // The permission is rechecked on every page, so a membership reload that removes it stops
        // further paging.
        if (!isCurrent() || !membership.optBoolean("canShareActivity")) return;
        LinearLayout choices = list == null ? ui.column() : list;
        if (dialog == null) {
            choices.setPadding(ui.dp(16), ui.dp(8), ui.dp(16), ui.dp(8)); ScrollView scroll = new ScrollView(activity); scroll.addView(choices);
            dialog = new AlertDialog.Builder(activity).setTitle("Мои тренировки").setView(scroll).setNegativeButton("Отмена", null).show(); activeDialog = dialog;
            choices.addView(ui.text("Доступны тренировки с аудиторией «Подписчики»", 13, Ui.MUTED, false));
        }
        AlertDialog activeDialog = dialog;
        // Asks for the viewer's own activities, 30 per page, outside the feed. The first page uses
        // offset 0 and later pages use the server's nextOffset.
        api.request("GET", "/activities?feed=false&ownerId=" + owner.userId() + "&limit=30&offset=" + offset, null, new ApiClient.Callback() {
            @Override public void complete(JSONObject response) {
                if (!isCurrent() || !activeDialog.isShowing()) return;
                JSONArray activities = response.optJSONArray("items");
                for (int index = 0; activities != null && index < activities.length(); index++) {
                    final JSONObject item = activities.optJSONObject(index);
                    // Only follower-audience activities become choices. A page can therefore add
                    // no buttons and still offer more.
                    if (item != null && item.optString("audience").equals("followers"))
                        choices.addView(ui.button(item.optString("title"), Color.WHITE, () -> { activeDialog.dismiss(); confirmActivity(item); }));
                }
                if (!response.isNull("nextOffset")) { Button more = ui.button("Ещё тренировки", Color.WHITE, () -> {}); more.setOnClickListener(view -> {
                    choices.removeView(more); chooseActivity(response.optInt("nextOffset"), activeDialog, choices); }); choices.addView(more); }
            }
            @Override public void fail(ApiClient.ApiException error) { if (!isCurrent() || !activeDialog.isShowing()) return; if (handleAuth(error)) return; fail(error.getMessage()); }
            @Override public void fail(String message) { if (isCurrent() && activeDialog.isShowing()) choices.addView(ui.text(message, 14, Ui.MUTED, false)); }
        });
    }

    /**
     * Builds a preview of the route members would see. Privacy zones come from details; the points
     * are decoded, filtered with the zones and the endpoint distance, and re-encoded. If details
     * is missing or a zone lacks a required number, the getters throw. The catch then logs the
     * failure and shows a status message instead of a dialog.
     */
    private void confirmActivity(JSONObject entry) {
        try {
            JSONObject details = entry.getJSONObject("details");
            LinearLayout confirmation = ui.column(); confirmation.setPadding(ui.dp(16), ui.dp(8), ui.dp(16), ui.dp(8));
            confirmation.addView(ui.text(entry.optString("title"), 20, Ui.INK, true));
            confirmation.addView(ui.text("Как увидят участники сообщества", 14, Ui.MUTED, false));
            // Preview exactly what other community members can receive.
            List<PrivacyZone> zones = new ArrayList<>();
            JSONArray rawZones = details.optJSONArray("privacyZones");
            for (int index = 0; rawZones != null && index < rawZones.length(); index++) {
                JSONObject zone = rawZones.getJSONObject(index);
                zones.add(new PrivacyZone(zone.getDouble("latitude"), zone.getDouble("longitude"), zone.getDouble("radiusMeters")));
            }
            JSONArray sharedPoints = MapPointCodec.encode(ActivityPrivacyFilter.hidePrivatePoints(
                    MapPointCodec.decode(details.optJSONArray("points")), details.optDouble("hideEndpointsMeters", AppConfig.Privacy.DEFAULT_ENDPOINT_METERS), zones));
            GeographicMapView map = new GeographicMapView(activity); map.setPoints(sharedPoints);
            confirmation.addView(map, new LayoutParams(LayoutParams.MATCH_PARENT, ui.dp(230)));
            // The note appears when filtering leaves no points, such as a route lying entirely
            // inside privacy zones.
            if (sharedPoints.length() == 0) confirmation.addView(ui.text("Путь скрыт настройками приватности", 13, Ui.MUTED, false));
            TextView feedback = ui.text("", 14, Ui.MUTED, false); confirmation.addView(feedback);
            AlertDialog dialog = new AlertDialog.Builder(activity).setTitle("Добавить тренировку").setView(confirmation)
                    .setNegativeButton("Отмена", null).setPositiveButton(membership.optBoolean("canPublishImmediately")
                            ? "Добавить" : "Отправить на проверку", null).create(); activeDialog = dialog;
            // The listener is overridden as in decide, so the dialog stays open while the
            // submission is in flight.
            dialog.setOnShowListener(ignored -> dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                    .setOnClickListener(view -> submitActivity(entry.optString("id"), dialog, feedback))); dialog.show();
        } catch (Exception exception) { Log.e("VmesteCommunity", "Cannot prepare activity sharing community=" + communityId + " entry=" + entry, exception); status.setText("Не удалось подготовить тренировку"); }
    }

    /**
     * Keeps one client id per entry until the outcome is known. If either synchronous commit
     * fails, nothing is sent. For example, a first tap stores id A with previousUnknown false and
     * attempt t1. If that attempt times out, nothing is cleared. A retry then reuses A with
     * previousUnknown true, so even a later clear rejection keeps A pinned.
     */
    private void submitActivity(String entryId, AlertDialog dialog, TextView feedback) {
        if (!isCurrent() || !dialog.isShowing()) return;
        String clientId = submissions.getString(entryId, "");
        if (clientId.isEmpty()) { clientId = UUID.randomUUID().toString();
            if (!submissions.edit().putString(entryId, clientId).commit()) {
                feedback.setText("Не удалось сохранить отправляемую заявку на телефоне");
                return;
            } }
        final String submittedId = clientId;
        // Records whether an earlier attempt was left unresolved before marking this one unknown.
        final boolean previousUnknown = submissions.getBoolean(entryId + "-unknown", false);
        // Random token identifying this attempt, so a late reply from an older attempt cannot
        // clear state a newer one set.
        final String attempt = UUID.randomUUID().toString();
        if (!submissions.edit().putBoolean(entryId + "-unknown", true).putString(entryId + "-attempt", attempt).commit()) {
            feedback.setText("Не удалось сохранить отправляемую заявку на телефоне");
            return;
        }
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
        api.request("POST", base() + "/submissions", json("entryId", entryId, "clientId", submittedId), new ApiClient.Callback() {
            @Override public void complete(JSONObject response) {
                // A reply under another session leaves both the stored keys and the UI alone.
                if (!owner.equals(api.captureSession())) return;
                // Clears the keys only while the stored id is still the one sent, so a replaced id
                // is not removed.
                if (submissions.getString(entryId, "").equals(submittedId)) submissions.edit().remove(entryId).remove(entryId + "-unknown").remove(entryId + "-attempt").apply();
                if (!isCurrent() || !dialog.isShowing()) return; dialog.dismiss(); selectedFilter = SubmissionFilter.Pending;
                // A pending result shows the Mine tab filtered to pending; any other status shows
                // the Activities tab.
                select(response.optString("status").equals("pending") ? Tab.Mine : Tab.Activities);
            }
            @Override public void fail(ApiClient.ApiException error) {
                // handleAuth also returns true when the view is no longer current, so a rejection
                // arriving after detach leaves the keys pinned.
                if (handleAuth(error)) return;
                // All four conditions must hold: same session, a clear rejection, no earlier
                // unknown attempt, and no newer attempt recorded.
                if (owner.equals(api.captureSession()) && isConfirmedRejection(error) && !previousUnknown
                        && submissions.getString(entryId + "-attempt", "").equals(attempt))
                    // A provable rejection is safe to retry with a new idempotency key; transport and server uncertainties keep it pinned.
                    submissions.edit().remove(entryId).remove(entryId + "-unknown").remove(entryId + "-attempt").apply();
                fail(error.getMessage());
            }
            @Override public void fail(String message) {
                if (!isCurrent() || !dialog.isShowing()) return;
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                // The suffix tells the user a retry sends the same submission, since the stored
                // client id is kept.
                feedback.setText(message + ". Повтор отправит ту же заявку.");
            }
        });
    }

    /**
     * Only 4xx statuses other than 408 and 429 qualify, and the body must be JSON with a non-empty
     * error string. For example, 422 with an error field is a rejection. A 429, any 5xx, or a 400
     * whose body fails to parse is not; a parse failure is logged first.
     */
    private boolean isConfirmedRejection(ApiClient.ApiException error) {
        if (error.status < 400 || error.status >= 500 || error.status == 408 || error.status == 429) return false;
        try {
            return !new JSONObject(error.responseBody).getString("error").isEmpty();
        } catch (Exception exception) {
            Log.e("VmesteCommunity", "Cannot classify submission response status=" + error.status + " response=" + error.responseBody, exception);
            return false;
        }
    }

    /**
     * Returns true when the view is not current, so callers stop there. On an expired session it
     * clears the session and the rows, then asks the host for a login.
     */
    private boolean handleAuth(ApiClient.ApiException error) {
        if (!isCurrent()) return true;
        if (AuthSessionGuard.isExpiredSession(error)) {
            api.clearSession(); rows.removeAllViews(); host.requireLogin(); return true;
        } return false;
    }

    private String base() { return "/communities/" + communityId; }
    /**
     * Converts an offset timestamp to the device zone and formats it as day, abbreviated month and
     * 24-hour time in the Russian locale. For example, 18:30 at +03:00 shows as 20:30 on a device
     * at +05:00. An unparsable value is logged and replaced by a fallback label.
     */
    private static String formatDate(String value) { try { return OffsetDateTime.parse(value).atZoneSameInstant(ZoneId.systemDefault()).format(
        DateTimeFormatter.ofPattern("d MMM · HH:mm", new Locale("ru"))); } catch (Exception exception) {
            Log.e("VmesteCommunity", "Cannot format event date value=" + value, exception); return "Дата недоступна"; } }
    /**
     * Current means attached, the activity is neither finishing nor destroyed, and the captured
     * session is still the live one.
     */
    private boolean isCurrent() { return isAttachedToWindow() && !activity.isFinishing() && !activity.isDestroyed() && owner.equals(api.captureSession()); }
    /**
     * Adds the two counter checks used by page loads on top of isCurrent.
     */
    private boolean isCurrent(int expectedContent, int expectedGeneration) { return isCurrent() && contentRevision == expectedContent && generation == expectedGeneration; }
    /**
     * Takes alternating keys and values, key first, and converts the key with toString. A JSON
     * encoding failure becomes an IllegalArgumentException.
     */
    private static JSONObject json(Object... values) { JSONObject object = new JSONObject(); try {
        for (int index = 0; index < values.length; index += 2) object.put(values[index].toString(), values[index + 1]);
        return object; } catch (Exception exception) { throw new IllegalArgumentException("Cannot encode community content request", exception); } }
    /**
     * Loads only when no load is pending. A re-attach after detach, which cleared requested, loads
     * again.
     */
    @Override protected void onAttachedToWindow() { super.onAttachedToWindow(); if (!requested) reload(); }
    /**
     * Bumping both counters makes every in-flight callback ignore its response after detach, so
     * requested is cleared for the next attach to load again.
     */
    @Override protected void onDetachedFromWindow() { requested = false; generation++; contentRevision++; if (activeDialog != null && activeDialog.isShowing()) activeDialog.dismiss(); super.onDetachedFromWindow(); }
}
