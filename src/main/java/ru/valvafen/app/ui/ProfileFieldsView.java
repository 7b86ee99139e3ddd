/*
 * Shows an editable form for the signed-in account's name, bio, birthday and gender, and keeps
 * every edit as a local draft in a ProfileDraftStore tied to that account's user id. The
 * constructor parses the server profile into source, rebases any stored draft onto it and builds
 * the widgets. Each edit writes the draft. Save sends a PATCH to /me built from the draft, and the
 * request's outcome is recorded in the store. While the view is attached, the store's change
 * listener drives refreshResult and refreshButton, which apply a finished server result once per
 * request id. isCurrent limits UI work to an attached view, a live activity and the session
 * captured at construction.
 */
package ru.valvafen.app.ui;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.time.LocalDate;
import java.time.ZoneId;

import org.json.JSONObject;

import ru.valvafen.app.auth.AuthSessionGuard;
import ru.valvafen.app.data.ApiClient;
import ru.valvafen.app.data.AppConfig;
import ru.valvafen.app.data.ProfileDraftStore;
import ru.valvafen.app.data.ProfileFieldDraft;
import ru.valvafen.app.data.ProfileFields;
import ru.valvafen.app.data.ProfileFieldsMapper;
import ru.valvafen.app.diagnostics.Log;

public final class ProfileFieldsView extends LinearLayout {
    /**
     * Callbacks to the screen. saved gets the server user once a result is applied with no edits
     * still pending. chooseCity runs only after the draft was written. requireLogin runs after an
     * expired session has been cleared.
     */
    public interface Host {
        void saved(JSONObject user);

        void chooseCity();

        void requireLogin();
    }

    /**
     * The order is load-bearing: position 0 means no gender (null), 1 is "male" and 2 is "female",
     * matching genderPosition and captureFields.
     */
    private static final String[] GENDER_LABELS = {"Не указан", "Мужской", "Женский"};

    private final Activity activity;
    private final ApiClient api;
    /**
     * Session captured once at construction. isCurrent compares it with the live session, so
     * callbacks that arrive after an account switch leave this form alone.
     */
    private final ApiClient.Session owner;
    private final Host host;
    private final ProfileDraftStore drafts;
    private final TextView feedback;
    /**
     * Fires for any key change in the store, but refreshes only while the form is current.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener changed =
            (preferences, key) -> {
                if (isCurrent()) {
                    refreshResult();
                    refreshButton();
                }
            };
    /**
     * Latest server snapshot. Drafts are saved paired with it, and the PATCH is built from such a
     * pair.
     */
    private ProfileFields source;
    private EditText name;
    private EditText bio;
    private EditText birthday;
    private Button clearBirthday;
    private Spinner gender;
    private Button save;
    private DatePickerDialog datePicker;
    /**
     * Request id of the last server result already applied. Seeding it from the store at
     * construction means a result that existed before this form was built is not applied again.
     */
    private String handledResult;
    /**
     * Becomes true only after every widget is built, so listeners fired during setup do not write
     * drafts. It stays false if construction fails, which keeps save disabled.
     */
    private boolean ready;
    /**
     * True while refreshResult writes into the widgets, so the watchers below skip persist for
     * those programmatic changes.
     */
    private boolean rendering;

    public ProfileFieldsView(
            Activity activity,
            Ui ui,
            ApiClient api,
            JSONObject profile,
            String cityName,
            Host host
    ) {
        super(activity);
        this.activity = activity;
        this.api = api;
        this.host = host;
        owner = api.captureSession();
        drafts = new ProfileDraftStore(activity, owner.userId());
        handledResult = drafts.getResultRequest();
        setOrientation(VERTICAL);
        feedback = ui.text("", 14, Ui.MUTED, false);
        try {
            // Parsing or reading the draft can throw; that lands in the catch at the end of the
            // constructor.
            source = ProfileFieldsMapper.parse(profile);
            ProfileFieldDraft draft = drafts.read();
            // Without a draft the server values are shown. With one, rebase combines the draft's
            // own snapshot, its edited fields and the new snapshot.
            ProfileFields initial = draft == null
                    ? source
                    : ProfileFieldsMapper.rebase(draft.source(), draft.fields(), source);
            name = ui.field("Имя", initial.name());
            name.setFilters(new InputFilter[]{new InputFilter.LengthFilter(AppConfig.Profile.MAX_NAME_LENGTH)});
            addView(ui.input(name));
            bio = ui.field("О себе", initial.bio());
            bio.setSingleLine(false);
            bio.setMinLines(2);
            bio.setMaxLines(5);
            bio.setFilters(new InputFilter[]{new InputFilter.LengthFilter(AppConfig.Profile.MAX_BIO_LENGTH)});
            addView(ui.input(bio));
            LinearLayout dateRow = ui.row();
            birthday = ui.field(
                    "Дата рождения · необязательно",
                    initial.birthday() == null ? "" : initial.birthday()
            );
            // Not focusable, so no keyboard opens. The text changes only through the date picker
            // or the clear button.
            birthday.setFocusable(false);
            birthday.setOnClickListener(view -> chooseBirthday());
            dateRow.addView(ui.input(birthday), new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
            // Clearing fires the text watcher, which persists the draft with birthday null and
            // hides this button again through refreshButton.
            clearBirthday = ui.button("Убрать", Color.WHITE, () -> birthday.setText(""));
            clearBirthday.setContentDescription("Убрать дату рождения");
            dateRow.addView(clearBirthday, new LayoutParams(LayoutParams.WRAP_CONTENT, ui.dp(48)));
            addView(dateRow);
            addView(ui.text("Пол · необязательно", 13, Ui.MUTED, false));
            gender = new Spinner(activity);
            gender.setContentDescription("Пол · необязательно");
            ArrayAdapter<String> genderAdapter = new ArrayAdapter<>(
                    activity,
                    android.R.layout.simple_spinner_item,
                    GENDER_LABELS
            );
            genderAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            gender.setAdapter(genderAdapter);
            gender.setSelection(genderPosition(initial.gender()));
            addView(gender, new LayoutParams(LayoutParams.MATCH_PARENT, ui.dp(48)));
            // The draft is written before leaving for city selection. If the write fails, the host
            // is not called and the error stays in feedback.
            addView(ui.button("Город  ·  " + cityName, Color.WHITE, () -> {
                if (isCurrent() && persist()) {
                    host.chooseCity();
                }
            }));
            addView(feedback);
            save = ui.button("Сохранить", Ui.BLUE, this::save);
            addView(save);
            TextWatcher watcher = new TextWatcher() {
                @Override
                public void beforeTextChanged(
                        CharSequence value,
                        int start,
                        int count,
                        int after
                ) {
                }

                @Override
                public void onTextChanged(
                        CharSequence value,
                        int start,
                        int before,
                        int count
                ) {
                }

                @Override
                public void afterTextChanged(Editable value) {
                    if (!rendering) {
                        persist();
                    }
                }
            };
            name.addTextChangedListener(watcher);
            bio.addTextChangedListener(watcher);
            birthday.addTextChangedListener(watcher);
            gender.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(
                        AdapterView<?> parent,
                        View view,
                        int position,
                        long id
                ) {
                    if (!rendering) {
                        persist();
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
            // When rebasing changed the values, the draft is rewritten against the new source so
            // storage matches what the form shows.
            if (draft != null && !initial.equals(draft.fields())) {
                drafts.save(source, initial);
            }
            ready = true;
            refreshButton();
        } catch (Exception error) {
            Log.e(
                    "VmesteProfile",
                    "Cannot restore profile form account=" + owner.userId()
                            + " profile=" + profile,
                    error
            );
            feedback.setText("Не удалось восстановить поля профиля. Ввод сохранён на телефоне");
            if (feedback.getParent() == null) {
                addView(feedback);
            }
            if (save != null) {
                save.setEnabled(false);
            }
        }
    }

    /**
     * Returns false for an empty user id. If reading fails, it returns true, so an unreadable
     * draft counts as present.
     */
    public static boolean hasDraft(Context context, ApiClient api) {
        try {
            return !api.getUserId().isEmpty()
                    && new ProfileDraftStore(context, api.getUserId()).read() != null;
        } catch (Exception error) {
            Log.e(
                    "VmesteProfile",
                    "Cannot inspect profile draft account=" + api.getUserId(),
                    error
            );
            return true;
        }
    }

    /**
     * Opens on the current birthday, or INITIAL_BIRTHDAY_YEARS_AGO years before today when empty.
     * DatePickerDialog months are zero-based: 15 March opens as month 2, and picking it returns
     * LocalDate.of(y, 3, 15), stored as ISO text like "2000-03-15". Non-ISO text makes
     * LocalDate.parse throw, which is caught below.
     */
    private void chooseBirthday() {
        if (!isCurrent()) {
            return;
        }
        try {
            LocalDate selected = birthday.getText().toString().isEmpty()
                    ? LocalDate.now().minusYears(AppConfig.Profile.INITIAL_BIRTHDAY_YEARS_AGO)
                    : LocalDate.parse(birthday.getText().toString());
            datePicker = new DatePickerDialog(
                    activity,
                    (picker, year, month, day) -> birthday.setText(
                            LocalDate.of(year, month + 1, day).toString()
                    ),
                    selected.getYear(),
                    selected.getMonthValue() - 1,
                    selected.getDayOfMonth()
            );
            // The allowed range runs from midnight on 1 January of MIN_BIRTH_YEAR in the device
            // zone up to the current moment.
            ZoneId zone = ZoneId.systemDefault();
            datePicker.getDatePicker().setMinDate(
                    LocalDate.of(AppConfig.Profile.MIN_BIRTH_YEAR, 1, 1).atStartOfDay(zone).toInstant().toEpochMilli()
            );
            datePicker.getDatePicker().setMaxDate(System.currentTimeMillis());
            datePicker.show();
        } catch (Exception error) {
            Log.e(
                    "VmesteProfile",
                    "Cannot open birthday picker account=" + owner.userId()
                            + " value=" + birthday.getText(),
                    error
            );
            feedback.setText("Не удалось открыть календарь");
        }
    }

    /**
     * Reads the widgets into a ProfileFields. An empty birthday becomes null, and spinner position
     * 0 or any other unmapped position becomes a null gender.
     */
    private ProfileFields captureFields() {
        String birthdayValue = birthday.getText().toString();
        String genderValue = switch (gender.getSelectedItemPosition()) {
            case 1 -> "male";
            case 2 -> "female";
            default -> null;
        };
        return new ProfileFields(
                name.getText().toString(),
                bio.getText().toString(),
                birthdayValue.isEmpty() ? null : birthdayValue,
                genderValue
        );
    }

    /**
     * Returns false before setup finishes or when the store write fails; the failure shows a
     * message but does not throw. On success it refreshes the button, including the clear-birthday
     * visibility.
     */
    private boolean persist() {
        if (!ready) {
            return false;
        }
        try {
            drafts.save(source, captureFields());
            refreshButton();
            return true;
        } catch (Exception error) {
            Log.e(
                    "VmesteProfile",
                    "Cannot save profile input account=" + owner.userId()
                            + " fields=" + captureFields(),
                    error
            );
            feedback.setText("Не удалось сохранить ввод на телефоне");
            return false;
        }
    }

    /**
     * Does nothing when the form is not current, a request is already running, or the latest input
     * cannot be persisted first.
     */
    private void save() {
        if (!isCurrent() || drafts.isRequestActive() || !persist()) {
            return;
        }
        try {
            ProfileFieldDraft sent = drafts.read();
            if (sent == null) {
                // A null draft read back from the store is reported as no changes.
                feedback.setText("Нет изменений");
                return;
            }
            // A blank name, after trimming, blocks sending. The draft is kept and the error shows
            // on the field.
            if (sent.fields().name().trim().isEmpty()) {
                name.setError("Укажите имя");
                return;
            }
            JSONObject patch = ProfileFieldsMapper.buildPatch(sent.source(), sent.fields());
            // The returned id marks the request active in the store. refreshButton then disables
            // save, and later taps return early above.
            String request = drafts.beginRequest();
            refreshButton();
            api.request("PATCH", "/me", patch, new ApiClient.Callback() {
                @Override
                public void complete(JSONObject user) {
                    try {
                        drafts.complete(request, sent, user);
                        if (isCurrent()) {
                            refreshResult();
                        }
                    } catch (Exception error) {
                        Log.e(
                                "VmesteProfile",
                                "Cannot finish profile update account=" + owner.userId()
                                        + " request=" + request
                                        + " response=" + user,
                                error
                        );
                        recordFailure(
                                request,
                                "Профиль принят сервером, но не удалось сохранить результат на телефоне"
                        );
                    }
                }

                @Override
                public void fail(ApiClient.ApiException error) {
                    recordFailure(request, error.getMessage());
                    if (isCurrent() && AuthSessionGuard.isExpiredSession(error)) {
                        api.clearSession();
                        host.requireLogin();
                    }
                }

                @Override
                public void fail(String message) {
                    recordFailure(request, message);
                }
            });
        } catch (Exception error) {
            Log.e(
                    "VmesteProfile",
                    "Cannot submit profile update account=" + owner.userId()
                            + " fields=" + captureFields(),
                    error
            );
            feedback.setText("Не удалось отправить изменения. Ввод сохранён");
            refreshButton();
        }
    }

    /**
     * A failing store write is only logged. The message is still shown, but only when the form is
     * current.
     */
    private void recordFailure(String request, String message) {
        try {
            drafts.fail(request, message);
        } catch (Exception error) {
            Log.e(
                    "VmesteProfile",
                    "Cannot persist profile update failure account=" + owner.userId()
                            + " request=" + request + " message=" + message,
                    error
            );
        }
        if (isCurrent()) {
            feedback.setText(message);
            refreshButton();
        }
    }

    /**
     * Applies a stored server result only when its request id is non-empty and differs from
     * handledResult. source becomes the server user. The widgets show the still-pending draft,
     * meaning edits made while the request ran, or the server values if no draft remains.
     * handledResult is set only on success, so after an error a later notification retries. The
     * finally block resets rendering even if applying throws.
     */
    private void refreshResult() {
        if (!ready) {
            return;
        }
        String request = drafts.getResultRequest();
        if (request.isEmpty() || request.equals(handledResult)) {
            return;
        }
        try {
            JSONObject user = drafts.readResult();
            ProfileFieldDraft stillPending = drafts.read();
            source = ProfileFieldsMapper.parse(user);
            ProfileFields values = stillPending == null ? source : stillPending.fields();
            rendering = true;
            name.setText(values.name());
            bio.setText(values.bio());
            birthday.setText(values.birthday() == null ? "" : values.birthday());
            gender.setSelection(genderPosition(values.gender()));
            handledResult = request;
            feedback.setText(stillPending == null
                    ? "Сохранено"
                    : "Сохранено. Новые изменения ещё не отправлены");
            if (stillPending == null && isCurrent()) {
                host.saved(user);
            }
        } catch (Exception error) {
            Log.e(
                    "VmesteProfile",
                    "Cannot apply completed profile update account=" + owner.userId()
                            + " request=" + request,
                    error
            );
            feedback.setText("Не удалось обновить поля после сохранения");
        } finally {
            rendering = false;
        }
    }

    /**
     * save is null only when construction failed before it was created. clearBirthday is created
     * earlier, so it exists whenever save does.
     */
    private void refreshButton() {
        if (save == null) {
            return;
        }
        boolean running = drafts.isRequestActive();
        save.setEnabled(ready && !running);
        save.setText(running ? "Сохранение…" : "Сохранить");
        clearBirthday.setVisibility(birthday.getText().length() == 0 ? GONE : VISIBLE);
    }

    /**
     * null or any other value maps to position 0.
     */
    private static int genderPosition(String gender) {
        return "male".equals(gender) ? 1 : "female".equals(gender) ? 2 : 0;
    }

    private boolean isCurrent() {
        return isAttachedToWindow()
                && !activity.isFinishing()
                && !activity.isDestroyed()
                && owner.equals(api.captureSession());
    }

    /**
     * Refreshing right after registering picks up results and request state that changed while
     * detached. It also shows any error the store kept.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        drafts.register(changed);
        refreshResult();
        refreshButton();
        String error = drafts.getError();
        if (!error.isEmpty()) {
            feedback.setText(error);
        }
    }

    /**
     * Stops listening and closes an open date picker so neither outlives the view.
     */
    @Override
    protected void onDetachedFromWindow() {
        drafts.unregister(changed);
        if (datePicker != null) {
            datePicker.dismiss();
        }
        super.onDetachedFromWindow();
    }
}
