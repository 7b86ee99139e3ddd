/*
 * Shows an Android screen for managing one community: it loads the caller's membership, then pages
 * of members, join requests and exclusions, and lets permitted roles change settings and roles,
 * remove members or transfer ownership. Attaching to a window triggers reload, which fetches
 * membership and then starts the list loads that the returned rights allow; each response updates
 * fields and calls render, which rebuilds every section from those fields. Every action goes
 * through showDialog or confirm, then mutate, whose success runs the host refresh callback and a
 * full reload. Three pieces of shared state guard all callbacks: a revision counter, the mutating
 * flag and membershipFresh.
 */
package ru.valvafen.app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.valvafen.app.data.ApiClient;
import ru.valvafen.app.diagnostics.Log;

/**
 * All screen state lives in the fields below; render rebuilds the visible sections from them, so
 * handlers change fields first and call render after.
 */
public final class CommunityManagementView extends LinearLayout {
  private static final String LOG_TAG = "VmesteCommunity";
  /**
   * Used only for the status line, which shows errors and hints.
   */
  private static final int DANGER = Color.rgb(195, 45, 52);

  private final Activity activity;
  private final Ui ui;
  private final ApiClient api;
  private final String communityId;
  /**
   * Built once from the raw id; reload checks the id format before sending any request.
   */
  private final String basePath;
  /**
   * Session captured at construction; canUseView compares it with the client's current session, so
   * an account change makes the view ignore later callbacks.
   */
  private final ApiClient.Session account;
  private final Runnable refresh;
  private final Button reloadButton;
  private final TextView status;
  private final LinearLayout sections;
  /**
   * These three lists collect pages in arrival order; reload, a 401 and a 403 or 404 clear them.
   */
  private final List<Member> members = new ArrayList<>();
  private final List<JoinRequest> requests = new ArrayList<>();
  private final List<Exclusion> exclusions = new ArrayList<>();
  /**
   * May come from the initial JSON and stay null if that fails to parse; it counts as current only
   * while membershipFresh is true.
   */
  private Membership membership;
  /**
   * Set only after the membership request of the current reload succeeds; render, the loads and
   * every action require it.
   */
  private boolean membershipFresh;
  private Audience audience;
  /**
   * True while the membership request of a reload is pending; render then shows only the loading
   * message.
   */
  private boolean loading;
  /**
   * Per-list in-flight flags; each stops a second page request for the same list and picks the
   * loading text on its button.
   */
  private boolean loadingMembers;
  private boolean loadingRequests;
  private boolean loadingExclusions;
  private boolean mutating;
  /**
   * Server-supplied offset of the next page, or null when there are no more pages and the "more"
   * button is hidden.
   */
  private Integer nextMembers;
  private Integer nextRequests;
  private Integer nextExclusions;
  /**
   * Each request captures this value; a callback whose captured value no longer matches is
   * ignored. Reload, detach and a 403 or 404 increment it.
   */
  private long revision;
  /**
   * The single tracked dialog; showDialog dismisses it before opening another.
   */
  private AlertDialog activeDialog;

  /**
   * Parses the initial membership but leaves membershipFresh false, so the first render shows the
   * refresh prompt until the reload started on attach completes.
   */
  public CommunityManagementView(
      Activity activity,
      Ui ui,
      ApiClient api,
      String communityId,
      JSONObject initialMembership,
      Runnable refresh) {
    super(activity);
    this.activity = activity;
    this.ui = ui;
    this.api = api;
    this.communityId = communityId;
    this.basePath = "/communities/" + communityId;
    this.account = api.captureSession();
    this.refresh = refresh;
    setOrientation(VERTICAL);

    LinearLayout toolbar = ui.row();
    toolbar.setPadding(ui.dp(16), ui.dp(4), ui.dp(16), 0);
    toolbar.addView(
        ui.text("Управление сообществом", 19, Ui.INK, true),
        new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    reloadButton = compactButton("Обновить", Ui.BLUE, this::reload);
    toolbar.addView(reloadButton);
    addView(toolbar);
    status = ui.text("", 13, DANGER, false);
    status.setPadding(ui.dp(16), ui.dp(4), ui.dp(16), ui.dp(4));
    // Polite live region, so accessibility services announce status changes without interrupting.
    status.setAccessibilityLiveRegion(ACCESSIBILITY_LIVE_REGION_POLITE);
    // Hidden until setStatus receives non-empty text.
    status.setVisibility(GONE);
    addView(status);
    sections = ui.column();
    addView(sections);
    try {
      // If parsing throws, the assignment does not happen and membership stays null.
      membership = parseMembership(initialMembership);
    } catch (JSONException exception) {
      Log.e(
          LOG_TAG,
          "Initial membership invalid community="
              + communityId
              + " user="
              + account.userId()
              + " response="
              + initialMembership,
          exception);
      setStatus("Не удалось получить права доступа. Нажмите «Обновить».");
    }
    render();
  }

  /**
   * Responses, dialogs and actions are accepted only while the view is attached, the activity is
   * alive, the session token is non-empty and the client's session still equals the captured one.
   */
  private boolean canUseView() {
    return isAttachedToWindow()
        && !activity.isFinishing()
        && !activity.isDestroyed()
        && !account.token().isEmpty()
        && account.equals(api.captureSession());
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    // Every attach reloads from scratch; responses requested before the last detach were
    // invalidated by its revision bump.
    reload();
  }

  @Override
  protected void onDetachedFromWindow() {
    // Drops every pending response and confirmation before the view leaves the window, so no
    // callback touches a detached view. A dropped mutation's handler never clears mutating, so it
    // is cleared here for the reload on the next attach.
    revision++;
    mutating = false;
    dismissDialog();
    super.onDetachedFromWindow();
  }

  /**
   * Combines the liveness checks with a revision match; request callbacks and confirmations use
   * it.
   */
  private boolean isCurrent(long expectedRevision) {
    return canUseView() && revision == expectedRevision;
  }

  private void reload() {
    // Skipped during a mutation; the mutation's success handler clears mutating and then calls
    // reload itself.
    if (!canUseView() || mutating) {
      return;
    }
    // The id must be exactly 32 lowercase hex characters; otherwise no request is sent and the
    // current state stays as it is.
    if (!communityId.matches("[a-f0-9]{32}")) {
      setStatus("Сообщество не найдено.");
      return;
    }
    dismissDialog();
    // Incremented before clearing so a page response from the previous round cannot append to the
    // fresh lists. The per-list flags are reset because those dropped loads never run their
    // failure handlers.
    revision++;
    membershipFresh = false;
    audience = null;
    loading = true;
    loadingMembers = false;
    loadingRequests = false;
    loadingExclusions = false;
    members.clear();
    requests.clear();
    exclusions.clear();
    nextMembers = null;
    nextRequests = null;
    nextExclusions = null;
    setStatus("");
    render();
    // Captured after the increment, so only this round's membership response is accepted.
    long expectedRevision = revision;
    request(
        "GET",
        basePath + "/membership",
        null,
        expectedRevision,
        response -> {
          // If parsing throws, membership keeps its old value, the failure handler clears loading,
          // and render shows the refresh prompt because membershipFresh is still false.
          membership = parseMembership(response);
          membershipFresh = true;
          // The flag is set to true before the loads below, because each load returns early unless
          // membershipFresh is true.
          loading = false;
          render();
          // Members and the audience are fetched only for joined users; requests and exclusions
          // only when the server grants review rights.
          if (membership.joined()) {
            loadAudience();
            loadMembers(0);
          }
          if (membership.canReviewRequests()) {
            loadRequests(0);
            loadExclusions(0);
          }
        },
        () -> {
          loading = false;
          render();
        });
  }

  /**
   * Has no in-flight flag of its own and uses the current revision. The entry must echo this id
   * and the kind "communities". An unknown audience throws, leaving audience null, which hides the
   * join-policy button.
   */
  private void loadAudience() {
    request(
        "GET",
        "/entries/" + communityId,
        null,
        revision,
        response -> {
          if (!communityId.equals(response.getString("id"))
              || !"communities".equals(response.getString("kind"))) {
            throw new JSONException("Community details do not match " + communityId);
          }
          switch (response.getString("audience")) {
            case "public" -> audience = Audience.PUBLIC;
            case "followers" -> audience = Audience.FOLLOWERS;
            case "private" -> audience = Audience.PRIVATE;
            default ->
                throw new JSONException("Unknown community audience " + response);
          }
          render();
        },
        this::render);
  }

  /**
   * Appends one page starting at offset. For example, offset 0 returning nextOffset 50 renders an
   * "Ещё участники" button that calls loadMembers(50); a null nextOffset removes the button.
   */
  private void loadMembers(int offset) {
    if (!canUseView() || loadingMembers || !membershipFresh || mutating) {
      return;
    }
    loadingMembers = true;
    render();
    request(
        "GET",
        basePath + "/members?offset=" + offset,
        null,
        revision,
        response -> {
          JSONArray items = response.getJSONArray("items");
          // Items are parsed into a temporary list first, so a malformed item throws before any of
          // the page reaches members.
          List<Member> parsed = new ArrayList<>();
          for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            parsed.add(
                new Member(
                    item.getString("userId"),
                    item.getString("name"),
                    parseRole(item.getString("role"))));
          }
          members.addAll(parsed);
          nextMembers = parseOffset(response);
          loadingMembers = false;
          render();
        },
        () -> {
          loadingMembers = false;
          render();
        });
  }

  /**
   * Same paging scheme as loadMembers, for pending join requests.
   */
  private void loadRequests(int offset) {
    if (!canUseView() || loadingRequests || !membershipFresh || mutating) {
      return;
    }
    loadingRequests = true;
    render();
    request(
        "GET",
        basePath + "/requests?offset=" + offset,
        null,
        revision,
        response -> {
          JSONArray items = response.getJSONArray("items");
          List<JoinRequest> parsed = new ArrayList<>();
          for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            parsed.add(new JoinRequest(item.getString("userId"), item.getString("name")));
          }
          requests.addAll(parsed);
          nextRequests = parseOffset(response);
          loadingRequests = false;
          render();
        },
        () -> {
          loadingRequests = false;
          render();
        });
  }

  /**
   * Same paging scheme as loadMembers, for excluded users.
   */
  private void loadExclusions(int offset) {
    if (!canUseView() || loadingExclusions || !membershipFresh || mutating) {
      return;
    }
    loadingExclusions = true;
    render();
    request(
        "GET",
        basePath + "/exclusions?offset=" + offset,
        null,
        revision,
        response -> {
          JSONArray items = response.getJSONArray("items");
          List<Exclusion> parsed = new ArrayList<>();
          for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            parsed.add(new Exclusion(item.getString("userId"), item.getString("name")));
          }
          exclusions.addAll(parsed);
          nextExclusions = parseOffset(response);
          loadingExclusions = false;
          render();
        },
        () -> {
          loadingExclusions = false;
          render();
        });
  }

  /**
   * Clears and rebuilds every section on each call. The checks run in order: loading, then stale
   * or missing membership, then not joined; each shows a single message and stops.
   */
  private void render() {
    sections.removeAllViews();
    // Reload stays disabled while membership is loading or a mutation is pending.
    reloadButton.setEnabled(!loading && !mutating);
    if (loading) {
      addMessage("Загрузка…");
      return;
    }
    if (!membershipFresh || membership == null) {
      addMessage("Обновите страницу, чтобы получить текущие права доступа.");
      return;
    }
    if (!membership.joined()) {
      addMessage("Управление доступно участникам сообщества.");
      return;
    }
    if (membership.canReviewRequests()) {
      // The invitation dialog gets the host refresh callback and a no-op as its last argument.
      sections.addView(
          ui.button(
              "Пригласить участника",
              Ui.BLUE,
              () -> CommunityInvitationsView.showDialog(
                  activity, ui, api, communityId, refresh, () -> {})));
      // The order of calls sets the display order: invite button, settings, requests, members,
      // then exclusions.
      renderSettings();
      renderRequests();
    }
    renderMembers();
    if (membership.canReviewRequests()) {
      renderExclusions();
    }
  }

  /**
   * Builds two cards: the join policy, and the publication policy for members' posts.
   */
  private void renderSettings() {
    LinearLayout card = section("Вступление");
    LinearLayout row = ui.row();
    // Private communities always require approval regardless of the stored policy.
    String policyLabel;
    if (audience == Audience.PRIVATE) {
      policyLabel = JoinPolicy.APPROVAL.label;
    } else {
      policyLabel = membership.joinPolicy().label;
    }
    row.addView(
        ui.text(policyLabel, 15, Ui.INK, false),
        new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    // The change button appears only for a public or followers audience, so it stays hidden while
    // the audience is unknown or private.
    if (canChangePolicy()) {
      row.addView(compactButton("Изменить", Ui.BLUE, this::choosePolicy));
    }
    card.addView(row);
    LinearLayout publication = section("Публикации участников");
    LinearLayout publicationRow = ui.row();
    publicationRow.addView(
        ui.text(membership.publicationPolicy().label, 15, Ui.INK, false),
        new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    // Unlike the join policy, this button does not depend on the audience.
    if (membershipFresh && membership.canReviewRequests()) {
      publicationRow.addView(
          compactButton("Изменить", Ui.BLUE, this::choosePublicationPolicy));
    }
    publication.addView(publicationRow);
  }

  /**
   * A one-element array holds the choice because the dialog lambdas need an effectively final
   * variable; the current policy's ordinal preselects it.
   */
  private void choosePublicationPolicy() {
    if (!membershipFresh || membership == null || !membership.canReviewRequests()) {
      return;
    }
    PublicationPolicy[] policies = PublicationPolicy.values();
    String[] labels = new String[policies.length];
    int[] selected = {membership.publicationPolicy().ordinal()};
    for (int index = 0; index < policies.length; index++) {
      labels[index] = policies[index].label;
    }
    showDialog(
        new AlertDialog.Builder(activity)
            .setTitle("Публикации участников")
            .setSingleChoiceItems(labels, selected[0], (dialog, choice) -> selected[0] = choice)
            .setNegativeButton("Отмена", null)
            .setPositiveButton(
                "Сохранить",
                (dialog, which) -> {
                  // Checked again at tap time, because a reload may have cleared the rights while
                  // the dialog was open.
                  if (!membershipFresh
                      || membership == null
                      || !membership.canReviewRequests()) {
                    return;
                  }
                  mutate(
                      "PATCH",
                      basePath + "/settings",
                      payload("publicationPolicy", policies[selected[0]].value));
                }));
  }

  /**
   * Accept sends its decision at once; reject first asks for confirmation.
   */
  private void renderRequests() {
    LinearLayout card = section("Заявки");
    if (requests.isEmpty()) {
      card.addView(
          ui.text(loadingRequests ? "Загрузка…" : "Новых заявок нет", 14, Ui.MUTED, false));
    }
    for (JoinRequest applicant : requests) {
      LinearLayout item = ui.column();
      item.setPadding(0, ui.dp(6), 0, ui.dp(6));
      item.addView(ui.text(applicant.name(), 16, Ui.INK, true));
      LinearLayout actions = ui.row();
      Button accept =
          compactButton(
              "Принять",
              Ui.BLUE,
              () ->
                  mutate(
                      "POST",
                      basePath + "/requests/" + applicant.userId() + "/decision",
                      payload("decision", "accept")));
      Button reject =
          compactButton(
              "Отклонить",
              Ui.MUTED,
              () ->
                  confirm(
                      "Отклонить заявку?",
                      applicant.name(),
                      "Отклонить",
                      () ->
                          mutate(
                              "POST",
                              basePath + "/requests/" + applicant.userId() + "/decision",
                              payload("decision", "reject"))));
      addAction(actions, accept);
      addAction(actions, reject);
      item.addView(actions);
      card.addView(item);
    }
    if (nextRequests != null) {
      // Copied into a local so the button keeps the offset that was current when it was rendered.
      int offset = nextRequests;
      card.addView(
          compactButton(
              loadingRequests ? "Загрузка…" : "Ещё заявки",
              Ui.BLUE,
              () -> loadRequests(offset)));
    }
  }

  /**
   * Marks the current user's row with " · вы" and shows an actions button only when at least one
   * of change role, remove or transfer is allowed.
   */
  private void renderMembers() {
    LinearLayout card = section("Участники");
    if (members.isEmpty()) {
      card.addView(
          ui.text(
              loadingMembers ? "Загрузка…" : "Список участников пуст",
              14,
              Ui.MUTED,
              false));
    }
    for (Member member : members) {
      LinearLayout row = ui.row();
      row.setPadding(0, ui.dp(6), 0, ui.dp(6));
      LinearLayout label = ui.column();
      String name =
          member.name() + (member.userId().equals(account.userId()) ? " · вы" : "");
      label.addView(ui.text(name, 16, Ui.INK, true));
      label.addView(ui.text(member.role().label, 12, Ui.MUTED, false));
      row.addView(label, new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
      if (canChangeRole(member) || canRemove(member) || canTransfer(member)) {
        row.addView(compactButton("Действия", Ui.BLUE, () -> chooseMemberAction(member)));
      }
      card.addView(row);
    }
    if (nextMembers != null) {
      int offset = nextMembers;
      card.addView(
          compactButton(
              loadingMembers ? "Загрузка…" : "Ещё участники",
              Ui.BLUE,
              () -> loadMembers(offset)));
    }
  }

  /**
   * Each entry's button lifts the exclusion with a DELETE after confirmation.
   */
  private void renderExclusions() {
    LinearLayout card = section("Исключённые участники");
    if (exclusions.isEmpty()) {
      card.addView(
          ui.text(
              loadingExclusions ? "Загрузка…" : "Список пуст",
              14,
              Ui.MUTED,
              false));
    }
    for (Exclusion excluded : exclusions) {
      LinearLayout item = ui.column();
      item.setPadding(0, ui.dp(6), 0, ui.dp(6));
      item.addView(ui.text(excluded.name(), 16, Ui.INK, true));
      item.addView(
          compactButton(
              "Разрешить вступление",
              Ui.BLUE,
              () ->
                  confirm(
                      "Снять ограничение?",
                      excluded.name()
                          + " сможет снова вступить в сообщество или подать заявку.",
                      "Разрешить",
                      () ->
                          mutate(
                              "DELETE",
                              basePath + "/exclusions/" + excluded.userId(),
                              null))));
      card.addView(item);
    }
    if (nextExclusions != null) {
      int offset = nextExclusions;
      card.addView(
          compactButton(
              loadingExclusions ? "Загрузка…" : "Ещё участники",
              Ui.BLUE,
              () -> loadExclusions(offset)));
    }
  }

  /**
   * Combines the server flag with role rules: never yourself or the owner; an owner may change
   * anyone else, an admin only non-admins. For example, an admin viewing a moderator gets true,
   * viewing another admin false. Requires membership to be non-null.
   */
  private boolean canChangeRole(Member member) {
    return membership.canManageRoles()
        && !member.userId().equals(account.userId())
        && member.role() != Role.OWNER
        && (membership.role() == Role.OWNER
            || membership.role() == Role.ADMIN && member.role() != Role.ADMIN);
  }

  /**
   * Like canChangeRole, but a moderator may also remove users whose role is MEMBER, and nobody
   * else.
   */
  private boolean canRemove(Member member) {
    return membership.canManageMembers()
        && !member.userId().equals(account.userId())
        && member.role() != Role.OWNER
        && (membership.role() == Role.OWNER
            || membership.role() == Role.ADMIN && member.role() != Role.ADMIN
            || membership.role() == Role.MODERATOR && member.role() == Role.MEMBER);
  }

  /**
   * Apart from the server flag, only yourself and the owner are excluded; the caller's role is not
   * checked here.
   */
  private boolean canTransfer(Member member) {
    return membership.canTransferOwnership()
        && !member.userId().equals(account.userId())
        && member.role() != Role.OWNER;
  }

  /**
   * Labels and actions are built as parallel lists, so the index the item dialog reports selects
   * the matching action.
   */
  private void chooseMemberAction(Member member) {
    List<String> labels = new ArrayList<>();
    List<Runnable> actions = new ArrayList<>();
    if (canChangeRole(member)) {
      labels.add("Изменить роль");
      actions.add(() -> chooseRole(member));
    }
    if (canRemove(member)) {
      labels.add("Исключить из сообщества");
      actions.add(
          () ->
              confirm(
                  "Исключить участника?",
                  member.name()
                      + " потеряет доступ к чату. Повторное вступление будет закрыто до снятия ограничения.",
                  "Исключить",
                  () ->
                      mutate("DELETE", basePath + "/members/" + member.userId(), null)));
    }
    if (canTransfer(member)) {
      labels.add("Передать владение");
      actions.add(
          () ->
              confirm(
                  "Передать сообщество?",
                  member.name()
                      + " станет владельцем. Вы останетесь администратором и потеряете право передавать сообщество.",
                  "Передать",
                  () ->
                      mutate(
                          "POST",
                          basePath + "/transfer-ownership",
                          payload("userId", member.userId()))));
    }
    String[] options = labels.toArray(new String[0]);
    showDialog(
        new AlertDialog.Builder(activity)
            .setTitle(member.name())
            .setItems(
                options,
                (dialog, selected) -> {
                  // Rechecked at tap time because a mutation or session change may have happened
                  // after the menu opened.
                  if (!canUseView() || mutating) {
                    return;
                  }
                  actions.get(selected).run();
                })
            .setNegativeButton("Отмена", null));
  }

  /**
   * An owner may assign ADMIN, MODERATOR or MEMBER; other roles may assign only MODERATOR or
   * MEMBER.
   */
  private void chooseRole(Member member) {
    List<Role> roles = new ArrayList<>();
    if (membership.role() == Role.OWNER) {
      roles.add(Role.ADMIN);
    }
    roles.add(Role.MODERATOR);
    roles.add(Role.MEMBER);
    String[] labels = new String[roles.size()];
    // indexOf returns -1 for a role not in the list, and Math.max turns that into 0. For example,
    // a moderator's roles are [MODERATOR, MEMBER], so a member being viewed preselects index 1.
    int[] selected = {Math.max(0, roles.indexOf(member.role()))};
    for (int index = 0; index < roles.size(); index++) {
      labels[index] = roles.get(index).label;
    }
    showDialog(
        new AlertDialog.Builder(activity)
            .setTitle("Роль: " + member.name())
            .setSingleChoiceItems(labels, selected[0], (dialog, choice) -> selected[0] = choice)
            .setPositiveButton(
                "Сохранить",
                (dialog, which) -> {
                  Role role = roles.get(selected[0]);
                  // Saving the current role sends nothing.
                  if (role != member.role()) {
                    mutate(
                        "PATCH",
                        basePath + "/members/" + member.userId(),
                        payload("role", role.value));
                  }
                })
            .setNegativeButton("Отмена", null));
  }

  /**
   * Dialog items follow enum declaration order, and the current policy's ordinal preselects it.
   */
  private void choosePolicy() {
    if (!canChangePolicy()) {
      return;
    }
    JoinPolicy[] policies = JoinPolicy.values();
    String[] labels = new String[policies.length];
    int[] selected = {membership.joinPolicy().ordinal()};
    for (int index = 0; index < policies.length; index++) {
      labels[index] = policies[index].label;
    }
    showDialog(
        new AlertDialog.Builder(activity)
            .setTitle("Вступление в сообщество")
            .setSingleChoiceItems(labels, selected[0], (dialog, choice) -> selected[0] = choice)
            .setPositiveButton(
                "Сохранить",
                (dialog, which) -> {
                  JoinPolicy policy = policies[selected[0]];
                  // Rechecked at tap time; choosing the unchanged policy sends nothing.
                  if (!canChangePolicy() || policy == membership.joinPolicy()) {
                    return;
                  }
                  mutate("PATCH", basePath + "/settings", payload("joinPolicy", policy.value));
                })
            .setNegativeButton("Отмена", null));
  }

  /**
   * Requires current rights with review permission and a loaded audience that is public or
   * followers; a null audience gives false.
   */
  private boolean canChangePolicy() {
    return membershipFresh
        && membership != null
        && membership.canReviewRequests()
        && (audience == Audience.PUBLIC || audience == Audience.FOLLOWERS);
  }

  private void confirm(String title, String message, String positive, Runnable action) {
    // Captures the revision when the dialog opens, so a reload or invalidation before the tap
    // discards the action.
    long expectedRevision = revision;
    showDialog(
        new AlertDialog.Builder(activity)
        .setTitle(title)
        .setMessage(message)
        .setPositiveButton(
            positive,
            (dialog, which) -> {
              if (isCurrent(expectedRevision)) {
                action.run();
              }
            })
        .setNegativeButton("Отмена", null));
  }

  /**
   * Refuses while a mutation is pending or membership is stale, so no action dialog opens on
   * outdated rights.
   */
  private void showDialog(AlertDialog.Builder builder) {
    if (!canUseView() || mutating || !membershipFresh) {
      return;
    }
    dismissDialog();
    AlertDialog dialog = builder.create();
    activeDialog = dialog;
    // The reference is cleared only if it still points to this dialog, because an older dialog's
    // dismissal can fire after a newer one has been stored.
    dialog.setOnDismissListener(
        ignored -> {
          if (activeDialog == dialog) {
            activeDialog = null;
          }
        });
    dialog.show();
  }

  private void dismissDialog() {
    if (activeDialog != null) {
      activeDialog.dismiss();
      activeDialog = null;
    }
  }

  /**
   * Only one mutation at a time, and none while membership is loading. Setting mutating and
   * rendering before the request disables every compact button and the reload button.
   */
  private void mutate(String method, String path, JSONObject body) {
    if (!canUseView() || !membershipFresh || mutating || loading) {
      return;
    }
    mutating = true;
    setStatus("");
    render();
    request(
        method,
        path,
        body,
        revision,
        response -> {
          // Cleared before reload because reload returns early while mutating is set.
          mutating = false;
          refresh.run();
          if (canUseView()) {
            reload();
          }
        },
        () -> {
          mutating = false;
          render();
        });
  }

  /**
   * Wraps the client callback so every outcome first checks the captured revision; a handler's
   * JSONException is logged and then handled like a failure.
   */
  private void request(
      String method,
      String path,
      JSONObject body,
      long expectedRevision,
      ResponseAction action,
      Runnable failed) {
    api.request(
        method,
        path,
        body,
        new ApiClient.Callback() {
          @Override
          public void complete(JSONObject response) {
            if (!isCurrent(expectedRevision)) {
              return;
            }
            try {
              action.apply(response);
            } catch (JSONException exception) {
              Log.e(
                  LOG_TAG,
                  "Community response invalid method="
                      + method
                      + " path="
                      + path
                      + " user="
                      + account.userId()
                      + " response="
                      + response,
                  exception);
              // The failure handler runs first so its render happens before the status text is
              // set.
              failed.run();
              setStatus("Не удалось прочитать ответ сервера. Нажмите «Обновить».");
            }
          }

          @Override
          public void fail(String message) {
            if (isCurrent(expectedRevision)) {
              failed.run();
              setStatus(message);
            }
          }

          @Override
          public void fail(ApiClient.ApiException error) {
            if (!isCurrent(expectedRevision)) {
              return;
            }
            // On 401 the client session is cleared and the lists emptied; the host refresh
            // callback then runs so the surrounding screen can react. The revision is left
            // unchanged.
            if (error.status == 401) {
              api.clearSession();
              membershipFresh = false;
              members.clear();
              requests.clear();
              exclusions.clear();
              failed.run();
              setStatus(error.getMessage());
              refresh.run();
              return;
            }
            // On 403 or 404 permissions are treated as lost. Bumping revision discards the other
            // loads and a mutation still in flight, so mutating is cleared too. With
            // membershipFresh false, render shows the refresh prompt instead of the emptied lists.
            if (error.status == 403 || error.status == 404) {
              revision++;
              mutating = false;
              dismissDialog();
              membershipFresh = false;
              members.clear();
              requests.clear();
              exclusions.clear();
            }
            // Other statuses only clear the caller's in-flight flag and show the server message.
            failed.run();
            setStatus(error.getMessage());
          }
        });
  }

  /**
   * Appends the card to sections at call time, so call order sets the on-screen order.
   */
  private LinearLayout section(String title) {
    LinearLayout card = ui.card();
    card.addView(ui.text(title, 17, Ui.INK, true));
    sections.addView(card);
    return card;
  }

  /**
   * Disabled while mutating; because render runs right after mutating is set, every button it
   * builds starts disabled.
   */
  private Button compactButton(String title, int color, Runnable action) {
    Button button = ui.button(title, color, action);
    button.setEnabled(!mutating);
    LayoutParams params =
        new LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    params.topMargin = ui.dp(4);
    params.bottomMargin = ui.dp(4);
    button.setLayoutParams(params);
    return button;
  }

  /**
   * Zero width with weight 1 gives each action button an equal share of the row.
   */
  private void addAction(LinearLayout row, Button button) {
    LayoutParams params = new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
    params.setMargins(0, ui.dp(4), ui.dp(8), ui.dp(4));
    row.addView(button, params);
  }

  private void addMessage(String message) {
    LinearLayout card = ui.card();
    card.addView(ui.text(message, 14, Ui.MUTED, false));
    sections.addView(card);
  }

  /**
   * Null or empty text hides the line entirely rather than leaving a blank gap.
   */
  private void setStatus(String message) {
    status.setText(message);
    status.setVisibility(message == null || message.isEmpty() ? GONE : VISIBLE);
  }

  /**
   * Rejects a null response or one for a different community. role and joined must agree: for
   * example joined true with role null throws. joinPolicy accepts only "open" or "approval";
   * publicationPolicy defaults to "members" when missing; all four permission booleans are
   * required.
   */
  private Membership parseMembership(JSONObject response) throws JSONException {
    if (response == null || !communityId.equals(response.getString("communityId"))) {
      throw new JSONException("Membership community does not match " + communityId);
    }
    // org.json's isNull is true for a missing key as well as an explicit null.
    Role role = response.isNull("role") ? null : parseRole(response.getString("role"));
    boolean joined = response.getBoolean("joined");
    if (joined != (role != null)) {
      throw new JSONException("Membership role does not match joined status");
    }
    String policyValue = response.getString("joinPolicy");
    JoinPolicy policy;
    if (policyValue.equals("open")) {
      policy = JoinPolicy.OPEN;
    } else if (policyValue.equals("approval")) {
      policy = JoinPolicy.APPROVAL;
    } else {
      throw new JSONException("Unknown join policy " + policyValue);
    }
    return new Membership(
        joined,
        role,
        policy,
        parsePublicationPolicy(response.optString("publicationPolicy", "members")),
        response.getBoolean("canManageMembers"),
        response.getBoolean("canReviewRequests"),
        response.getBoolean("canManageRoles"),
        response.getBoolean("canTransferOwnership"));
  }

  /**
   * Matches the wire value exactly; an unknown value throws, which the request wrapper reports as
   * an unreadable response.
   */
  private PublicationPolicy parsePublicationPolicy(String value) throws JSONException {
    for (PublicationPolicy policy : PublicationPolicy.values()) {
      if (policy.value.equals(value)) {
        return policy;
      }
    }
    throw new JSONException("Unknown publication policy " + value);
  }

  private Role parseRole(String value) throws JSONException {
    for (Role role : Role.values()) {
      if (role.value.equals(value)) {
        return role;
      }
    }
    throw new JSONException("Unknown community role " + value);
  }

  /**
   * A missing or null nextOffset ends paging; otherwise 0 to 10000 is accepted, so 10001 or -1
   * throws.
   */
  private Integer parseOffset(JSONObject response) throws JSONException {
    if (response.isNull("nextOffset")) {
      return null;
    }
    int offset = response.getInt("nextOffset");
    if (offset < 0 || offset > 10000) {
      throw new JSONException("Invalid community offset " + offset);
    }
    return offset;
  }

  /**
   * Converts put's checked exception into an unchecked one so action lambdas can build bodies
   * inline.
   */
  private JSONObject payload(String key, String value) {
    JSONObject body = new JSONObject();
    try {
      body.put(key, value);
      return body;
    } catch (JSONException exception) {
      throw new IllegalStateException("Cannot encode community action " + key, exception);
    }
  }

  /**
   * Lets response handlers throw JSONException, which request catches in one place.
   */
  private interface ResponseAction {
    void apply(JSONObject response) throws JSONException;
  }

  /**
   * Set only by loadAudience; null until its response arrives and after each reload.
   */
  private enum Audience {
    PUBLIC,
    FOLLOWERS,
    PRIVATE
  }

  /**
   * The value is the wire string and the label is shown to the user; ordinal order is the order of
   * the dialog's items.
   */
  private enum JoinPolicy {
    OPEN("open", "Свободное"),
    APPROVAL("approval", "По заявке");

    final String value;
    final String label;

    JoinPolicy(String value, String label) {
      this.value = value;
      this.label = label;
    }
  }

  private enum PublicationPolicy {
    MEMBERS("members", "Участники публикуют сразу"),
    APPROVAL("approval", "После одобрения командой");

    final String value;
    final String label;

    PublicationPolicy(String value, String label) {
      this.value = value;
      this.label = label;
    }
  }

  /**
   * Declaration order is not used as a rank; the permission methods compare roles explicitly.
   */
  private enum Role {
    OWNER("owner", "Владелец"),
    ADMIN("admin", "Администратор"),
    MODERATOR("moderator", "Модератор"),
    MEMBER("member", "Участник");

    final String value;
    final String label;

    Role(String value, String label) {
      this.value = value;
      this.label = label;
    }
  }

  /**
   * The can* flags come directly from the server response; the permission methods combine them
   * with role rules.
   */
  private record Membership(
      boolean joined,
      Role role,
      JoinPolicy joinPolicy,
      PublicationPolicy publicationPolicy,
      boolean canManageMembers,
      boolean canReviewRequests,
      boolean canManageRoles,
      boolean canTransferOwnership) {}

  /**
   * userId is compared with the session's user id to mark the current user and exclude them from
   * actions.
   */
  private record Member(String userId, String name, Role role) {}

  private record JoinRequest(String userId, String name) {}

  private record Exclusion(String userId, String name) {}
}
