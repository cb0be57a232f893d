/*
 * A TextView whose text size is managed by the AutofitHelper from the me.grantland library. Each
 * constructor creates the helper and registers the view as its size listener. Public setters
 * forward limits and precision to the helper. Size and line overrides call TextView first and then
 * pass the value on when the helper exists. Outside the layout editor, a font bundled in the
 * assets is applied unless both config ordinals match the values tested below.
 */
package com.lornevex.android.apps.lifering.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

import com.lornevex.android.apps.lifering.LifeRingApplication;

import me.grantland.widget.AutofitHelper;

/**
 * {@link TextView} that supports automatically resizing
 * text to fit within bounds.
 */
public class AutofitTextView extends TextView implements AutofitHelper.OnTextSizeChangeListener {

	public AutofitTextView(Context context) {
		super(context);
		initAutofit(context, null, 0);
	}

	public AutofitTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initAutofit(context, attrs, 0);
	}

	public AutofitTextView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initAutofit(context, attrs, defStyleAttr);
	}

	private AutofitHelper autofitHelper;

	private void initAutofit(Context context, AttributeSet attrs, int defStyleAttr) {
		AutofitHelper helper = AutofitHelper.create(this, attrs, defStyleAttr);
		helper.addOnTextSizeChangeListener(this);
		autofitHelper = helper;
		if (!isInEditMode()) {
			// The font is skipped only when the board appearance ordinal is 1 and the dialog
			// typeface ordinal is 3; appearance 1 with typeface ordinal 2 still gets it.
			if ((LifeRingApplication.getInstance().getConfig().getBoardAppearance().ordinal() != 1)
					|| (LifeRingApplication.getInstance().getConfig().getDialogTypeface().ordinal() != 3)) {
				setTypeface(Typeface.createFromAsset(getContext().getAssets(), "fonts/BlackOpsOne_Regular.ttf"));
			}
		}
	}


	/**
	 * Registered in initAutofit, but it takes no action on size changes.
	 */
	@Override
	public void onTextSizeChange(float textSize, float oldTextSize) {
	}

	public void setMaxTextSize(int unit, float size) {
		autofitHelper.setMaxTextSize(unit, size);
	}

	public void setMinTextSize(int unit, float size) {
		autofitHelper.setMinTextSize(unit, size);
	}

	public AutofitHelper getAutofitHelper() {
		return autofitHelper;
	}

	public float getMaxTextSize() {
		return autofitHelper.getMaxTextSize();
	}

	public float getMinTextSize() {
		return autofitHelper.getMinTextSize();
	}

	public float getPrecision() {
		return autofitHelper.getPrecision();
	}

	/**
	 * The TextView constructor runs before initAutofit assigns the helper, so calls made from it
	 * arrive here with a null helper and only reach TextView.
	 */
	@Override
	public void setLines(int lines) {
		super.setLines(lines);
		if (autofitHelper != null)
			autofitHelper.setMaxLines(lines);
	}

	@Override
	public void setMaxLines(int maxLines) {
		super.setMaxLines(maxLines);
		if (autofitHelper != null) {
			autofitHelper.setMaxLines(maxLines);
		}
	}

	public void setMaxTextSize(float maxTextSize) {
		autofitHelper.setMaxTextSize(maxTextSize);
	}

	/**
	 * The whole-number size is always treated as sp.
	 */
	public void setMinTextSize(int minTextSize) {
		autofitHelper.setMinTextSize(TypedValue.COMPLEX_UNIT_SP, minTextSize);
	}

	public void setPrecision(float precision) {
		autofitHelper.setPrecision(precision);
	}

	public void setSizeToFit(boolean sizeToFit) {
		autofitHelper.setEnabled(sizeToFit);
	}

	@Override
	public void setTextSize(int unit, float size) {
		super.setTextSize(unit, size);
		if (autofitHelper != null) {
			autofitHelper.setTextSize(unit, size);
		}
	}
}
