/*
 * Plots a GPS track as a thick orange line over a light grid that divides the view into eight
 * columns and eight rows. Each point is a JSON array holding latitude at index 0, longitude at
 * index 1 and a segment number at index 3. setPoints swaps in a new array and asks for a redraw.
 * onDraw draws the grid first. With fewer than two points it shows a placeholder message;
 * otherwise it fits the bounding box of all points into the view with a margin and draws one path.
 */
package ru.valvafen.app.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

import org.json.JSONArray;

public final class TrackMapView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    /**
     * Starts empty so a draw before setPoints shows the placeholder instead of failing.
     */
    private JSONArray points = new JSONArray();

    public TrackMapView(Context context) {
        super(context);
        setContentDescription("Маршрут тренировки GPS");
    }

    public void setPoints(JSONArray points) {
        // The array is held by reference, so later changes to it show up on the next redraw.
        this.points = points;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawColor(Ui.PAPER);
        paint.setColor(Ui.BORDER);
        paint.setStrokeWidth(1);
        // i runs from 1 to 7, giving seven inner lines per axis and eight equal bands.
        for (int i = 1; i < 8; i++) {
            canvas.drawLine(getWidth() * i / 8f, 0, getWidth() * i / 8f, getHeight(), paint);
            canvas.drawLine(0, getHeight() * i / 8f, getWidth(), getHeight() * i / 8f, paint);
        }
        if (points.length() < 2) {
            paint.setColor(Ui.MUTED);
            paint.setTextSize(14 * getResources().getDisplayMetrics().scaledDensity);
            canvas.drawText("Маршрут появится после сигнала GPS", 16, getHeight() / 2f, paint);
            return;
        }
        // Each bound starts at the far end of its valid range, so the first point overwrites all
        // four.
        double minLat = 90;
        double maxLat = -90;
        double minLon = 180;
        double maxLon = -180;
        for (int i = 0; i < points.length(); i++) {
            JSONArray point = points.optJSONArray(i);
            minLat = Math.min(minLat, point.optDouble(0));
            maxLat = Math.max(maxLat, point.optDouble(0));
            minLon = Math.min(minLon, point.optDouble(1));
            maxLon = Math.max(maxLon, point.optDouble(1));
        }
        double centerLat = (minLat + maxLat) / 2;
        // A degree of longitude shrinks with latitude: at 60° the factor is 0.5, so one degree
        // east counts as half a degree north on screen.
        double lonScale = Math.cos(Math.toRadians(centerLat));
        // The 0.0001 floor keeps the divisions below from dividing by zero when all points share
        // one latitude or longitude.
        double width = Math.max((maxLon - minLon) * lonScale, 0.0001);
        double height = Math.max(maxLat - minLat, 0.0001);
        // Subtracting 64 leaves 32 pixels of margin on each side. min picks the tighter axis, so
        // the aspect ratio is kept: in a 400x300 view with spans 0.01 and 0.005, the candidates
        // are 33600 and 47200, and 33600 is used.
        double scale = Math.min((getWidth() - 64) / width, (getHeight() - 64) / height);
        path.reset();
        int previousSegment = -1;
        for (int i = 0; i < points.length(); i++) {
            JSONArray point = points.optJSONArray(i);
            float x = (float) (getWidth() / 2.0 + (point.optDouble(1) - (minLon + maxLon) / 2) * lonScale * scale);
            // Latitude is subtracted because screen y grows downward while north is up.
            float y = (float) (getHeight() / 2.0 - (point.optDouble(0) - (minLat + maxLat) / 2) * scale);
            int segment = point.optInt(3, 0);
            // A change in segment number starts a new subpath, so the track is not bridged across
            // segment boundaries.
            if (i == 0 || segment != previousSegment) {
                path.moveTo(x, y);
            } else {
                path.lineTo(x, y);
            }
            previousSegment = segment;
        }
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(7);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setColor(Ui.ORANGE);
        canvas.drawPath(path, paint);
        // The style goes back to FILL so placeholder text on a later draw is filled; width and
        // color are set again at the top of each draw.
        paint.setStyle(Paint.Style.FILL);
    }
}
