package com.lornevex.android.apps.lifering.photoeditor;

/**
 * Pure crop and normalized-coordinate helpers.
 */
public final class CropMath2 {
    /**
     * Crop handle positions.
     */
    public enum CropHandle {
        LEFT,
        TOP,
        RIGHT,
        BOTTOM,
        TOP_LEFT,
        TOP_RIGHT,
        BOTTOM_LEFT,
        BOTTOM_RIGHT
    }

    /**
     * Clamps resize scale to the supported range.
     *
     * @param scale Candidate resize scale.
     * @return Clamped scale.
     */
    public static float clampScale(float scale) {
        // Accepts 0.03 to 0.5. NaN or infinity throws instead of being clamped.
        return clamp(scale, 0.03f, 0.5f);
    }

    /**
     * Clamps a value to an inclusive range.
     *
     * @param value Value to clamp.
     * @param min Minimum allowed value.
     * @param max Maximum allowed value.
     * @return Clamped value.
     */
    private static float clamp(float value, float min, float max) {
        // NaN would pass through Math.max/Math.min unchanged, so non-finite input is rejected
        // before clamping.
        requireFinite(value, "Value");
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Converts an aspect mode and source aspect ratio to a crop aspect ratio.
     *
     * @param mode Selected aspect mode.
     * @param sourceAspectRatio Image width over height.
     * @return Crop ratio as width over height, or 0 for free crop.
     */
    public static float ratioFor(ImageEditor.AspectMode mode, float sourceAspectRatio) {
        if (mode == null) {
            throw new IllegalArgumentException("Aspect mode is required");
        }
        // The source ratio is validated even for modes that ignore it.
        requirePositiveRatio(sourceAspectRatio);
        // A result of 0 means no fixed ratio; callers must treat it as unconstrained rather than
        // divide by it.
        if (mode == ImageEditor.AspectMode.FREE || mode == ImageEditor.AspectMode.FIT) {
            return 0f;
        }
        if (mode == ImageEditor.AspectMode.ORIGINAL) {
            return sourceAspectRatio;
        }
        if (mode == ImageEditor.AspectMode.SQUARE) {
            return 1f;
        }
        float portraitRatio;
        if (mode == ImageEditor.AspectMode.RATIO_2_3) {
            portraitRatio = 2f / 3f;
        } else if (mode == ImageEditor.AspectMode.RATIO_3_5) {
            portraitRatio = 3f / 5f;
        } else if (mode == ImageEditor.AspectMode.RATIO_3_4) {
            portraitRatio = 3f / 4f;
        } else if (mode == ImageEditor.AspectMode.RATIO_4_5) {
            portraitRatio = 4f / 5f;
        } else if (mode == ImageEditor.AspectMode.RATIO_5_7) {
            portraitRatio = 5f / 7f;
        } else if (mode == ImageEditor.AspectMode.RATIO_9_16) {
            portraitRatio = 9f / 16f;
        } else {
            throw new IllegalArgumentException("Unsupported aspect mode");
        }
        // The preset follows the source orientation, and a square source counts as landscape. 2:3
        // on a 4000x3000 source gives 1.5; on 3000x4000 it gives about 0.667.
        return sourceAspectRatio >= 1f ? 1f / portraitRatio : portraitRatio;
    }

    /**
     * Clamps a point to the range -0.1..1.1 on both axes.
     *
     * @param x Requested normalized X coordinate.
     * @param y Requested normalized Y coordinate.
     * @return Clamped crop point.
     */
    public static ImageEditor.Point2 clampPointToBounds(float x, float y) {
        // This allows a 10% margin past each image edge.
        return new ImageEditor.Point2(
                clamp(x, -0.1f, 1.1f),
                clamp(y, -0.1f, 1.1f));
    }

    /**
     * Converts a canvas point into normalized crop coordinates.
     *
     * @param canvasX Touch X in screen pixels.
     * @param canvasY Touch Y in screen pixels.
     * @param imageLeft Drawn image left edge in screen pixels.
     * @param imageTop Drawn image top edge in screen pixels.
     * @param drawnWidth Drawn image width in screen pixels.
     * @param drawnHeight Drawn image height in screen pixels.
     * @param crop Current crop.
     * @param clampToCrop True to clamp the result within the crop.
     * @return Normalized image coordinate.
     */
    public static ImageEditor.Point2 canvasToNormalizedPoint(float canvasX, float canvasY,
                                                             float imageLeft, float imageTop,
                                                             float drawnWidth, float drawnHeight,
                                                             ImageEditor.Rect2 crop,
                                                             boolean clampToCrop) {
        requireValidCrop(crop);
        requireFinite(canvasX, "Canvas X");
        requireFinite(canvasY, "Canvas Y");
        requireFinite(imageLeft, "Image left");
        requireFinite(imageTop, "Image top");
        // Using !(x > 0) also rejects NaN, which a plain <= 0 test would let through.
        if (!(drawnWidth > 0f) || Float.isInfinite(drawnWidth)
                || !(drawnHeight > 0f) || Float.isInfinite(drawnHeight)) {
            throw new IllegalArgumentException("Image dimensions must be positive and finite");
        }
        // The drawn image shows only the crop, so pixels scale by crop size. For crop 0.25..0.75,
        // drawn width 1000 and left 40, a touch at 540 gives 0.25 + 500 * 0.5 / 1000 = 0.5.
        float nx = crop.left + ((canvasX - imageLeft) * crop.width() / drawnWidth);
        float ny = crop.top + ((canvasY - imageTop) * crop.height() / drawnHeight);
        if (clampToCrop) {
            nx = clamp(nx, crop.left, crop.right);
            ny = clamp(ny, crop.top, crop.bottom);
        }
        return new ImageEditor.Point2(nx, ny);
    }

    /**
     * Rotates a normalized point by 90 degrees clockwise.
     *
     * @param point Normalized point.
     * @return Rotated normalized point.
     */
    public static ImageEditor.Point2 rotatePoint(ImageEditor.Point2 point) {
        if (point == null) {
            throw new IllegalArgumentException("Point is required");
        }
        requireFinite(point.x, "Point X");
        requireFinite(point.y, "Point Y");
        // (x, y) maps to (1 - y, x), so the top-left (0, 0) becomes the top-right (1, 0), and
        // (0.2, 0.1) becomes (0.9, 0.2).
        return new ImageEditor.Point2(1f - point.y, point.x);
    }

    /**
     * Offsets the original point by the movement from the down point to the current point.
     *
     * @param originalX Source X coordinate.
     * @param originalY Source Y coordinate.
     * @param downX Gesture start X coordinate.
     * @param downY Gesture start Y coordinate.
     * @param currentX Current gesture X coordinate.
     * @param currentY Current gesture Y coordinate.
     * @return Translated point.
     */
    public static ImageEditor.Point2 translatePoint(float originalX, float originalY,
                                                    float downX, float downY,
                                                    float currentX, float currentY) {
        requireFinite(originalX, "Original center X");
        requireFinite(originalY, "Original center Y");
        requireFinite(downX, "Down X");
        requireFinite(downY, "Down Y");
        requireFinite(currentX, "Current X");
        requireFinite(currentY, "Current Y");
        // The result is not bounded, so callers clamp it if needed.
        return new ImageEditor.Point2(
                originalX + currentX - downX,
                originalY + currentY - downY);
    }

    /**
     * Rotates a crop rectangle by 90 degrees clockwise.
     *
     * @param crop Source crop in normalized space.
     * @return Rotated crop clamped to 0..1.
     */
    public static ImageEditor.Rect2 rotateCrop(ImageEditor.Rect2 crop) {
        requireValidCrop(crop);
        // This uses the same mapping as rotatePoint applied to the corners. For example, (0.1,
        // 0.2, 0.5, 0.6) becomes (0.4, 0.1, 0.8, 0.5).
        float left = clamp(1f - crop.bottom, 0f, 1f);
        float top = clamp(crop.left, 0f, 1f);
        float right = clamp(1f - crop.top, 0f, 1f);
        float bottom = clamp(crop.right, 0f, 1f);
        return new ImageEditor.Rect2(left, top, right, bottom);
    }

    /**
     * Tests whether a point falls within an inclusive rectangle.
     *
     * @param x Point X.
     * @param y Point Y.
     * @param left Rectangle left.
     * @param top Rectangle top.
     * @param right Rectangle right.
     * @param bottom Rectangle bottom.
     * @return True when the point is inside or on the rectangle edge.
     */
    public static boolean isInsideRect(float x, float y, float left, float top, float right, float bottom) {
        if (!isFinite(x) || !isFinite(y) || !isFinite(left) || !isFinite(top)
                || !isFinite(right) || !isFinite(bottom)) {
            return false;
        }
        // An inverted rectangle is rejected, not normalized.
        if (right < left || bottom < top) {
            return false;
        }
        return x >= left && x <= right && y >= top && y <= bottom;
    }

    /**
     * Tests whether a point falls within an inclusive rotated rectangle.
     *
     * @param x Point X.
     * @param y Point Y.
     * @param centerX Rectangle center X.
     * @param centerY Rectangle center Y.
     * @param width Rectangle width before rotation.
     * @param height Rectangle height before rotation.
     * @param rotationDegrees Rectangle clockwise rotation.
     * @return True when the point is inside or on the rotated rectangle edge.
     */
    public static boolean isInsideRotatedRect(float x, float y,
                                              float centerX, float centerY,
                                              float width, float height,
                                              float rotationDegrees) {
        if (!isFinite(x) || !isFinite(y) || !isFinite(centerX) || !isFinite(centerY)
                || !isFinite(width) || !isFinite(height) || !isFinite(rotationDegrees)) {
            return false;
        }
        float radians = (float) Math.toRadians(rotationDegrees);
        float cos = (float) Math.cos(radians);
        float sin = (float) Math.sin(radians);
        float dx = x - centerX;
        float dy = y - centerY;
        // Rotates the offset by the inverse angle into the rectangle's own axes, so an
        // axis-aligned half-size test suffices.
        float localX = (dx * cos) + (dy * sin);
        float localY = (-dx * sin) + (dy * cos);
        // Negative sizes count as zero.
        return Math.abs(localX) <= Math.max(0f, width) * 0.5f
                && Math.abs(localY) <= Math.max(0f, height) * 0.5f;
    }

    private static boolean isFinite(float value) {
        return !Float.isNaN(value) && !Float.isInfinite(value);
    }

    private static void requireFinite(float value, String name) {
        if (!isFinite(value)) {
            throw new IllegalArgumentException(name + " must be finite");
        }
    }

    private static float requirePositiveRatio(float ratio) {
        // !(ratio > 0) also rejects NaN.
        if (!(ratio > 0f) || Float.isInfinite(ratio)) {
            throw new IllegalArgumentException("Aspect ratio must be positive and finite");
        }
        return ratio;
    }

    private static void requireValidCrop(ImageEditor.Rect2 crop) {
        // Strict comparisons reject zero-size crops, and NaN fails them too.
        if (crop == null
                || !isFinite(crop.left) || !isFinite(crop.top)
                || !isFinite(crop.right) || !isFinite(crop.bottom)
                || !(crop.right > crop.left) || !(crop.bottom > crop.top)) {
            throw new IllegalArgumentException("Crop must have positive dimensions");
        }
    }

}
