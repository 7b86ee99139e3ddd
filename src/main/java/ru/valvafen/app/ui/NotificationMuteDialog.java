/*
 * Shows a dialog that loads the current notification mute for one scope and id, then lets the user
 * save per-channel flags or clear the override. The session captured when the dialog opens guards
 * every callback, so a reply that arrives after the account changed or the dialog closed is
 * ignored. Save and the neutral button stay disabled until the settings load, and are re-enabled
 * after a failed save. A 401 from either request dismisses the dialog, clears the session and runs
 * the login callback.
 */
package ru.valvafen.app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.valvafen.app.data.ApiClient;
import ru.valvafen.app.data.CatalogFilterMapper;

public final class NotificationMuteDialog {
    private NotificationMuteDialog() {
    }

    public static void show(Activity activity, Ui ui, ApiClient api, String scope, String id, Runnable requireLogin) {
        // Snapshot of the signed-in session; each callback compares it with the live session so a
        // reply meant for another account is dropped.
        ApiClient.Session account = api.captureSession();
        LinearLayout body = ui.column();
        body.setPadding(ui.dp(20), ui.dp(12), ui.dp(20), ui.dp(12));
        TextView status = ui.text("Загружаем…", 14, Ui.MUTED, false);
        body.addView(status);
        CheckBox inApp = new CheckBox(activity);
        inApp.setText("В приложении");
        inApp.setTextColor(Ui.INK);
        CheckBox push = new CheckBox(activity);
        push.setText("На телефоне");
        push.setTextColor(Ui.INK);
        // Both boxes start checked, and stay so when the loaded list has no entry for this scope
        // and id.
        inApp.setChecked(true);
        push.setChecked(true);
        body.addView(inApp);
        body.addView(push);
        body.addView(ui.text("Общие настройки уведомлений также применяются.", 13, Ui.MUTED, false));
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle("Уведомления")
                .setView(body)
                .setNegativeButton("Отмена", null)
                .setNeutralButton("Как в общих настройках", null)
                .setPositiveButton("Сохранить", null)
                .create();
        // Shared 401 handling for both the load and the save requests.
        Runnable expired = () -> {
            dialog.dismiss();
            api.clearSession();
            requireLogin.run();
        };
        dialog.setOnShowListener(ignored -> {
            // Buttons are fetched here because AlertDialog creates them only once shown; they stay
            // disabled until the load completes, so unloaded defaults cannot be saved.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
            dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setEnabled(false);
            api.request("GET", "/me/notification-settings", null, new ApiClient.Callback() {
                @Override
                public void complete(JSONObject response) {
                    if (!dialog.isShowing() || !account.equals(api.captureSession())) {
                        return;
                    }
                    JSONArray mutes = response.optJSONArray("mutes");
                    // A missing mutes array counts as no entries; if several items match, the last
                    // one wins.
                    for (int index = 0; mutes != null && index < mutes.length(); index++) {
                        JSONObject item = mutes.optJSONObject(index);
                        if (item.optString("scopeKind").equals(scope)
                                && item.optString("scopeId").equals(id)) {
                            inApp.setChecked(item.optBoolean("inApp"));
                            push.setChecked(item.optBoolean("push"));
                        }
                    }
                    status.setText("");
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                    dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setEnabled(true);
                }

                @Override
                public void fail(ApiClient.ApiException error) {
                    if (!dialog.isShowing() || !account.equals(api.captureSession())) {
                        return;
                    }
                    if (error.status == 401) {
                        expired.run();
                        return;
                    }
                    // Other load errors only show their message; the buttons stay disabled, so
                    // nothing can be saved.
                    fail(error.getMessage());
                }

                @Override
                public void fail(String message) {
                    if (dialog.isShowing() && account.equals(api.captureSession())) {
                        status.setText(message);
                    }
                }
            });
            // Listeners are set on the buttons directly rather than through the builder, so a
            // click does not auto-dismiss; the dialog closes only when the save succeeds.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
                JSONObject payload = new JSONObject();
                CatalogFilterMapper.put(payload, "inApp", inApp.isChecked());
                CatalogFilterMapper.put(payload, "push", push.isChecked());
                save(api, account, scope, id, "PUT", payload, dialog, status, expired);
            });
            // The neutral button deletes this scope's mute with no body, leaving the general
            // settings in force.
            dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(view ->
                    save(api, account, scope, id, "DELETE", null, dialog, status, expired));
        });
        dialog.show();
    }

    /**
     * Sends a PUT or DELETE to the mute path for this scope and id, locking both buttons while the
     * request is in flight.
     */
    private static void save(
            ApiClient api,
            ApiClient.Session account,
            String scope,
            String id,
            String method,
            JSONObject payload,
            AlertDialog dialog,
            TextView status,
            Runnable expired
    ) {
        // If the account changed since the dialog opened, the dialog just closes without sending
        // anything.
        if (!account.equals(api.captureSession())) {
            dialog.dismiss();
            return;
        }
        status.setText("Сохраняем…");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setEnabled(false);
        api.request(method, "/me/notification-mutes/" + scope + "/" + id, payload, new ApiClient.Callback() {
            @Override
            public void complete(JSONObject response) {
                if (account.equals(api.captureSession())) {
                    dialog.dismiss();
                }
            }

            @Override
            public void fail(ApiClient.ApiException error) {
                if (!dialog.isShowing() || !account.equals(api.captureSession())) {
                    return;
                }
                if (error.status == 401) {
                    expired.run();
                    return;
                }
                // Non-401 errors go to the message handler, which shows the text and re-enables
                // the buttons for a retry.
                fail(error.getMessage());
            }

            @Override
            public void fail(String message) {
                if (dialog.isShowing() && account.equals(api.captureSession())) {
                    status.setText(message);
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                    dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setEnabled(true);
                }
            }
        });
    }
}
