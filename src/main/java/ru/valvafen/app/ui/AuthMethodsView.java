/*
 * Builds a vertical panel that shows and edits the account's sign-in methods: a phone number and a
 * Telegram link. reload starts two GET requests at once; each reply fills its own fields and calls
 * render, which draws the cards only after both have arrived. Phone linking runs through two
 * dialogs: the first normalizes the number and requests a code, and the second checks the code
 * against the returned challenge and reloads on success. All network calls go through request,
 * which turns an expired session into a logout, and most callbacks also check isCurrent so replies
 * are dropped once the session, attachment or activity changes.
 */
package ru.valvafen.app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.text.InputFilter;
import android.text.InputType;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.valvafen.app.auth.AuthSessionGuard;
import ru.valvafen.app.auth.TelegramAuthCoordinator;
import ru.valvafen.app.data.ApiClient;
import ru.valvafen.app.diagnostics.Log;

public final class AuthMethodsView extends LinearLayout {
    private static final String LOG_TAG = "VmesteAuthMethods";
    private final Activity activity;
    private final Ui ui;
    private final ApiClient api;
    /**
     * Session captured at construction; isCurrent compares against it, so replies that arrive
     * after a logout or account switch are ignored.
     */
    private final ApiClient.Session owner;
    /**
     * Run when a request fails with an expired session; the four-argument constructor passes a
     * no-op.
     */
    private final Runnable requireLogin;
    private final TelegramAuthCoordinator telegram;
    private TextView feedback;
    /**
     * Tells onAttachedToWindow whether a load has already started while attached, so attaching
     * again does not reload twice. Detaching clears it, as replies that arrive while detached are
     * dropped.
     */
    private boolean requested;
    /**
     * Bumped on each reload, and on the first failed load of a reload, so that responses from an
     * earlier reload, or the other load of a failed one, are ignored.
     */
    private int revision;
    /**
     * providersLoaded and methodsLoaded are both reset by reload, and render draws nothing until
     * both are true.
     */
    private boolean providersLoaded;
    private boolean methodsLoaded;
    /**
     * Filled from /auth/providers; the next three fields come from /me/auth/methods.
     */
    private boolean telegramAvailable;
    private boolean phoneLinked;
    private boolean telegramLinked;
    private String phone = "";
    /**
     * The dialog last opened through showDialog, so that opening another one or detaching can
     * dismiss it.
     */
    private AlertDialog activeDialog;

    public AuthMethodsView(Activity activity, Ui ui, ApiClient api, TelegramAuthCoordinator telegram) { this(activity, ui, api, telegram, () -> {}); }

    public AuthMethodsView(Activity activity, Ui ui, ApiClient api, TelegramAuthCoordinator telegram, Runnable requireLogin) {
        super(activity);
        this.activity = activity;
        this.ui = ui;
        this.api = api;
        this.telegram = telegram;
        owner = api.captureSession();
        this.requireLogin = requireLogin;
        setOrientation(VERTICAL);
    }

    /**
     * When not attached it only clears requested, so onAttachedToWindow will load later; otherwise
     * it shows a loading header and starts both requests.
     */
    public void reload() {
        if (!isAttachedToWindow()) { requested = false; return; }
        requested = true;
        // Both callbacks capture this value: a reload at revision 3 sends both requests tagged 4,
        // and a later reload makes revision 5, so the older replies fail the check.
        int requestRevision = ++revision;
        providersLoaded = false;
        methodsLoaded = false;
        removeAllViews();
        addView(ui.text("Способы входа", 21, Ui.INK, true));
        feedback = ui.text("Загрузка…", 14, Ui.MUTED, false);
        addView(feedback);
        request("GET", "/auth/providers", null, new ApiClient.Callback() { @Override public void complete(JSONObject response) {
            // A stale or detached reply returns before touching any field.
            if (!isCurrent() || revision != requestRevision) return;
            JSONArray providers = response.optJSONArray("items");
            telegramAvailable = false;
            // Telegram counts as available only if an item with id "telegram" has available true;
            // a missing array leaves it false, and with several such items the last one wins.
            if (providers != null) for (int index = 0; index < providers.length(); index++) { JSONObject provider = providers.optJSONObject(index); if (provider != null && provider.optString("id").equals("telegram")) telegramAvailable = provider.optBoolean("available"); }
            providersLoaded = true;
            render();
        } @Override public void fail(String message) { if (revision == requestRevision) { revision++; showLoadFailure(message); } } });
        request("GET", "/me/auth/methods", null, new ApiClient.Callback() { @Override public void complete(JSONObject response) {
            if (!isCurrent() || revision != requestRevision) return;
            // Cleared before parsing, so a method missing from the reply shows as unlinked with no
            // number.
            phoneLinked = false; telegramLinked = false; phone = "";
            JSONArray methods = response.optJSONArray("items");
            if (methods != null) for (int index = 0; index < methods.length(); index++) {
                JSONObject method = methods.optJSONObject(index);
                if (method == null) continue;
                // The shown number defaults to an empty string when identifier is absent.
                if (method.optString("provider").equals("phone")) { phoneLinked = method.optBoolean("linked"); phone = method.optString("identifier", ""); }
                else if (method.optString("provider").equals("telegram")) telegramLinked = method.optBoolean("linked");
            }
            methodsLoaded = true;
            render();
        } @Override public void fail(String message) { if (revision == requestRevision) { revision++; showLoadFailure(message); } } });
    }

    private void render() {
        // Both load callbacks call this; only the one that arrives second gets past the check.
        if (!isCurrent() || !providersLoaded || !methodsLoaded) return;
        removeAllViews();
        addView(ui.text("Способы входа", 21, Ui.INK, true));
        // The empty feedback label is kept so unlink failures have a place to show.
        feedback = ui.text("", 14, Ui.MUTED, false);
        addView(feedback);
        LinearLayout phoneCard = ui.card();
        phoneCard.addView(ui.text("Телефон", 16, Ui.INK, true));
        phoneCard.addView(ui.text(phoneLinked ? phone : "Не добавлен", 14, Ui.MUTED, false));
        phoneCard.addView(ui.button(phoneLinked ? "Изменить телефон" : "Добавить телефон", Ui.BLUE, this::showPhoneDialog));
        addView(phoneCard);
        LinearLayout telegramCard = ui.card();
        telegramCard.addView(ui.text("Telegram", 16, Ui.INK, true));
        telegramCard.addView(ui.text(telegramLinked ? "Подключён" : "Не подключён", 14, Ui.MUTED, false));
        if (telegramLinked) {
            Button unlink = ui.button("Отвязать Telegram", Color.WHITE, this::confirmUnlink);
            // Unlinking stays disabled until a phone is linked, so the account always keeps a way
            // to sign in; the hint below says why.
            unlink.setEnabled(phoneLinked);
            telegramCard.addView(unlink);
            if (!phoneLinked) telegramCard.addView(ui.text("Сначала добавьте телефон, чтобы сохранить доступ к аккаунту.", 14, Ui.MUTED, false));
        } else {
            // When the provider is unavailable, the button is shown but disabled.
            Button link = ui.button(telegramAvailable ? "Подключить Telegram" : "Telegram пока недоступен", Ui.BLUE, () -> telegram.start(true));
            link.setEnabled(telegramAvailable);
            telegramCard.addView(link);
        }
        addView(telegramCard);
    }

    private void showPhoneDialog() {
        // Prefilled with the current number, or "+7" when none is linked.
        EditText input = ui.field("Телефон +7", phoneLinked ? phone : "+7"); input.setInputType(InputType.TYPE_CLASS_PHONE);
        LinearLayout form = ui.column(); form.setPadding(ui.dp(20), 0, ui.dp(20), 0); form.addView(input);
        // The positive button gets a null listener here; its real one is set after show so that
        // invalid input does not close the dialog.
        AlertDialog dialog = new AlertDialog.Builder(activity).setTitle(phoneLinked ? "Изменить телефон" : "Добавить телефон").setView(form).setNegativeButton("Отмена", null).setPositiveButton("Получить код", null).create();
        showDialog(dialog);
        // getButton only returns the button once the dialog has been shown, which is why this
        // comes after showDialog.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
            // For example "8 (912) 345-67-89" becomes "+79123456789" and passes the check below.
            String value = normalizePhone(input.getText().toString());
            if (!value.matches("\\+7[0-9]{10}")) { input.setError("Введите телефон в формате +7XXXXXXXXXX"); return; }
            // Disabled until the reply arrives, to prevent duplicate code requests; a failure
            // enables it again.
            Button submit = dialog.getButton(AlertDialog.BUTTON_POSITIVE); submit.setEnabled(false);
            // On success this dialog is replaced by the code dialog; replies for a dialog that is
            // already closed are ignored.
            requestPhoneCode(value, new ApiClient.Callback() { @Override public void complete(JSONObject response) { if (!isCurrent() || !dialog.isShowing()) return; dialog.dismiss(); showCodeDialog(value, response); } @Override public void fail(String message) { if (!isCurrent() || !dialog.isShowing()) return; submit.setEnabled(true); input.setError(message); } });
        });
    }

    private void showCodeDialog(String value, JSONObject challenge) {
        // optInt returns 0 for a missing field, which fails the checks below.
        int length = challenge.optInt("codeLength"); int lifetime = challenge.optInt("expiresIn"); String challengeId = challenge.optString("challengeId");
        // The code length must be 4 or 6, the lifetime positive, and the id 32 lowercase hex
        // characters; otherwise the error goes to feedback and no dialog opens.
        if ((length != 4 && length != 6) || lifetime < 1 || !challengeId.matches("[a-f0-9]{32}")) { Log.e(LOG_TAG, "Invalid phone challenge response=" + challenge); feedback.setText("Не удалось запросить код подтверждения"); return; }
        // expiresIn is in seconds: 300 gives now plus 300000 ms, checked locally on each submit.
        long expiresAt = System.currentTimeMillis() + lifetime * 1000L;
        LinearLayout form = ui.column(); form.setPadding(ui.dp(20), 0, ui.dp(20), 0); form.addView(ui.text(value, 15, Ui.MUTED, false));
        EditText code = ui.field("Код из " + length + " цифр", ""); code.setInputType(InputType.TYPE_CLASS_NUMBER); code.setFilters(new InputFilter[] { new InputFilter.LengthFilter(length) }); form.addView(code);
        // Created with a no-op action; the real listener is set after show because it needs the
        // dialog.
        Button resend = ui.button("Запросить код заново", Color.WHITE, () -> {}); form.addView(resend);
        AlertDialog dialog = new AlertDialog.Builder(activity).setTitle("Подтверждение телефона").setView(form).setNegativeButton("Отмена", null).setPositiveButton("Подтвердить", null).create();
        showDialog(dialog);
        resend.setOnClickListener(view -> {
            resend.setEnabled(false);
            // A new challenge replaces this dialog with a fresh one that has its own length,
            // expiry and id.
            requestPhoneCode(value, new ApiClient.Callback() { @Override public void complete(JSONObject response) { if (!isCurrent() || !dialog.isShowing()) return; dialog.dismiss(); showCodeDialog(value, response); } @Override public void fail(String message) { if (!isCurrent() || !dialog.isShowing()) return; resend.setEnabled(true); code.setError(message); } });
        });
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
            if (System.currentTimeMillis() >= expiresAt) { code.setError("Код истёк. Запросите новый"); return; }
            String entered = code.getText().toString(); if (!entered.matches("[0-9]{" + length + "}")) { code.setError("Введите код из " + length + " цифр"); return; }
            JSONObject body = new JSONObject(); try { body.put("challengeId", challengeId).put("code", entered); } catch (JSONException exception) { Log.e(LOG_TAG, "Phone verification payload failed challengeId=" + challengeId, exception); code.setError("Не удалось подтвердить телефон"); return; }
            // Both buttons stay disabled while verifying, and every failure path enables them
            // again.
            Button submit = dialog.getButton(AlertDialog.BUTTON_POSITIVE); submit.setEnabled(false); resend.setEnabled(false);
            request("POST", "/me/auth/phone/verify-code", body, new ApiClient.Callback() { @Override public void complete(JSONObject response) {
                if (!isCurrent() || !dialog.isShowing()) return;
                // Success requires linked true and provider "phone"; anything else is handled like
                // a failure.
                if (!response.optBoolean("linked") || !response.optString("provider").equals("phone")) { Log.e(LOG_TAG, "Invalid phone verification response=" + response); submit.setEnabled(true); resend.setEnabled(true); code.setError("Не удалось подтвердить телефон"); return; }
                // The reload fetches both lists again, so the new number appears.
                dialog.dismiss(); reload();
            } @Override public void fail(String message) { if (!isCurrent() || !dialog.isShowing()) return; submit.setEnabled(true); resend.setEnabled(true); code.setError(message); } });
        });
    }

    /**
     * String failures pass straight through; an ApiException that means an expired session, while
     * the view is current, clears the session, cancels Telegram linking and runs requireLogin
     * without calling the caller's callback.
     */
    private void request(String method, String path, JSONObject body, ApiClient.Callback callback) {
        api.request(method, path, body, new ApiClient.Callback() {
            @Override public void complete(JSONObject response) { callback.complete(response); }
            @Override public void fail(String message) { callback.fail(message); }
            @Override public void fail(ApiClient.ApiException error) {
                if (isCurrent() && AuthSessionGuard.isExpiredSession(error)) {
                    api.clearSession();
                    telegram.cancel();
                    requireLogin.run();
                    return;
                }
                callback.fail(error);
            }
        });
    }

    /**
     * When the body cannot be built, the callback fails at once and no request is sent.
     */
    private void requestPhoneCode(String value, ApiClient.Callback callback) { JSONObject body = new JSONObject(); try { body.put("phone", value); } catch (JSONException exception) { Log.e(LOG_TAG, "Phone code payload failed phone=" + value, exception); callback.fail("Не удалось запросить код"); return; } request("POST", "/me/auth/phone/request-code", body, callback); }

    private void confirmUnlink() {
        // On success the whole panel reloads; on failure the message is shown in the feedback
        // line.
        AlertDialog dialog = new AlertDialog.Builder(activity).setTitle("Отвязать Telegram?").setMessage("Вход по телефону останется доступен.").setNegativeButton("Отмена", null).setPositiveButton("Отвязать", (button, which) -> request("DELETE", "/me/auth/methods/telegram", null, new ApiClient.Callback() { @Override public void complete(JSONObject response) { if (isCurrent()) reload(); } @Override public void fail(String message) { if (isCurrent()) feedback.setText(message); } })).create();
        showDialog(dialog);
    }

    private void showDialog(AlertDialog dialog) { if (activeDialog != null) activeDialog.dismiss(); activeDialog = dialog; dialog.show(); }
    /**
     * The retry button goes below the message and calls reload, which rebuilds the panel.
     */
    private void showLoadFailure(String message) { if (!isCurrent()) return; feedback.setText(message); addView(ui.button("Повторить", Color.WHITE, this::reload)); }
    /**
     * Current means the same session as at construction, attached to a window, and the activity
     * not destroyed.
     */
    private boolean isCurrent() { return api.captureSession().equals(owner) && isAttachedToWindow() && !activity.isDestroyed(); }
    /**
     * Removes every non-digit, then turns an 11-digit number starting with 8 into one starting
     * with 7, and always adds a leading "+"; empty input gives "+".
     */
    private String normalizePhone(String value) { String digits = value.replaceAll("[^0-9]", ""); if (digits.length() == 11 && digits.startsWith("8")) digits = "7" + digits.substring(1); return "+" + digits; }
    /**
     * Loads only when no load has started since the last detach.
     */
    @Override protected void onAttachedToWindow() { super.onAttachedToWindow(); if (!requested) reload(); }
    /**
     * Closes the open dialog so it does not outlive the view's window, and lets the next attach
     * load again.
     */
    @Override protected void onDetachedFromWindow() { requested = false; if (activeDialog != null) { activeDialog.dismiss(); activeDialog = null; } super.onDetachedFromWindow(); }
}
