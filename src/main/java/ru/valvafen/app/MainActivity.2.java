package ru.valvafen.app;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.RippleDrawable;
import android.text.InputType;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import java.util.ArrayDeque;
import java.util.Deque;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.valvafen.app.auth.AuthSessionGuard;
import ru.valvafen.app.auth.TelegramAuthCoordinator;
import ru.valvafen.app.data.ApiClient;
import ru.valvafen.app.data.EntryLinkStore;
import ru.valvafen.app.notifications.NotificationDeliveryJobService;
import ru.valvafen.app.recording.RecordingService;
import ru.valvafen.app.recording.TrackUploadJobService;
import ru.valvafen.app.ui.AuthHeroView;
import ru.valvafen.app.ui.EntryEditorView;
import ru.valvafen.app.ui.GpxImportView;
import ru.valvafen.app.ui.ImageAttachmentsView;
import ru.valvafen.app.ui.SymbolDrawable;
import ru.valvafen.app.ui.Ui;

public final class MainActivity extends AppCompatActivity {
    private String selected = "activities";
    private ApiClient api;
    private Ui ui;
    private LinearLayout root;
    private LinearLayout pageHeader;
    private LinearLayout content;
    private FrameLayout pageBody;
    private boolean recorderVisible;
    private String activeEditorKind;
    private Screen currentScreen;
    private JSONObject editorEntry;
    private EntryEditorView editorView;
    private EntryLinkStore entryLinks;
    private GpxImportView gpxView;
    private ImageAttachmentsView imageTarget;
    private LinearLayout navigation;
    private boolean publicEntryVisible;
    private String restoredScreenKey;
    private int screenVersion;
    private TelegramAuthCoordinator telegramAuth;
    private String activeEditorCommunityId = "";
    private final Deque<Screen> history = new ArrayDeque<>();

    private interface Result {
        void accept(JSONObject json);
    }

    /**
     * Wraps a success handler so that stale screens, a finishing activity and session expiry are
     * handled in one place for every request.
     */
    private ApiClient.Callback callback(Result result) {
        boolean authenticatedAtStart = api.hasSession();
        int version = screenVersion;
        return new ApiClient.Callback() {
            // Responses for a screen that has since been replaced are dropped.
            @Override public void complete(JSONObject json) {
                // Every response is checked against the screenVersion captured when the callback
                // was made; page() bumps that counter, so a reply for a screen that has since been
                // replaced is dropped.
                if (isFinishing() || isDestroyed() || version != screenVersion) return;
                result.accept(json);
            }
            @Override public void fail(String message) {
                if (isFinishing() || isDestroyed() || version != screenVersion) return;
                new AlertDialog.Builder(MainActivity.this)
                        .setTitle("Не получилось")
                        .setMessage(message)
                        .setPositiveButton("Понятно", null)
                        .show();
            }

            @Override public void fail(ApiClient.ApiException error) {
                // Only a request sent while signed in can end the session. A login-screen request
                // that gets the same error falls through to the ordinary message dialog.
                if (AuthSessionGuard.isExpiredSession(error) && authenticatedAtStart) {
                    // When several in-flight requests expire together, only the first sees a
                    // session. The others return quietly instead of rendering login and toasting
                    // again. This path does not check screenVersion, so an expiry is handled even
                    // after the screen changed.
                    if (api.hasSession()) {
                        api.clearSession();
                        selected = "activities";
                        renderLogin();
                        toast("Сессия завершилась. Войдите снова");
                    }
                    return;
                }
                fail(error.getMessage());
            }
        };
    }

    /**
     * Builds a JSON object from alternating key, value arguments, e.g. object("phone", p) gives
     * {"phone": p}. An odd count or a non-String key throws inside the loop and is rethrown as
     * IllegalArgumentException.
     */
    private JSONObject object(Object... pairs) {
        JSONObject result = new JSONObject();
        try {
            for (int i = 0; i < pairs.length; i += 2) {
                result.put((String) pairs[i], pairs[i + 1]);
            }
            return result;
        } catch (Exception e) {
            throw new IllegalArgumentException("Cannot serialize request", e);
        }
    }

    private void page(String title, boolean navigation) {
        // Drafts are saved before the editor references are cleared below; reversing the order
        // would lose unsaved editor and GPX input.
        if (editorView != null) editorView.saveDraft();
        if (gpxView != null) gpxView.saveDraft();
        gpxView = null;
        imageTarget = null;
        editorView = null;
        activeEditorKind = null;
        activeEditorCommunityId = "";
        editorEntry = null;
        // Incrementing here invalidates every callback created for the previous page.
        screenVersion++;
        recorderVisible = false;
        publicEntryVisible = false;
        root = ui.column();
        root.setBackgroundColor(Ui.PAPER);
        LinearLayout header = ui.row();
        pageHeader = header;
        header.setPadding(ui.dp(16), ui.dp(4), ui.dp(8), ui.dp(4));
        header.setMinimumHeight(ui.dp(56));
        header.setBackgroundColor(Ui.SURFACE);
        TextView heading = ui.text(title, 20, Ui.INK, false);
        if (title.equals("Вместе и точка")) {
            String mark = title + " ●";
            SpannableString spannable = new SpannableString(mark);
            // The span starts at title.length() + 1 to skip the space, so only the dot is
            // recoloured and shrunk. For this 14-character title the 16-character mark gets spans
            // over [15, 16).
            spannable.setSpan(new ForegroundColorSpan(Ui.ORANGE), title.length() + 1, mark.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannable.setSpan(new RelativeSizeSpan(0.65f), title.length() + 1, mark.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            heading.setText(spannable);
            heading.setTextColor(Ui.ACCENT);
            heading.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
            heading.setContentDescription(title);
        }
        header.addView(heading, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        if (navigation) {
            ImageButton notifications = ui.icon("bell", "Уведомления", this::showNotifications);
            notifications.setContentDescription("Уведомления");
            header.addView(notifications, new LinearLayout.LayoutParams(ui.dp(48), ui.dp(48)));
            ImageButton chats = ui.icon("message", "Сообщения", () -> showChats("", ""));
            chats.setContentDescription("Сообщения");
            header.addView(chats, new LinearLayout.LayoutParams(ui.dp(48), ui.dp(48)));
        } else {
            ImageButton back = ui.icon("back", "Назад", this::onBackPressed);
            back.setContentDescription("Назад");
            // Inserted at index 0 so the back button sits before the heading.
            header.addView(back, 0, new LinearLayout.LayoutParams(ui.dp(48), ui.dp(48)));
        }
        root.addView(header);
        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        content = ui.column();
        content.setPadding(0, ui.dp(8), 0, ui.dp(12));
        scroll.addView(content);
        pageBody = new FrameLayout(this);
        pageBody.addView(scroll, new FrameLayout.LayoutParams(-1, -1));
        // Zero height with weight 1 lets the body fill whatever space the header and navigation
        // leave.
        root.addView(pageBody, new LinearLayout.LayoutParams(-1, 0, 1));
        if (navigation) addNavigation();
        setContentView(root);
    }

    private void addNavigation() {
        // At 1.5x font scale and above, labels of unselected tabs are hidden and the selected tab
        // gets double weight so its label still fits.
        boolean largeText = getResources().getConfiguration().fontScale >= 1.5f;
        navigation = ui.row();
        navigation.setBackgroundColor(Ui.SURFACE);
        navigation.setPadding(ui.dp(8), ui.dp(4), ui.dp(8), ui.dp(4));
        String[] keys = {"activities", "discover", "record", "communities", "profile"};
        String[] names = {"Лента", "Рядом", "Запись", "Клубы", "Профиль"};
        String[] symbols = {"feed", "compass", "record", "people", "person"};
        for (int i = 0; i < keys.length; i++) {
            final String key = keys[i];
            int color = key.equals(selected) ? Ui.ACCENT : Ui.MUTED;
            LinearLayout item = ui.column();
            item.setGravity(Gravity.CENTER);
            ImageView iconView = new ImageView(this);
            // The record icon is always orange, whether selected or not.
            iconView.setImageDrawable(new SymbolDrawable(symbols[i], key.equals("record") ? Ui.ORANGE : color));
            iconView.setPadding(ui.dp(16), ui.dp(4), ui.dp(16), ui.dp(4));
            iconView.setBackgroundColor(0);
            item.addView(iconView, new LinearLayout.LayoutParams(ui.dp(56), ui.dp(32)));
            TextView label = ui.text(names[i], 12, color, key.equals(selected));
            label.setGravity(Gravity.CENTER);
            label.setVisibility(largeText && !key.equals(selected) ? View.GONE : View.VISIBLE);
            item.addView(label, new LinearLayout.LayoutParams(-1, -2));
            item.setMinimumHeight(ui.dp(56));
            item.setSelected(key.equals(selected));
            item.setFocusable(true);
            item.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
            // Children are hidden from accessibility so the whole tab is announced once, by its
            // own description.
            iconView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            label.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            item.setContentDescription(key.equals("record") ? "Записать тренировку" : names[i]);
            item.setOnClickListener(v -> {
                // Switching tabs starts a fresh back stack.
                history.clear();
                currentScreen = null;
                selected = key;
                showSelected();
            });
            item.setBackground(new RippleDrawable(ColorStateList.valueOf(0x18005BFF), ui.background(Ui.SURFACE, 16), null));
            navigation.addView(item, new LinearLayout.LayoutParams(0, -2, largeText && key.equals(selected) ? 2 : 1));
        }
        root.addView(navigation);
    }

    private void renderLogin() {
        // Signing out stops background delivery, uploads and recording, and drops any pending code
        // challenge, so nothing keeps running for the old account.
        NotificationDeliveryJobService.cancel(this);
        NotificationDeliveryJobService.clearPostedNotifications(this);
        TrackUploadJobService.cancel(this);
        stopService(new Intent(this, RecordingService.class));
        history.clear();
        currentScreen = null;
        restoredScreenKey = null;
        getSharedPreferences("account", MODE_PRIVATE).edit()
                .remove("challengeId")
                .remove("phone")
                .remove("challengeExpires")
                .apply();
        LinearLayout create = createAuthPage(false);
        ui.space(create, 20);
        create.addView(new AuthHeroView(this, ui), new LinearLayout.LayoutParams(-1, ui.dp(144)));
        ui.space(create, 20);
        TextView heading = ui.text("В своём темпе.\nВ своей компании.", 30, Ui.INK, true);
        heading.setAccessibilityHeading(true);
        create.addView(heading);
        create.addView(ui.text("Бегайте, катайтесь и находите своих людей рядом.", 15, Ui.MUTED, false));
        ui.space(create, 20);
        create.addView(ui.text("Начнём знакомство", 20, Ui.INK, true));
        create.addView(ui.text("Вход и регистрация по номеру телефона", 14, Ui.MUTED, false));
        // Shown only when an entry link is stored for reopening after sign-in.
        if (entryLinks != null && entryLinks.read() != null) {
            create.addView(ui.text("После входа вернёмся к выбранной записи", 14, Ui.MUTED, false));
        }
        EditText phone = ui.field("Телефон", "+7");
        phone.setInputType(InputType.TYPE_CLASS_PHONE);
        phone.setAutofillHints(View.AUTOFILL_HINT_PHONE);
        phone.setImeOptions(EditorInfo.IME_ACTION_DONE);
        phone.setId(R.id.auth_phone);
        create.addView(ui.input(phone));
        Button request = ui.button("Получить код", Ui.BLUE, () -> api.request("POST", "/auth/request-code",
                object("phone", normalizePhone(phone.getText().toString())),
                callback(response -> renderCode(response.optString("challengeId"), phone.getText().toString()))));
        create.addView(request);
        phone.setOnEditorActionListener((view, action, event) -> {
            if (action == EditorInfo.IME_ACTION_DONE) {
                request.performClick();
                return true;
            }
            return false;
        });
        int version = screenVersion;
        api.request("GET", "/auth/providers", null, callback(providers -> {
            // The Telegram button is added only if this login page is still current and no session
            // appeared meanwhile. A missing "items" array adds nothing.
            if (version != MainActivity.this.screenVersion || api.hasSession()) return;
            JSONArray items = providers.optJSONArray("items");
            for (int i = 0; items != null && i < items.length(); i++) {
                JSONObject provider = items.optJSONObject(i);
                if (provider.optString("id").equals("telegram") && provider.optBoolean("available")) {
                    create.addView(ui.button("Войти через Telegram", Color.WHITE, () -> telegramAuth.start(false)));
                }
            }
        }));
    }

    /**
     * Keeps digits and '+', then rewrites 11-digit numbers to +7 form. "8 (912) 345-67-89" becomes
     * "89123456789" and then "+79123456789"; "79123456789" becomes "+79123456789"; anything else
     * is returned as stripped.
     */
    private String normalizePhone(String phone) {
        String value = phone.replaceAll("[^0-9+]", "");
        if (value.length() == 11 && value.startsWith("8")) return "+7" + value.substring(1);
        if (value.length() == 11 && value.startsWith("7")) return "+" + value;
        return value;
    }

    private void renderCode(String challengeId, String phone) {
        // The challenge is stored with a five-minute expiry (300_000 ms from now). The phone is
        // kept as typed, not normalized.
        getSharedPreferences("account", MODE_PRIVATE).edit()
                .putString("challengeId", challengeId)
                .putString("phone", phone)
                .putLong("challengeExpires", System.currentTimeMillis() + 300_000L)
                .apply();
        LinearLayout create = createAuthPage(true);
        ui.space(create, 32);
        LinearLayout envelope = ui.column();
        envelope.setGravity(Gravity.CENTER);
        envelope.setBackground(ui.background(Ui.TINT, 20));
        ImageView image = new ImageView(this);
        image.setImageDrawable(new SymbolDrawable("message", Ui.ACCENT));
        image.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        envelope.addView(image, new LinearLayout.LayoutParams(ui.dp(32), ui.dp(32)));
        create.addView(envelope, new LinearLayout.LayoutParams(ui.dp(72), ui.dp(72)));
        ui.space(create, 24);
        TextView heading = ui.text("Код входа", 30, Ui.INK, true);
        heading.setAccessibilityHeading(true);
        create.addView(heading);
        create.addView(ui.text("Для номера " + phone, 16, Ui.MUTED, false));
        ui.space(create, 16);
        EditText code = ui.field("Код", "");
        code.setInputType(InputType.TYPE_CLASS_NUMBER);
        code.setTextSize(26);
        code.setLetterSpacing(0.18f);
        code.setGravity(Gravity.CENTER);
        code.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        code.setImeOptions(EditorInfo.IME_ACTION_DONE);
        code.setAutofillHints("smsOTPCode");
        code.setId(R.id.auth_code);
        create.addView(ui.input(code));
        Button verify = ui.button("Продолжить", Ui.BLUE, () -> api.request("POST", "/auth/verify-code",
                object("challengeId", challengeId, "code", code.getText().toString()), callback(response -> {
                    // The session is saved before openAccount so that screen's requests are
                    // authenticated.
                    api.saveSession(response);
                    openAccount();
                })));
        create.addView(verify);
        code.setOnEditorActionListener((view, action, event) -> {
            if (action == EditorInfo.IME_ACTION_DONE) {
                verify.performClick();
                return true;
            }
            return false;
        });
        ui.space(create, 8);
        create.addView(ui.button("Получить новый код", Color.WHITE, () -> api.request("POST", "/auth/request-code",
                object("phone", normalizePhone(phone)), callback(response -> renderCode(response.optString("challengeId"), phone)))));
        create.addView(ui.button("Изменить телефон", Color.WHITE, this::renderLogin));
    }

    /**
     * Shared frame for both auth screens. It builds a fresh page without navigation and hides the
     * standard header in favour of its own brand row.
     */
    private LinearLayout createAuthPage(boolean back) {
        page("Вместе и точка", false);
        pageHeader.setVisibility(View.GONE);
        root.setBackgroundColor(Ui.SURFACE);
        // The root takes initial focus so no input field is focused when the page opens.
        root.setFocusableInTouchMode(true);
        root.requestFocus();
        content.setPadding(ui.dp(24), ui.dp(20), ui.dp(24), ui.dp(24));
        content.setGravity(Gravity.CENTER_HORIZONTAL);
        LinearLayout create = ui.column();
        // Content width is the screen width minus 48dp of side padding, capped at 480dp. A
        // 360dp-wide screen gives 312dp.
        int width = Math.min(getResources().getDisplayMetrics().widthPixels - ui.dp(48), ui.dp(480));
        content.addView(create, new LinearLayout.LayoutParams(width, -2));
        LinearLayout brand = ui.row();
        if (back) brand.addView(ui.icon("back", "Изменить телефон", this::renderLogin), new LinearLayout.LayoutParams(ui.dp(48), ui.dp(48)));
        String mark = "Вместе и точка ●";
        String source = "Вместе и точка";
        SpannableString spannable = new SpannableString(mark);
        spannable.setSpan(new ForegroundColorSpan(Ui.ORANGE), source.length() + 1, mark.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannable.setSpan(new RelativeSizeSpan(0.65f), source.length() + 1, mark.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        TextView heading = ui.text("", 20, Ui.ACCENT, true);
        heading.setText(spannable);
        heading.setContentDescription(source);
        brand.addView(heading, new LinearLayout.LayoutParams(0, -2, 1));
        create.addView(brand);
        return create;
    }

    private void showSelected() {
        // "publish" has no tab of its own and opens the recorder.
        if (selected.equals("publish")) selected = "record";
        // Every tab requires a session; without one the login page is shown instead.
        if (!api.hasSession()) {
            renderLogin();
            return;
        }
        switch (selected) {
            case "record": renderRecorder(); break;
            case "discover": showDiscover(); break;
            case "profile": showProfile(); break;
            // Any other key, including "activities" and "communities", is rendered as a
            // collection.
            default: showCollection(selected); break;
        }
    }
}
