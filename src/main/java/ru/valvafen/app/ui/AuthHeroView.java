/*
 * Draws a decorative banner: a cropped photo, a left-to-right gradient veil over it, and a
 * stylised route line with start and end markers on top. The banner and all its children are
 * hidden from accessibility. The route is defined in a 360×160 design box and scaled to the view's
 * current size on every draw, so it stretches with the view.
 */
package ru.valvafen.app.ui;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.GradientDrawable;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import ru.valvafen.app.R;

public final class AuthHeroView extends FrameLayout {
    /**
     * One paint serves both the stroked line and the filled markers, so its style and colour are
     * set again before each use.
     */
    private final Paint routePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * The path is a reused field and is rebuilt from scratch on each draw.
     */
    private final Path route = new Path();
    /**
     * The veil has three ARGB colour stops and is laid across the full width in dispatchDraw.
     */
    private final GradientDrawable veil = new GradientDrawable(
            GradientDrawable.Orientation.LEFT_RIGHT,
            new int[]{0xb3005bff, 0x26005bff, 0x7a0036a8});

    public AuthHeroView(Activity activity, Ui ui) {
        super(activity); {
            setBackground(ui.background(Ui.BLUE, 24));
            // Clipping to the outline keeps the photo, the veil and the route inside the
            // background's shape.
            setClipToOutline(true);
            setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
            ImageView photograph = new ImageView(activity); {
                photograph.setImageResource(R.drawable.running);
                photograph.setScaleType(ImageView.ScaleType.CENTER_CROP);
                addView(photograph, new LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
            }
            routePaint.setStrokeCap(Paint.Cap.ROUND);
            routePaint.setStrokeJoin(Paint.Join.ROUND);
        }
    }

    /**
     * super.dispatchDraw paints the photo child first, so the veil and the route land on top of
     * it.
     */
    @Override protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        veil.setBounds(0, 0, getWidth(), getHeight());
        veil.draw(canvas);

        canvas.save();
        // This maps the 360×160 design box onto the view. A 720×320 view doubles every coordinate.
        // A different aspect ratio stretches the line and turns the circles into ellipses.
        canvas.scale(getWidth() / 360f, getHeight() / 160f);
        // Without this reset, each frame would append another copy of the route to the path.
        route.reset();
        route.moveTo(26, 127);
        route.cubicTo(65, 130, 66, 102, 97, 104);
        route.cubicTo(125, 107, 123, 133, 154, 132);
        route.cubicTo(188, 130, 184, 92, 214, 88);
        route.cubicTo(246, 85, 259, 110, 286, 82);
        route.cubicTo(300, 67, 307, 49, 330, 37);
        routePaint.setStyle(Paint.Style.STROKE);
        routePaint.setStrokeWidth(3.5f);
        routePaint.setColor(0xe6ffffff);
        canvas.drawPath(route, routePaint);
        routePaint.setStyle(Paint.Style.FILL);
        routePaint.setColor(0xffffffff);
        // A small start dot is drawn first. The end marker is a white disc of radius 13 with an
        // orange disc of radius 8 drawn over it, which forms a ring.
        canvas.drawCircle(26, 127, 6f, routePaint);
        canvas.drawCircle(330, 37, 13f, routePaint);
        routePaint.setColor(Ui.ORANGE);
        canvas.drawCircle(330, 37, 8f, routePaint);
        // This restores the canvas so the scaling does not affect anything drawn later.
        canvas.restore();
    }
}
