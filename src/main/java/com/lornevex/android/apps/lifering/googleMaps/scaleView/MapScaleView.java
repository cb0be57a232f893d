package com.lornevex.android.apps.lifering.googleMaps.scaleView;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.CameraPosition;

/**
 * A 'scale bar' like the one to be found on printed maps
 * or in tools like GIS.  Its width corresponds to the
 * length of a well chosen rounded value, e.g. '100 km'.
 */
public class MapScaleView extends View
{
	// Class Fields
	private final ScaleCalculator calculator = new ScaleCalculator();
	/**
	 * Read once here, so the size, color and stroke of the bar are fixed for the life of the view.
	 */
	private final ScaleStyle style;

	private final float strokeWidth;
	private final Paint paint;
	private final float textHeight;
	private final float lineY;
	private ScaleInfo scale;

	public MapScaleView(final Context context) {
		this(context, null /*attributeSet*/);
	}

	public MapScaleView(final Context context, final AttributeSet attributeSet) {
		this(context, attributeSet, 0 /*style*/);
	}

	/**
	 * Maintain this scale bar in terms of pixels of the screen
	 * intended, with a target segment length
	 *
	 * @param context
	 * @param attributeSet	attribute settings
	 * @param defStyle		default style
	 */
	public MapScaleView(final Context context, final AttributeSet attributeSet, final int defStyle) {
		super(context, attributeSet, defStyle);

		// Context Based Class Fields
		style = new ScaleStyle(context, attributeSet);

		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setTextSize(style.textSize);
		paint.setStrokeWidth(style.strokeWidth);
		paint.setColor(style.color);

    	/*
    	 * Given the screen and text height, compute some useful constants
    	 */
		strokeWidth = style.strokeWidth;
		// The bounds of "A" give a cap height without descenders. It is used as the text baseline,
		// so the label's top sits near y = 0.
		final Rect bounds = new Rect();
		final String sampleString = "A";
		paint.getTextBounds(sampleString, 0, sampleString.length(), bounds);
		textHeight = bounds.height();

		//  Y offset of the horizontal line: 1.5 times the text height
		lineY = textHeight + textHeight / 2f;
	}

	/**
	 * Compute the Height, in Pixels, to draw this widget
	 * @return height in pixels
	 */
	private int computeHeight() 
	{
		// For example, 24 px text and a 3 px stroke give 24 × 1.5 + 3 = 39 px, enough for the
		// label, the gap and the line.
		return (int) (paint.getTextSize() * 1.5 + paint.getStrokeWidth());
	}	
	
	/**
	 * Measure a dimension (in pixels) that is constrained by the measure spec
	 *
	 * @param preferred
	 * @param measureSpec
	 * @return
	 */
	private int measureSize(final int preferred, final int measureSpec) {
		final int mode = MeasureSpec.getMode(measureSpec);
		final int measuredSize = MeasureSpec.getSize(measureSpec);

		// Follows the parent's constraint. The preferred size applies only when the parent leaves
		// the size unspecified.
		switch (mode) {
			case MeasureSpec.EXACTLY:
				// Fixed size given by the parent
				return measuredSize;
			case MeasureSpec.AT_MOST:
				// Measured size is the maximum possible size
				return Math.min(preferred, measuredSize);
			default:
				// Otherwise it can become whatever we prefer.
				return preferred;
		}
	}

	/**
	 * Draw the scale text, a horizontal line below it and a vertical tick
	 * at the right end of the line.
	 *
	 * @param canvas
	 * @param paint
	 */
	private void drawScale(final Canvas canvas, final Paint paint) {
		// A local copy keeps the null check and both uses on the same object. The value is null
		// until the first update, so nothing is drawn before then.
		final ScaleInfo scale = this.scale;
		if (scale == null) {
			return;
		}

		final float length = scale.getLength();

		// Pulls the tick in by half the stroke so its outer edge lines up with the end of the
		// line.
		final float widthCorrection = strokeWidth / 2f;

		canvas.drawText(scale.getLabel(), 0f, textHeight, paint);
		canvas.drawLine(0f, lineY, length, lineY, paint);
		// The tick rises from the line up to the text baseline.
		canvas.drawLine(length - widthCorrection, lineY, length - widthCorrection, textHeight, paint);
	}

	/**
	 * Get Maximum Segment Length; used by Scale Widget
	 *
	 * @return
	 */
	private int getDistance() {
		return style.maxLength;
	}

	/**
	 * Update the scale size and the amount described in the scale.
	 * Scale size is equivalent to some fixed screen based value, where the label reflects some real
	 * world linear displacement.
	 *
	 * @param projection
	 * @param cameraPosition
	 */
	public void update(final Projection projection, final CameraPosition cameraPosition) {
		updateScale(projection, cameraPosition, false /*force*/);
	}

	/**
	 * Update the Scale Size; force recomputes it even if the zoom did not change.
	 *
	 * @param projection
	 * @param cameraPosition
	 * @param force
	 */
	public void updateScale(final Projection projection, final CameraPosition cameraPosition, final boolean force) {
		// The calculator may hand back its cached scale unchanged, but the view is redrawn anyway.
		scale = calculator.computeScale(projection, cameraPosition, force);
		invalidate();
	}

	/**
	 * Draw Scale
	 *
	 * @param canvas	Canvas to draw on
	 */
	@Override
	public void onDraw(final Canvas canvas) {
		// Save and restore keep any canvas state changes from leaking past this view.
		canvas.save();
		drawScale(canvas, paint);
		canvas.restore();
	}

	/**
	 * Measure View
	 *
	 * @param widthMeasureSpec		- a measure specification packed into an int
	 * @param heightMeasureSpec		- a second measure specification
	 */
	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
		// The width limit comes from measurement, so scales computed before the first measure pass
		// see a limit of 0.
		final int width = measureSize(getDistance(), widthMeasureSpec);
		final int height = measureSize(computeHeight(), heightMeasureSpec);
		
		// The calculator picks the largest distance whose bar fits within this width.
		calculator.setDistance(width);

		setMeasuredDimension(width, height);
	}

}
