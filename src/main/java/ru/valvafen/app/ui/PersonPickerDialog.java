/*
 * Shows a dialog where the user types a name, searches users on the server and taps one to pick
 * them as a chat recipient. Typing cancels and reschedules a delayed search on the main thread, so
 * only the last keystroke in a pause sends a request. A revision counter and isCurrent() make
 * responses and taps be dropped if they arrive after newer typing, after a dismissal, once the
 * activity is finishing or destroyed, or after the session changes. An expired session clears the
 * session, closes the dialog and runs the login callback.
 */
package ru.valvafen.app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.valvafen.app.auth.AuthSessionGuard;
import ru.valvafen.app.data.ApiClient;
import ru.valvafen.app.data.AppConfig;

public final class PersonPickerDialog {
    /**
     * Main-thread handler used to delay searches while the user types.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Activity activity;
    private final Ui ui;
    private final ApiClient api;
    private final Consumer<String> selected;
    private final Runnable requireLogin;
    private final AlertDialog dialog;
    private final Runnable search;
    private final EditText query;
    private final LinearLayout results;
    /**
     * Session captured when the dialog opens; isCurrent() compares against it, and its userId
     * keeps the user from seeing themselves in the results.
     */
    private final ApiClient.Session owner;
    /**
     * Raised by each keystroke, each search start and dismissal. A request remembers its value and
     * is ignored if it changed: a search at 3, then a keystroke (4), leaves the response from 3
     * unused.
     */
    private int revision;

    private PersonPickerDialog(Activity activity, Ui ui, ApiClient api, Consumer<String> selected, Runnable requireLogin) {
        this.activity = activity;
        this.ui = ui;
        this.api = api;
        this.selected = selected;
        this.requireLogin = requireLogin;
        owner = api.captureSession();
        LinearLayout body = ui.column();
        body.setPadding(ui.dp(16), ui.dp(8), ui.dp(16), ui.dp(8));
        query = ui.field("Имя получателя", "");
        query.setFilters(new InputFilter[]{new InputFilter.LengthFilter(120)});
        body.addView(query);
        results = ui.column();
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(results);
        // Results scroll inside a fixed 320dp area.
        body.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ui.dp(320)));
        dialog = new AlertDialog.Builder(activity)
                .setTitle("Поделиться в чате")
                .setView(body)
                .setNegativeButton("Отмена", null)
                .create();
        // Kept in a field so removeCallbacks gets the same Runnable instance that postDelayed
        // queued.
        search = this::search;
        query.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence value, int start, int count, int after) { }
            @Override public void onTextChanged(CharSequence value, int start, int before, int count) {
                // Invalidates any in-flight response at once, before the delayed search runs.
                revision++;
                results.removeAllViews();
                results.addView(ui.text("Ищем…", 14, Ui.MUTED, false));
                // Debounce: drop the pending search and restart the delay.
                handler.removeCallbacks(search);
                handler.postDelayed(search, AppConfig.Chat.PERSON_SEARCH_DELAY_MILLIS);
            }
            @Override public void afterTextChanged(Editable value) { }
        });
        // Closing the dialog invalidates in-flight responses and cancels a queued search.
        dialog.setOnDismissListener(ignored -> {
            revision++;
            handler.removeCallbacks(search);
        });
    }

    public static void show(Activity activity, Ui ui, ApiClient api, Consumer<String> selected, Runnable requireLogin) {
        // Without a session no dialog is built; the caller's login action runs instead.
        if (!api.hasSession()) {
            requireLogin.run();
            return;
        }
        PersonPickerDialog picker = new PersonPickerDialog(activity, ui, api, selected, requireLogin);
        picker.dialog.show();
        // Runs after show() because search() returns early while the dialog is not showing; the
        // first search uses the empty query.
        picker.search();
    }

    private void search() {
        if (!isCurrent()) return;
        int requestRevision = ++revision;
        results.removeAllViews();
        results.addView(ui.text("Ищем…", 14, Ui.MUTED, false));
        // The trimmed query is URL-encoded into the query string.
        api.request("GET", "/users?query=" + Uri.encode(query.getText().toString().trim()), null,
                new ApiClient.Callback() {
                    @Override public void complete(JSONObject response) {
                        if (!isCurrent() || requestRevision != revision) return;
                        results.removeAllViews();
                        JSONArray items = response.optJSONArray("items");
                        int count = 0;
                        for (int index = 0; items != null && index < items.length(); index++) {
                            JSONObject person = items.optJSONObject(index);
                            if (person == null) continue;
                            String id = person.optString("id");
                            // Only ids of 32 lowercase hex characters are listed, and the owner's
                            // own id is skipped.
                            if (!id.matches("[a-f0-9]{32}") || id.equals(owner.userId())) continue;
                            Button recipient = ui.button(person.optString("name", "Участник"), Color.WHITE,
                                    () -> choose(id, requestRevision));
                            results.addView(recipient);
                            count++;
                        }
                        if (count == 0) results.addView(ui.text("Никого не нашли", 14, Ui.MUTED, false));
                    }

                    @Override public void fail(ApiClient.ApiException error) {
                        if (!isCurrent() || requestRevision != revision) return;
                        // Expired session: clear it, close the picker and ask for login.
                        if (AuthSessionGuard.isExpiredSession(error)) {
                            api.clearSession();
                            dialog.dismiss();
                            requireLogin.run();
                        } else {
                            // Other errors show their message with a retry button.
                            fail(error.getMessage());
                        }
                    }

                    @Override public void fail(String message) {
                        if (!isCurrent() || requestRevision != revision) return;
                        results.removeAllViews();
                        results.addView(ui.text(message, 14, Ui.MUTED, false));
                        // Retry goes through search(), which checks isCurrent() again.
                        results.addView(ui.button("Повторить", Color.WHITE, PersonPickerDialog.this::search));
                    }
                });
    }

    private void choose(String peerId, int requestRevision) {
        if (!isCurrent() || requestRevision != revision) return;
        // Dismissed before the consumer gets the id.
        dialog.dismiss();
        selected.accept(peerId);
    }

    private boolean isCurrent() {
        // True only while the dialog is visible, the activity is alive and the session equals the
        // one captured at creation.
        return dialog.isShowing() && !activity.isFinishing() && !activity.isDestroyed()
                && api.captureSession().equals(owner);
    }
}
