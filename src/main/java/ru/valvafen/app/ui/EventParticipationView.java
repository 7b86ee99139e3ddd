/*
 * Shows one event's RSVP state for the signed-in user, builds buttons for the actions allowed in
 * that state, and lists participants page by page. State is fetched by refreshState and drawn by
 * renderState; a tap calls submit, which posts the action and redraws from the server's reply. The
 * participant list loads through resetParticipants and loadParticipants. Revision counters and
 * loading flags, shared by all callbacks, discard stale replies and block overlapping requests.
 * canApply gates every request and callback, and a self-reposting main-thread runnable re-polls
 * the state.
 */
package ru.valvafen.app.ui;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import ru.valvafen.app.data.ApiClient;
import ru.valvafen.app.data.AppConfig;
import ru.valvafen.app.data.EventActionType;
import ru.valvafen.app.data.EventParticipant;
import ru.valvafen.app.data.EventParticipantPage;
import ru.valvafen.app.data.EventParticipation;
import ru.valvafen.app.data.EventParticipationMapper;
import ru.valvafen.app.data.EventParticipationRules;
import ru.valvafen.app.data.EventResponse;
import ru.valvafen.app.diagnostics.Log;

/**
 * Event participation block: the current user's RSVP state, the available
 * actions and a paged list of participants. State is polled while the view
 * is attached and a session is present.
 */
public final class EventParticipationView extends LinearLayout {
    /**
     * Callbacks into the hosting screen: requireLogin backs the signed-out login button,
     * openPerson backs a tap on a participant row.
     */
    public interface Host {
        void requireLogin();
        void openPerson(String userId, String name);
    }

    private final Activity activity;
    private final Ui ui;
    private final ApiClient api;
    /**
     * Session captured once at construction; canApply compares it with the current session, so
     * replies that arrive after a sign-out or account switch are dropped.
     */
    private final ApiClient.Session account;
    private final String eventId;
    /**
     * Falls back to an empty object, so the optString lookups in renderState and formatDeadline
     * yield "" when "details" is absent.
     */
    private final JSONObject eventDetails;
    private final Host host;
    private final TextView status;
    private final TextView error;
    private final LinearLayout controls;
    private final Button peopleToggle;
    private final LinearLayout participants;
    private final TextView peopleStatus;
    private final Button more;
    /**
     * Keyed by userId in insertion order; used to skip people repeated across pages, and its
     * emptiness decides the "no participants" text and whether opening the list triggers a load.
     */
    private final Map<String, EventParticipant> people = new LinkedHashMap<>();
    /**
     * Bound to the main looper, so poll runs on the UI thread alongside the view updates.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable poll = this::pollState;

    /**
     * Null until the first successful parse; while null, submit does nothing and showStateError
     * offers a retry button instead of controls.
     */
    private EventParticipation participation;
    /**
     * Offset of the next participant page; 0 starts from the beginning and null means the last
     * page has been loaded.
     */
    private Integer nextOffset = 0;
    private boolean peopleVisible;
    private boolean loadingState;
    private boolean loadingPeople;
    private boolean mutating;
    /**
     * Each state request increments this and keeps its own copy; a callback whose copy no longer
     * matches is ignored, so only the newest request may touch the view.
     */
    private long stateRevision;
    /**
     * Unlike stateRevision, this changes only on a list reset or detach, so all pages loaded after
     * one reset share a value.
     */
    private long peopleRevision;

    public EventParticipationView(Activity activity, Ui ui, ApiClient api, JSONObject event, Host host) {
        super(activity);
        this.activity = activity;
        this.ui = ui;
        this.api = api;
        this.host = host;
        account = api.captureSession();
        eventId = event.optString("id");
        eventDetails = event.optJSONObject("details") == null ? new JSONObject() : event.optJSONObject("details");

        setOrientation(VERTICAL);
        addView(ui.text("Участие", 20, Ui.INK, true));
        status = ui.text(api.hasSession() ? "Загружаем участие…" : "Присоединяйтесь к встрече",
                15, Ui.INK, true);
        status.setAccessibilityLiveRegion(android.view.View.ACCESSIBILITY_LIVE_REGION_POLITE);
        addView(status);
        error = ui.text("", 14, Ui.ORANGE, false);
        error.setVisibility(android.view.View.GONE);
        error.setAccessibilityLiveRegion(android.view.View.ACCESSIBILITY_LIVE_REGION_POLITE);
        addView(error);
        controls = ui.column();
        addView(controls);
        peopleToggle = ui.button("Участники", Color.WHITE, this::toggleParticipants);
        addView(peopleToggle);
        participants = ui.column();
        participants.setVisibility(android.view.View.GONE);
        addView(participants);
        peopleStatus = ui.text("", 14, Ui.MUTED, false);
        peopleStatus.setVisibility(android.view.View.GONE);
        addView(peopleStatus);
        more = ui.button("Ещё участников", Color.WHITE, this::loadParticipants);
        more.setVisibility(android.view.View.GONE);
        addView(more);
        // A missing session replaces the participant toggle with a single login button; the
        // controls stay like this because refreshState refuses an empty token.
        if (!api.hasSession()) {
            // Without a session only the login call to action is shown.
            peopleToggle.setVisibility(android.view.View.GONE);
            controls.addView(ui.button("Войти и присоединиться", Ui.BLUE, host::requireLogin));
        }
    }

    /**
     * Public entry point; passes true so a visible participant list is reloaded along with the
     * state.
     */
    public void refresh() {
        refreshState(true);
    }

    /**
     * All four checks must hold before starting a request or applying a reply: the view is
     * attached, the activity is neither finishing nor destroyed, and the session is still the one
     * captured at construction.
     */
    private boolean canApply() {
        return isAttachedToWindow()
                && !activity.isFinishing()
                && !activity.isDestroyed()
                && account.equals(api.captureSession());
    }

    private void refreshState(boolean refreshPeople) {
        // Skips when a GET is already in flight or a POST is pending, so a poll cannot overwrite
        // the outcome of an action being submitted.
        if (!canApply() || account.token().isEmpty() || loadingState || mutating) return;
        loadingState = true;
        final long requestRevision = ++stateRevision;
        api.request("GET", "/events/" + eventId + "/rsvp", null, new ApiClient.Callback() {
            @Override public void complete(JSONObject response) {
                // A stale reply returns without clearing loadingState; the newer request that
                // bumped the revision owns that flag.
                if (!canApply() || requestRevision != stateRevision) return;
                loadingState = false;
                try {
                    participation = EventParticipationMapper.parse(response);
                    error.setVisibility(android.view.View.GONE);
                    renderState();
                    // Polls pass false, so the participant list is not reloaded on every interval;
                    // an explicit refresh or retry passes true.
                    if (refreshPeople && peopleVisible) resetParticipants();
                } catch (JSONException ex) {
                    showInvalidResponse("rsvp", response, ex);
                }
            }

            @Override public void fail(String message) {
                if (!canApply() || requestRevision != stateRevision) return;
                loadingState = false;
                showStateError(message);
            }
        });
    }

    /**
     * Requires participation to be non-null. For example, attending 5, capacity 10 and expected 8
     * produce "Идут: 5 из 10" plus a second line "Ожидаем участников: 8"; a null capacity gives
     * "Идут: 5 · без ограничения мест".
     */
    private void renderState() {
        String capacityText = "Идут: " + participation.attending();
        if (participation.capacity() == null) {
            capacityText += " · без ограничения мест";
        } else {
            capacityText += " из " + participation.capacity();
        }
        if (participation.expectedParticipants() != null) {
            capacityText += "\nОжидаем участников: " + participation.expectedParticipants();
        }
        status.setText(capacityText);
        peopleToggle.setText("Участники · " + participation.attending());
        // Controls are rebuilt from scratch on every render, so repeated calls never stack
        // duplicate labels or buttons.
        controls.removeAllViews();
        controls.addView(ui.text(participation.organizer()
                ? "Вы организатор · ваше место учтено"
                : responseLabel(participation.status()), 15, Ui.BLUE, true));
        if (participation.reservedOffers() > 0) {
            controls.addView(ui.text("Мест ожидают подтверждения: "
                            + participation.reservedOffers(), 13, Ui.MUTED, false));
        }
        if (participation.status() == EventResponse.WAITLIST) {
            final String position = participation.waitlistPosition() == null
                    ? ""
                    : " · № " + participation.waitlistPosition();
            controls.addView(ui.text("Вы в очереди" + position
                            + ". Если место освободится, подтвердите предложение в указанное время.",
                    14, Ui.INK, false));
        }
        if (participation.status() == EventResponse.OFFERED) {
            controls.addView(ui.text("Для вас освободилось место. Подтвердите до "
                    + formatDeadline(participation.offerExpiresAt()) + ".", 15, Ui.INK, true));
        }
        if (participation.needsReconfirmation()) {
            controls.addView(ui.text("Организатор изменил условия встречи. Проверьте карточку и подтвердите участие ещё раз. Место сохраняется за вами до решения.",
                    14, Ui.INK, false));
        }
        // The closed notice appears when the event is cancelled, or when the user may not respond
        // and is not the organizer; a cancellation reason is appended only if it is not blank.
        if (eventDetails.optString("status").equals("cancelled")
                || (!participation.canRespond() && !participation.organizer())) {
            final String cancellationReason = eventDetails.optString("cancellationReason");
            controls.addView(ui.text(eventDetails.optString("status").equals("cancelled")
                            ? "Встреча отменена"
                                    + (cancellationReason.isBlank() ? "" : ": " + cancellationReason)
                            : "Ответы на встречу закрыты",
                    14, Ui.MUTED, false));
        }

        // The rules decide which actions exist. MAYBE and DECLINE are secondary and share one row
        // with equal widths (width 0, weight 1); every other action gets its own full-width
        // primary button.
        final List<EventActionType> actions = EventParticipationRules.chooseActions(participation);
        LinearLayout secondary = ui.row();
        for (EventActionType action : actions) {
            final boolean primary = action != EventActionType.MAYBE && action != EventActionType.DECLINE;
            Button button = ui.button(actionLabel(action), primary ? Ui.BLUE : Color.WHITE,
                    () -> submit(action));
            // While a POST is pending, every button is disabled; submit re-renders right after
            // setting mutating so this takes effect at once.
            button.setEnabled(!mutating);
            if (primary) {
                controls.addView(button);
            } else {
                final LinearLayout.LayoutParams params =
                        new LinearLayout.LayoutParams(0, ui.dp(48), 1);
                params.setMargins(0, ui.dp(6), ui.dp(4), 0);
                secondary.addView(button, params);
            }
        }
        // The secondary row is added only when it actually received a button.
        if (secondary.getChildCount() > 0) controls.addView(secondary);
    }

    /**
     * ACCEPT_OFFER and RECONFIRM post to their own sub-path with an empty body. Other actions post
     * to the plain rsvp path with a status, so DECLINE becomes POST /events/{id}/rsvp with
     * {"status":"no"}.
     */
    private void submit(EventActionType action) {
        if (!canApply() || participation == null || mutating) return;
        final String operation = action == EventActionType.ACCEPT_OFFER
                ? "/accept-offer"
                : action == EventActionType.RECONFIRM ? "/reconfirm" : "";
        JSONObject body = new JSONObject();
        try {
            if (operation.isEmpty()) {
                body.put("status", switch (action) {
                    case JOIN -> "yes";
                    case WAITLIST -> "waitlist";
                    case MAYBE -> "maybe";
                    case DECLINE -> "no";
                    default -> throw new IllegalArgumentException("Unsupported response action: " + action);
                });
            }
        } catch (JSONException e) {
            Log.e("VmesteEvent", "Cannot encode event response id=" + eventId
                    + " action=" + action, e);
            showStateError("Не удалось подготовить ответ");
            return;
        }
        // Bumping the revision invalidates any GET still in flight, so it cannot overwrite this
        // action's result. loadingState is cleared by hand because that GET's callback will now
        // return before clearing it.
        mutating = true;
        loadingState = false;
        final long requestRevision = ++stateRevision;
        error.setVisibility(android.view.View.GONE);
        renderState();
        api.request("POST", "/events/" + eventId + "/rsvp" + operation, body, new ApiClient.Callback() {
            @Override public void complete(JSONObject response) {
                if (!canApply() || requestRevision != stateRevision) return;
                mutating = false;
                try {
                    participation = EventParticipationMapper.parse(response);
                    renderState();
                    // A visible participant list is reloaded, since the action may have changed
                    // the user's own entry in it.
                    if (peopleVisible) resetParticipants();
                } catch (JSONException ex) {
                    showInvalidResponse("respond/" + action, response, ex);
                    // A reply that cannot be parsed leaves the real state unknown, so a fresh GET
                    // follows; mutating is already false, so refreshState is not blocked.
                    refreshState(true);
                }
            }

            @Override public void fail(String message) {
                if (!canApply() || requestRevision != stateRevision) return;
                // Re-rendering with mutating false enables the buttons again. participation is
                // still set because submit required it, and a refresh then checks what the server
                // actually recorded.
                mutating = false;
                renderState();
                showStateError(message + " Проверяем текущее участие.");
                refreshState(true);
            }
        });
    }

    /**
     * If a state was already rendered, it stays on screen and only the error line appears; without
     * one, the status and controls are replaced by a retry that refreshes state and participants.
     */
    private void showStateError(String message) {
        error.setText(message);
        error.setVisibility(android.view.View.VISIBLE);
        if (participation == null) {
            status.setText("Не удалось загрузить участие");
            controls.removeAllViews();
            controls.addView(ui.button("Повторить", Color.WHITE, () -> refreshState(true)));
        }
    }

    private void showInvalidResponse(String operation, JSONObject response, Exception ex) {
        Log.e("VmesteEvent", "Cannot decode participation event=" + eventId
                + " operation=" + operation
                + " response=" + response, ex);
        showStateError("Не удалось прочитать состояние встречи. Обновите карточку.");
    }

    /**
     * Only the first opening of an empty list starts a load; later toggles just show or hide the
     * rows already fetched.
     */
    private void toggleParticipants() {
        peopleVisible = !peopleVisible;
        participants.setVisibility(peopleVisible ? android.view.View.VISIBLE : android.view.View.GONE);
        peopleStatus.setVisibility(peopleVisible ? android.view.View.VISIBLE : android.view.View.GONE);
        more.setVisibility(!peopleVisible || nextOffset == null
                ? android.view.View.GONE
                : android.view.View.VISIBLE);
        if (peopleVisible && people.isEmpty() && !loadingPeople) resetParticipants();
    }

    /**
     * Bumping peopleRevision drops replies for pages still in flight. loadingPeople is reset so
     * the fresh load from offset 0 is not blocked by that old request.
     */
    private void resetParticipants() {
        peopleRevision++;
        loadingPeople = false;
        people.clear();
        participants.removeAllViews();
        nextOffset = 0;
        loadParticipants();
    }

    private void loadParticipants() {
        // Also does nothing while the list is hidden, or when nextOffset is null because every
        // page is loaded.
        if (!canApply() || loadingPeople || nextOffset == null || !peopleVisible) return;
        loadingPeople = true;
        final int offset = nextOffset;
        final long requestRevision = peopleRevision;
        peopleStatus.setText("Загружаем участников…");
        more.setEnabled(false);
        api.request("GET", "/events/" + eventId + "/participants?offset=" + offset,
                null, new ApiClient.Callback() {
                    @Override public void complete(JSONObject response) {
                        if (!canApply() || requestRevision != peopleRevision) return;
                        loadingPeople = false;
                        more.setEnabled(true);
                        try {
                            EventParticipantPage page = EventParticipationMapper.parseParticipants(response);
                            // The server must move the offset forward; a reply at offset 20 that
                            // returns nextOffset 20 or less is treated as a decode error, so
                            // "more" cannot keep fetching the same page.
                            if (page.nextOffset() != null && page.nextOffset() <= offset) {
                                throw new JSONException("Participants pagination did not advance: "
                                        + page.nextOffset());
                            }
                            for (EventParticipant participant : page.items()) {
                                // A participant already shown from an earlier page is skipped, so
                                // the same person is never added twice.
                                if (!people.containsKey(participant.userId())) {
                                    people.put(participant.userId(), participant);
                                    participants.addView(createPerson(participant));
                                }
                            }
                            nextOffset = page.nextOffset();
                            peopleStatus.setText(people.isEmpty() ? "Пока нет участников" : "");
                            // Restores the button label in case showPeopleError had turned it into
                            // a retry.
                            more.setText("Ещё участников");
                            more.setVisibility(!peopleVisible || nextOffset == null
                                    ? android.view.View.GONE
                                    : android.view.View.VISIBLE);
                        } catch (JSONException ex) {
                            Log.e("VmesteEvent", "Cannot decode participants event=" + eventId
                                    + " offset=" + offset + " response=" + response, ex);
                            showPeopleError("Не удалось прочитать список участников");
                        }
                    }

                    @Override public void fail(String message) {
                        if (!canApply() || requestRevision != peopleRevision) return;
                        loadingPeople = false;
                        showPeopleError(message);
                    }
                });
    }

    /**
     * The "more" button becomes a retry; nextOffset is unchanged after a failure, so
     * loadParticipants asks for the same page again.
     */
    private void showPeopleError(String message) {
        peopleStatus.setText(message);
        more.setText("Повторить загрузку участников");
        more.setEnabled(true);
        more.setVisibility(peopleVisible ? android.view.View.VISIBLE : android.view.View.GONE);
    }

    /**
     * Builds one tappable row with an avatar, the name and a status label; the label reuses the
     * RSVP wording unless the person is the organizer.
     */
    private LinearLayout createPerson(EventParticipant participant) {
        LinearLayout row = ui.row();
        row.setPadding(0, ui.dp(8), 0, ui.dp(8));
        row.addView(new AvatarView(activity, ui, api, participant.name(),
                participant.avatarMediaId(), 40));
        LinearLayout text = ui.column();
        text.setPadding(ui.dp(12), 0, 0, 0);
        text.addView(ui.text(participant.name(), 16, Ui.INK, true));
        String label = participant.organizer()
                ? "Организатор"
                : responseLabel(participant.status());
        if (participant.needsReconfirmation()) {
            label += " · ждём повторного подтверждения";
        }
        text.addView(ui.text(label, 13, Ui.MUTED, false));
        row.addView(text, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        // The accessibility description joins name, status label and the profile hint, because the
        // row is clickable while its parts are not.
        row.setContentDescription(participant.name() + ", " + label
                + ", открыть профиль");
        row.setBackground(ui.background(Color.WHITE, 12));
        row.setOnClickListener(v -> host.openPerson(participant.userId(), participant.name()));
        return row;
    }

    /**
     * Shows the offer deadline in the offset taken from the event's startsAt, or the device zone
     * when that is empty. For example, an instant at 18:00Z against a +03:00 start renders as
     * 21:00 (+03:00). Any parsing failure returns the raw string unchanged.
     */
    private String formatDeadline(String raw) {
        try {
            ZoneId target = ZoneId.systemDefault();
            if (!eventDetails.optString("startsAt").isEmpty()) {
                target = OffsetDateTime.parse(eventDetails.getString("startsAt")).getOffset();
            }
            return OffsetDateTime.parse(raw).atZoneSameInstant(target).format(
                    DateTimeFormatter.ofPattern("d MMM · HH:mm (XXX)", Locale.forLanguageTag("ru")));
        } catch (Exception ex) {
            Log.e("VmesteEvent", "Cannot format offer deadline event=" + eventId
                    + " value=" + raw + " details=" + eventDetails, ex);
            return raw;
        }
    }

    /**
     * The switch expression has no default branch, so a new EventResponse constant will not
     * compile until it gets a label here.
     */
    private static String responseLabel(EventResponse response) {
        return switch (response) {
            case NONE -> "Вы пока не ответили";
            case YES -> "Я иду";
            case MAYBE -> "Возможно пойду";
            case NO -> "Не пойду";
            case WAITLIST -> "Лист ожидания";
            case OFFERED -> "Ждём подтверждения места";
        };
    }

    /**
     * Same rule as responseLabel: each EventActionType constant needs its own case for this to
     * compile.
     */
    private static String actionLabel(EventActionType action) {
        return switch (action) {
            case JOIN -> "Я иду";
            case WAITLIST -> "Встать в лист ожидания";
            case MAYBE -> "Возможно";
            case DECLINE -> "Не пойду";
            case ACCEPT_OFFER -> "Подтвердить место";
            case RECONFIRM -> "Подтвердить участие снова";
        };
    }

    /**
     * Fetches only when the view is on screen and the window has focus, but keeps rescheduling
     * while canApply holds; once the view detaches or the session changes, the chain ends.
     */
    private void pollState() {
        if (canApply() && isShown() && activity.hasWindowFocus()) refreshState(false);
        if (canApply()) handler.postDelayed(poll, AppConfig.Events.POLL_INTERVAL_MILLIS);
    }

    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        refreshState(false);
        // Removing pending callbacks first keeps repeated attaches from starting a second poll
        // chain.
        handler.removeCallbacks(poll);
        // Polling only runs for a signed-in session.
        if (!account.token().isEmpty()) handler.postDelayed(poll, AppConfig.Events.POLL_INTERVAL_MILLIS);
    }

    /**
     * Besides stopping polls, the revision bumps and flag resets let a later re-attach start new
     * requests even though replies from the old ones are ignored.
     */
    @Override protected void onDetachedFromWindow() {
        handler.removeCallbacks(poll);
        stateRevision++;
        peopleRevision++;
        loadingState = false;
        loadingPeople = false;
        mutating = false;
        super.onDetachedFromWindow();
    }
}
