/*
 * Sizes an ImageView so its drawable keeps its intrinsic aspect ratio, scaling to the available
 * width, the available height or both as chosen by a fitTo attribute. The constructor reads the
 * fit flags, an optional ancestor view id and two ratios from styled attributes once. onMeasure
 * first shrinks the available content size to a fraction of that ancestor's size, then turns the
 * fitted dimension into an EXACTLY measure spec for the other. With no drawable, no fit flag or no
 * usable intrinsic size it falls back to plain ImageView measurement.
 */
package com.dev.app.abdelbasset.hamouda;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
	private final boolean fitToHeight;
	private final boolean fitToWidth;
	private final double heightRatio;
	private final int ratioViewId;
	private final double widthRatio;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int style) {
		super(context, attrs, style);
		TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, style, 0);
		int fitTo = attributes.getInt(R.styleable.AspectRatioImageView_fitTo, 0);
		// fitTo is read as a bit mask: 1 fits width, 2 fits height, 3 fits both, and 0 leaves
		// default measuring.
		this.fitToWidth = (fitTo & 1) == 1;
		this.fitToHeight = (fitTo & 2) == 2;
		// View.NO_ID means no ancestor limit is applied.
		this.ratioViewId = attributes.getResourceId(R.styleable.AspectRatioImageView_ratioViewId, View.NO_ID);
		this.widthRatio = attributes.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
		this.heightRatio = attributes.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
		attributes.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int paddingWidth = getPaddingLeft() + getPaddingRight();
		int paddingHeight = getPaddingTop() + getPaddingBottom();
		double w = MeasureSpec.getSize(widthMeasureSpec) - paddingWidth;
		double h = MeasureSpec.getSize(heightMeasureSpec) - paddingHeight;
		// The ancestor search runs only when an id is set and at least one ratio differs from 1.0,
		// so both ratios at 1.0 disable the cap even with an id.
		if (!(this.ratioViewId == View.NO_ID || (this.widthRatio == 1.0d && this.heightRatio == 1.0d))) {
			// Walk up the ancestors until the view whose size limits this one is found
			ViewParent parent = getParent();
			View ratioView = parent instanceof View ? (View) parent : null;
			while (ratioView != null) {
				if (ratioView.getId() == this.ratioViewId) {
					ViewGroup.LayoutParams layoutParams = ratioView.getLayoutParams();
					if (layoutParams != null) {
						// A fixed layout size wins over the measured size; e.g. layout width 400,
						// widthRatio 0.5, horizontal padding 20 gives a limit of 180.
						double limitWidth = (layoutParams.width > 0 ? layoutParams.width : ratioView.getMeasuredWidth()) * this.widthRatio - paddingWidth;
						double limitHeight = (layoutParams.height > 0 ? layoutParams.height * this.heightRatio : ratioView.getMeasuredHeight() * this.heightRatio) - paddingHeight;
						// Limits can only shrink the available size, and a limit of 0 or less is
						// ignored.
						if (limitWidth > 0.0d && w > limitWidth) {
							w = limitWidth;
						}
						if (limitHeight > 0.0d && h > limitHeight) {
							h = limitHeight;
						}
					}
					// The search stops at the first ancestor with the id, even when it has no
					// layout params.
					break;
				} else {
					parent = ratioView.getParent();
					ratioView = parent instanceof View ? (View) parent : null;
				}
			}
		}
		Drawable drawable = getDrawable();
		if (drawable != null) {
			double scaleX;
			if (this.fitToWidth && this.fitToHeight) {
				double imageWidth = drawable.getIntrinsicWidth();
				double imageHeight = drawable.getIntrinsicHeight();
				// Both sides scale by the smaller factor so the image fits inside both; e.g.
				// 300x300 available and a 200x100 image give factors 1.5 and 3, so 300x150 plus
				// padding.
				if (imageWidth > 0.0d && imageHeight > 0.0d) {
					scaleX = w / imageWidth;
					double scaleY = h / imageHeight;
					double absScaleX = Math.abs(scaleX);
					double newWidth = imageWidth * Math.min(absScaleX, Math.abs(scaleY));
					// Padding is added back after scaling the content size, and 0.5 rounds to nearest.
					super.onMeasure(MeasureSpec.makeMeasureSpec(((int) (0.5d + newWidth)) + paddingWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(((int) (imageHeight * Math.min(absScaleX, Math.abs(scaleY)) + 0.5d)) + paddingHeight, MeasureSpec.EXACTLY));
					return;
				}
				// Drawables with no intrinsic size, such as those reporting -1, keep default
				// measuring.
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				return;
			} else if (this.fitToWidth) {
				double imageWidth = drawable.getIntrinsicWidth();
				if (imageWidth > 0.0d) {
					// The width spec is kept and the height follows it; e.g. w 300 with a 200x100
					// image gives 150 plus vertical padding.
					super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int) (0.5d + ((drawable.getIntrinsicHeight() * w) / imageWidth)) + paddingHeight, MeasureSpec.EXACTLY));
					return;
				}
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				return;
			} else if (this.fitToHeight) {
				double imageHeight = drawable.getIntrinsicHeight();
				if (imageHeight > 0.0d) {
					// The height spec is kept and the width follows it; e.g. h 100 with a 200x100
					// image gives 200 plus horizontal padding.
					super.onMeasure(MeasureSpec.makeMeasureSpec((int) (0.5d + ((drawable.getIntrinsicWidth() * h) / imageHeight)) + paddingWidth, MeasureSpec.EXACTLY), heightMeasureSpec);
					return;
				}
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				return;
			}
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
