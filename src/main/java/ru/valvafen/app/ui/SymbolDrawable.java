/*
 * Draws one of a fixed set of line icons picked by a string key, laid out on a 24-by-24 unit grid
 * that draw stretches to whatever bounds the drawable is given. The constructor sets up a single
 * round-capped stroke paint. Each draw call saves the canvas, translates and scales it, chooses
 * the shapes by key, and restores the canvas. A key the switch does not know falls back to a
 * framed box with three lines. Alpha and color filter are written straight onto the shared paint,
 * so they affect every later draw.
 */
package ru.valvafen.app.ui;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

public final class SymbolDrawable extends Drawable {
    private final String symbol;
    /**
     * One paint serves every shape; cases that switch it to FILL switch it back, so the next draw
     * still starts in STROKE style.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Reused across draws to avoid allocating a path each frame, which is why draw resets it
     * before any case adds to it.
     */
    private final Path path = new Path();

    public SymbolDrawable(String symbol, int color) {
        this.symbol = symbol;
        paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE);
        // The width is in grid units, so it scales with the bounds: with 48-pixel bounds the
        // factor is 2 and the stroke is 3.6 pixels wide.
        paint.setStrokeWidth(1.8f);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
    }

    @Override
    public void draw(Canvas canvas) {
        // The save/restore pair keeps the translate and scale below from leaking into whatever the
        // caller draws next on this canvas.
        canvas.save();
        canvas.translate(getBounds().left, getBounds().top);
        // Maps the 24-unit grid onto the bounds: a 48-by-48 box gives factor 2, so the grid point
        // (12,12) lands at the box center; non-square bounds stretch the icon.
        canvas.scale(getBounds().width() / 24f, getBounds().height() / 24f);
        path.reset();
        // symbol must not be null, because a switch on a null String throws NullPointerException.
        switch (symbol) {
            case "search":
                canvas.drawCircle(10, 10, 6, paint);
                canvas.drawLine(15, 15, 21, 21, paint);
                break;
            case "close":
                canvas.drawLine(6, 6, 18, 18, paint);
                canvas.drawLine(18, 6, 6, 18, paint);
                break;
            case "plus":
                canvas.drawLine(12, 5, 12, 19, paint);
                canvas.drawLine(5, 12, 19, 12, paint);
                break;
            case "back":
                path.moveTo(15, 5);
                path.lineTo(8, 12);
                path.lineTo(15, 19);
                canvas.drawPath(path, paint);
                break;
            case "more":
                // The three dots are filled, so the style is flipped to FILL and restored right
                // after.
                paint.setStyle(Paint.Style.FILL);
                canvas.drawCircle(12,5,1.5f,paint);
                canvas.drawCircle(12,12,1.5f,paint);
                canvas.drawCircle(12,19,1.5f,paint);
                paint.setStyle(Paint.Style.STROKE);
                break;
            case "filter":
                canvas.drawLine(4,6,20,6,paint); canvas.drawLine(4,12,20,12,paint); canvas.drawLine(4,18,20,18,paint);
                canvas.drawCircle(8,6,2,paint); canvas.drawCircle(16,12,2,paint); canvas.drawCircle(10,18,2,paint);
                break;
            case "bell":
                // close() joins the flared bottom edge back to the start, so the bell outline is
                // one closed shape.
                path.moveTo(5,17); path.lineTo(7,14); path.lineTo(7,9); path.cubicTo(7,2,17,2,17,9); path.lineTo(17,14); path.lineTo(19,17); path.close();
                canvas.drawPath(path,paint); canvas.drawArc(10,18,14,21,0,180,false,paint);
                break;
            case "record":
                // Outer ring stroked, inner dot filled, then the style is restored for later
                // draws.
                canvas.drawCircle(12,12,9,paint); paint.setStyle(Paint.Style.FILL); canvas.drawCircle(12,12,4,paint); paint.setStyle(Paint.Style.STROKE);
                break;
            case "message":
                canvas.drawRoundRect(3,4,21,18,4,4,paint); path.moveTo(6,18); path.lineTo(6,22); path.lineTo(11,18); canvas.drawPath(path,paint);
                canvas.drawLine(7,9,17,9,paint); canvas.drawLine(7,13,14,13,paint);
                break;
            case "person":
                canvas.drawCircle(12,7,4,paint); path.moveTo(4,21); path.cubicTo(4,11,20,11,20,21); canvas.drawPath(path,paint);
                break;
            case "people":
                canvas.drawCircle(9,7,3,paint); canvas.drawCircle(18,9,2.5f,paint);
                // The second moveTo starts a separate subpath, so the small figure's shoulder is
                // not joined by a line to the large one.
                path.moveTo(2,21); path.cubicTo(2,12,16,12,16,21); path.moveTo(17,15); path.cubicTo(22,15,23,18,23,21); canvas.drawPath(path,paint);
                break;
            case "compass":
                canvas.drawCircle(12,12,9,paint); path.moveTo(16,7); path.lineTo(14,14); path.lineTo(7,17); path.lineTo(10,10); path.close(); canvas.drawPath(path,paint);
                break;
            case "eye":
                path.moveTo(2,12); path.cubicTo(7,3,17,3,22,12); path.cubicTo(17,21,7,21,2,12); canvas.drawPath(path,paint); canvas.drawCircle(12,12,3,paint);
                break;
            case "edit":
                path.moveTo(5,16); path.lineTo(15,6); path.lineTo(19,10); path.lineTo(9,20); path.lineTo(4,21); path.close();
                canvas.drawPath(path,paint); canvas.drawLine(13,8,17,12,paint);
                break;
            case "heart":
                path.moveTo(12,21); path.cubicTo(9,18,2,13,2,8); path.cubicTo(2,2,9,1,12,6); path.cubicTo(15,1,22,2,22,8); path.cubicTo(22,13,15,18,12,21);
                canvas.drawPath(path,paint);
                break;
            default:
                canvas.drawRoundRect(3,3,21,21,3,3,paint); canvas.drawLine(7,8,17,8,paint); canvas.drawLine(7,12,17,12,paint); canvas.drawLine(7,16,13,16,paint);
        }
        canvas.restore();
    }

    /**
     * Alpha changes the shared paint, so it applies to every later draw until it is set again.
     */
    @Override public void setAlpha(int alpha) { paint.setAlpha(alpha); }
    @Override public void setColorFilter(ColorFilter colorFilter) { paint.setColorFilter(colorFilter); }
    /**
     * Reported as TRANSLUCENT because only the strokes are painted and the rest of the bounds
     * stays transparent.
     */
    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
}
