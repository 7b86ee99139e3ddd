/*
 * Lets the user attach a route plan to a recording, or shows the plan already active. When an
 * active plan is passed in, it is parsed and the view is frozen with no picker. Otherwise the
 * selection saved in preferences is restored and a route picker is shown. Picking a route fetches
 * /routes/<id>, stores it in preferences and redraws; emptying the picker drops the plan. The
 * loading and failed flags, the plan and the selected sport together decide canStart and the
 * status text. changed runs after each state change so the owner can query again.
 */
package ru.valvafen.app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.valvafen.app.data.ApiClient;
import ru.valvafen.app.diagnostics.Log;
import ru.valvafen.app.recording.RecordingPlan;
import ru.valvafen.app.recording.RecordingPlanMapper;
import ru.valvafen.app.recording.RecordingPlanPreferences;

public final class RecorderPlanView extends LinearLayout {

  private final Activity activity;
  private final Ui ui;
  private final ApiClient api;
  private final RecordingPlanPreferences preferences;
  private final EntryReferencePickerView picker;
  private final TextView status;
  private final LinearLayout preview;
  /**
   * True when an active plan was passed. Then there is no picker, and a sport mismatch is neither
   * reported in the status nor offered a "record without route" button.
   */
  private final boolean frozen;
  private final Runnable changed;
  private RecordingPlan plan;
  private String selectedSport = "run";
  /**
   * Bumped by selectionChanged. loadSelected captures it, and a response is dropped if the value
   * changed while the request was in flight.
   */
  private int requestRevision;
  private boolean loading;
  private boolean failed;

  public RecorderPlanView(
      Activity activity,
      Ui ui,
      ApiClient api,
      JSONObject activePlan,
      Runnable changed) {
    super(activity);
    this.activity = activity;
    this.ui = ui;
    this.api = api;
    this.changed = changed;
    setOrientation(VERTICAL);
    preferences = new RecordingPlanPreferences(activity, api.getUserId());
    frozen = activePlan != null;
    // On a parse or preferences error, plan stays null and failed is set, which blocks starting
    // until the user picks again or removes the route. A null result from findSelected simply
    // means no route.
    try {
      plan = frozen ? RecordingPlanMapper.readRoute(activePlan) : preferences.findSelected();
    } catch (Exception exception) {
      Log.e("VmestePlan", "Cannot open recorder plan account=" + api.getUserId(), exception);
      failed = true;
    }

    status = ui.text("", 13, Ui.MUTED, false);
    addView(status);
    preview = ui.column();
    addView(preview);

    if (frozen) {
      picker = null;
    } else {
      // The picker is preselected with the restored route's id, if there is one.
      JSONArray selected = new JSONArray();
      if (plan != null) {
        selected.put(plan.routeId());
      }
      picker =
          new EntryReferencePickerView(
              activity,
              ui,
              api,
              "routes",
              "Маршрут для тренировки",
              selected,
              false,
              false,
              this::selectionChanged);
      // The picker gets two hooks. The selection callback resets state when the picker becomes
      // empty, and the selected listener fetches the route that was picked.
      picker.setOnSelectedListener(this::loadSelected);
      addView(picker);
    }
    redraw();
  }

  /**
   * The sport affects both canStart and the status text, so changing it redraws.
   */
  public void setSport(String sport) {
    selectedSport = sport;
    redraw();
  }

  /**
   * Example: a plan for "bike" with selected sport "run" returns false, while a plan for "all" or
   * no plan at all returns true, as long as nothing is loading or failed.
   */
  public boolean canStart() {
    return !loading
        && !failed
        && (plan == null
            || plan.sport().equals("all")
            || plan.sport().equals(selectedSport));
  }

  /**
   * The error message is chosen in the same order as the checks: loading first, then failed, then
   * sport mismatch. The extra is read from preferences, which saveSelected and clearSelected keep
   * in step.
   */
  public String getStartPlanExtra() {
    if (!canStart()) {
      throw new IllegalStateException(
          loading
              ? "Дождитесь загрузки маршрута"
              : failed
                  ? "Выберите маршрут заново или уберите его"
                  : "Выберите маршрут для этого вида спорта");
    }
    return preferences.getStartExtra();
  }

  /**
   * Returns null when no plan is chosen; a serialization error is rethrown unchecked.
   */
  public JSONObject getPlanJson() {
    try {
      return plan == null ? null : RecordingPlanMapper.writeRoute(plan);
    } catch (JSONException exception) {
      throw new IllegalStateException("Cannot serialize recorder plan", exception);
    }
  }

  private void selectionChanged() {
    // Bumping first invalidates any route request still in flight, even when the selection is not
    // empty.
    requestRevision++;
    // Only an emptied picker resets state here; a non-empty selection is handled by loadSelected.
    if (picker != null && picker.getFirstId().isEmpty()) {
      plan = null;
      loading = false;
      failed = false;
      preferences.clearSelected();
      redraw();
      changed.run();
    }
  }

  private void loadSelected(EntryReferencePickerView.Reference reference) {
    int revision = requestRevision;
    loading = true;
    failed = false;
    redraw();
    changed.run();
    api.request(
        "GET",
        "/routes/" + reference.id(),
        null,
        new ApiClient.Callback() {
          @Override
          public void complete(JSONObject response) {
            // The response is also dropped when the picker's first id no longer matches the
            // requested route.
            if (revision != requestRevision
                || picker == null
                || !reference.id().equals(picker.getFirstId())) {
              return;
            }
            // loading is cleared before parsing so both outcomes leave it false.
            loading = false;
            try {
              RecordingPlan selected = RecordingPlanMapper.readRoute(response);
              // The route is saved before it is assigned. If parsing fails, the previous plan
              // stays in memory but failed is set, so canStart returns false.
              preferences.saveSelected(selected);
              plan = selected;
              failed = false;
            } catch (Exception exception) {
              Log.e(
                  "VmestePlan",
                  "Cannot select recorder route id=" + reference.id(),
                  exception);
              failed = true;
            }
            redraw();
            changed.run();
          }

          @Override
          public void fail(String message) {
            if (revision != requestRevision) {
              return;
            }
            // The status text is set after redraw, because redraw would overwrite it with the
            // generic failure message.
            loading = false;
            failed = true;
            redraw();
            status.setText(message + ". Выберите маршрут заново или уберите ссылку.");
            changed.run();
          }
        });
  }

  /**
   * The status follows a fixed priority: loading, failed, no plan, sport mismatch (only when not
   * frozen), then the plan version.
   */
  private void redraw() {
    preview.removeAllViews();
    if (loading) {
      status.setText("Маршрут загружается…");
    } else if (failed) {
      status.setText(
          "Не удалось восстановить маршрут. Выберите его заново.");
    } else if (plan == null) {
      status.setText("Можно записывать без заранее выбранного маршрута");
    } else if (!plan.sport().equals("all")
        && !plan.sport().equals(selectedSport)
        && !frozen) {
      status.setText("Выбран маршрут для другого вида спорта");
    } else {
      status.setText("План · версия " + plan.version());
    }
    // The escape button appears only when failed with no plan on an editable view. It clears the
    // saved selection so the recording can start without a route.
    if (failed && plan == null && !frozen) {
      preview.addView(
          ui.button(
              "Записать без маршрута",
              Color.WHITE,
              () -> {
                preferences.clearSelected();
                failed = false;
                redraw();
                changed.run();
              }));
    }
    if (plan != null) {
      preview.addView(ui.text(plan.title(), 16, Ui.INK, true));
      preview.addView(ui.button("План на карте", Color.WHITE, this::showMap));
    }
  }

  private void showMap() {
    if (plan == null) {
      return;
    }
    try {
      GeographicMapView map = new GeographicMapView(activity);
      map.setContentDescription("План маршрута");
      // pointsJson is parsed here; malformed JSON falls through to the error dialog below.
      map.setPoints(new JSONArray(plan.pointsJson()));
      LinearLayout body = ui.column();
      body.addView(
          ui.text(
              plan.title() + " · версия " + plan.version(),
              16,
              Ui.INK,
              true));
      body.addView(
          map,
          new LinearLayout.LayoutParams(
              LayoutParams.MATCH_PARENT, ui.dp(350)));
      new AlertDialog.Builder(activity)
          .setTitle("План маршрута")
          .setView(body)
          .setPositiveButton("Закрыть", null)
          .show();
    } catch (JSONException exception) {
      Log.e(
          "VmestePlan",
          "Cannot render recorder plan id=" + plan.routeId(),
          exception);
      new AlertDialog.Builder(activity)
          .setMessage("Не удалось открыть план")
          .setPositiveButton("Понятно", null)
          .show();
    }
  }
}
