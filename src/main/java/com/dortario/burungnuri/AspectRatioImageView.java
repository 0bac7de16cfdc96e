/*
 * Image view that sizes itself from its drawable's aspect ratio. The constructor reads from XML
 * attributes which dimensions to adjust, an optional ancestor id and two ratio factors. onMeasure
 * starts from the available size minus padding and may cap it at a fraction of that ancestor's
 * size. It then derives the adjusted dimension or dimensions from the drawable's intrinsic size
 * and hands EXACTLY specs to ImageView's own measurement.
 */
package com.dortario.burungnuri;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

	private final boolean adjustWidth;
	private final boolean adjustHeight;
	private final double widthRatio;
	private final double heightRatio;
	private final int parentId;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		// aspectAdjust is a bit mask: bit 1 adjusts width, bit 2 adjusts height, and 3 adjusts
		// both.
		this.adjustWidth = (attributes.getInt(R.styleable.AspectRatioImageView_aspectAdjust, 0) & 0x01) == 1;
		this.adjustHeight = (attributes.getInt(R.styleable.AspectRatioImageView_aspectAdjust, 0) & 0x02) == 2;
		// -1 means no ancestor is used. Both ratios default to 1.0, and when both are 1.0
		// onMeasure ignores the ancestor entirely.
		this.parentId = attributes.getResourceId(R.styleable.AspectRatioImageView_aspectAncestor, -1);
		this.widthRatio = attributes.getFloat(R.styleable.AspectRatioImageView_aspectXRatio, 1.0f);
		this.heightRatio = attributes.getFloat(R.styleable.AspectRatioImageView_aspectYRatio, 1.0f);
		attributes.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int oldWidthMode = MeasureSpec.getMode(widthMeasureSpec);
		int oldHeightMode = MeasureSpec.getMode(heightMeasureSpec);
		int oldWidth = MeasureSpec.getSize(widthMeasureSpec);
		int oldHeightMax = MeasureSpec.getSize(heightMeasureSpec);
		int wPadding = this.getPaddingLeft() + this.getPaddingRight();
		int hPadding = this.getPaddingTop() + this.getPaddingBottom();
		// The available size excludes padding, and padding is added back onto every computed size
		// before an EXACTLY spec is built.
		double newWidth = MeasureSpec.getSize(widthMeasureSpec) - wPadding;
		double newHeight = MeasureSpec.getSize(heightMeasureSpec) - hPadding;

		// if we have a parent view specified and ratio adjustment is not 1:1
		if (this.parentId != -1 && (this.widthRatio != 1 || this.heightRatio != 1)) {
			// Walks up the parent chain to the first ancestor whose id equals parentId; if none
			// matches, no cap is applied.
			View p = (View) this.getParent();
			while (p != null) {
				if (p.getId() == this.parentId) {
					ViewGroup.LayoutParams lp = p.getLayoutParams();
					if (lp != null) {
						// A positive layout width is a fixed pixel size. Otherwise (MATCH_PARENT
						// or WRAP_CONTENT, both negative) the ancestor's last measured width is
						// used. Example: ancestor width 400, widthRatio 0.5 and padding 10 give a
						// cap of 190.
						double parentWidth = lp.width > 0 ? lp.width * widthRatio
								- wPadding : p.getMeasuredWidth() * widthRatio - wPadding;
						double parentHeight = lp.height > 0 ? lp.height * heightRatio
								- hPadding : p.getMeasuredHeight() * heightRatio - hPadding;

						// The cap can only shrink the available size. It is skipped when not
						// positive, for example while the ancestor still has a measured size of 0.
						if (parentHeight > 0 && newHeight > parentHeight) {
							newHeight = parentHeight;
						}
						if (parentWidth > 0 && newWidth > parentWidth) {
							newWidth = parentWidth;
						}
					}
					// The search stops at the first matching ancestor even when it has no layout
					// params.
					break;
				}
				p = (View) p.getParent();
			}
		}

		Drawable d = this.getDrawable();

		if (d != null) {
			if (this.adjustWidth && this.adjustHeight) {
				// both adjusted
				double iw = d.getIntrinsicWidth();
				// Drawables without an intrinsic size report -1, so they fall back to the default
				// measurement below.
				double ih = d.getIntrinsicHeight();
				if (iw > 0 && ih > 0) {
					double scaleX = Math.abs(newWidth / iw);
					double scaleY = Math.abs(newHeight / ih);
					// The smaller scale keeps the image inside both limits. Example: a 200x100
					// drawable in 300x300 gives scaleX 1.5, scaleY 3 and scale 1.5, so 300x150
					// plus padding. Adding 0.5 before the int cast rounds to the nearest pixel.
					double scale = Math.min(scaleX, scaleY);
					int width = (int) (iw * scale + 0.5) + wPadding;
					int height = (int) (ih * scale + 0.5) + hPadding;
					super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (this.adjustWidth) {
				// width adjusted
				double iw = d.getIntrinsicWidth();
				double ih = d.getIntrinsicHeight();
				if (iw > 0) {
					// Height follows the available width: 300 wide for a 200x100 drawable gives
					// 150 plus vertical padding. The width spec passes through unchanged, so an
					// ancestor cap on newWidth only changes this derived height.
					int height = (int) (newWidth * ih / iw + 0.5) + hPadding;
					super.onMeasure(widthMeasureSpec,
							MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (this.adjustHeight) {
				// height adjusted
				double iw = d.getIntrinsicWidth();
				double ih = d.getIntrinsicHeight();
				if (ih > 0) {
					// Mirror of the width case: 150 tall for a 200x100 drawable gives 300 plus
					// horizontal padding.
					int width = (int) (iw * newHeight / ih + 0.5) + wPadding;
					super.onMeasure(
							MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
							heightMeasureSpec);
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else {
				// do nothing
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
