/*
 * Holds the edit state of one picture (crop, pen strokes, and text or emoji overlays) as a current
 * Snapshot, plus undo and redo stacks of Snapshots. Each mutating method checks its input and,
 * where it can, skips no-op changes first. It then calls saveHistory, which pushes a deep copy of
 * the current state (at most 50 are kept) and empties the redo stack, and only after that changes
 * current. Getters hand out copies, so callers do not get the lists that current edits in place.
 * hasChanges compares current with the starting state by value.
 */
package com.lornevex.android.apps.lifering.photoeditor;

import java.io.Serializable;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Dependency-free, Android-free editor engine.
 *
 * Coordinates are normalized to the source picture instead of the current
 * screen. Every edit is recorded in a bounded undo history.
 */
public final class ImageEditor {
    /**
     * SELECT counts as an overlay tool along with TEXT and EMOJI.
     */
    public enum EditorTool { SELECT, CROP, DRAW, TEXT, EMOJI;
        public boolean isDraw() { return this == DRAW; }
        public boolean isOverlayTool() { return this == SELECT || this == TEXT || this == EMOJI; }
    }
    public enum AspectMode { FREE, FIT, ORIGINAL, SQUARE, RATIO_2_3, RATIO_3_5, RATIO_3_4,
        RATIO_4_5, RATIO_5_7, RATIO_9_16 }
    public enum OverlayType { TEXT, EMOJI }
    public enum TextAlign { LEFT, CENTER, RIGHT }
    public enum TextStyle { PLAIN, CONTRAST }

    /**
     * Cap on undo entries; pushHistory drops the oldest entry beyond it.
     */
    private static final int HISTORY_LIMIT = 50;

    public static final class Point2 implements Serializable {
        public final float x, y;
        public Point2(float x, float y) { this.x = x; this.y = y; }
    }

    /**
     * Immutable rectangle with no checks: width() and height() go negative when the edges are
     * inverted.
     */
    public static final class Rect2 implements Serializable {
        public final float left, top, right, bottom;
        public Rect2(float left, float top, float right, float bottom) {
            this.left = left; this.top = top; this.right = right; this.bottom = bottom;
        }
        public float width() { return right - left; }
        public float height() { return bottom - top; }
    }

    /**
     * Copies the bounds and folds rotation into 0..3 quarter turns, so -1 is stored as 3.
     */
    public static final class CropState implements Serializable {
        public final Rect2 bounds;
        public final int rotation;
        public final AspectMode aspect;
        public CropState(Rect2 bounds, int rotation, AspectMode aspect) {
            if (bounds == null || aspect == null) {
                throw new IllegalArgumentException("Crop bounds and aspect mode are required");
            }
            this.bounds = copyRect(bounds);
            this.rotation = normalizeRotation(rotation);
            this.aspect = aspect;
        }
    }

    /**
     * Copies every point into an unmodifiable list, so later changes to the caller's list do not
     * reach the stroke. An empty list is accepted here and is rejected only by addStroke.
     */
    public static final class Stroke implements Serializable {
        public final long id;
        public final int color;
        public final float width;
        public final List<Point2> points;
        public Stroke(long id, int color, float width, List<Point2> points) {
            if (points == null) throw new IllegalArgumentException("Stroke points are required");
            this.id = id; this.color = color; this.width = width;
            ArrayList<Point2> copied = new ArrayList<>(points.size());
            for (Point2 point : points) {
                if (point == null) throw new IllegalArgumentException("Stroke points cannot be null");
                copied.add(copyPoint(point));
            }
            this.points = Collections.unmodifiableList(copied);
        }
    }

    /**
     * Only alignment and style are checked here; type and text are validated by addOverlay and
     * updateOverlay.
     */
    public static final class TextOverlay implements Serializable {
        public final long id;
        public final OverlayType type;
        public final String text;
        public final int color;
        public final float positionX, positionY, size, rotation;
        public final TextAlign alignment;
        public final TextStyle style;

        public TextOverlay(long id, OverlayType type, String text, int color, float positionX,
                           float positionY, float size, float rotation, TextAlign alignment,
                           TextStyle style) {
            if (alignment == null || style == null) {
                throw new IllegalArgumentException("Text alignment and style are required");
            }
            this.id = id; this.type = type; this.text = text; this.color = color;
            this.positionX = positionX; this.positionY = positionY; this.size = size;
            this.rotation = rotation; this.alignment = alignment; this.style = style;
        }
    }

    /**
     * One full editor state. The lists in current are mutable and edited in place, while history
     * entries are deep copies made by copyState.
     */
    private static final class Snapshot {
        final CropState crop;
        final List<Stroke> strokes;
        final List<TextOverlay> overlays;
        Snapshot(CropState crop, List<Stroke> strokes, List<TextOverlay> overlays) {
            this.crop = crop; this.strokes = strokes; this.overlays = overlays;
        }
    }

    /**
     * Starting state, read only by hasChanges.
     */
    private final Snapshot original;
    private final ArrayDeque<Snapshot> undoStack = new ArrayDeque<>();
    private final ArrayDeque<Snapshot> redoStack = new ArrayDeque<>();
    private Snapshot current;
    /**
     * Shared id counter for strokes and overlays. It only increases, so ids stay unique within one
     * editor even after removals.
     */
    private long nextId = 1L;

    /**
     * The source size is checked but not stored. The state starts as an uncropped, unrotated
     * picture in ORIGINAL mode with nothing drawn.
     */
    public ImageEditor(int sourceWidth, int sourceHeight) {
        if (sourceWidth <= 0 || sourceHeight <= 0) {
            throw new IllegalArgumentException("Source dimensions must be positive");
        }
        current = new Snapshot(new CropState(new Rect2(0f, 0f, 1f, 1f), 0, AspectMode.ORIGINAL),
                new ArrayList<>(), new ArrayList<>());
        original = copyState(current);
    }

    public CropState getCrop() { return copyCrop(current.crop); }

    /**
     * Rebuilding the crop normalizes its rotation before comparing, so an equal crop records no
     * history.
     */
    public void setCrop(CropState crop) {
        if (crop == null) throw new IllegalArgumentException("Crop is required");
        CropState next = new CropState(crop.bounds, crop.rotation, crop.aspect);
        if (cropEquals(current.crop, next)) return;
        saveHistory();
        // Strokes and overlays follow the image by the change in quarter turns.
        int delta = normalizeRotation(next.rotation - current.crop.rotation);
        List<Stroke> strokes = current.strokes;
        List<TextOverlay> overlays = current.overlays;
        // When delta is 0 the current lists are carried over as they are, since saveHistory has
        // already stored its own copies. Example: going from rotation 3 to 1 gives delta (1 - 3)
        // normalized to 2, so each point goes through CropMath2.rotatePoint twice and each overlay
        // turns by 180 degrees.
        if (delta != 0) {
            strokes = new ArrayList<>(current.strokes.size());
            for (Stroke stroke : current.strokes) {
                ArrayList<Point2> rotated = new ArrayList<>(stroke.points.size());
                for (Point2 point : stroke.points) {
                    Point2 result = point;
                    for (int i = 0; i < delta; i++) result = CropMath2.rotatePoint(result);
                    rotated.add(result);
                }
                strokes.add(new Stroke(stroke.id, stroke.color, stroke.width, rotated));
            }
            overlays = new ArrayList<>(current.overlays.size());
            for (TextOverlay overlay : current.overlays) {
                Point2 p = new Point2(overlay.positionX, overlay.positionY);
                for (int i = 0; i < delta; i++) p = CropMath2.rotatePoint(p);
                overlays.add(new TextOverlay(overlay.id, overlay.type, overlay.text, overlay.color,
                        p.x, p.y, overlay.size, normalizeAngle(overlay.rotation + delta * 90f),
                        overlay.alignment, overlay.style));
            }
        }
        current = new Snapshot(next, strokes, overlays);
    }

    /**
     * The stroke is built before saveHistory, so a null point throws without leaving a history
     * entry, though the id is still consumed.
     */
    public long addStroke(int color, float width, List<Point2> points) {
        if (points == null || points.isEmpty()) {
            throw new IllegalArgumentException("Stroke must contain at least one point");
        }
        Stroke stroke = new Stroke(nextId++, color, width, points);
        saveHistory();
        current.strokes.add(stroke);
        return stroke.id;
    }

    /**
     * Records the removal of the latest stroke as a new history entry instead of touching the undo
     * stack. Returns false, with no entry, when there are no strokes.
     */
    public boolean undoStroke() {
        if (!hasStrokes()) return false;
        saveHistory();
        current.strokes.remove(current.strokes.size() - 1);
        return true;
    }

    public List<Stroke> getStrokes() {
        ArrayList<Stroke> strokes = new ArrayList<>(current.strokes.size());
        for (Stroke stroke : current.strokes) strokes.add(copyStroke(stroke));
        return Collections.unmodifiableList(strokes);
    }

    public boolean hasStrokes() { return !current.strokes.isEmpty(); }

    /**
     * Position goes through CropMath2.clampPointToBounds and size through CropMath2.clampScale,
     * and rotation is folded into [0, 360), so -90 is stored as 270.
     */
    public long addOverlay(OverlayType type, String text, int color, float x, float y, float size,
                           float rotation, TextAlign alignment, TextStyle style) {
        requireValidOverlay(type, text);
        Point2 position = CropMath2.clampPointToBounds(x, y);
        TextOverlay overlay = new TextOverlay(nextId++, type, text, color, position.x, position.y,
                CropMath2.clampScale(size), normalizeAngle(rotation), alignment, style);
        saveHistory();
        current.overlays.add(overlay);
        return overlay.id;
    }

    /**
     * Returns a copy, or null for an unknown id.
     */
    public TextOverlay getOverlay(long id) {
        int index = indexOfOverlay(id);
        return index < 0 ? null : copyOverlay(current.overlays.get(index));
    }

    /**
     * Unlike removeOverlay, an unknown id throws here. The type is kept from the old overlay. The
     * comparison runs after clamping and normalizing, so an update that changes nothing once
     * clamped records no history.
     */
    public void updateOverlay(long id, String text, int color, float x, float y, float size,
                              float rotation, TextAlign alignment, TextStyle style) {
        int index = indexOfOverlay(id);
        if (index < 0) throw new IllegalArgumentException("Unknown overlay id " + id);
        TextOverlay old = current.overlays.get(index);
        requireValidOverlay(old.type, text);
        Point2 position = CropMath2.clampPointToBounds(x, y);
        TextOverlay updated = new TextOverlay(id, old.type, text, color, position.x, position.y,
                CropMath2.clampScale(size), normalizeAngle(rotation), alignment, style);
        if (overlayEquals(old, updated)) return;
        saveHistory();
        current.overlays.set(index, updated);
    }

    /**
     * An unknown id is ignored and records no history.
     */
    public void removeOverlay(long id) {
        int index = indexOfOverlay(id);
        if (index < 0) return;
        saveHistory();
        current.overlays.remove(index);
    }

    public List<TextOverlay> getOverlays() {
        ArrayList<TextOverlay> overlays = new ArrayList<>(current.overlays.size());
        for (TextOverlay overlay : current.overlays) overlays.add(copyOverlay(overlay));
        return Collections.unmodifiableList(overlays);
    }

    public boolean canUndo() { return !undoStack.isEmpty(); }
    public boolean canRedo() { return !redoStack.isEmpty(); }
    /**
     * Compares by value with ids included. Drawing a stroke and then calling undoStroke leaves no
     * change, but redrawing the same line gets a new id and counts as a change.
     */
    public boolean hasChanges() { return !stateEquals(original, current); }

    /**
     * The deep copy matters because addStroke, undoStroke and the overlay methods then edit the
     * lists of current in place; without it the saved entry would change along with them. Any new
     * edit empties redo.
     */
    private void saveHistory() {
        pushHistory(undoStack, copyState(current));
        redoStack.clear();
    }

    private int indexOfOverlay(long id) {
        for (int i = 0; i < current.overlays.size(); i++) {
            if (current.overlays.get(i).id == id) return i;
        }
        return -1;
    }

    private static void requireValidOverlay(OverlayType type, String text) {
        if (type == null) throw new IllegalArgumentException("Overlay type is required");
        if (text == null || text.trim().isEmpty()) {
            throw new IllegalArgumentException("Overlay content cannot be blank");
        }
    }

    /**
     * With 50 entries stored, the 51st push removes the oldest, so the stack stays at 50.
     */
    private static void pushHistory(ArrayDeque<Snapshot> stack, Snapshot snapshot) {
        stack.addLast(snapshot);
        if (stack.size() > HISTORY_LIMIT) stack.removeFirst();
    }

    private static Snapshot copyState(Snapshot snapshot) {
        ArrayList<Stroke> strokes = new ArrayList<>(snapshot.strokes.size());
        for (Stroke stroke : snapshot.strokes) strokes.add(copyStroke(stroke));
        ArrayList<TextOverlay> overlays = new ArrayList<>(snapshot.overlays.size());
        for (TextOverlay overlay : snapshot.overlays) overlays.add(copyOverlay(overlay));
        return new Snapshot(copyCrop(snapshot.crop), strokes, overlays);
    }

    /**
     * The comparison is order-sensitive: the same strokes in another order count as different.
     */
    private static boolean stateEquals(Snapshot a, Snapshot b) {
        if (!cropEquals(a.crop, b.crop) || a.strokes.size() != b.strokes.size() ||
                a.overlays.size() != b.overlays.size()) return false;
        for (int i = 0; i < a.strokes.size(); i++) {
            if (!strokeEquals(a.strokes.get(i), b.strokes.get(i))) return false;
        }
        for (int i = 0; i < a.overlays.size(); i++) {
            if (!overlayEquals(a.overlays.get(i), b.overlays.get(i))) return false;
        }
        return true;
    }

    private static boolean cropEquals(CropState a, CropState b) {
        return a.rotation == b.rotation && a.aspect == b.aspect && rectEquals(a.bounds, b.bounds);
    }

    /**
     * Unlike ==, Float.compare treats NaN as equal to itself and 0.0 as different from -0.0.
     */
    private static boolean rectEquals(Rect2 a, Rect2 b) {
        return Float.compare(a.left, b.left) == 0 && Float.compare(a.top, b.top) == 0 &&
                Float.compare(a.right, b.right) == 0 && Float.compare(a.bottom, b.bottom) == 0;
    }

    private static boolean strokeEquals(Stroke a, Stroke b) {
        if (a.id != b.id || a.color != b.color || Float.compare(a.width, b.width) != 0 ||
                a.points.size() != b.points.size()) return false;
        for (int i = 0; i < a.points.size(); i++) {
            Point2 p1 = a.points.get(i), p2 = b.points.get(i);
            if (Float.compare(p1.x, p2.x) != 0 || Float.compare(p1.y, p2.y) != 0) return false;
        }
        return true;
    }

    private static boolean overlayEquals(TextOverlay a, TextOverlay b) {
        return a.id == b.id && a.type == b.type && a.text.equals(b.text) && a.color == b.color &&
                Float.compare(a.positionX, b.positionX) == 0 &&
                Float.compare(a.positionY, b.positionY) == 0 &&
                Float.compare(a.size, b.size) == 0 &&
                Float.compare(a.rotation, b.rotation) == 0 &&
                a.alignment == b.alignment && a.style == b.style;
    }

    private static CropState copyCrop(CropState crop) {
        return new CropState(crop.bounds, crop.rotation, crop.aspect);
    }

    private static Rect2 copyRect(Rect2 rect) {
        return new Rect2(rect.left, rect.top, rect.right, rect.bottom);
    }

    private static Point2 copyPoint(Point2 point) { return new Point2(point.x, point.y); }

    /**
     * The Stroke constructor copies the points again, so the copy shares no list with the
     * original.
     */
    private static Stroke copyStroke(Stroke stroke) {
        return new Stroke(stroke.id, stroke.color, stroke.width, stroke.points);
    }

    private static TextOverlay copyOverlay(TextOverlay overlay) {
        return new TextOverlay(overlay.id, overlay.type, overlay.text, overlay.color,
                overlay.positionX, overlay.positionY, overlay.size, overlay.rotation,
                overlay.alignment, overlay.style);
    }

    /**
     * Same folding as in CropMath; it is used for CropState rotation and for the quarter-turn
     * delta in setCrop.
     */
    private static int normalizeRotation(int rotation) {
        int value = rotation % 4;
        return value < 0 ? value + 4 : value;
    }

    /**
     * Folds any angle into [0, 360): 450 gives 90, and -30 gives 330.
     */
    private static float normalizeAngle(float degrees) {
        float value = degrees % 360f;
        return value < 0f ? value + 360f : value;
    }
}
