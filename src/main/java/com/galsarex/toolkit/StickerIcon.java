/*
 * Draws a flat sticker-style icon: a rounded tile in the given background color, then one
 * pictogram picked by the kind string, built from filled shapes outlined in a dark ink stroke. All
 * drawing happens in onDraw, which scales the canvas so every shape can use fixed coordinates on a
 * 40-unit grid. The small helpers share one Paint and one Path and switch the paint between fill
 * and stroke before each pass, so each helper sets the style it needs rather than relying on the
 * previous call. The view is hidden from accessibility services and carries no description of its
 * own.
 */
package com.galsarex.toolkit;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

final class StickerIcon extends View {
    /**
     * Palette for the pictograms; INK is the outline color set by pen and also fills the solid dot
     * of the complaint icon.
     */
    private static final int INK = 0xFF3A264E;
    private static final int CREAM = 0xFFFFFAF0;
    private static final int YELLOW = 0xFFFFDF75;
    private static final int PURPLE = 0xFFA788EC;
    private static final int MINT = 0xFFA9E5BC;
    private static final int CORAL = 0xFFF6ADBF;

    /**
     * Selects the branch of the switch in onDraw; any value not matched there draws the star, and
     * a null kind makes the string switch throw NullPointerException.
     */
    private final String kind;
    /**
     * Fill of the background tile; passed through unchanged, alpha included.
     */
    private final int bg;
    /**
     * Single paint reused by every helper, so its color and style at any moment are whatever the
     * last fill or pen call set.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Reused for every custom outline; it is reset before each figure and drawn at once, so later
     * figures can overwrite it safely.
     */
    private final Path shape = new Path();

    StickerIcon(Context context, String kind, int background) {
        super(context);
        this.kind = kind;
        this.bg = background;
        // The icon is decorative to accessibility services; any label has to come from the
        // surrounding view.
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    /**
     * Changes only color and style; the stroke width left by an earlier pen call stays set but
     * does not affect fills.
     */
    private void fill(int color) {
        paint.setColor(color);
        paint.setStyle(Paint.Style.FILL);
    }

    /**
     * Width 1.65 is in grid units, so it grows with the view: a 120 px view scales by 3 and the
     * outline is about 4.95 px wide.
     */
    private void pen() {
        paint.setColor(INK);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1.65f);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
    }

    /**
     * Always strokes in ink, because pen resets the color on every call.
     */
    private void line(Canvas canvas, float startX, float startY, float stopX, float stopY) {
        pen();
        canvas.drawLine(startX, startY, stopX, stopY, paint);
    }

    /**
     * Fills first and strokes second so the outline sits on top; outline false gives a plain solid
     * dot.
     */
    private void circle(Canvas canvas, float cx, float cy, float radius, int color, boolean outline) {
        fill(color);
        canvas.drawCircle(cx, cy, radius, paint);
        if (outline) {
            pen();
            canvas.drawCircle(cx, cy, radius, paint);
        }
    }

    /**
     * Rounded rectangle that is always outlined, filled before stroked like circle.
     */
    private void box(Canvas canvas, float left, float top, float right, float bottom, float radius, int color) {
        fill(color);
        canvas.drawRoundRect(left, top, right, bottom, radius, radius, paint);
        pen();
        canvas.drawRoundRect(left, top, right, bottom, radius, radius, paint);
    }

    /**
     * Points are x,y pairs: the first pair starts the path, each later pair adds a straight edge
     * and close joins back to the start, so six values make a triangle. An odd count fails at
     * points[i + 1], and fewer than two values fail at the first moveTo.
     */
    private void polygon(Canvas canvas, int color, float... points) {
        shape.reset();
        shape.moveTo(points[0], points[1]);
        for (int i = 2; i < points.length; i += 2) {
            shape.lineTo(points[i], points[i + 1]);
        }
        shape.close();
        fill(color);
        canvas.drawPath(shape, paint);
        pen();
        canvas.drawPath(shape, paint);
    }

    /**
     * Plus sign whose arms reach size units from the centre; spark(canvas, 30, 11, 2) spans x 28
     * to 32 and y 9 to 13.
     */
    private void spark(Canvas canvas, float cx, float cy, float size) {
        line(canvas, cx - size, cy, cx + size, cy);
        line(canvas, cx, cy - size, cx, cy + size);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Before layout the size is zero, and scaling by zero would collapse the whole drawing, so
        // nothing is drawn.
        if (getWidth() == 0 || getHeight() == 0) {
            return;
        }
        // Saved so the scale below is undone by the restore at the end and does not leak into
        // later drawing on this canvas.
        canvas.save();
        // Icons are drawn on a 40x40 grid scaled to the view size.
        canvas.scale(getWidth() / 40f, getHeight() / 40f);
        fill(bg);
        // One-unit margin on every side with corner radius 10 and no outline; in an 80 px view the
        // scale is 2, so the tile spans 2 to 78 px.
        canvas.drawRoundRect(1, 1, 39, 39, 10, 10, paint);
        switch (kind) {
            case "complaint":
                box(canvas, 9, 8, 31, 30, 5, CORAL);
                line(canvas, 20, 13, 20, 21);
                circle(canvas, 20, 25, 1.45f, INK, false);
                break;
            case "bell":
                // Built inline rather than with polygon because its dome needs quadTo curves; it
                // still follows the same fill-then-stroke order.
                shape.reset();
                shape.moveTo(10, 25); shape.lineTo(13, 22); shape.lineTo(13, 17);
                shape.quadTo(13, 10, 20, 10); shape.quadTo(27, 10, 27, 17); shape.lineTo(27, 22);
                shape.lineTo(30, 25); shape.close();
                fill(YELLOW); canvas.drawPath(shape, paint);
                pen(); canvas.drawPath(shape, paint);
                // Clapper below the bell, plus a small spark at the upper right.
                circle(canvas, 20, 29, 2.4f, PURPLE, true); spark(canvas, 30, 11, 2);
                break;
            case "update":
                circle(canvas, 20, 20, 12, CREAM, true);
                line(canvas, 20, 12, 20, 24); line(canvas, 15, 20, 20, 25);
                line(canvas, 20, 25, 25, 20); line(canvas, 14, 29, 26, 29);
                break;
            case "pdf":
                // Page outline with a cut corner, then the fold triangle drawn over that corner,
                // then a label strip that sticks out past the page's left edge.
                polygon(canvas, CREAM, 11, 8, 24, 8, 30, 14, 30, 32, 11, 32);
                polygon(canvas, CORAL, 24, 8, 24, 14, 30, 14);
                box(canvas, 7, 19, 26, 25, 2, CORAL); line(canvas, 12, 22, 21, 22);
                line(canvas, 16, 28, 26, 28);
                break;
            case "home":
                box(canvas, 10, 17, 30, 31, 3, CREAM);
                polygon(canvas, PURPLE, 6, 18, 20, 7, 34, 18);
                box(canvas, 17, 23, 23, 31, 1, YELLOW); spark(canvas, 31, 9, 2);
                break;
            case "scan":
                line(canvas, 7, 15, 7, 8); line(canvas, 7, 8, 14, 8);
                line(canvas, 26, 8, 33, 8); line(canvas, 33, 8, 33, 15);
                line(canvas, 7, 25, 7, 32); line(canvas, 7, 32, 14, 32);
                line(canvas, 26, 32, 33, 32); line(canvas, 33, 32, 33, 25);
                box(canvas, 11, 13, 29, 27, 3, CREAM); circle(canvas, 16, 18, 2.1f, PURPLE, true);
                line(canvas, 21, 19, 25, 19); line(canvas, 13, 23, 27, 23);
                break;
            case "subtitles":
                polygon(canvas, CREAM, 8, 10, 32, 10, 32, 26, 17, 26, 11, 31, 11, 26, 8, 26);
                box(canvas, 12, 18, 28, 23, 2, PURPLE); line(canvas, 15, 20.5f, 19, 20.5f);
                line(canvas, 22, 20.5f, 25, 20.5f); spark(canvas, 32, 8, 2);
                break;
            case "pencil":
                // The rotation of 38 degrees about the grid centre (20,20) tilts the pencil body,
                // band and tip; restore comes before the spark so the spark stays upright.
                canvas.save(); canvas.rotate(38, 20, 20);
                box(canvas, 16, 7, 24, 27, 2, YELLOW); box(canvas, 16, 7, 24, 13, 2, CORAL);
                polygon(canvas, CREAM, 16, 26, 24, 26, 20, 34);
                line(canvas, 20, 31, 20, 33); canvas.restore(); spark(canvas, 31, 26, 2);
                break;
            case "settings":
                // Eight teeth rotated 45 degrees apart cover the full 360 degrees; the disc drawn
                // afterwards hides their inner ends, and the cream hub sits on top.
                for (int i = 0; i < 8; i++) {
                    canvas.save(); canvas.rotate(i * 45, 20, 20); box(canvas, 17, 7, 23, 19, 2, PURPLE);
                    canvas.restore();
                }
                circle(canvas, 20, 20, 10, PURPLE, true); circle(canvas, 20, 20, 4.4f, CREAM, true);
                break;
            case "games":
                shape.reset();
                shape.moveTo(13, 12); shape.lineTo(27, 12); shape.quadTo(32, 12, 34, 18);
                shape.lineTo(36, 26); shape.quadTo(35, 31, 31, 29); shape.lineTo(25, 25);
                shape.lineTo(15, 25); shape.lineTo(8, 29); shape.quadTo(4, 31, 4, 25);
                shape.lineTo(6, 18); shape.quadTo(8, 12, 13, 12); shape.close();
                fill(PURPLE); canvas.drawPath(shape, paint); pen(); canvas.drawPath(shape, paint);
                spark(canvas, 13, 20, 3); circle(canvas, 25, 19, 1.7f, YELLOW, true);
                circle(canvas, 30, 22, 1.7f, CORAL, true);
                break;
            case "image":
                // Back frame tilted -10 degrees and restored; the front frame's +8 degree save
                // stays open through the sun and hills so they tilt with it, until the restore two
                // lines down.
                canvas.save(); canvas.rotate(-10, 20, 20); box(canvas, 8, 12, 29, 30, 3, MINT); canvas.restore();
                canvas.save(); canvas.rotate(8, 20, 20); box(canvas, 11, 8, 33, 28, 3, CREAM);
                circle(canvas, 26, 14, 2.3f, YELLOW, true);
                polygon(canvas, PURPLE, 12, 24, 18, 17, 22, 22, 25, 19, 32, 24, 32, 27, 12, 27);
                canvas.restore();
                break;
            case "moments":
                // Five petals 72 degrees apart (5 × 72 = 360), each centred 7.8 units above the
                // middle; even i gives coral, so petals 0, 2 and 4 are coral and 1 and 3 cream,
                // leaving petals 4 and 0 both coral side by side.
                for (int i = 0; i < 5; i++) {
                    canvas.save(); canvas.rotate(i * 72, 20, 20); circle(canvas, 20, 12.2f, 5,
                            i % 2 == 0 ? CORAL : CREAM, true); canvas.restore();
                }
                circle(canvas, 20, 20, 4.6f, YELLOW, true); spark(canvas, 31, 9, 2);
                break;
            case "signup":
                circle(canvas, 17, 14, 5, PURPLE, true); box(canvas, 8, 22, 25, 31, 5, CREAM);
                spark(canvas, 30, 20, 3);
                break;
            case "privacy":
                polygon(canvas, MINT, 20, 8, 31, 12, 30, 24, 26, 29, 20, 33, 14, 29, 10, 24, 9, 12);
                line(canvas, 15, 20, 19, 24); line(canvas, 19, 24, 25, 16);
                break;
            default:
                // Fallback for unknown kinds: a ten-point star through alternating outer and inner
                // points.
                polygon(canvas, YELLOW, 20, 6, 23, 15, 32, 15, 25, 21, 28, 31, 20, 26, 12, 31, 15, 21, 8, 15, 17, 15);
                break;
        }
        // Pairs with the save before scaling.
        canvas.restore();
    }
}
