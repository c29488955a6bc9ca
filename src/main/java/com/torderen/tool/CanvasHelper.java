/*
 * Static drawing helpers for an Android Canvas: a rounded-hexagon Path builder, bitmap drawing
 * centered on a point with optional scale and rotation, and rectangle fills. BitmapSnapshot keeps
 * a same-size copy of a bitmap to paint back later. The helpers keep reusable Rect, RectF and
 * Matrix objects in static fields that are created on first use and overwritten by every call.
 */
package com.torderen.tool;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;

public class CanvasHelper {

    @Deprecated
    public final static int[][] EMPTY_INT_ARRAYS = new int[][]{};
    private static Paint defaultPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private static Matrix transformMatrix;
    private static Rect srcRect;
    private static RectF dstRect;
    private static RectF pathBounds;
    private static Rect tmpSrcRect = new Rect();
    private static Rect tmpDstRect = new Rect();

    public static void fillRect(Canvas c, float x, float y, float width, float height, Paint paint) {
        c.drawRect(x, y, x + width, y + height, paint);
    }

    public static synchronized Path createPolygonPath(float centerX, float centerY, float R, boolean pointyUp) {
        return createPolygonPath(centerX, centerY, R, 0.25f, pointyUp);
    }

    /**
     * Builds a hexagon of circumradius R whose six corners are 60-degree arcs, with percentRounded
     * clamped to at most 1. Each arcTo joins the previous arc's end to the next arc with a
     * straight edge. For R = 100 and 0.25, r = 25, each corner circle has radius a of about 21.65,
     * and its center sits x = 75 from the middle.
     */
    public static synchronized Path createPolygonPath(float centerX, float centerY, float R, float percentRounded, boolean pointyUp) {
        float M = percentRounded > 1 ? 1 : percentRounded;
        float r = M * R;
        // 0.8660254 = sqrt(3) / 2
        float a = r * 0.8660254f;

        float x = R - r; // calculate x offset from center

        // pathBounds is shared by all calls; both overloads are static synchronized, so concurrent
        // path builds take turns on it.
        if (pathBounds == null) {
            pathBounds = new RectF();
        }

        Path p = new Path();

        // Pointy-up places arc centers straight above and below the middle, with the other four at
        // 30 degrees from horizontal. Otherwise two arc centers lie left and right on the
        // horizontal axis, which gives flat top and bottom edges.
        if (pointyUp) {
            p.moveTo(centerX - a / 2, centerY - x - a * 0.8660254f);
            pathBounds.set(centerX - a, centerY - x - a, centerX + a, centerY - x + a);
            p.arcTo(pathBounds, -120, 60);

            pathBounds.set(x * 0.8660254f + centerX - a, centerY - x / 2 - a, x * 0.8660254f + centerX + a, centerY - x / 2 + a);
            p.arcTo(pathBounds, -60, 60);

            pathBounds.set(x * 0.8660254f + centerX - a, x / 2 + centerY - a, x * 0.8660254f + centerX + a, x / 2 + centerY + a);
            p.arcTo(pathBounds, 0, 60);

            pathBounds.set(centerX - a, centerY + x - a, centerX + a, centerY + x + a);
            p.arcTo(pathBounds, 60, 60);

            pathBounds.set(centerX - x * 0.8660254f - a, x / 2 + centerY - a, centerX - x * 0.8660254f + a, x / 2 + centerY + a);
            p.arcTo(pathBounds, 120, 60);

            pathBounds.set(centerX - x * 0.8660254f - a, centerY - x / 2 - a, centerX - x * 0.8660254f + a, centerY - x / 2 + a);
            p.arcTo(pathBounds, 180, 60);
        } else {
            p.moveTo(x / 2 + centerX, centerY - x * 0.8660254f - a);

            pathBounds.set(x / 2 + centerX - a, centerY - x * 0.8660254f - a, x / 2 + centerX + a, centerY - x * 0.8660254f + a);
            p.arcTo(pathBounds, -90, 60);

            pathBounds.set(centerX + x - a, centerY - a, centerX + x + a, centerY + a);
            p.arcTo(pathBounds, -30, 60);

            pathBounds.set(x / 2 + centerX - a, x * 0.8660254f + centerY - a, x / 2 + centerX + a, x * 0.8660254f + centerY + a);
            p.arcTo(pathBounds, 30, 60);

            pathBounds.set(centerX - x / 2 - a, x * 0.8660254f + centerY - a, centerX - x / 2 + a, x * 0.8660254f + centerY + a);
            p.arcTo(pathBounds, 90, 60);

            pathBounds.set(centerX - x - a, centerY - a, centerX - x + a, centerY + a);
            p.arcTo(pathBounds, 150, 60);

            pathBounds.set(centerX - x / 2 - a, centerY - x * 0.8660254f - a, centerX - x / 2 + a, centerY - x * 0.8660254f + a);
            p.arcTo(pathBounds, -150, 60);
        }

        p.close();
        return p;
    }

    /**
     * Subtracts half the bitmap's size so that (x, y) becomes the bitmap's center.
     */
    public static void drawBitmapCentered(Canvas canvas, Bitmap bitmap, float x, float y, Paint paint) {
        canvas.drawBitmap(
                bitmap,
                x - bitmap.getWidth() / 2f,
                y - bitmap.getHeight() / 2f, paint);
    }

    /**
     * Stretches the whole bitmap into a box scale times its size, centered on (x, y): a 100x50
     * bitmap at 0.5 fills (x-25, y-12.5) to (x+25, y+12.5). Nothing is drawn when either half-size
     * is under 1 px, as at scale 0.01, where a 100 px width gives 0.5.
     */
    public static void drawBitmapScaled(Canvas canvas, Bitmap bitmap, float x, float y, float scale, Paint paint) {
        if (srcRect == null || dstRect == null) {
            srcRect = new Rect(0, 0, 1, 1);
            dstRect = new RectF(0, 0, 1, 1);
        }

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        srcRect.set(0, 0, width, height);

        float offX = width * scale / 2f;
        float offY = height * scale / 2f;

        if (offX < 1 || offY < 1) return;

        dstRect.set(x - offX, y - offY, offX + x, offY + y);

        canvas.drawBitmap(
                bitmap,
                srcRect,
                dstRect, paint);
    }

    public static void drawBitmapTransformed(Canvas canvas, Bitmap bitmap, float x, float y, float scale, double angleRad, Paint paint) {
        if (transformMatrix == null) transformMatrix = new Matrix();

        // Post operations apply after those already in the matrix, and reset drops the previous
        // call's transform. The bitmap is therefore scaled and rotated about its own center first,
        // then moved so that center lands on (x, y).
        transformMatrix.reset();
        transformMatrix.postScale(scale, scale, bitmap.getWidth() / 2f, bitmap.getHeight() / 2f);
        transformMatrix.postRotate((float) Math.toDegrees(angleRad), bitmap.getWidth() / 2f, bitmap.getHeight() / 2f);
        transformMatrix.postTranslate(x - bitmap.getWidth() / 2f, y - bitmap.getHeight() / 2f);
        canvas.drawBitmap(bitmap, transformMatrix, paint);
    }

    public static void fillCanvas(Canvas canvas, Paint paint) {
        canvas.drawRect(0, 0, canvas.getWidth(), canvas.getHeight(), paint);
    }

    /**
     * Holds one copy bitmap, allocated on the first cloneBitmap with the source's size and config.
     * The valid flag is changed only by cloneBitmap and invalidate, never by drawing.
     */
    public static class BitmapSnapshot {

        private Bitmap clonedBitmap = null;
        private boolean valid = false;
        private Rect cloneRect = null;


        /**
         * Copies the given bitmap into the kept snapshot; all copies must have the same size.
         */
        public void cloneBitmap(Bitmap source) {
            if (clonedBitmap == null) {
                clonedBitmap = Bitmap.createBitmap(source.getWidth(), source.getHeight(),
                        source.getConfig());
            }
            if (source.getHeight() != clonedBitmap.getHeight() || source.getWidth() != clonedBitmap.getWidth()) {
                throw new IllegalArgumentException("Can't clone bitmap with different size than previous cloned bitmap.");
            }

            Canvas canvas = new Canvas(clonedBitmap);
            canvas.drawBitmap(source, null, new Rect(0, 0, source.getWidth(), source.getHeight()), null);
            valid = true;
            cloneRect = new Rect(0, 0, source.getWidth(), source.getHeight());
        }

        /**
         * Draws the snapshot onto a canvas of the same size.
         */
        public void drawClone(Canvas canvas) {
            // The valid flag is not checked here, so an invalidated snapshot still draws its last
            // copy.
            if (clonedBitmap == null)
                throw new IllegalStateException("cloneBitmap was never called");

            if (clonedBitmap.getWidth() != canvas.getWidth() || clonedBitmap.getHeight() != canvas.getHeight()) {
                throw new IllegalArgumentException("Bitmap has to be of the same size as bitmap provided to cloneBitmap() method!");
            }

            canvas.drawBitmap(clonedBitmap, null, cloneRect, null);
        }

        public void drawCloneTo(Bitmap targetBitmap) {
            // Canvas(Bitmap) needs a mutable bitmap, and drawClone then requires it to match the
            // snapshot's size.
            Canvas canvas = new Canvas(targetBitmap);
            drawClone(canvas);
        }


        public void invalidate() {
            valid = false;
        }

        public boolean isValid() {
            return valid;
        }
    }
}
