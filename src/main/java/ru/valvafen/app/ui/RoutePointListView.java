/*
 * Shows a paged list of route points, each with up, down and delete buttons, plus a pager when the
 * list exceeds one page. showPoints stores an unmodifiable copy and the caller's revision, clamps
 * the page and rebuilds every child view through render. Row buttons never edit the list
 * themselves; they hand the index, the target and the revision to the Host. Paging buttons only
 * change the local page and re-render.
 */
package ru.valvafen.app.ui;

import android.content.Context;
import android.graphics.Color;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

import ru.valvafen.app.data.AppConfig;
import ru.valvafen.app.data.MapPoint;

public final class RoutePointListView extends LinearLayout {
  /**
   * Receives edit requests; revision is the value passed to the showPoints call that built the
   * clicked row.
   */
  public interface Host {
    void move(int index, int target, long revision);
    void remove(int index, long revision);
  }

  private final Host host;
  private List<MapPoint> points = Collections.emptyList();
  private int page;
  private long revision;

  public RoutePointListView(Context context, Host host) {
    super(context);
    this.host = host;
    setOrientation(VERTICAL);
  }

  public void showPoints(List<MapPoint> nextPoints, long nextRevision) {
    // List.copyOf takes an unmodifiable snapshot, so later changes to the caller's list cannot
    // shift indices bound into buttons; it throws on a null list or null elements.
    points = List.copyOf(nextPoints);
    revision = nextRevision;
    // Clamps the page after the list shrinks: with a page size of 10 and 25 points the highest
    // page is (25 - 1) / 10 = 2; with no points, -1 / 10 truncates to 0.
    page = Math.max(0, Math.min(page, (points.size() - 1) / AppConfig.RoutePlanner.POINTS_PAGE_SIZE));
    render();
  }

  private void render() {
    removeAllViews();
    TextView heading = text("Точки маршрута · " + points.size(), 16);
    heading.setTypeface(null, android.graphics.Typeface.BOLD);
    addView(heading);
    if (points.isEmpty()) {
      addView(text("Добавьте старт и финиш на карте.", 14));
      return;
    }
    int first = page * AppConfig.RoutePlanner.POINTS_PAGE_SIZE;
    int last = Math.min(points.size(), first + AppConfig.RoutePlanner.POINTS_PAGE_SIZE);
    // Copied into a local so each lambda reports the revision its index came from, not the field's
    // value at click time.
    long visibleRevision = revision;
    for (int i = first; i < last; i++) {
      final int index = i;
      MapPoint point = points.get(i);
      // A single point is labelled start, since the index 0 check comes first.
      String label = i == 0 ? "Старт" : i == points.size() - 1 ? "Финиш" : "Точка " + (i + 1);
      TextView row = text(label + " · " + String.format(Locale.forLanguageTag("ru"), "%.5f, %.5f", point.latitude(), point.longitude()), 14);
      row.setContentDescription("Точка маршрута " + (i + 1) + ": " + label + ", широта " + point.latitude() + ", долгота " + point.longitude());
      addView(row);
      LinearLayout actions = new LinearLayout(getContext());
      Button up = button("Вверх", "Точка " + (i + 1) + ": вверх", () -> host.move(index, index - 1, visibleRevision));
      // Up is disabled on the first point and down on the last, so move targets stay within 0 to
      // size - 1.
      up.setEnabled(i > 0);
      Button down = button("Вниз", "Точка " + (i + 1) + ": вниз", () -> host.move(index, index + 1, visibleRevision));
      down.setEnabled(i + 1 < points.size());
      Button remove = button("Удалить", "Удалить точку " + (i + 1), () -> host.remove(index, visibleRevision));
      actions.addView(up, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
      actions.addView(down, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
      actions.addView(remove, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
      addView(actions);
    }
    if (points.size() > AppConfig.RoutePlanner.POINTS_PAGE_SIZE) {
      addView(text("Точки " + (first + 1) + "–" + last + " из " + points.size(), 13));
      LinearLayout pager = new LinearLayout(getContext());
      // Paging makes no Host call; the enabled flags keep page in range.
      Button previous = button("Назад", "Предыдущие точки маршрута", () -> { page--; render(); });
      previous.setEnabled(page > 0);
      Button next = button("Далее", "Следующие точки маршрута", () -> { page++; render(); });
      next.setEnabled(last < points.size());
      pager.addView(previous, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
      pager.addView(next, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
      addView(pager);
    }
  }

  private TextView text(String value, int size) {
    TextView view = new TextView(getContext());
    view.setText(value);
    view.setTextColor(Ui.INK);
    view.setTextSize(size);
    view.setPadding(dp(4), dp(8), dp(4), dp(4));
    return view;
  }

  private Button button(String label, String description, Runnable action) {
    Button button = new Button(getContext());
    button.setText(label);
    new Ui(getContext()).styleButton(button, Color.WHITE);
    button.setPadding(dp(4), dp(4), dp(4), dp(4));
    button.setContentDescription(description);
    button.setOnClickListener(view -> action.run());
    return button;
  }

  /**
   * Converts dp to pixels, e.g. 4 dp at density 2.0 gives 8 px.
   */
  private int dp(float value) { return Math.round(value * getResources().getDisplayMetrics().density); }
}
