/*
 * Displays a bitmap together with an ImageEditor document's strokes and text overlays, and turns
 * touches into edits of that document. Layout methods refill the shared imageRect, cropRect,
 * viewRect and imageMatrix before each draw and each touch, and hit tests and coordinate
 * conversions read those fields. Stroke points and overlay positions are kept in normalized
 * coordinates of the oriented image; toPixelPoint maps them to bitmap pixels, and a matrix then
 * maps those pixels to the screen or to the bitmap built by renderBitmap. A non-null cropState
 * means crop mode: startCrop creates it, and applyCrop or cancelCrop clears it. Overlay gestures
 * edit a working copy, and the document is written only when the gesture ends.
 */
package com.lornevex.android.apps.lifering.photoeditor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewConfiguration;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

public final class PhotoEditorView extends View {

    /**
     * Callbacks to the host screen. Each is invoked only when a listener is set, and on the thread
     * that delivers touch events or calls the public methods.
     */
    public interface Listener {
        void onOverlayTapped(ImageEditor.TextOverlay overlay);

        /**
         * Receives the overlay from currentOverlay, so it can be the in-progress working copy
         * during a gesture, or null when nothing is selected.
         */
        void onSelectionChanged(ImageEditor.TextOverlay overlay);

        void onCropStateChanged(boolean active);

        /**
         * Reports the document's canUndo and canRedo after each change made through this view.
         */
        void onHistoryChanged(boolean canUndo, boolean canRedo);
    }

    /**
     * Snapshot from saveState that restoreState applies. The crop viewport is deep-copied, and a
     * null crop means crop mode was off. An overlayId of -1 means no selection.
     */
    public static final class EditorState {
        public final ImageEditor.EditorTool tool;
        public final CropMath.Viewport crop;
        public final long overlayId;

        private EditorState(@NonNull ImageEditor.EditorTool tool, CropMath.Viewport crop, long overlayId) {
            this.tool = tool;
            this.crop = copyCrop(crop);
            this.overlayId = overlayId;
        }
    }

    /**
     * Filtering smooths the bitmap when the matrix scales or rotates it.
     */
    private final Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG
            | Paint.DITHER_FLAG);
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
    private final Paint shapePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
    /**
     * imageRect, cropRect, viewRect and imageMatrix are scratch layout results. They are rewritten
     * by layoutImage or layoutCropRects before each draw and touch, so they are valid only right
     * after one of those calls.
     */
    private final RectF imageRect = new RectF();
    private final RectF cropRect = new RectF();
    private final RectF viewRect = new RectF();
    /**
     * Square bounds of the round delete target. It is filled only by layoutRotateHandle.
     */
    private final RectF handleRect = new RectF();
    private final Matrix imageMatrix = new Matrix();
    /**
     * Points of the stroke being drawn, in normalized image coordinates. They are committed to the
     * document on ACTION_UP and discarded on cancel, tool change, undo or a new document.
     */
    private final List<ImageEditor.Point2> brushPoints = new ArrayList<>();

    /**
     * Screen density, used to turn the dp constants below into pixels.
     */
    private final float density;
    /**
     * Platform touch slop. A single-finger overlay drag starts only after the finger moves farther
     * than this.
     */
    private final int touchSlop;
    private final ScaleGestureDetector scaleDetector;

    private Listener listener;
    private Bitmap sourceBitmap;
    private ImageEditor document;
    private int bottomInsetPx;

    private ImageEditor.EditorTool tool = ImageEditor.EditorTool.SELECT;
    private int brushColor = Color.WHITE;
    /**
     * Brush width as a fraction of the image's shorter side (see overlayScale). With a 3000 px
     * short side the default 0.006 is 18 px in the exported bitmap.
     */
    private float brushWidth = 0.006f;
    private int frameColor = Color.WHITE;
    private int handleColor = 0xFFFF5252;
    private int highlightColor = 0xFF5C1F24;
    private int dimColor = 0x99000000;
    private int backgroundColor = Color.BLACK;
    /**
     * Id of the selected overlay, or -1 for none. suppressedId uses the same -1 convention and
     * hides that overlay in the on-screen view only.
     */
    private long selectedId = -1;
    private long suppressedId = -1;

    /**
     * Non-null exactly while crop mode is active. While it is set, layout and drawing follow its
     * viewport instead of the document's crop.
     */
    private CropMath.Viewport cropState;
    /**
     * Crop handle grabbed at ACTION_DOWN, or null. When it is null, cropDragging says whether the
     * press landed inside the frame and so pans the viewport.
     */
    private CropMath2.CropHandle dragHandle;
    private boolean cropDragging;
    /**
     * Last crop-touch position in view pixels. Each move pans by the difference from this point
     * and then replaces it.
     */
    private float touchX;
    private float touchY;

    /**
     * selectedOverlay is the overlay as it was at touch-down, and workingOverlay is the copy that
     * moves, turns and scales during the gesture. Both are null when no overlay gesture is active.
     */
    private ImageEditor.TextOverlay selectedOverlay;
    private ImageEditor.TextOverlay workingOverlay;
    /**
     * wasSelected means the overlay was already selected before this touch, so a still release
     * counts as a tap. rotatedOverlay is set once a single-finger drag passes the slop, and it
     * shows the delete target.
     */
    private boolean wasSelected;
    private boolean overlayMoved;
    private boolean rotatedOverlay;
    /**
     * Set when a second finger lands. From then on, single-finger moves are ignored until the
     * gesture ends.
     */
    private boolean multiTouch;
    private float downX;
    private float downY;
    /**
     * Touch-down point in normalized image coordinates. Drags move the overlay by the distance
     * from this anchor.
     */
    private float anchorX;
    private float anchorY;
    /**
     * Finger angle from the previous two-finger move. NaN means no sample yet, so the next move
     * only records an angle.
     */
    private float lastAngle = Float.NaN;

    public PhotoEditorView(Context context) {
        this(context, null);
    }

    public PhotoEditorView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Touch slop and density are read once here. The stroke paint uses round caps and joins, so a
     * stroke's ends and corners are rounded.
     */
    public PhotoEditorView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        density = context.getResources().getDisplayMetrics().density;
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
        strokePaint.setStrokeJoin(Paint.Join.ROUND);
        textPaint.setTypeface(Typeface.DEFAULT);
        // Being clickable and focusable lets performClick and accessibility treat the view as
        // interactive.
        setClickable(true);
        setFocusable(true);
    }

    public void setListener(Listener value) {
        listener = value;
    }

    public void setSourceBitmap(Bitmap bitmap) {
        sourceBitmap = bitmap;
        invalidate();
    }

    /**
     * A new document invalidates all view-side state. Crop mode is left (which notifies the
     * listener), the live stroke and gesture are dropped, and the selection is cleared and
     * reported.
     */
    public void setDocument(ImageEditor value) {
        document = value;
        cancelCrop();
        brushPoints.clear();
        clearGesture();
        selectedId = -1;
        notifySelectionChanged();
        invalidate();
    }

    /**
     * A null tool is rejected before any state changes. Crop mode is cancelled only when the tool
     * really changes, so setting the current tool again keeps an open crop.
     */
    public void setTool(@Nullable ImageEditor.EditorTool value) {
        if (value == null) throw new IllegalArgumentException("Tool is required");
        if (tool != value) {
            if (cropState != null) cancelCrop();
        }
        tool = value;
        brushPoints.clear();
        clearGesture();
        invalidate();
    }

    /**
     * The negated check also rejects NaN, because NaN > 0 is false. The width uses the same
     * fraction-of-short-side unit as brushWidth.
     */
    public void setBrush(@ColorInt int color, float normalizedWidth) {
        if (!(normalizedWidth > 0f) || Float.isInfinite(normalizedWidth)) {
            throw new IllegalArgumentException("Brush width must be positive and finite");
        }
        brushColor = color;
        brushWidth = normalizedWidth;
    }

    public void setCropColors(@ColorInt int frame, @ColorInt int handle,
            @ColorInt int highlight, @ColorInt int dim) {
        frameColor = frame;
        handleColor = handle;
        highlightColor = highlight;
        dimColor = dim;
        invalidate();
    }

    public void setEditorBackgroundColor(@ColorInt int color) {
        backgroundColor = color;
        invalidate();
    }

    /**
     * Returns null when crop mode is off. The aspect of an applied crop lives in the document's
     * CropState, not here.
     */
    @Nullable
    public ImageEditor.AspectMode getCropAspect() {
        return cropState == null ? null : cropState.aspect;
    }

    /**
     * Places the new overlay at the center of the document's current crop bounds, with no
     * rotation. Emoji start at 0.14 of the image's shorter side and text at 0.1; with a 3000 px
     * short side that is 420 and 300 px in the export. The new overlay becomes the selection.
     */
    public long addOverlay(@NonNull ImageEditor.OverlayType type, @NonNull String text,
            @ColorInt int color, @NonNull ImageEditor.TextAlign alignment,
            @NonNull ImageEditor.TextStyle style) {
        requireDocument();
        ImageEditor.Rect2 bounds = document.getCrop().bounds;
        long id = document.addOverlay(type, text, color, (bounds.left + bounds.right) * 0.5f,
                (bounds.top + bounds.bottom) * 0.5f,
                type == ImageEditor.OverlayType.EMOJI ? 0.14f : 0.1f, 0f, alignment, style);
        selectedId = id;
        notifyHistoryChanged();
        notifySelectionChanged();
        invalidate();
        return id;
    }

    /**
     * Does nothing when nothing is selected. Position, size and rotation come from currentOverlay,
     * so an edit made mid-gesture keeps the working copy's transform.
     */
    public void updateText(@NonNull String text, @ColorInt int color,
            @NonNull ImageEditor.TextAlign alignment, @NonNull ImageEditor.TextStyle style) {
        ImageEditor.TextOverlay current = currentOverlay();
        if (current == null) return;
        document.updateOverlay(current.id, text, color, current.positionX, current.positionY,
                current.size, current.rotation, alignment, style);
        notifyHistoryChanged();
        notifySelectionChanged();
        invalidate();
    }

    /**
     * Clears any half-drawn stroke first, so it is not left on screen after the history steps
     * back. Listeners hear about the change only when the document reports one.
     */
    public boolean undo() {
        if (document == null) return false;
        brushPoints.clear();
        boolean changed = document.undoStroke();
        if (changed) {
            notifyHistoryChanged();
            invalidate();
        }
        return changed;
    }

    public void setSuppressedOverlayId(long id) {
        suppressedId = id;
        invalidate();
    }

    /**
     * Negative insets are treated as 0. The inset affects the crop layout reserve and where the
     * delete target sits.
     */
    public void setBottomChromeInsetPx(int pixels) {
        bottomInsetPx = Math.max(0, pixels);
        invalidate();
    }

    /**
     * Returns the overlay's center in view pixels for the current page, which is the crop preview
     * when crop mode is on. Returns null when there is no document, no usable bitmap or no
     * overlay. It relays out imageRect and imageMatrix as a side effect.
     */
    @Nullable
    public PointF locateOverlay(@Nullable ImageEditor.TextOverlay overlay) {
        if (!hasSource() || overlay == null) return null;
        ImageEditor.CropState page = currentPageState();
        layoutImage(page);
        OverlayGeometry geometry = measureLabel(resolveOverlay(overlay, page, true), page,
                imageRect, imageMatrix);
        return new PointF(geometry.centerX, geometry.centerY);
    }

    /**
     * Returns the on-screen text size in pixels that drawing would use, or 0 when there is nothing
     * to measure.
     */
    public float measureOverlayText(@Nullable ImageEditor.TextOverlay overlay) {
        if (!hasSource() || overlay == null) return 0f;
        ImageEditor.CropState page = currentPageState();
        layoutImage(page);
        return measureLabel(resolveOverlay(overlay, page, true), page, imageRect,
                imageMatrix).textSize;
    }

    /**
     * Throws unless a document and a live bitmap are set. The viewport is built from the
     * document's crop and the two aspect ratios, and the tool is switched directly, so setTool's
     * cancel logic does not run.
     */
    public void startCrop() {
        requireSource();
        cropState = CropMath.fromCrop(document.getCrop(), sourceAspect(), viewAspect());
        tool = ImageEditor.EditorTool.CROP;
        dragHandle = null;
        cropDragging = false;
        if (listener != null) listener.onCropStateChanged(true);
        invalidate();
    }

    /**
     * Converts the viewport back to a document CropState. cropState is cleared before setCrop, so
     * any layout after this point follows the document again.
     */
    public void applyCrop() {
        if (document == null || cropState == null) return;
        ImageEditor.CropState state = new ImageEditor.CropState(
                CropMath.normalizedFrame(cropState), cropState.rotation, cropState.aspect);
        cropState = null;
        dragHandle = null;
        cropDragging = false;
        document.setCrop(state);
        // The selection is kept only if the document still has an overlay with that id after the
        // crop change.
        dropStaleSelection();
        notifyHistoryChanged();
        notifySelectionChanged();
        if (listener != null) listener.onCropStateChanged(false);
        invalidate();
    }

    /**
     * Leaves the document untouched and drops the viewport. Calls with no crop active do nothing
     * and do not notify.
     */
    public void cancelCrop() {
        if (cropState == null) return;
        cropState = null;
        dragHandle = null;
        cropDragging = false;
        if (listener != null) listener.onCropStateChanged(false);
        invalidate();
    }

    /**
     * Refits the viewport to the whole image but keeps the current rotation.
     */
    public void resetCrop() {
        if (cropState == null) return;
        cropState = CropMath.fitViewport(sourceAspect(), viewAspect(), cropState.rotation);
        invalidate();
    }

    public void rotateCrop() {
        if (cropState == null) return;
        cropState = CropMath.rotate(cropState, sourceAspect(), viewAspect());
        invalidate();
    }

    public void setCropAspect(@NonNull ImageEditor.AspectMode aspect) {
        if (cropState == null) return;
        cropState = CropMath.withAspect(cropState, sourceAspect(), viewAspect(), aspect);
        invalidate();
    }

    /**
     * Captures tool, crop viewport and selection only. The live stroke and any overlay gesture are
     * not included.
     */
    @NonNull
    public EditorState saveState() {
        return new EditorState(tool, cropState, selectedId);
    }

    /**
     * requireDocument runs before the null check, so this throws without a document even when
     * state is null. A saved overlay id is kept only if the document still contains it.
     */
    public void restoreState(@Nullable EditorState state) {
        requireDocument();
        if (state == null) return;
        tool = state.tool;
        cropState = copyCrop(state.crop);
        selectedId = state.overlayId >= 0 && document.getOverlay(state.overlayId) != null
                ? state.overlayId : -1;
        brushPoints.clear();
        clearGesture();
        dragHandle = null;
        cropDragging = false;
        notifySelectionChanged();
        // Reports crop mode on or off to match the restored viewport, even if it did not change.
        if (listener != null) listener.onCropStateChanged(cropState != null);
        invalidate();
    }

    /**
     * Renders the document's crop at full source resolution. For a 4000x3000 bitmap turned one
     * quarter with bounds 0.5 wide and 1 tall, the oriented size is 3000x4000 and the output is
     * 1500x4000. Sizes are at least 1 px per side.
     */
    @NonNull
    public Bitmap renderBitmap() {
        requireSource();
        ImageEditor.CropState crop = document.getCrop();
        int width = Math.max(1, Math.round(orientedWidth(crop) * crop.bounds.width()));
        int height = Math.max(1, Math.round(orientedHeight(crop) * crop.bounds.height()));
        Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        RectF target = new RectF(0, 0, width, height);
        Matrix matrix = buildPhotoMatrix(crop, target);
        canvas.drawBitmap(sourceBitmap, matrix, bitmapPaint);
        // Passing false leaves out the live stroke and the working overlay, and it still draws a
        // suppressed overlay, so only committed document content is exported.
        drawStrokes(canvas, matrix, crop, target, false);
        drawOverlays(canvas, matrix, crop, target, false);
        return output;
    }

    @Override
    protected void onDraw(@NonNull Canvas canvas) {
        super.onDraw(canvas);
        // The background is painted first, so it shows when there is no bitmap or around the
        // fitted image.
        canvas.drawColor(backgroundColor);
        if (!hasSource()) return;
        ImageEditor.CropState page = currentPageState();
        ImageEditor.CropState full;
        // In crop mode the whole image is drawn at the viewport's rotation, and the dimmed crop
        // frame marks the kept part. Otherwise only the document's crop region is fitted into the
        // view.
        if (cropState != null) {
            layoutCropRects();
            full = fullFrame(page);
        } else {
            layoutImage(page);
            full = page;
        }
        canvas.save();
        // Clipping to imageRect hides the parts of the bitmap outside the crop bounds, which the
        // matrix places beyond the target rectangle.
        canvas.clipRect(cropState == null ? imageRect : viewRect);
        canvas.drawBitmap(sourceBitmap, imageMatrix, bitmapPaint);
        drawStrokes(canvas, imageMatrix, full, imageRect, true);
        drawOverlays(canvas, imageMatrix, full, imageRect, true);
        canvas.restore();
        if (cropState != null) drawCropFrame(canvas);
        else drawSelectionBox(canvas);
        // The delete target appears only after a single-finger overlay drag has started.
        if (rotatedOverlay) drawRotateHandle(canvas);
    }

    /**
     * Layout runs before handling because hit tests and conversions read imageRect, cropRect and
     * the matrix, and a touch can arrive before the first draw. Every event goes to the scale
     * detector so pinches work for both crop and overlays.
     */
    @Override
    public boolean onTouchEvent(@NonNull MotionEvent event) {
        if (!hasSource()) return false;
        if (cropState != null) layoutCropRects();
        else layoutImage(currentPageState());
        scaleDetector.onTouchEvent(event);

        if (tool == ImageEditor.EditorTool.CROP && cropState != null) {
            return handleCropTouch(event);
        }
        if (tool.isDraw()) {
            return handleBrushTouch(event);
        }
        if (tool.isOverlayTool()) {
            return handleOverlayTouch(event);
        }
        // Any other tool consumes the event without acting on it.
        return true;
    }

    /**
     * Called when brush and overlay gestures end, so click listeners and accessibility services
     * see the touch as a click.
     */
    @Override
    public boolean performClick() {
        super.performClick();
        return true;
    }

    /**
     * A stroke starts only if ACTION_DOWN is inside the displayed image. Later points may fall
     * outside it, because toPhotoPoint is asked to clamp them.
     */
    private boolean handleBrushTouch(@NonNull MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                brushPoints.clear();
                if (imageRect.contains(event.getX(), event.getY())) {
                    brushPoints.add(toPhotoPoint(event.getX(), event.getY(), true));
                    invalidate();
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                // Moves with more than one pointer are skipped, so a second finger does not add
                // points to the stroke.
                if (!brushPoints.isEmpty() && event.getPointerCount() == 1) {
                    brushPoints.add(toPhotoPoint(event.getX(), event.getY(), true));
                    invalidate();
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (!brushPoints.isEmpty()) {
                    brushPoints.add(toPhotoPoint(event.getX(), event.getY(), true));
                    // Passes a copy because brushPoints is cleared on the next line and reused for
                    // the next stroke.
                    document.addStroke(brushColor, brushWidth, new ArrayList<>(brushPoints));
                    brushPoints.clear();
                    notifyHistoryChanged();
                    invalidate();
                }
                performClick();
                return true;
            case MotionEvent.ACTION_CANCEL:
                brushPoints.clear();
                invalidate();
                return true;
        }
        return true;
    }

    /**
     * ACTION_DOWN picks the overlay and ACTION_MOVE changes the working copy. Release commits it,
     * and cancel throws it away.
     */
    private boolean handleOverlayTouch(@NonNull MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                selectAt(event.getX(), event.getY());
                return true;
            case MotionEvent.ACTION_POINTER_DOWN:
                multiTouch = true;
                // Records the starting finger angle so the first two-finger move produces a
                // rotation delta rather than a jump.
                if (event.getPointerCount() >= 2) lastAngle = angleBetweenFingers(event);
                return true;
            case MotionEvent.ACTION_MOVE:
                updateOverlayGesture(event);
                return true;
            case MotionEvent.ACTION_POINTER_UP:
                // Forgets the angle so a later pair of fingers starts from a fresh sample.
                lastAngle = Float.NaN;
                return true;
            case MotionEvent.ACTION_UP:
                commitOverlayEdit(false);
                performClick();
                return true;
            case MotionEvent.ACTION_CANCEL:
                commitOverlayEdit(true);
                return true;
        }
        return true;
    }

    /**
     * A press near a handle resizes the frame, and a press inside the frame pans the viewport.
     * Pinch zoom is handled by ScaleListener.
     */
    private boolean handleCropTouch(@NonNull MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                touchX = event.getX();
                touchY = event.getY();
                dragHandle = hitTestHandle(touchX, touchY);
                cropDragging = dragHandle == null && cropRect.contains(touchX, touchY);
                return true;
            case MotionEvent.ACTION_MOVE:
                // Moves during a pinch are skipped so panning and zooming do not fight over the
                // viewport.
                if (scaleDetector.isInProgress()) return true;
                float x = event.getX();
                float y = event.getY();
                if (dragHandle != null) {
                    // Frame resize works in view-normalized coordinates, the same 0..1 space as
                    // the viewport bounds.
                    float[] point = normalizeViewPoint(x, y);
                    cropState = CropMath.resizeFrame(cropState, dragHandle, point[0], point[1],
                            0.08f, sourceAspect(), viewAspect());
                } else if (cropDragging) {
                    // The pan delta is turned into a fraction of viewRect. For example, 108 px
                    // across a 1080 px wide rect pans by 0.1. Math.max(1f, ...) avoids dividing by
                    // zero on an empty rect.
                    cropState = CropMath.panBy(cropState,
                            (x - touchX) / Math.max(1f, viewRect.width()),
                            (y - touchY) / Math.max(1f, viewRect.height()));
                }
                touchX = x;
                touchY = y;
                invalidate();
                return true;
            case MotionEvent.ACTION_POINTER_UP:
                // Uses pointer 1 when pointer 0 is lifting, and pointer 0 otherwise. Resetting the
                // reference to the remaining finger stops the next move from jumping by the
                // distance between fingers.
                int index = event.getActionIndex() == 0 ? 1 : 0;
                if (index < event.getPointerCount()) {
                    touchX = event.getX(index);
                    touchY = event.getY(index);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragHandle = null;
                cropDragging = false;
                return true;
        }
        return true;
    }

    /**
     * A miss clears the selection and any gesture. A hit selects the topmost overlay under the
     * finger and starts a gesture from its current transform.
     */
    private void selectAt(float x, float y) {
        ImageEditor.TextOverlay hit = overlayAt(x, y);
        // True when the touched overlay was already selected. Only then can an unmoved release
        // count as a tap.
        boolean deselect = hit != null && hit.id == selectedId;
        if (hit == null) {
            selectedId = -1;
            notifySelectionChanged();
            clearGesture();
        } else {
            selectedId = hit.id;
            selectedOverlay = hit;
            workingOverlay = withTransform(hit, hit.positionX, hit.positionY, hit.size,
                    hit.rotation);
            wasSelected = deselect;
            downX = x;
            downY = y;
            // The anchor is computed without clamping, so drags that start or go outside the image
            // still track the finger exactly.
            float[] point = viewToImageCoords(x, y, document.getCrop(), false);
            anchorX = point[0];
            anchorY = point[1];
            lastAngle = Float.NaN;
            overlayMoved = false;
            rotatedOverlay = false;
            multiTouch = false;
            notifySelectionChanged();
        }
        invalidate();
    }

    /**
     * Two fingers turn the working copy by the change in finger angle, and one finger drags it.
     * Pinch scaling happens separately in ScaleListener.
     */
    private void updateOverlayGesture(@NonNull MotionEvent event) {
        if (selectedOverlay == null || workingOverlay == null) return;
        if (event.getPointerCount() >= 2) {
            float angle = angleBetweenFingers(event);
            if (!Float.isNaN(lastAngle)) {
                // Wraps the change across the ±180° seam. From 179° to -179° the raw delta is
                // -358, which becomes +2.
                float delta = normalizeDegrees(angle - lastAngle);
                if (Math.abs(delta) > 0.01f) {
                    workingOverlay = withTransform(workingOverlay, workingOverlay.positionX,
                            workingOverlay.positionY, workingOverlay.size,
                            workingOverlay.rotation + delta);
                    overlayMoved = true;
                }
            }
            lastAngle = angle;
        } else if (!multiTouch) {
            float dx = event.getX() - downX;
            float dy = event.getY() - downY;
            // Until the drag starts, movements within the touch slop are ignored so a tap does not
            // nudge the overlay. Once rotatedOverlay is set, every move counts.
            if (!rotatedOverlay && dx * dx + dy * dy <= touchSlop * touchSlop) return;
            float[] point = viewToImageCoords(event.getX(), event.getY(), document.getCrop(),
                    false);
            // The new position comes from the touch-down position plus the anchor-to-finger
            // offset, not from adding up per-move steps.
            ImageEditor.Point2 next = CropMath2.translatePoint(selectedOverlay.positionX,
                    selectedOverlay.positionY, anchorX, anchorY, point[0], point[1]);
            workingOverlay = withTransform(workingOverlay, next.x, next.y,
                    workingOverlay.size, workingOverlay.rotation);
            overlayMoved = true;
            rotatedOverlay = true;
        } else {
            return;
        }
        invalidate();
    }

    /**
     * Decides the result of a gesture, in this order: cancelled does nothing, a drag released over
     * the delete target removes the overlay, any transform is saved, and a still release on an
     * already selected overlay reports a tap.
     */
    private void commitOverlayEdit(boolean cancelled) {
        if (selectedOverlay == null || workingOverlay == null) {
            clearGesture();
            invalidate();
            return;
        }
        long id = selectedOverlay.id;
        boolean tap = !cancelled && !overlayMoved && wasSelected;
        // Only single-finger drags can delete, because rotatedOverlay is set only in the drag
        // branch of updateOverlayGesture.
        boolean delete = !cancelled && rotatedOverlay && isOverRotateHandle();
        if (cancelled); // document stays unchanged
        else if (delete) {
            document.removeOverlay(id);
            selectedId = -1;
            notifyHistoryChanged();
            notifySelectionChanged();
        } else if (overlayMoved) {
            // The final position is clamped through CropMath2.clampPointToBounds before it is
            // saved. Positions during the gesture are not clamped.
            ImageEditor.Point2 position = CropMath2.clampPointToBounds(workingOverlay.positionX,
                    workingOverlay.positionY);
            document.updateOverlay(id, workingOverlay.text, workingOverlay.color, position.x,
                    position.y, workingOverlay.size, workingOverlay.rotation,
                    workingOverlay.alignment, workingOverlay.style);
            notifyHistoryChanged();
            notifySelectionChanged();
        } else if (tap && listener != null) {
            // The listener receives the overlay as stored in the document, not the working copy.
            listener.onOverlayTapped(document.getOverlay(id));
        }
        clearGesture();
        invalidate();
    }

    /**
     * Committed strokes are drawn first and the live stroke last, so the stroke being drawn shows
     * on top.
     */
    private void drawStrokes(@NonNull Canvas canvas, @NonNull Matrix matrix,
            @NonNull ImageEditor.CropState state, @NonNull RectF target, boolean includeLive) {
        for (ImageEditor.Stroke stroke : document.getStrokes()) {
            drawBrushStroke(canvas, matrix, state, target, stroke.points, stroke.color, stroke.width);
        }
        if (includeLive && !brushPoints.isEmpty()) {
            drawBrushStroke(canvas, matrix, state, target, brushPoints, brushColor, brushWidth);
        }
    }

    /**
     * Points go through the same mapping as overlay centers, so strokes follow any crop rotation
     * or preview turn.
     */
    private void drawBrushStroke(@NonNull Canvas canvas, @NonNull Matrix matrix,
            @NonNull ImageEditor.CropState state, @NonNull RectF target,
            @NonNull List<ImageEditor.Point2> points, @ColorInt int color, float width) {
        if (points.isEmpty()) return;
        Path path = new Path();
        float[] first = mapOverlayPoint(points.get(0), state, matrix);
        path.moveTo(first[0], first[1]);
        // A single point gets a tiny extra segment so that, with round caps, a tap still leaves a
        // dot.
        if (points.size() == 1) path.lineTo(first[0] + 0.01f, first[1] + 0.01f);
        for (int i = 1; i < points.size(); i++) {
            float[] point = mapOverlayPoint(points.get(i), state, matrix);
            path.lineTo(point[0], point[1]);
        }
        strokePaint.setColor(color);
        // Width scales with the image's shorter side in target pixels, with a minimum of 1 px, so
        // strokes keep their size relative to the photo at any zoom and in the export.
        strokePaint.setStrokeWidth(Math.max(1f, width * overlayScale(state, target)));
        canvas.drawPath(path, strokePaint);
    }

    /**
     * Overlays are drawn in document order, so later ones cover earlier ones. overlayAt searches
     * in reverse to match that.
     */
    private void drawOverlays(@NonNull Canvas canvas, @NonNull Matrix matrix,
            @NonNull ImageEditor.CropState state, @NonNull RectF target, boolean includeLive) {
        for (ImageEditor.TextOverlay overlay : document.getOverlays()) {
            if (includeLive && overlay.id == suppressedId) continue;
            ImageEditor.TextOverlay effective = resolveOverlay(overlay, state, includeLive);
            OverlayGeometry geometry = measureLabel(effective, state, target, matrix);
            textPaint.setColor(effective.color);
            textPaint.setTextSize(geometry.textSize);
            textPaint.setTypeface(Typeface.DEFAULT);
            canvas.save();
            // The canvas is turned about the label's center, so measureLabel can lay text out
            // unrotated.
            canvas.rotate(effective.rotation, geometry.centerX, geometry.centerY);
            drawLabel(canvas, effective, geometry);
            canvas.restore();
        }
    }

    /**
     * Draws a label already measured by measureLabel. The optional rounded backdrop is drawn only
     * for TEXT overlays in CONTRAST style, and it uses dimColor with 5 dp padding.
     */
    private void drawLabel(@NonNull Canvas canvas, @NonNull ImageEditor.TextOverlay overlay,
            @NonNull OverlayGeometry geometry) {
        float padding = 5f * density;
        if (overlay.style == ImageEditor.TextStyle.CONTRAST
                && overlay.type == ImageEditor.OverlayType.TEXT) {
            shapePaint.setStyle(Paint.Style.FILL);
            shapePaint.setColor(dimColor);
            RectF background = new RectF(
                    geometry.centerX - geometry.width * 0.5f - padding,
                    geometry.centerY - geometry.height * 0.5f - padding,
                    geometry.centerX + geometry.width * 0.5f + padding,
                    geometry.centerY + geometry.height * 0.5f + padding);
            canvas.drawRoundRect(background, padding, padding, shapePaint);
        }

        float x;
        switch (overlay.alignment) {
            case LEFT:
                textPaint.setTextAlign(Paint.Align.LEFT);
                // The anchor x is the left edge, right edge or center of the block, whose width is
                // the widest line, so lines align inside the block.
                x = geometry.centerX - geometry.width * 0.5f;
                break;
            case RIGHT:
                textPaint.setTextAlign(Paint.Align.RIGHT);
                x = geometry.centerX + geometry.width * 0.5f;
                break;
            default:
                textPaint.setTextAlign(Paint.Align.CENTER);
                x = geometry.centerX;
        }
        // The -1 limit keeps trailing empty strings, so a trailing newline still takes a line,
        // matching the height in measureLabel.
        String[] lines = overlay.text.split("\\n", -1);
        // Font ascent is negative, so subtracting it places the first baseline one ascent below
        // the block's top edge.
        float y = geometry.centerY - geometry.height * 0.5f - geometry.ascent;
        for (String line : lines) {
            canvas.drawText(line, x, y, textPaint);
            y += geometry.lineHeight;
        }
        // Puts the shared paint back to LEFT so later uses do not inherit this label's alignment.
        textPaint.setTextAlign(Paint.Align.LEFT);
    }

    /**
     * Dims the four bands around cropRect, then draws the frame, a rule-of-thirds grid and eight
     * handle dots at the corners and edge midpoints.
     */
    private void drawCropFrame(@NonNull Canvas canvas) {
        shapePaint.setStyle(Paint.Style.FILL);
        shapePaint.setColor(dimColor);
        canvas.drawRect(0, 0, getWidth(), cropRect.top, shapePaint);
        canvas.drawRect(0, cropRect.bottom, getWidth(), getHeight(), shapePaint);
        canvas.drawRect(0, cropRect.top, cropRect.left, cropRect.bottom, shapePaint);
        canvas.drawRect(cropRect.right, cropRect.top, getWidth(), cropRect.bottom, shapePaint);

        shapePaint.setStyle(Paint.Style.STROKE);
        shapePaint.setStrokeWidth(2f * density);
        shapePaint.setColor(frameColor);
        canvas.drawRect(cropRect, shapePaint);
        float thirdX = cropRect.width() / 3f;
        float thirdY = cropRect.height() / 3f;
        shapePaint.setStrokeWidth(density);
        canvas.drawLine(cropRect.left + thirdX, cropRect.top, cropRect.left + thirdX,
                cropRect.bottom, shapePaint);
        canvas.drawLine(cropRect.left + thirdX * 2f, cropRect.top, cropRect.left + thirdX * 2f,
                cropRect.bottom, shapePaint);
        canvas.drawLine(cropRect.left, cropRect.top + thirdY, cropRect.right, cropRect.top + thirdY,
                shapePaint);
        canvas.drawLine(cropRect.left, cropRect.top + thirdY * 2f, cropRect.right,
                cropRect.top + thirdY * 2f, shapePaint);

        // The dots keep frameColor, the paint color set for the frame above.
        shapePaint.setStyle(Paint.Style.FILL);
        float handle = 5f * density;
        canvas.drawCircle(cropRect.left, cropRect.top, handle, shapePaint);
        canvas.drawCircle(cropRect.right, cropRect.top, handle, shapePaint);
        canvas.drawCircle(cropRect.left, cropRect.bottom, handle, shapePaint);
        canvas.drawCircle(cropRect.right, cropRect.bottom, handle, shapePaint);
        canvas.drawCircle(cropRect.centerX(), cropRect.top, handle, shapePaint);
        canvas.drawCircle(cropRect.centerX(), cropRect.bottom, handle, shapePaint);
        canvas.drawCircle(cropRect.left, cropRect.centerY(), handle, shapePaint);
        canvas.drawCircle(cropRect.right, cropRect.centerY(), handle, shapePaint);
    }

    /**
     * Draws the frame for the selected overlay as it currently appears, including a working copy
     * mid-gesture. Nothing is drawn when the overlay is hidden by suppressedId or the image area
     * is empty.
     */
    private void drawSelectionBox(@NonNull Canvas canvas) {
        ImageEditor.TextOverlay visible = displayedOverlay();
        if (visible == null || visible.id == suppressedId || imageRect.isEmpty()) return;
        OverlayGeometry geometry = measureLabel(visible, document.getCrop(), imageRect, imageMatrix);
        float padding = 6f * density;
        RectF box = new RectF(geometry.centerX - geometry.width * 0.5f - padding,
                geometry.centerY - geometry.height * 0.5f - padding,
                geometry.centerX + geometry.width * 0.5f + padding,
                geometry.centerY + geometry.height * 0.5f + padding);
        shapePaint.setStyle(Paint.Style.STROKE);
        shapePaint.setStrokeWidth(2f * density);
        shapePaint.setColor(frameColor);
        canvas.save();
        canvas.rotate(visible.rotation, geometry.centerX, geometry.centerY);
        canvas.drawRect(box, shapePaint);
        shapePaint.setStyle(Paint.Style.FILL);
        float handle = 4f * density;
        canvas.drawCircle(box.left, box.top, handle, shapePaint);
        canvas.drawCircle(box.right, box.top, handle, shapePaint);
        canvas.drawCircle(box.left, box.bottom, handle, shapePaint);
        canvas.drawCircle(box.right, box.bottom, handle, shapePaint);
        canvas.restore();
    }

    // Round target with a cross, shown while an overlay is dragged; highlighted while the
    // overlay's center lies over it.
    private void drawRotateHandle(@NonNull Canvas canvas) {
        layoutRotateHandle();
        boolean over = isOverRotateHandle();
        float centerX = handleRect.centerX();
        float centerY = handleRect.centerY();
        float radius = handleRect.width() * 0.5f;
        shapePaint.setStyle(Paint.Style.FILL);
        shapePaint.setColor(over ? highlightColor : dimColor);
        canvas.drawCircle(centerX, centerY, radius, shapePaint);
        shapePaint.setStyle(Paint.Style.STROKE);
        shapePaint.setStrokeWidth(3f * density);
        shapePaint.setStrokeCap(Paint.Cap.ROUND);
        shapePaint.setColor(over ? handleColor : frameColor);
        float arm = radius * 0.3f;
        canvas.drawLine(centerX - arm, centerY - arm, centerX + arm, centerY + arm, shapePaint);
        canvas.drawLine(centerX + arm, centerY - arm, centerX - arm, centerY + arm, shapePaint);
    }

    /**
     * Crop-mode layout. The viewport's imageBounds and frameBounds are fractions of viewRect, and
     * the matrix maps the whole rotated bitmap into imageRect. With no viewport or an empty
     * viewRect, everything is reset to empty.
     */
    private void layoutCropRects() {
        layoutViewRect();
        if (cropState == null || viewRect.isEmpty()) {
            imageRect.setEmpty();
            cropRect.setEmpty();
            imageMatrix.reset();
            return;
        }
        mapNormRect(cropState.imageBounds, imageRect);
        mapNormRect(cropState.frameBounds, cropRect);
        ImageEditor.CropState page = new ImageEditor.CropState(new ImageEditor.Rect2(0f, 0f, 1f, 1f),
                cropState.rotation, ImageEditor.AspectMode.FREE);
        imageMatrix.set(buildPhotoMatrix(page, imageRect));
    }

    /**
     * Fits the crop region, rotated to its orientation, into the padded view and centers it. For a
     * 1080x1920 view and a 1500x4000 oriented crop, the scale is min(0.72, 0.48) = 0.48, giving a
     * 720x1920 rect at left 180.
     */
    private void layoutImage(@NonNull ImageEditor.CropState state) {
        int availableW = Math.max(0, getWidth() - getPaddingLeft() - getPaddingRight());
        int availableH = Math.max(0, getHeight() - getPaddingTop() - getPaddingBottom());
        float boundsW = orientedWidth(state) * state.bounds.width();
        float boundsH = orientedHeight(state) * state.bounds.height();
        // A view not yet measured, or a zero-size crop, gives an empty layout instead of a
        // division by zero.
        if (availableW == 0 || availableH == 0 || boundsW <= 0f || boundsH <= 0f) {
            imageRect.setEmpty();
            imageMatrix.reset();
            return;
        }
        float scale = Math.min(availableW / boundsW, availableH / boundsH);
        float w = boundsW * scale;
        float h = boundsH * scale;
        float left = getPaddingLeft() + (availableW - w) * 0.5f;
        float top = getPaddingTop() + (availableH - h) * 0.5f;
        imageRect.set(left, top, left + w, top + h);
        imageMatrix.set(buildPhotoMatrix(state, imageRect));
    }

    /**
     * Builds a bitmap-pixels-to-target matrix from four corner pairs. Each bitmap corner is turned
     * into oriented normalized space, then the crop bounds are stretched to fill target. Corners
     * outside the bounds land outside target.
     */
    @NonNull
    private Matrix buildPhotoMatrix(@NonNull ImageEditor.CropState state, @NonNull RectF target) {
        float w = sourceBitmap.getWidth();
        float h = sourceBitmap.getHeight();
        float[] src = new float[]{0f, 0f, w, 0f, w, h, 0f, h};
        float[] dst = new float[8];
        float[][] corners = new float[][]{
                new float[]{0f, 0f}, new float[]{1f, 0f}, new float[]{1f, 1f}, new float[]{0f, 1f}
        };
        for (int i = 0; i < corners.length; i++) {
            float[] point = rotateNormalized(corners[i][0], corners[i][1], state.rotation);
            // Example: with no rotation, bounds left 0.25 and width 0.5, and a 500 px wide target
            // at 0, the bitmap's left edge maps to 0 + (0 - 0.25) * 500 / 0.5 = -250.
            dst[i * 2] = target.left + (point[0] - state.bounds.left) * target.width()
                    / state.bounds.width();
            dst[i * 2 + 1] = target.top + (point[1] - state.bounds.top) * target.height()
                    / state.bounds.height();
        }
        Matrix matrix = new Matrix();
        // setPolyToPoly returns false when the points cannot be mapped. That surfaces here as an
        // exception rather than a wrong drawing.
        if (!matrix.setPolyToPoly(src, 0, dst, 0, 4)) {
            throw new IllegalStateException("Unable to map photo into editor bounds");
        }
        return matrix;
    }

    /**
     * Same rotation with the whole image as bounds. Crop mode uses it to draw strokes and overlays
     * over the full picture.
     */
    @NonNull
    private ImageEditor.CropState fullFrame(@NonNull ImageEditor.CropState page) {
        return new ImageEditor.CropState(new ImageEditor.Rect2(0f, 0f, 1f, 1f), page.rotation,
                ImageEditor.AspectMode.FREE);
    }

    /**
     * In crop mode, 72 dp is kept free at the top and the larger of the bottom inset or 152 dp at
     * the bottom. The reserve is skipped if less than 96 dp would remain. At density 3 on a 1920
     * px view, that gives top 216 and bottom 1464.
     */
    private void layoutViewRect() {
        float left = getPaddingLeft();
        float top = getPaddingTop();
        float right = Math.max(left, getWidth() - getPaddingRight());
        float bottom = Math.max(top, getHeight() - getPaddingBottom());
        if (tool == ImageEditor.EditorTool.CROP || cropState != null) {
            float topReserve = top + 72f * density;
            float bottomReserve = bottom - Math.max(bottomInsetPx, Math.round(152f * density));
            if (bottomReserve - topReserve >= 96f * density) {
                top = topReserve;
                bottom = bottomReserve;
            }
        }
        viewRect.set(left, top, right, bottom);
    }

    /**
     * Places the 30 dp target centered under the image, 12 dp above the bottom padding and inset.
     * It is clamped so it never rises above the top padding.
     */
    private void layoutRotateHandle() {
        float radius = 30f * density;
        float x = imageRect.centerX();
        float y = getHeight() - getPaddingBottom() - bottomInsetPx - radius - 12f * density;
        y = Math.max(getPaddingTop() + radius, y);
        handleRect.set(x - radius, y - radius, x + radius, y + radius);
    }

    /**
     * Corner handles are tested first, within a 28 dp radius, so they win where they overlap an
     * edge. Edges follow, within a 20 dp band that reaches slightly past the frame ends. Top and
     * bottom are checked before left and right.
     */
    @Nullable
    private CropMath2.CropHandle hitTestHandle(float x, float y) {
        float radius = 28f * density;
        if (isWithinRadius(x, y, cropRect.left, cropRect.top, radius)) {
            return CropMath2.CropHandle.TOP_LEFT;
        }
        if (isWithinRadius(x, y, cropRect.right, cropRect.top, radius)) {
            return CropMath2.CropHandle.TOP_RIGHT;
        }
        if (isWithinRadius(x, y, cropRect.left, cropRect.bottom, radius)) {
            return CropMath2.CropHandle.BOTTOM_LEFT;
        }
        if (isWithinRadius(x, y, cropRect.right, cropRect.bottom, radius)) {
            return CropMath2.CropHandle.BOTTOM_RIGHT;
        }

        float slop = 20f * density;
        if (x >= cropRect.left - slop && x <= cropRect.right + slop) {
            if (Math.abs(y - cropRect.top) <= slop) return CropMath2.CropHandle.TOP;
            if (Math.abs(y - cropRect.bottom) <= slop) return CropMath2.CropHandle.BOTTOM;
        }
        if (y >= cropRect.top - slop && y <= cropRect.bottom + slop) {
            if (Math.abs(x - cropRect.left) <= slop) return CropMath2.CropHandle.LEFT;
            if (Math.abs(x - cropRect.right) <= slop) return CropMath2.CropHandle.RIGHT;
        }
        return null;
    }

    private static boolean isWithinRadius(float x, float y, float centerX, float centerY,
            float radius) {
        float dx = x - centerX;
        float dy = y - centerY;
        return dx * dx + dy * dy <= radius * radius;
    }

    /**
     * Tests whether the working overlay's center, not its whole box, lies in the target's square
     * bounds.
     */
    private boolean isOverRotateHandle() {
        if (workingOverlay == null) return false;
        layoutRotateHandle();
        float[] point = mapOverlayPoint(new ImageEditor.Point2(workingOverlay.positionX,
                workingOverlay.positionY), document.getCrop(), imageMatrix);
        return CropMath2.isInsideRect(point[0], point[1], handleRect.left, handleRect.top,
                handleRect.right, handleRect.bottom);
    }

    /**
     * Searches from the last overlay to the first, so the one drawn on top wins. Hit tests use the
     * stored overlay and its rotation with the document's crop, not any working copy.
     */
    @Nullable
    private ImageEditor.TextOverlay overlayAt(float x, float y) {
        ImageEditor.CropState state = document.getCrop();
        List<ImageEditor.TextOverlay> overlays = document.getOverlays();
        for (int i = overlays.size() - 1; i >= 0; i--) {
            ImageEditor.TextOverlay candidate = overlays.get(i);
            OverlayGeometry geometry = measureLabel(candidate, state, imageRect, imageMatrix);
            if (CropMath2.isInsideRotatedRect(x, y, geometry.centerX, geometry.centerY,
                    geometry.width, geometry.height, candidate.rotation)) {
                return candidate;
            }
        }
        return null;
    }

    /**
     * During a gesture on the selected overlay, returns the working copy so callers see the live
     * transform.
     */
    @Nullable
    private ImageEditor.TextOverlay currentOverlay() {
        if (document == null || selectedId < 0) return null;
        if (workingOverlay != null && workingOverlay.id == selectedId) return workingOverlay;
        return document.getOverlay(selectedId);
    }

    @Nullable
    private ImageEditor.TextOverlay displayedOverlay() {
        ImageEditor.TextOverlay overlay = currentOverlay();
        return overlay == null ? null : resolveOverlay(overlay, document.getCrop(), true);
    }

    /**
     * When the page's rotation differs from the document's crop, the label is turned 90° per
     * quarter-turn difference so text follows the rotated preview. With live set, the working copy
     * takes the stored overlay's place.
     */
    @NonNull
    private ImageEditor.TextOverlay resolveOverlay(@NonNull ImageEditor.TextOverlay overlay,
            @NonNull ImageEditor.CropState state, boolean live) {
        ImageEditor.TextOverlay source = overlay;
        if (live && workingOverlay != null && workingOverlay.id == overlay.id) source = workingOverlay;
        int delta = quarterTurnsDelta(state);
        if (delta == 0) return source;
        return withTransform(source, source.positionX, source.positionY, source.size,
                source.rotation + delta * 90f);
    }

    /**
     * Measures a label in target pixels. Text size is the overlay's size times overlayScale, at
     * least 1 px. Width is the widest line and height is the line count times the font's line
     * height. It changes the shared textPaint's size as a side effect.
     */
    @NonNull
    private OverlayGeometry measureLabel(@NonNull ImageEditor.TextOverlay overlay,
            @NonNull ImageEditor.CropState state, @NonNull RectF target, @NonNull Matrix matrix) {
        float textSize = Math.max(1f, overlay.size * overlayScale(state, target));
        textPaint.setTextSize(textSize);
        textPaint.setTypeface(Typeface.DEFAULT);
        Paint.FontMetrics metrics = textPaint.getFontMetrics();
        String[] lines = overlay.text.split("\\n", -1);
        float width = 1f;
        for (String line : lines) width = Math.max(width, textPaint.measureText(line));
        float lineHeight = Math.max(1f, metrics.descent - metrics.ascent);
        float height = Math.max(1f, lines.length * lineHeight);
        float[] center = mapOverlayPoint(new ImageEditor.Point2(overlay.positionX, overlay.positionY),
                state, matrix);
        return new OverlayGeometry(center[0], center[1], width, height, textSize, lineHeight,
                metrics.ascent);
    }

    /**
     * Turns a stored normalized point by the quarter-turn difference between this state and the
     * document's crop, converts it to bitmap pixels for the state's rotation, then maps it through
     * the matrix.
     */
    @NonNull
    private float[] mapOverlayPoint(@NonNull ImageEditor.Point2 point,
            @NonNull ImageEditor.CropState state, @NonNull Matrix matrix) {
        ImageEditor.Point2 normalized = point;
        int delta = quarterTurnsDelta(state);
        for (int i = 0; i < delta; i++) normalized = CropMath2.rotatePoint(normalized);
        float[] values = toPixelPoint(normalized.x, normalized.y, state.rotation);
        matrix.mapPoints(values);
        return values;
    }

    /**
     * Undoes rotateNormalized and scales to bitmap pixels. For one quarter turn, the oriented
     * point (x, y) comes from the source point (y, 1 - x).
     */
    @NonNull
    private float[] toPixelPoint(float x, float y, int rotation) {
        switch (wrapQuarterTurns(rotation)) {
            case 1:
                return new float[]{y * sourceBitmap.getWidth(),
                        (1f - x) * sourceBitmap.getHeight()};
            case 2:
                return new float[]{(1f - x) * sourceBitmap.getWidth(),
                        (1f - y) * sourceBitmap.getHeight()};
            case 3:
                return new float[]{(1f - y) * sourceBitmap.getWidth(),
                        x * sourceBitmap.getHeight()};
            default:
                return new float[]{x * sourceBitmap.getWidth(), y * sourceBitmap.getHeight()};
        }
    }

    /**
     * Turns a normalized source-image point into the oriented image space for the given number of
     * clockwise quarter turns (values wrap modulo 4).
     */
    @NonNull
    private static float[] rotateNormalized(float x, float y, int rotation) {
        switch (wrapQuarterTurns(rotation)) {
            case 1: return new float[]{1f - y, x};
            case 2: return new float[]{1f - x, 1f - y};
            case 3: return new float[]{y, 1f - x};
            default: return new float[]{x, y};
        }
    }

    /**
     * Converts a view point to normalized image coordinates relative to imageRect and the crop
     * bounds. Math.max(1f, ...) avoids dividing by zero when imageRect is empty.
     */
    @NonNull
    private float[] viewToImageCoords(float x, float y, @NonNull ImageEditor.CropState state,
            boolean clamp) {
        ImageEditor.Point2 point = CropMath2.canvasToNormalizedPoint(x, y, imageRect.left,
                imageRect.top, Math.max(1f, imageRect.width()), Math.max(1f, imageRect.height()),
                state.bounds, clamp);
        return new float[]{point.x, point.y};
    }

    @NonNull
    private ImageEditor.Point2 toPhotoPoint(float x, float y, boolean clamp) {
        float[] point = viewToImageCoords(x, y, document.getCrop(), clamp);
        return new ImageEditor.Point2(point[0], point[1]);
    }

    /**
     * Quarter turns from the document's crop rotation to the target's, wrapped to 0..3. For
     * example, a target at 0 and a document at 3 give -3, which wraps to 1.
     */
    private int quarterTurnsDelta(@NonNull ImageEditor.CropState target) {
        return wrapQuarterTurns(target.rotation - document.getCrop().rotation);
    }

    /**
     * Target pixels per unit of the image's shorter side. fitted is target pixels per bitmap
     * pixel, and it is multiplied by the short side in bitmap pixels. For a 3000 px short side at
     * a fit of 0.48, a size of 0.1 becomes 144 px.
     */
    private float overlayScale(@NonNull ImageEditor.CropState state, @NonNull RectF target) {
        float fitted = Math.min(target.width() / Math.max(1f, orientedWidth(state)
                * state.bounds.width()), target.height() / Math.max(1f,
                orientedHeight(state) * state.bounds.height()));
        return Math.min(orientedWidth(state), orientedHeight(state)) * fitted;
    }

    /**
     * While cropping, the page is the viewport's current frame. Otherwise it is the document's
     * crop.
     */
    @NonNull
    private ImageEditor.CropState currentPageState() {
        if (cropState == null) return document.getCrop();
        return new ImageEditor.CropState(CropMath.normalizedFrame(cropState), cropState.rotation,
                cropState.aspect);
    }

    /**
     * Maps 0..1 bounds onto viewRect. With viewRect from 0 to 1080 wide, left 0.1 becomes 108.
     */
    private void mapNormRect(@NonNull ImageEditor.Rect2 source, @NonNull RectF target) {
        target.set(viewRect.left + source.left * viewRect.width(),
                viewRect.top + source.top * viewRect.height(),
                viewRect.left + source.right * viewRect.width(),
                viewRect.top + source.bottom * viewRect.height());
    }

    /**
     * Inverse of mapNormRect for a single point. Points outside viewRect give values outside 0..1.
     */
    @NonNull
    private float[] normalizeViewPoint(float x, float y) {
        return new float[]{(x - viewRect.left) / Math.max(1f, viewRect.width()),
                (y - viewRect.top) / Math.max(1f, viewRect.height())};
    }

    /**
     * Lays out viewRect first so the ratio is current even before any draw. Both sides are at
     * least 1 px; 1080 by 1248 gives about 0.865.
     */
    private float viewAspect() {
        layoutViewRect();
        return Math.max(1f, viewRect.width()) / Math.max(1f, viewRect.height());
    }

    private float sourceAspect() {
        requireSource();
        return (float) sourceBitmap.getWidth() / sourceBitmap.getHeight();
    }

    /**
     * Odd quarter turns swap width and height. A 4000x3000 bitmap turned once is 3000 wide.
     */
    private int orientedWidth(@NonNull ImageEditor.CropState state) {
        int r = wrapQuarterTurns(state.rotation);
        return (r & 1) == 0 ? sourceBitmap.getWidth() : sourceBitmap.getHeight();
    }

    private int orientedHeight(@NonNull ImageEditor.CropState state) {
        int r = wrapQuarterTurns(state.rotation);
        return (r & 1) == 0 ? sourceBitmap.getHeight() : sourceBitmap.getWidth();
    }

    /**
     * Builds new Rect2 instances so a saved state does not share bounds objects with the live
     * viewport.
     */
    @Nullable
    private static CropMath.Viewport copyCrop(@Nullable CropMath.Viewport value) {
        if (value == null) return null;
        return new CropMath.Viewport(new ImageEditor.Rect2(value.imageBounds.left,
                value.imageBounds.top, value.imageBounds.right, value.imageBounds.bottom),
                new ImageEditor.Rect2(value.frameBounds.left, value.frameBounds.top,
                        value.frameBounds.right, value.frameBounds.bottom),
                value.rotation, value.aspect);
    }

    /**
     * Keeps id, text, style and alignment, and replaces the transform. Size is clamped through
     * CropMath2.clampScale, and rotation is wrapped to [0, 360).
     */
    @NonNull
    private static ImageEditor.TextOverlay withTransform(@NonNull ImageEditor.TextOverlay source,
            float x, float y, float size, float rotation) {
        return new ImageEditor.TextOverlay(source.id, source.type, source.text, source.color, x, y,
                CropMath2.clampScale(size), wrapDegrees360(rotation), source.alignment,
                source.style);
    }

    /**
     * Java's % keeps the sign of the dividend, so negatives are moved up by 360. For example, -30
     * becomes 330 and 725 becomes 5.
     */
    private static float wrapDegrees360(float degrees) {
        float value = degrees % 360f;
        return value < 0f ? value + 360f : value;
    }

    /**
     * Brings an angle into [-180, 180] by whole turns. 270 becomes -90.
     */
    private static float normalizeDegrees(float degrees) {
        float value = degrees;
        while (value > 180f) value -= 360f;
        while (value < -180f) value += 360f;
        return value;
    }

    /**
     * Wraps any quarter-turn count into 0..3. -1 becomes 3.
     */
    private static int wrapQuarterTurns(int rotation) {
        int value = rotation % 4;
        return value < 0 ? value + 4 : value;
    }

    /**
     * Angle in degrees of the line from pointer 0 to pointer 1, as given by atan2. The event must
     * hold at least two pointers.
     */
    private static float angleBetweenFingers(@NonNull MotionEvent event) {
        return (float) Math.toDegrees(Math.atan2(event.getY(1) - event.getY(0),
                event.getX(1) - event.getX(0)));
    }

    /**
     * Ends any overlay gesture but keeps selectedId, so the selection outlives the gesture.
     */
    private void clearGesture() {
        selectedOverlay = null;
        workingOverlay = null;
        wasSelected = false;
        overlayMoved = false;
        rotatedOverlay = false;
        multiTouch = false;
        lastAngle = Float.NaN;
    }

    private void dropStaleSelection() {
        if (selectedId >= 0 && document.getOverlay(selectedId) == null) selectedId = -1;
    }

    /**
     * A recycled bitmap counts as missing, so drawing and touch handling stop rather than using
     * it.
     */
    private boolean hasSource() {
        return document != null && sourceBitmap != null && !sourceBitmap.isRecycled();
    }

    private void notifySelectionChanged() {
        if (listener != null) listener.onSelectionChanged(currentOverlay());
    }

    private void notifyHistoryChanged() {
        if (listener != null) listener.onHistoryChanged(document.canUndo(), document.canRedo());
    }

    private void requireDocument() {
        if (document == null) throw new IllegalStateException("Editor document is not set");
    }

    private void requireSource() {
        requireDocument();
        if (sourceBitmap == null || sourceBitmap.isRecycled()) {
            throw new IllegalStateException("Source bitmap is not set");
        }
    }

    /**
     * Handles pinches. In crop mode they zoom the viewport about the fingers' focus. Otherwise
     * they resize the working overlay during an overlay gesture.
     */
    private final class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScaleBegin(@NonNull ScaleGestureDetector detector) {
            // Returning false when neither crop mode nor an overlay gesture is active makes the
            // detector ignore the pinch.
            return cropState != null || workingOverlay != null;
        }

        @Override
        public boolean onScale(@NonNull ScaleGestureDetector detector) {
            if (cropState != null) {
                float[] focus = normalizeViewPoint(detector.getFocusX(), detector.getFocusY());
                cropState = CropMath.zoomAt(cropState, detector.getScaleFactor(), focus[0],
                        focus[1], sourceAspect(), viewAspect());
                invalidate();
                return true;
            }
            if (workingOverlay == null) return false;
            // The clamped size is compared with the old one, so a pinch stopped at a size limit
            // does not mark the overlay as changed or redraw.
            float nextSize = CropMath2.clampScale(workingOverlay.size * detector.getScaleFactor());
            if (Float.compare(nextSize, workingOverlay.size) != 0) {
                workingOverlay = withTransform(workingOverlay, workingOverlay.positionX,
                        workingOverlay.positionY, nextSize, workingOverlay.rotation);
                overlayMoved = true;
                invalidate();
            }
            return true;
        }
    }

    /**
     * Layout of one label in target pixels. The center is the mapped position, width and height
     * are the unrotated text block, and ascent is the font's negative ascent used to place the
     * first baseline.
     */
    private static final class OverlayGeometry {
        final float centerX;
        final float centerY;
        final float width;
        final float height;
        final float textSize;
        final float lineHeight;
        final float ascent;

        OverlayGeometry(float centerX, float centerY, float width, float height, float textSize,
                float lineHeight, float ascent) {
            this.centerX = centerX;
            this.centerY = centerY;
            this.width = width;
            this.height = height;
            this.textSize = textSize;
            this.lineHeight = lineHeight;
            this.ascent = ascent;
        }
    }
}
