/*
 * Sizes an image view from its drawable's aspect ratio while it is measured. The constructor reads
 * attributes once: whether width, height or both follow the drawable, and which ancestor, if any,
 * caps the space. That cap is the ancestor's size scaled by the width and height ratios. onMeasure
 * first shrinks the available size to the cap, then builds exact measure specs from the drawable's
 * intrinsic size and passes them to ImageView's own measurement. With no drawable, no flags or no
 * usable intrinsic size, it measures just as ImageView does.
 */
package com.mivorio.dev936288.app1073611;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView
{
    private final boolean useWidthRatio;
    private final boolean useHeightRatio;
    /**
     * Resource id of the ancestor that caps the size, looked up by id on each measure pass rather
     * than held as a view reference.
     */
    private final int ratioParentId;
    /**
     * Fractions of the ancestor's size allowed for this view. Both default to 1.0, and when both
     * are 1.0 onMeasure skips the ancestor search entirely.
     */
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context aContext, AttributeSet anAttrs)
    {
        this(aContext, anAttrs, 0);
    }

    public AspectRatioImageView(Context aContext, AttributeSet anAttrs, int aDefStyle)
    {
        super(aContext, anAttrs, aDefStyle);

        // Passing aDefStyle lets a theme style supply defaults. The array is recycled only after
        // all five values are read, because it must not be used after recycle.
        TypedArray a = aContext.obtainStyledAttributes(anAttrs, R.styleable.AspectRatioImageView, aDefStyle, 0);
        // The flags: bit 1 = use width ratio, bit 2 = use height ratio
        useWidthRatio = (a.getInt(R.styleable.AspectRatioImageView_aspectFlags, 0) & 1) == 1;
        useHeightRatio = (a.getInt(R.styleable.AspectRatioImageView_aspectFlags, 0) & 2) == 2;
        // An ancestor id of -1 means no ancestor cap.
        ratioParentId = a.getResourceId(R.styleable.AspectRatioImageView_ratioParent, -1);
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
        a.recycle();
    }

    @Override
    protected void onMeasure(int aWidthMeasureSpec, int aHeightMeasureSpec)
    {
        final int lWidthSpecMode = MeasureSpec.getMode(aWidthMeasureSpec);
        final int lHeightSpecMode = MeasureSpec.getMode(aHeightMeasureSpec);
        final int lWidthSpecSize = MeasureSpec.getSize(aWidthMeasureSpec);
        final int lHeightSpecSize = MeasureSpec.getSize(aHeightMeasureSpec);

        final int lHorizontalPadding = getPaddingLeft() + getPaddingRight();
        final int lVerticalPadding = getPaddingTop() + getPaddingBottom();

        // Available space excludes padding. Padding is added back to every size built below, so
        // the drawable scales inside the padded box.
        double lAvailWidth = MeasureSpec.getSize(aWidthMeasureSpec) - lHorizontalPadding;
        double lAvailHeight = MeasureSpec.getSize(aHeightMeasureSpec) - lVerticalPadding;

        // If a ratio paren is specified. try to restrict size to it's size
        if ((ratioParentId != -1) && ((widthRatio != 1.0) || (heightRatio != 1.0))) {
            // Try to find ratio parent
            View lParent = getParent() instanceof View ? (View) getParent() : null;
            // Walks up the ancestors and stops at the first one whose id matches. If none matches,
            // the available size is left unchanged: the root's parent is not a View.
            while (lParent != null) {
                if (lParent.getId() == ratioParentId) {
                    ViewGroup.LayoutParams lLayoutParams = lParent.getLayoutParams();
                    if (lLayoutParams != null) {
                        double lMaxWidth = 0.0;
                        // A positive layout width is a fixed size and is used directly.
                        // MATCH_PARENT and WRAP_CONTENT are negative, so they fall back to the
                        // ancestor's last measured width. For example, width 400 with widthRatio
                        // 0.5 and padding 20 gives a cap of 180.
                        if (lLayoutParams.width > 0) lMaxWidth = (lLayoutParams.width * widthRatio)
                                                                 - lHorizontalPadding;
                        else lMaxWidth = ((lParent.getMeasuredWidth() * widthRatio) - lHorizontalPadding);

                        double lMaxHeight = 0.0;
                        if (lLayoutParams.height > 0) lMaxHeight = (lLayoutParams.height * heightRatio) -
                                                                   lVerticalPadding;
                        else lMaxHeight = ((lParent.getMeasuredHeight() * heightRatio) - lVerticalPadding);

                        // Only use constraint if it makes sense
                        if ((lMaxWidth > 0) && (lAvailWidth > lMaxWidth)) lAvailWidth = lMaxWidth;
                        if ((lMaxHeight > 0) && (lAvailHeight > lMaxHeight)) lAvailHeight = lMaxHeight;
                    }

                    // Done
                    break;
                }

                // Try next parent
                lParent = lParent.getParent() instanceof View ? (View) lParent.getParent() : null;
            }
        }

        // Try to constraint to the drawable
        final Drawable lDrawable = getDrawable();
        if (lDrawable != null) {
            if (useWidthRatio && useHeightRatio) {
                double lWidth = lDrawable.getIntrinsicWidth();
                double lHeight = lDrawable.getIntrinsicHeight();
                if ((lWidth > 0) && (lHeight > 0)) {
                    // The smaller of the two scales makes the drawable fit both ways. For example,
                    // avail 300x300 and drawable 200x100 give scales 1.5 and 3.0; 1.5 wins, so the
                    // view is 300x150 plus padding. abs keeps the scale positive when padding is
                    // larger than the spec size.
                    double lWidthScale = Math.abs(lAvailWidth / lWidth);
                    double lHeightScale = Math.abs(lAvailHeight / lHeight);
                    double lScale = Math.min(lWidthScale, lHeightScale);

                    // Adding 0.5 before the int cast rounds to the nearest pixel instead of
                    // truncating.
                    int lNewWidth = ((int) (((lWidth * lScale) + 0.5))) + lHorizontalPadding;
                    int lNewHeight = ((int) (((lHeight * lScale) + 0.5))) + lVerticalPadding;
                    super.onMeasure(MeasureSpec.makeMeasureSpec(lNewWidth, MeasureSpec.EXACTLY),
                                    MeasureSpec.makeMeasureSpec(lNewHeight, MeasureSpec.EXACTLY));
                } else {
                    // A drawable with no intrinsic size reports -1, so no ratio can be formed and
                    // the incoming specs are used unchanged.
                    super.onMeasure(aWidthMeasureSpec, aHeightMeasureSpec);
                }
            } else if (useWidthRatio) {
                double lWidth = lDrawable.getIntrinsicWidth();
                if (lWidth > 0) {
                    double lHeight = lDrawable.getIntrinsicHeight();
                    // The width spec is kept and the height follows the ratio. For example, avail
                    // width 300 and drawable 200x100 give height 150 plus vertical padding.
                    int lNewHeight = ((int) ((lAvailWidth * lHeight / lWidth) + 0.5)) + lVerticalPadding;
                    super.onMeasure(aWidthMeasureSpec, MeasureSpec.makeMeasureSpec(lNewHeight, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(aWidthMeasureSpec, aHeightMeasureSpec);
                }
            } else if (useHeightRatio) {
                double lHeight = lDrawable.getIntrinsicHeight();
                if (lHeight > 0) {
                    double lWidth = lDrawable.getIntrinsicWidth();
                    // The height spec is kept and the width follows the ratio. For example, avail
                    // height 150 and drawable 200x100 give width 300 plus horizontal padding.
                    int lNewWidth = ((int) ((lAvailHeight * lWidth / lHeight) + 0.5)) + lHorizontalPadding;
                    super.onMeasure(MeasureSpec.makeMeasureSpec(lNewWidth, MeasureSpec.EXACTLY), aHeightMeasureSpec);
                } else {
                    super.onMeasure(aWidthMeasureSpec, aHeightMeasureSpec);
                }
            } else {
                super.onMeasure(aWidthMeasureSpec, aHeightMeasureSpec);
            }
        } else {
            super.onMeasure(aWidthMeasureSpec, aHeightMeasureSpec);
        }
    }
}
