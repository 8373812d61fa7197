/*
 * Sizes an ImageView to its drawable's intrinsic aspect ratio during measurement. Attributes read
 * once in the constructor choose whether width, height or both drive the scale. They may also name
 * an ancestor whose size, times a ratio, caps the space. onMeasure takes the content space from
 * the specs minus padding and applies any cap. It then hands EXACTLY specs for the scaled sides to
 * ImageView, or passes the incoming specs through unchanged.
 */
package com.mivorio.dev821064.app954568;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * An extension of ImageView that can scale itself to preserve the aspect ratio
 * of its associated Drawable. The available size can additionally be limited
 * by a scaled size of an ancestor view with a given id.
 */
public class AspectRatioImageView extends ImageView {
	/**
	 * Bit 0x01 of the first styled attribute sets useWidth and bit 0x02 sets useHeight, so a value
	 * of 3 enables both.
	 */
	private final boolean useWidth;
	private final boolean useHeight;
	private final double widthRatio;
	private final double heightRatio;
	/**
	 * -1 means no ancestor cap; when both ratios stay at their default of 1.0 the ancestor lookup
	 * is skipped even if an id is set.
	 */
	private final int targetViewId;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		useWidth = (a.getInt(0, 0) & 0x01) == 0x01;
		useHeight = (a.getInt(0, 0) & 0x02) == 0x02;
		targetViewId = a.getResourceId(2, -1);
		widthRatio = a.getFloat(3, 1.0f);
		heightRatio = a.getFloat(1, 1.0f);
		// The TypedArray must be recycled only after every value above has been read.
		a.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		double parentWidth;
		double parentHeight;

		int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);

               int widthSpecSize =  MeasureSpec.getSize(widthMeasureSpec);
               int heightSpecSize =  MeasureSpec.getSize(heightMeasureSpec);

		int paddingLeftAndRight = this.getPaddingLeft() + this.getPaddingRight();
		int paddingTopAndBottom = this.getPaddingTop() + this.getPaddingBottom();

		parentWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingLeftAndRight;
		parentHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingTopAndBottom;

		double maxWidth;
		double maxHeight;

		if (targetViewId != -1 && (widthRatio != 1.0 || heightRatio != 1.0))
		{
			// Walks up through View ancestors only and stops at the first parent that is not a
			// View; if no ancestor has the id, no cap applies.
			View parent = null;
			for (parent = this.getParent() instanceof View ? (View)this.getParent() : null; parent != null;
					parent = parent.getParent() instanceof View ? (View)parent.getParent() : null)
			{
				if (parent.getId() == targetViewId)
				{
					ViewGroup.LayoutParams params = parent.getLayoutParams();
					if (params != null)
					{
						// A positive layout size is preferred over the measured one. Example:
						// width 1000, widthRatio 0.5 and 20 px of padding give maxWidth 480, so a
						// spec of 700 (680 after padding) is cut to 480.
						int w = params.width > 0 ? params.width : parent.getMeasuredWidth();
						int h = params.height > 0 ? params.height : parent.getMeasuredHeight();
						maxWidth = w * widthRatio - paddingLeftAndRight;
						maxHeight = h * heightRatio - paddingTopAndBottom;

						if (maxWidth > 0 && parentWidth > maxWidth)
							parentWidth = maxWidth;
						if (maxHeight > 0 && parentHeight > maxHeight)
							parentHeight = maxHeight;
					}
					break;
				}
			}
		}

		Drawable mDrawable = this.getDrawable();
		if (mDrawable != null) {
			int intrinsicWidth = mDrawable.getIntrinsicWidth();
			int intrinsicHeight = mDrawable.getIntrinsicHeight();
			if (this.useWidth && this.useHeight) {
				if (intrinsicWidth > 0 && intrinsicHeight > 0) {
					double widthScale = Math.abs((parentWidth) / (double) intrinsicWidth);
					double heightScale = Math.abs((parentHeight) / (double) intrinsicHeight);
					// The smaller scale keeps the whole drawable inside both limits: 200x100 in
					// 300x300 gives scales 1.5 and 3, so s is 1.5 and the size is 300x150 plus
					// padding.
					double s = Math.min(widthScale, heightScale);
					int w = (int) (intrinsicWidth * s + 0.5);
					int h = (int) (intrinsicHeight * s + 0.5);
					super.onMeasure(
						MeasureSpec.makeMeasureSpec((int)(w + paddingLeftAndRight), MeasureSpec.EXACTLY),
						MeasureSpec.makeMeasureSpec((int)(h + paddingTopAndBottom), MeasureSpec.EXACTLY));
				} else
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			} else if (this.useWidth) {
				// scale the height to the available width
				if (intrinsicWidth > 0) {
					// Only the height is forced and the width spec passes through unchanged;
					// 200x100 at width 300 gives 0.5 + 150, truncated to 150.
					int h = (int) (0.5 + parentWidth * intrinsicHeight / (double) intrinsicWidth);
					super.onMeasure(
						widthMeasureSpec,
						MeasureSpec.makeMeasureSpec((int)(h + paddingTopAndBottom), MeasureSpec.EXACTLY));
				} else
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			} else if (this.useHeight) {
				// scale the width to the available height
				if (intrinsicHeight > 0) {
					int w = (int) (0.5 + parentHeight * intrinsicWidth / (double) intrinsicHeight);
					super.onMeasure(
						MeasureSpec.makeMeasureSpec((int)(w + paddingLeftAndRight), MeasureSpec.EXACTLY),
						heightMeasureSpec);
				} else
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			} else {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}

		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
