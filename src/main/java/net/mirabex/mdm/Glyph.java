/*
 * Draws one of seven stroked line icons as a Drawable, picked by the kind constant given with a
 * colour at construction. draw centres the largest square that fits the bounds and scales the
 * canvas so a 24-unit viewbox fills it. It then draws the shapes for that kind with one shared
 * round-capped stroke Paint. Alpha and colour filter go straight to that Paint, and the drawable
 * always reports itself as translucent.
 */
package net.mirabex.mdm;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

/** Stroked line icons (cloud, key, shield, eject…). Drawn in a 24\u00D724
 *  viewbox, scaled to the bounds, stroke width in viewbox units. */
final class Glyph extends Drawable {

    /**
     * Each value selects a case in draw; any other kind draws nothing.
     */
    static final int APPS = 1, SHIELD = 2, GLOBE = 3, CLOUD = 4, KEY = 5, EJECT = 6, LOCK = 7;

    private final int kind;
    private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);

    Glyph(int kind, int color) {
        this.kind = kind;
        p.setColor(color);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeCap(Paint.Cap.ROUND);
        p.setStrokeJoin(Paint.Join.ROUND);
    }

    @Override
    public void draw(Canvas c) {
        Rect b = getBounds();
        // Example: bounds 48 wide and 32 high give size 32, a left offset of 8, a top offset of 0
        // and a scale of 32/24, about 1.33, so the icon sits centred horizontally.
        float size = Math.min(b.width(), b.height());
        float left = b.left + (b.width() - size) / 2f;
        float top = b.top + (b.height() - size) / 2f;
        float s = size / 24f;
        p.setStrokeWidth(Math.max(1.5f, 2f * s));
        c.save();
        c.translate(left, top);
        c.scale(s, s);
        // Set after scaling, this width is in viewbox units, so the stroke on screen is 2 times s
        // pixels, about 2.67 at scale 1.33.
        p.setStrokeWidth(2f);
        // One Path is reused; SHIELD resets it between its outline and its check mark so the two
        // are stroked separately.
        Path path = new Path();
        switch (kind) {
            case APPS:
                // Four 7-unit rounded squares start at 4 and 13 on each axis, leaving a 2-unit gap
                // between them.
                for (int y = 0; y < 2; y++)
                    for (int x = 0; x < 2; x++)
                        c.drawRoundRect(new RectF(4 + x * 9, 4 + y * 9, 11 + x * 9, 11 + y * 9), 2f, 2f, p);
                break;
            case SHIELD:
                path.moveTo(12, 3); path.lineTo(20, 6); path.lineTo(20, 12);
                path.cubicTo(20, 17, 16, 20, 12, 21.5f);
                path.cubicTo(8, 20, 4, 17, 4, 12); path.lineTo(4, 6); path.close();
                c.drawPath(path, p);
                path.reset(); path.moveTo(8.5f, 12); path.lineTo(11, 14.5f); path.lineTo(15.5f, 9.5f);
                c.drawPath(path, p);
                break;
            case GLOBE:
                c.drawCircle(12, 12, 9, p);
                // A narrow vertical ellipse and the horizontal line cross the 9-radius circle to
                // form the globe grid.
                c.drawOval(new RectF(8, 3, 16, 21), p);
                c.drawLine(3, 12, 21, 12, p);
                break;
            case CLOUD:
                path.moveTo(7, 18); path.lineTo(17.5f, 18);
                path.cubicTo(20.5f, 18, 21.5f, 14, 19, 12.5f);
                path.cubicTo(19, 8, 13.5f, 6.5f, 11.5f, 9.5f);
                path.cubicTo(8, 8, 5.5f, 10.5f, 6.5f, 13);
                path.cubicTo(3.5f, 13.5f, 3.5f, 18, 7, 18); path.close();
                c.drawPath(path, p);
                break;
            case KEY:
                // The ring of radius 4 ends at x 12, where the shaft starts; two teeth hang 3
                // units below it at x 18 and 21.
                c.drawCircle(8, 12, 4, p);
                c.drawLine(12, 12, 21, 12, p);
                c.drawLine(18, 12, 18, 15, p);
                c.drawLine(21, 12, 21, 15, p);
                break;
            case EJECT:
                path.moveTo(12, 5); path.lineTo(19, 14); path.lineTo(5, 14); path.close();
                c.drawPath(path, p);
                c.drawLine(5, 19, 19, 19, p);
                break;
            case LOCK:
                c.drawRoundRect(new RectF(5, 11, 19, 21), 2f, 2f, p);
                path.moveTo(8, 11); path.lineTo(8, 8);
                path.cubicTo(8, 2.5f, 16, 2.5f, 16, 8); path.lineTo(16, 11);
                c.drawPath(path, p);
                c.drawLine(12, 15, 12, 17, p);
                break;
        }
        // Undoes the translate and scale so the caller's canvas is left as it was after each draw.
        c.restore();
    }

    @Override public void setAlpha(int a) { p.setAlpha(a); }
    @Override public void setColorFilter(ColorFilter f) { p.setColorFilter(f); }
    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
}
