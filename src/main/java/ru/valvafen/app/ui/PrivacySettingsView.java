/*
 * Builds a screen for the default privacy of new workouts and for profile visibility. Each control
 * starts from the on-device draft if one exists, and otherwise from the locally cached settings.
 * Every user edit goes through changed(), which writes the whole form as JSON to per-account
 * shared preferences so unsaved edits survive. load() refreshes the cache from the server and
 * overwrites the controls only when nothing is dirty. save() validates by serializing and
 * re-parsing, sends a PATCH, and on a parseable reply stores it in the cache and clears the draft.
 */
package ru.valvafen.app.ui;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.valvafen.app.data.ApiClient;
import ru.valvafen.app.data.CityCatalog;
import ru.valvafen.app.data.PrivacyPreferences;
import ru.valvafen.app.data.PrivacySettings;
import ru.valvafen.app.data.PrivacySettingsMapper;
import ru.valvafen.app.diagnostics.Log;

public final class PrivacySettingsView extends LinearLayout {
  /**
   * Owner callbacks: requireLogin when load finds no token, saved after the server confirms a save
   * while the view is still current.
   */
  public interface Host {
    void requireLogin();
    void saved();
  }

  private final Activity activity;
  private final ApiClient api;
  private final Ui ui;
  private final Host host;
  private final PrivacyPreferences cache;
  private final SharedPreferences draft;
  /**
   * Session captured at construction; comparing it with api.captureSession() drops edits and
   * responses once a different login is active.
   */
  private final ApiClient.Session account;
  private final Spinner audience;
  private final EndpointPrivacyView endpoints;
  private final PrivacyZonesEditorView zones;
  private final CheckBox city;
  private final CheckBox bio;
  private final TextView status;
  private final Button save;
  /**
   * Last known spinner index (0 followers, 1 private), so selection callbacks that repeat the
   * current index don't mark the form dirty.
   */
  private int audiencePosition;
  /**
   * True during construction and programmatic refresh, so listener callbacks fired by setChecked
   * or setSelection don't write a draft.
   */
  private boolean restoring = true;
  /**
   * True while the PATCH is in flight; it blocks load, save and draft writes.
   */
  private boolean saving;
  /**
   * Set by any user edit or by a non-empty stored draft, cleared only after a confirmed save; it
   * decides whether load may overwrite the controls.
   */
  private boolean dirty;

  public PrivacySettingsView(Activity activity, Ui ui,
      ApiClient api, CityCatalog.City fallbackCity,
      Host host) {
    super(activity);
    this.activity = activity;
    this.ui = ui;
    this.api = api;
    this.host = host;
    account = api.captureSession();
    cache = new PrivacyPreferences(activity, account.userId());
    // The draft file name includes the user id, so drafts of different accounts stay apart.
    draft = activity.getSharedPreferences("privacy-settings-draft-"
        + account.userId(), android.content.Context.MODE_PRIVATE);
    PrivacySettings cached = cache.read();
    JSONObject form = readDraft();
    // Any non-empty stored draft counts as unsaved changes.
    dirty = form.length() > 0;
    setOrientation(VERTICAL);
    LinearLayout training = ui.card();
    addView(training);
    training.addView(ui.text("Новые тренировки", 19, Ui.INK, true));
    training.addView(ui.text("Кто увидит по умолчанию", 13, Ui.MUTED, false));
    audience = new Spinner(activity);
    audience.setContentDescription("Аудитория новых тренировок");
    audience.setAdapter(new ArrayAdapter<>(activity,
        android.R.layout.simple_spinner_dropdown_item,
        new String[] { "Подписчики", "Только я" }));
    // The draft value wins, else cached "private" gives 1 and anything else 0; the trailing == 1
    // test clamps other stored ints, e.g. 5 becomes 0.
    audiencePosition = form.optInt("audience",
        cached.activityAudience().equals("private") ? 1 : 0) == 1 ? 1 : 0;
    audience.setSelection(audiencePosition);
    training.addView(audience, new LayoutParams(LayoutParams.MATCH_PARENT, ui.dp(48)));
    endpoints = new EndpointPrivacyView(activity, ui,
        cached.hideEndpointsMeters(), form.optJSONObject("endpoints"),
        this::changed);
    training.addView(endpoints);
    zones = new PrivacyZonesEditorView(activity, ui,
        form.has("zones") ? form.optJSONArray("zones") : serializeZones(cached),
        this::changed);
    if (fallbackCity != null)
      zones.setMapCenter(fallbackCity.latitude(), fallbackCity.longitude());
    training.addView(zones);
    training.addView(ui.text("Эти настройки применяются к новым тренировкам. "
        + "Уже сохранённые тренировки и черновики сохранят свой доступ.",
        13, Ui.MUTED, false));

    LinearLayout profile = ui.card();
    addView(profile);
    profile.addView(ui.text("Мой профиль", 19, Ui.INK, true));
    city = check("Показывать город", form.optBoolean("showProfileCity",
        cached.showProfileCity()));
    bio = check("Показывать описание профиля", form.optBoolean("showProfileBio",
        cached.showProfileBio()));
    profile.addView(city);
    profile.addView(bio);
    status = ui.text(dirty ? "Есть несохранённые изменения"
        : "Загружаем настройки…", 14, Ui.MUTED, false);
    status.setAccessibilityLiveRegion(ACCESSIBILITY_LIVE_REGION_POLITE);
    profile.addView(status);
    save = ui.button("Сохранить", Ui.BLUE, this::save);
    profile.addView(save);
    profile.addView(ui.button("Обновить с сервера", Color.WHITE, this::load));

    audience.setOnItemSelectedListener(new AdapterView
        .OnItemSelectedListener() {
      @Override public void onItemSelected(AdapterView<?> parent,
          View view, int position, long id) {
        if (audiencePosition != position) {
          audiencePosition = position;
          changed();
        }
      }
      @Override public void onNothingSelected(
          AdapterView<?> parent) {}
    });
    city.setOnCheckedChangeListener((button, value) -> changed());
    bio.setOnCheckedChangeListener((button, value) -> changed());
    // Cleared only after all initial values and listeners are set, so building the form never
    // writes a draft.
    restoring = false;
  }

  /**
   * A serialization failure of cached zones is rethrown unchecked with the account id attached.
   */
  private JSONArray serializeZones(PrivacySettings settings) {
    try {
      return PrivacySettingsMapper.serializeZones(settings.privacyZones());
    } catch (JSONException error) {
      throw new IllegalStateException(
          "Cannot prepare validated privacy zones account=" + account.userId(),
          error);
    }
  }

  private CheckBox check(String text, boolean checked) {
    CheckBox box = new CheckBox(activity);
    box.setText(text);
    box.setTextSize(16);
    box.setTextColor(Ui.INK);
    box.setChecked(checked);
    return box;
  }

  /**
   * A missing key yields "{}" and so an empty form; an unparseable draft is logged and treated as
   * empty rather than breaking the screen.
   */
  private JSONObject readDraft() {
    String value = draft.getString("form", "{}");
    try {
      return new JSONObject(value);
    } catch (Exception error) {
      Log.e("VmestePrivacy", "Cannot read privacy settings draft account="
          + account.userId() + " draft=" + value, error);
      return new JSONObject();
    }
  }

  /**
   * Required before touching UI from callbacks: view attached, activity alive and same session as
   * at construction.
   */
  private boolean isCurrent() {
    return isAttachedToWindow() && !activity.isFinishing()
        && !activity.isDestroyed() && account.equals(api.captureSession());
  }

  /**
   * Stores a full snapshot of the form on every edit, not just the changed field. A failure leaves
   * dirty set but reports that the phone copy wasn't saved.
   */
  private void changed() {
    if (restoring || saving || !account.equals(api.captureSession())) return;
    dirty = true;
    status.setText("Есть несохранённые изменения");
    try {
      JSONObject saved = new JSONObject()
          .put("audience", audience.getSelectedItemPosition())
          .put("endpoints", endpoints.collectDraft())
          .put("zones", zones.collectZones())
          .put("showProfileCity", city.isChecked())
          .put("showProfileBio", bio.isChecked());
      draft.edit().putString("form", saved.toString()).apply();
    } catch (Exception error) {
      Log.e("VmestePrivacy", "Cannot persist privacy settings draft account="
          + account.userId(), error);
      status.setText("Не удалось сохранить изменения на телефоне");
    }
  }

  private void load() {
    if (!isCurrent() || saving) return;
    // With an empty token no request is made and the host is asked to log in.
    if (account.token().isEmpty()) {
      host.requireLogin();
      return;
    }
    cache.refresh(api, new ApiClient.Callback() {
      @Override public void complete(JSONObject body) {
        if (!isCurrent() || saving) return;
        PrivacySettings loaded = cache.read();
        // Only a clean form is replaced by server values; restoring suppresses the listener calls
        // this bulk update triggers.
        if (!dirty) {
          restoring = true;
          audiencePosition =
              loaded.activityAudience().equals("private") ? 1 : 0;
          audience.setSelection(audiencePosition);
          endpoints.setMeters(loaded.hideEndpointsMeters());
          zones.replaceZones(loaded.privacyZones());
          city.setChecked(loaded.showProfileCity());
          bio.setChecked(loaded.showProfileBio());
          restoring = false;
        }
        // When dirty, the edits stay on screen and the status says the server copy arrived but
        // edits are unsaved; otherwise the status is cleared.
        status.setText(dirty
            ? "С сервера загружены настройки. Ваши изменения ещё не сохранены."
            : "");
      }

      @Override public void fail(String message) {
        // On failure the controls keep their draft or cached values.
        if (isCurrent()) status.setText(message
            + ". На экране настройки, сохранённые на телефоне.");
      }
    });
  }

  /**
   * Builds settings from the controls, then serializes and parses them back as validation. Any
   * exception is logged, its message shown, and nothing is sent. invalidateConfirmation is called
   * only once preparation succeeded.
   */
  private void save() {
    if (!isCurrent() || saving) return;
    PrivacySettings settings;
    JSONObject payload;
    try {
      settings = new PrivacySettings(
          audience.getSelectedItemPosition() == 1 ? "private" : "followers",
          endpoints.getMeters(), zones.getZones(), city.isChecked(),
          bio.isChecked());
      payload = PrivacySettingsMapper.serialize(settings);
      PrivacySettingsMapper.parse(payload);
      cache.invalidateConfirmation();
    } catch (Exception error) {
      Log.e("VmestePrivacy", "Cannot prepare privacy settings account="
          + account.userId(), error);
      status.setText(error.getMessage());
      return;
    }
    // Disables every control so the form can't change while the request runs.
    saving = true;
    save.setEnabled(false);
    setEditable(false);
    status.setText("Сохраняем…");
    api.request("PATCH", "/me/privacy-settings", payload,
        new ApiClient.Callback() {
      @Override public void complete(JSONObject body) {
        try {
          // The reply must parse as settings; the cache is updated and the draft removed even if
          // the view is no longer current.
          PrivacySettings saved = PrivacySettingsMapper.parse(body);
          cache.save(saved);
          draft.edit().remove("form").apply();
          dirty = false;
          saving = false;
        } catch (Exception error) {
          Log.e("VmestePrivacy", "Cannot confirm privacy settings account="
              + account.userId() + " response=" + body, error);
          // Routes through fail below, which clears saving and re-enables the controls; dirty
          // stays set.
          fail("Не удалось подтвердить сохранение. Обновите настройки с сервера");
          return;
        }
        if (isCurrent()) {
          save.setEnabled(true);
          setEditable(true);
          status.setText("Настройки сохранены");
          host.saved();
        }
      }

      @Override public void fail(String message) {
        // saving is cleared even when the view is gone; the draft written by changed() remains for
        // the next open.
        saving = false;
        if (isCurrent()) {
          save.setEnabled(true);
          setEditable(true);
          status.setText(message
              + ". Ваши изменения сохранены на телефоне.");
        }
      }
    });
  }

  /**
   * Zones are disabled by walking all their descendants instead of through a method of their own.
   */
  private void setEditable(boolean editable) {
    audience.setEnabled(editable);
    endpoints.setEditable(editable);
    city.setEnabled(editable);
    bio.setEnabled(editable);
    setChildrenEditable(zones, editable);
  }

  /**
   * Depth-first: enables or disables the view itself, then recurses into each child of a
   * ViewGroup.
   */
  private static void setChildrenEditable(View view, boolean editable) {
    view.setEnabled(editable);
    if (view instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) view;
      for (int index = 0; index < group.getChildCount(); index++)
        setChildrenEditable(group.getChildAt(index), editable);
    }
  }

  /**
   * Every attach to a window starts a server refresh.
   */
  @Override protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    load();
  }
}
