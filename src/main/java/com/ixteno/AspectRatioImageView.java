/*
 * Sizes an ImageView so that it keeps its drawable's proportions inside the space it is offered.
 * The constructor reads a fit bit mask, an optional ancestor id, and width and height ratios from
 * XML attributes into final fields. onMeasure first shrinks the available width and height to a
 * fraction of that ancestor's size. It then derives the free dimension from the drawable's
 * intrinsic size and passes exact measure specs to ImageView. With no drawable, or with an
 * intrinsic size that is not positive, measurement falls back to ImageView's own.
 */
package com.ixteno;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
    /**
     * Taken from bits 0x02 and 0x01 of the fit attribute. With one flag set, the other axis is
     * computed from the image ratio; with both set, the image is scaled to fit inside both limits.
     */
    private final boolean fitHeight;
    private final boolean fitWidth;
    /**
     * Id of an ancestor whose size caps this view; it is View.NO_ID when the attribute is absent.
     */
    private final int parentViewId;
    /**
     * Fractions of that ancestor's size that the view may use. Both default to 1, and when both
     * are 1 the ancestor lookup is skipped.
     */
    private final double heightRatio;
    private final double widthRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);

        // Example: fit = 3 sets both flags and fit = 1 sets only fitWidth; a missing attribute
        // reads as 0 and sets neither.
        fitWidth = (a.getInt(R.styleable.AspectRatioImageView_fit, 0) & 0x01) == 0x01;
        fitHeight = (a.getInt(R.styleable.AspectRatioImageView_fit, 0) & 0x02) == 0x02;
        parentViewId = a.getResourceId(R.styleable.AspectRatioImageView_parentViewId, View.NO_ID);
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);

        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Measure size.

        int widthSize;
        int heightSize;

        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        widthSize = MeasureSpec.getSize(widthMeasureSpec);
        heightSize = MeasureSpec.getSize(heightMeasureSpec);

        int paddingV = getPaddingTop() + getPaddingBottom();
        int paddingH = getPaddingLeft() + getPaddingRight();

        // Space left for the image after padding, in pixels; the ancestor step below can only
        // lower these values.
        double widthLimit = MeasureSpec.getSize(widthMeasureSpec) - paddingH;
        double heightLimit = MeasureSpec.getSize(heightMeasureSpec) - paddingV;

        if (parentViewId != View.NO_ID && (widthRatio != 1 || heightRatio != 1)) {
            View ancestor = (View) getParent();
            while (ancestor != null) {
                if (ancestor.getId() == parentViewId) {
                    ViewGroup.LayoutParams params = ancestor.getLayoutParams();
                    if (params != null) {
                        // A fixed layout width is preferred; for non-positive values such as
                        // match_parent or wrap_content, the ancestor's last measured width is
                        // used.
                        double parentWidth = params.width > 0
                                ? params.width
                                : ancestor.getMeasuredWidth();
                        // Example: an ancestor 1000 px wide with widthRatio 0.5 and paddingH 20
                        // gives 480.
                        double widthLimitTmp = parentWidth * widthRatio - paddingH;

                        double heightLimitTmp;
                        if (params.height > 0) {
                            double parentHeight = params.height;
                            heightLimitTmp = parentHeight * heightRatio - paddingV;
                        } else {
                            double parentHeight = ancestor.getMeasuredHeight();
                            heightLimitTmp = parentHeight * heightRatio - paddingV;
                        }

                        // A non-positive result, as when the ancestor's measured size is still 0,
                        // is ignored, and a limit is replaced only by a smaller value.
                        if (widthLimitTmp > 0 && widthLimit > widthLimitTmp)
                            widthLimit = widthLimitTmp;
                        if (heightLimitTmp > 0 && heightLimit > heightLimitTmp)
                            heightLimit = heightLimitTmp;
                    }
                    // Only the nearest ancestor with the id is used, even when it has no layout
                    // params.
                    break;
                }
                // The climb stops at the first parent that is not a View, which is the top of the
                // view hierarchy.
                ancestor = ancestor.getParent() instanceof View ? (View) ancestor.getParent() : null;
            }
        }

        Drawable d = getDrawable();
        if (d == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }

        // Reached when at most one fit flag is set.
        if (!fitWidth || !fitHeight) {
            if (fitWidth) {
                double intrinsicWidth = d.getIntrinsicWidth();
                if (intrinsicWidth > 0) {
                    double intrinsicHeight = d.getIntrinsicHeight();
                    // Example: a 200x100 drawable with widthLimit 480 gives 240 plus the vertical
                    // padding; adding 0.5 before the int cast rounds to the nearest pixel.
                    int height = (int) (intrinsicHeight * widthLimit / intrinsicWidth + 0.5) + paddingV;
                    // A width capped by the ancestor is kept, so the view holds the image's ratio.
                    super.onMeasure(
                            widthLimit < MeasureSpec.getSize(widthMeasureSpec) - paddingH
                                    ? MeasureSpec.makeMeasureSpec((int) (widthLimit + 0.5) + paddingH, MeasureSpec.EXACTLY)
                                    : widthMeasureSpec,
                            MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
                }
                else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
            else if (fitHeight) {
                double intrinsicHeight = d.getIntrinsicHeight();
                if (intrinsicHeight > 0) {
                    double intrinsicWidth = d.getIntrinsicWidth();
                    // Width follows the height limit in the same way, and the incoming height spec
                    // is passed on unchanged.
                    int width = (int) (intrinsicWidth * heightLimit / intrinsicHeight + 0.5) + paddingH;
                    super.onMeasure(
                            MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                            heightMeasureSpec);
                }
                else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
            else {
                // With neither flag set, ImageView measures normally and the ancestor limits have
                // no effect.
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
            return;
        }

        double intrinsicWidth = d.getIntrinsicWidth();
        double intrinsicHeight = d.getIntrinsicHeight();

        // Drawables without an intrinsic size report -1, so these fall back to ImageView's
        // measurement.
        if (!(intrinsicWidth > 0) || !(intrinsicHeight > 0)) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }

        // The smaller scale keeps the image inside both limits. For example, limits of 480x300 and
        // a 200x100 drawable give min(2.4, 3.0) = 2.4, so 480x240 before padding. abs keeps the
        // scale positive when padding exceeds a spec size and a limit goes negative.
        double scale = Math.min(Math.abs(widthLimit / intrinsicWidth), Math.abs(heightLimit / intrinsicHeight));
        int width = (int) (intrinsicWidth * scale + 0.5) + paddingH;
        int height = (int) (intrinsicHeight * scale + 0.5) + paddingV;

        super.onMeasure(
                MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }
}
