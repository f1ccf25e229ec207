/*
 * ImageView that sizes itself from its drawable's aspect ratio. The constructor reads a fit-mode
 * bitmask, an ancestor view id and two ratios from styled attributes into final fields. onMeasure
 * turns the measure specs into content sizes without padding and may cap them at a fraction of a
 * named ancestor's size. It then builds EXACTLY specs from the drawable's intrinsic size for the
 * enabled fit directions; any case it cannot handle falls back to ImageView's own measurement.
 */
package com.mellazo.qsas.s3rawy;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
    private final boolean fitWidth;
    private final boolean fitHeight;
    private final int targetViewId;
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);

        final TypedArray styledAttributes = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);

        // Index 0 is a bitmask: 1 sets only fitWidth, 2 only fitHeight and 3 both. The default 0
        // sets neither, which leaves measuring to ImageView.
        this.fitWidth = (styledAttributes.getInt(0, 0) & 1) == 1;
        this.fitHeight = (styledAttributes.getInt(0, 0) & 2) == 2;
        // -1 when the attribute is absent, which turns off the ancestor cap in onMeasure.
        this.targetViewId = styledAttributes.getResourceId(2, -1);
        // Both ratios default to 1.0, and while both stay at 1.0 the ancestor cap is skipped even
        // when a target id is set.
        this.widthRatio = (double) styledAttributes.getFloat(3, 1.0f);
        this.heightRatio = (double) styledAttributes.getFloat(1, 1.0f);

        styledAttributes.recycle();
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        final int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        final int horizontalPadding = this.getPaddingLeft() + this.getPaddingRight();
        final int verticalPadding = this.getPaddingTop() + this.getPaddingBottom();
        double availableWidth = MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding;
        double availableHeight = MeasureSpec.getSize(heightMeasureSpec) - verticalPadding;
        if (this.targetViewId != -1 && (this.widthRatio != 1.0 || this.heightRatio != 1.0)) {
            // Limit the available size to a fraction of the matching ancestor's size.
            for (ViewParent viewParent = this.getParent(); viewParent != null; viewParent = viewParent.getParent()) {
                final View view = (View) viewParent;
                // The search ends at the nearest ancestor with this id. If that ancestor's layout
                // params are null, the search ends without any cap.
                if (view.getId() == this.targetViewId) {
                    final ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
                    if (layoutParams != null) {
                        double parentWidth;
                        // A fixed positive layout width is used directly. MATCH_PARENT and
                        // WRAP_CONTENT are negative, so the ancestor's last measured width is used
                        // instead, which is 0 before it has been measured.
                        if (layoutParams.width > 0) {
                            parentWidth = layoutParams.width;
                        }
                        else {
                            parentWidth = view.getMeasuredWidth();
                        }
                        // Example: an ancestor width of 1000, a ratio of 0.5 and 20 px of padding
                        // give a maxWidth of 480.
                        final double maxWidth = parentWidth * this.widthRatio - horizontalPadding;
                        double parentHeight = 0.0;
                        if (layoutParams.height > 0) {
                            parentHeight = layoutParams.height;
                        }
                        else {
                            parentHeight = view.getMeasuredHeight();
                        }
                        final double maxHeight = parentHeight * this.heightRatio - verticalPadding;
                        // The cap only shrinks the size: a cap of zero or less, as from an
                        // unmeasured ancestor, or one above the spec size leaves the size
                        // unchanged.
                        if (maxWidth > 0.0 && availableWidth > maxWidth) {
                            availableWidth = maxWidth;
                        }
                        if (maxHeight > 0.0 && availableHeight > maxHeight) {
                            availableHeight = maxHeight;
                        }
                        break;
                    }
                    break;
                }
            }
        }
        final Drawable drawable = this.getDrawable();
        if (drawable != null) {
            if (this.fitWidth && this.fitHeight) {
                final double intrinsicWidth = drawable.getIntrinsicWidth();
                final double intrinsicHeight = drawable.getIntrinsicHeight();
                // Drawables without an intrinsic size report -1, so they fall back to the default
                // measurement.
                if (intrinsicWidth > 0.0 && intrinsicHeight > 0.0) {
                    final double drawableWidth = intrinsicWidth;
                    final double widthScale = availableWidth / drawableWidth;
                    final double drawableHeight = intrinsicHeight;
                    final double heightScale = availableHeight / drawableHeight;
                    final double absWidthScale = Math.abs(widthScale);
                    final double absHeightScale = Math.abs(heightScale);
                    // Both sides use the smaller scale so the image fits both limits. Example: a
                    // 200x100 drawable in 300x300 gives scales of 1.5 and 3.0, so the result is
                    // 300x150.
                    final double scaledWidth = drawableWidth * Math.min(absWidthScale, absHeightScale);
                    final double scaledHeight = drawableHeight * Math.min(absWidthScale, absHeightScale);
                    // 1073741824 is MeasureSpec.EXACTLY, and adding 0.5 before the int cast rounds
                    // to the nearest pixel.
                    super.onMeasure(MeasureSpec.makeMeasureSpec((int)(scaledWidth + 0.5) + horizontalPadding, 1073741824), MeasureSpec.makeMeasureSpec((int)(scaledHeight + 0.5) + verticalPadding, 1073741824));
                }
                else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
            else if (this.fitWidth) {
                final double intrinsicWidth2 = drawable.getIntrinsicWidth();
                if (intrinsicWidth2 > 0.0) {
                    // The width spec is passed through and the height follows the ratio. Example:
                    // an available width of 400 and a 200x100 drawable give an exact height of 200
                    // plus vertical padding.
                    super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int)(availableWidth * drawable.getIntrinsicHeight() / intrinsicWidth2 + 0.5) + verticalPadding, 1073741824));
                }
                else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
            else if (this.fitHeight) {
                final double intrinsicHeight2 = drawable.getIntrinsicHeight();
                if (intrinsicHeight2 > 0.0) {
                    // Mirrors the width case: an available height of 300 and a 200x100 drawable
                    // give an exact width of 600 plus horizontal padding.
                    super.onMeasure(MeasureSpec.makeMeasureSpec((int)(availableHeight * drawable.getIntrinsicWidth() / intrinsicHeight2 + 0.5) + horizontalPadding, 1073741824), heightMeasureSpec);
                }
                else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
            else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        }
        else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
