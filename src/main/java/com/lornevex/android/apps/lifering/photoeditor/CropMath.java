/*
 * Computes crop-editor geometry: where the picture sits in the editor view and where the crop
 * frame sits over it. Both are rectangles in coordinates where the editor spans 0..1 on each axis.
 * Each operation takes an immutable Viewport and returns a new one. fitViewport builds the
 * starting layout, panBy and zoomAt move or scale the picture while keeping it covering the frame,
 * and withAspect and resizeFrame reshape the frame inside the visible part of the picture.
 * normalizedFrame converts the frame to 0..1 fractions of the picture, fromCrop converts such
 * fractions back, and rotate chains the two around a quarter turn.
 */
package com.lornevex.android.apps.lifering.photoeditor;

import com.lornevex.android.apps.lifering.photoeditor.CropMath2.CropHandle;
import com.lornevex.android.apps.lifering.photoeditor.ImageEditor.AspectMode;
import com.lornevex.android.apps.lifering.photoeditor.ImageEditor.CropState;
import com.lornevex.android.apps.lifering.photoeditor.ImageEditor.Rect2;
import java.io.Serializable;

public final class CropMath {

    /**
     * imageBounds is the whole picture as currently panned and zoomed, and frameBounds is the crop
     * frame, both in editor coordinates; rotation counts quarter turns.
     */
    public static final class Viewport implements Serializable {
        public final Rect2 imageBounds;
        public final Rect2 frameBounds;
        public final int rotation;
        public final AspectMode aspect;

        /**
         * Rejects null, non-finite or empty rectangles and a null aspect, and folds rotation into
         * 0..3.
         */
        public Viewport(Rect2 image, Rect2 frame, int rotation, AspectMode aspect) {
            requireValidRect(image, "Image bounds");
            requireValidRect(frame, "Frame bounds");
            if (aspect == null) throw new IllegalArgumentException("Aspect mode is required");
            imageBounds = image;
            frameBounds = frame;
            this.rotation = normalizeRotation(rotation);
            this.aspect = aspect;
        }
    }

    /**
     * The picture, with its aspect swapped for odd quarter turns, is letterboxed into the editor
     * and the frame covers all of it; both fields share one immutable Rect2.
     */
    public static Viewport fitViewport(float sourceAspect, float editorAspect, int rotation) {
        float rotated = rotatedAspect(sourceAspect, rotation);
        requirePositive(editorAspect, "Viewport aspect");
        Rect2 bounds = fitRect(rotated, editorAspect);
        return new Viewport(bounds, bounds, rotation, ImageEditor.AspectMode.FIT);
    }

    /**
     * fitInside pulls the shifted picture back so it still covers the frame, so a drag stops once
     * a picture edge reaches the matching frame edge.
     */
    public static Viewport panBy(Viewport viewport, float dx, float dy) {
        requireViewport(viewport);
        requireFinite(dx, "Pan delta X");
        requireFinite(dy, "Pan delta Y");
        Rect2 image = viewport.imageBounds;
        Rect2 panned = new Rect2(image.left + dx, image.top + dy,
                image.right + dx, image.bottom + dy);
        return withBounds(viewport, fitInside(panned, viewport.frameBounds),
                viewport.frameBounds, viewport.aspect);
    }

    /**
     * The fitted layout for the current rotation is recomputed only to bound the scale; the result
     * is moved by fitInside so it still covers the frame.
     */
    public static Viewport zoomAt(Viewport viewport, float requestedScale, float focusX, float focusY,
                                  float sourceAspect, float editorAspect) {
        requireViewport(viewport);
        requirePositive(requestedScale, "Scale factor");
        requireFinite(focusX, "Zoom focus X");
        requireFinite(focusY, "Zoom focus Y");

        Viewport fit = fitViewport(sourceAspect, editorAspect, viewport.rotation);
        Rect2 current = viewport.imageBounds;
        Rect2 frame = viewport.frameBounds;
        // The image may not shrink below the fitted image or the frame, nor grow past 12x the fitted size.
        float minScale = Math.max(
                Math.max(
                        fit.imageBounds.width() / current.width(),
                        fit.imageBounds.height() / current.height()
                ),
                Math.max(frame.width() / current.width(), frame.height() / current.height())
        );
        // The bound is relative to the current size: a picture already 6x the fitted width may
        // grow at most 2x more. Taking the max with minScale keeps the clamp range non-empty.
        float maxScale = Math.max(minScale,
                Math.min(fit.imageBounds.width() * 12f / current.width(),
                        fit.imageBounds.height() * 12f / current.height()));
        float scale = clamp(requestedScale, minScale, maxScale);
        // The focus keeps its relative place in the picture. Example: picture left 0, width 1,
        // focus x 0.25 and scale 2 give width 2, left 0.25 - 0.5 = -0.25 and right 0.25 + 1.5 =
        // 1.75. A focus outside the picture clamps the ratio to 0 or 1.
        float focusRatioX = clamp((focusX - current.left) / current.width(), 0f, 1f);
        float focusRatioY = clamp((focusY - current.top) / current.height(), 0f, 1f);
        float width = current.width() * scale;
        float height = current.height() * scale;
        float left = focusX - focusRatioX * width;
        float top = focusY - focusRatioY * height;
        Rect2 scaled = new Rect2(left, top, focusX + (1f - focusRatioX) * width,
                focusY + (1f - focusRatioY) * height);
        return withBounds(viewport, fitInside(scaled, frame), frame, viewport.aspect);
    }

    /**
     * FIT and FREE drop pan, zoom and frame and return the fitted layout. Other modes keep the
     * picture where it is and replace the frame with the largest rectangle of the mode's ratio
     * inside the on-screen part of the picture, centred as near the old frame centre as fits.
     */
    public static Viewport withAspect(Viewport viewport, float sourceAspect, float editorAspect,
                                      AspectMode aspectMode) {
        requireViewport(viewport);
        if (aspectMode == null) throw new IllegalArgumentException("Aspect mode is required");
        if (aspectMode == AspectMode.FIT || aspectMode == AspectMode.FREE) {
            return fitViewport(sourceAspect, editorAspect, viewport.rotation);
        }
        float rotated = rotatedAspect(sourceAspect, viewport.rotation);
        float ratio = CropMath2.ratioFor(aspectMode, rotated);
        // Throws when the picture lies wholly outside the editor's 0..1 square.
        Rect2 currentImage = intersect(viewport.imageBounds, new Rect2(0, 0, 1, 1));
        requirePositive(editorAspect, "Viewport aspect");
        // Dividing by editorAspect converts a picture ratio to editor coordinates. A square crop
        // (ratio 1) in an editor of aspect 0.5 needs a normalized width / height of 2.
        Rect2 frame = fitWithin(currentImage, ratio / editorAspect,
                centerX(viewport.frameBounds), centerY(viewport.frameBounds));
        return withBounds(viewport, viewport.imageBounds, frame, aspectMode);
    }

    private static Viewport withBounds(Viewport viewport, Rect2 image, Rect2 frame,
                                       AspectMode aspect) {
        return new Viewport(image, frame, viewport.rotation, aspect);
    }

    /**
     * Drags an edge or corner to a point in editor coordinates, kept within the on-screen picture
     * and a minimum size. When CropMath2.ratioFor gives a positive ratio, the result is then
     * reshaped to that ratio around its own centre, so the dragged edge may not land under the
     * pointer.
     */
    public static Viewport resizeFrame(Viewport viewport, CropHandle edge, float bitmapX, float bitmapY,
                                       float minSizeNormalized, float sourceAspect, float editorAspect) {
        requireViewport(viewport);
        if (edge == null) throw new IllegalArgumentException("Resize edge is required");
        requireFinite(bitmapX, "Resize X");
        requireFinite(bitmapY, "Resize Y");
        requirePositive(minSizeNormalized, "Minimum frame size");
        // Non-positive sizes were rejected above; the rest are clamped to 1%..100% of the editor.
        float minSize = clamp(minSizeNormalized, 0.01f, 1f);
        Rect2 image = intersect(viewport.imageBounds, new Rect2(0, 0, 1, 1));
        Rect2 resized = moveEdge(viewport.frameBounds, image, edge, bitmapX, bitmapY, minSize);
        float rotated = rotatedAspect(sourceAspect, viewport.rotation);
        float ratio = CropMath2.ratioFor(viewport.aspect, rotated);
        if (ratio > 0f) {
            requirePositive(editorAspect, "Viewport aspect");
            resized = fitWithin(resized, ratio / editorAspect, centerX(resized), centerY(resized));
        }
        return withBounds(viewport, viewport.imageBounds, resized, viewport.aspect);
    }

    /**
     * Maps crop bounds given as 0..1 fractions of the picture onto a freshly fitted picture, which
     * drops any pan or zoom. Example: fitted picture (0, 0.25, 1, 0.75) and crop top 0.5 give
     * frame top 0.25 + 0.5 * 0.5 = 0.5.
     */
    public static Viewport fromCrop(CropState crop, float sourceAspect, float editorAspect) {
        if (crop == null) throw new IllegalArgumentException("Crop is required");
        requireValidRect(crop.bounds, "Crop bounds");
        Rect2 image = fitViewport(sourceAspect, editorAspect, crop.rotation).imageBounds;
        Rect2 frame = new Rect2(
                image.left + crop.bounds.left * image.width(),
                image.top + crop.bounds.top * image.height(),
                image.left + crop.bounds.right * image.width(),
                image.top + crop.bounds.bottom * image.height());
        AspectMode aspect = crop.aspect == null ? AspectMode.FIT : crop.aspect;
        return new Viewport(image, frame, crop.rotation, aspect);
    }

    /**
     * The frame is taken as picture fractions, passed through CropMath2.rotateCrop and rebuilt by
     * fromCrop for the next quarter turn, where 3 wraps to 0; pan and zoom are reset.
     */
    public static Viewport rotate(Viewport viewport, float sourceAspect, float editorAspect) {
        requireViewport(viewport);
        Rect2 rotatedFrame = CropMath2.rotateCrop(normalizedFrame(viewport));
        int rotation = normalizeRotation(viewport.rotation + 1);
        return fromCrop(new CropState(rotatedFrame, rotation, viewport.aspect),
                sourceAspect, editorAspect);
    }

    /**
     * Inverse of fromCrop; clamping to 0..1 drops any part of the frame hanging off the picture.
     */
    public static Rect2 normalizedFrame(Viewport viewport) {
        requireViewport(viewport);
        Rect2 image = viewport.imageBounds;
        Rect2 frame = viewport.frameBounds;
        return new Rect2(
                clamp((frame.left - image.left) / image.width(), 0f, 1f),
                clamp((frame.top - image.top) / image.height(), 0f, 1f),
                clamp((frame.right - image.left) / image.width(), 0f, 1f),
                clamp((frame.bottom - image.top) / image.height(), 0f, 1f));
    }

    /**
     * Example: picture aspect 1.5 in an editor of aspect 0.75 takes the else branch, giving width
     * 1 and height 0.75 / 1.5 = 0.5, so (0, 0.25, 1, 0.75).
     */
    private static Rect2 fitRect(float imageAspect, float editorAspect) {
        float width;
        float height;
        if (editorAspect > imageAspect) {
            height = 1f;
            width = imageAspect / editorAspect;
        } else {
            width = 1f;
            height = editorAspect / imageAspect;
        }
        float centerX = 0.5f;
        float centerY = 0.5f;
        return rectAround(width, height, centerX, centerY);
    }

    private static Rect2 rectAround(float width, float height, float centerX, float centerY) {
        float halfWidth = width * 0.5f;
        float halfHeight = height * 0.5f;
        return new Rect2(centerX - halfWidth, centerY - halfHeight,
                centerX + halfWidth, centerY + halfHeight);
    }

    /**
     * Tries full width, falls back to full height when that is too tall, then centres as near the
     * request as fits. Example: allowed (0,0,1,0.5) and aspect 1 give width 0.5 and height 0.5,
     * and a requested centre x of 0.9 becomes 0.75.
     */
    private static Rect2 fitWithin(Rect2 allowed, float normalizedAspect, float requestedCenterX,
                                   float requestedCenterY) {
        requireValidRect(allowed, "Allowed bounds");
        requirePositive(normalizedAspect, "Normalized aspect");
        float width = allowed.width();
        float height = width / normalizedAspect;
        if (height > allowed.height()) {
            height = allowed.height();
            width = height * normalizedAspect;
        }
        float centerX = clamp(requestedCenterX, allowed.left + width * 0.5f,
                allowed.right - width * 0.5f);
        float centerY = clamp(requestedCenterY, allowed.top + height * 0.5f,
                allowed.bottom - height * 0.5f);
        return new Rect2(centerX - width * 0.5f, centerY - height * 0.5f,
                centerX + width * 0.5f, centerY + height * 0.5f);
    }

    /**
     * Grows requested to at least the size of required, then shifts it to cover required. Example:
     * required (0,0,1,1) and requested (0.2,0,1.4,1) give width 1.2, and left clamped into [-0.2,
     * 0] becomes 0.
     */
    private static Rect2 fitInside(Rect2 requested, Rect2 required) {
        float width = Math.max(requested.width(), required.width());
        float height = Math.max(requested.height(), required.height());
        float left = clamp(requested.left, required.right - width, required.left);
        float top = clamp(requested.top, required.bottom - height, required.top);
        return new Rect2(left, top, left + width, top + height);
    }

    /**
     * Corner handles move two edges and side handles one; each moved edge follows the clamped
     * pointer but stays minSize from the opposite edge. Example: frame (0.2,0.2,0.8,0.8), minSize
     * 0.1 and LEFT dragged to 0.75 give left 0.7.
     */
    private static Rect2 moveEdge(Rect2 frame, Rect2 allowed, CropHandle edge,
                                  float bitmapX, float bitmapY, float minSize) {
        float left = frame.left;
        float top = frame.top;
        float right = frame.right;
        float bottom = frame.bottom;
        float x = clamp(bitmapX, allowed.left, allowed.right);
        float y = clamp(bitmapY, allowed.top, allowed.bottom);
        if (isLeftEdge(edge)) left = Math.min(x, right - minSize);
        if (isRightEdge(edge)) right = Math.max(x, left + minSize);
        if (isTopEdge(edge)) top = Math.min(y, bottom - minSize);
        if (isBottomEdge(edge)) bottom = Math.max(y, top + minSize);
        return new Rect2(clamp(left, allowed.left, allowed.right - minSize),
                clamp(top, allowed.top, allowed.bottom - minSize),
                clamp(right, allowed.left + minSize, allowed.right),
                clamp(bottom, allowed.top + minSize, allowed.bottom));
    }

    private static Rect2 intersect(Rect2 a, Rect2 b) {
        float left = Math.max(a.left, b.left);
        float top = Math.max(a.top, b.top);
        float right = Math.min(a.right, b.right);
        float bottom = Math.min(a.bottom, b.bottom);
        if (!(right > left) || !(bottom > top)) {
            throw new IllegalArgumentException("Viewport image must overlap the editor");
        }
        return new Rect2(left, top, right, bottom);
    }

    private static boolean isLeftEdge(CropHandle edge) {
        return edge == CropHandle.LEFT || edge == CropHandle.TOP_LEFT ||
                edge == CropHandle.BOTTOM_LEFT;
    }

    private static boolean isRightEdge(CropHandle edge) {
        return edge == CropHandle.RIGHT || edge == CropHandle.TOP_RIGHT ||
                edge == CropHandle.BOTTOM_RIGHT;
    }

    private static boolean isTopEdge(CropHandle edge) {
        return edge == CropHandle.TOP || edge == CropHandle.TOP_LEFT ||
                edge == CropHandle.TOP_RIGHT;
    }

    private static boolean isBottomEdge(CropHandle edge) {
        return edge == CropHandle.BOTTOM || edge == CropHandle.BOTTOM_LEFT ||
                edge == CropHandle.BOTTOM_RIGHT;
    }

    /**
     * Odd quarter turns swap width and height, so aspect 2 becomes 0.5.
     */
    private static float rotatedAspect(float sourceAspect, int rotation) {
        requirePositive(sourceAspect, "Image aspect");
        return (normalizeRotation(rotation) & 1) != 0 ? 1f / sourceAspect : sourceAspect;
    }

    /**
     * Java's % keeps the sign, so -1 % 4 is -1, which is shifted to 3.
     */
    private static int normalizeRotation(int rotation) {
        int value = rotation % 4;
        return value < 0 ? value + 4 : value;
    }

    /**
     * Throws on NaN or infinite input; when min exceeds max the result is min.
     */
    private static float clamp(float value, float min, float max) {
        requireFinite(value, "Value");
        return Math.max(min, Math.min(max, value));
    }

    private static float centerX(Rect2 rect) {
        return (rect.left + rect.right) * 0.5f;
    }

    private static float centerY(Rect2 rect) {
        return (rect.top + rect.bottom) * 0.5f;
    }

    private static void requireViewport(Viewport viewport) {
        if (viewport == null) throw new IllegalArgumentException("Viewport is required");
        requireValidRect(viewport.imageBounds, "Image bounds");
        requireValidRect(viewport.frameBounds, "Frame bounds");
    }

    /**
     * The negated comparisons also reject NaN edges.
     */
    private static void requireValidRect(Rect2 rect, String name) {
        if (rect == null || !isFinite(rect.left) || !isFinite(rect.top) ||
                !isFinite(rect.right) || !isFinite(rect.bottom) ||
                !(rect.right > rect.left) || !(rect.bottom > rect.top)) {
            throw new IllegalArgumentException(name + " must have positive finite dimensions");
        }
    }

    private static void requireFinite(float value, String name) {
        if (!isFinite(value)) throw new IllegalArgumentException(name + " must be finite");
    }

    private static float requirePositive(float value, String name) {
        if (!(value > 0f) || !isFinite(value)) {
            throw new IllegalArgumentException(name + " must be positive and finite");
        }
        return value;
    }

    private static boolean isFinite(float value) {
        return !Float.isNaN(value) && !Float.isInfinite(value);
    }
}
