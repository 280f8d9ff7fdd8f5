/*
 * Sizes an image view from its drawable's intrinsic aspect ratio while it is being measured.
 * Layout attributes choose which axes follow the offered size, and they can cap that size at a
 * fraction of an ancestor found by id. onMeasure takes padding off the offered width and height,
 * applies the ancestor cap, and then turns the drawable's ratio into an EXACTLY spec for the
 * derived axis or axes before it hands off to ImageView's own measuring. With no drawable, or no
 * usable intrinsic size, it measures like a plain ImageView.
 */
package com.brameto.laguarmadamp3offline;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * ImageView that sizes itself from its drawable's aspect ratio, matching the
 * available width and/or height. The available size can be limited to a
 * fraction (widthRatio, heightRatio) of an ancestor view's size, the ancestor
 * being the one whose id is ratioViewId.
 */
public class AspectRatioImageView extends ImageView
{
    /**
     * Resource id of the ancestor whose size caps this view, or View.NO_ID when there is no cap.
     */
    private final int ratioViewId;
    /**
     * Set from bit 1 of aspectAxes. With this flag alone, the height is derived from the offered
     * width.
     */
    private final boolean matchWidth;
    /**
     * Set from bit 2 of aspectAxes. With this flag alone, the width is derived from the offered
     * height.
     */
    private final boolean matchHeight;
    /**
     * Fraction of the ancestor's width that this view may use. It is 1.0 when the attribute is not
     * set.
     */
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        TypedArray customAttrs = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // Bit 1: match the width, bit 2: match the height
        int axisFlags = customAttrs.getInt(R.styleable.AspectRatioImageView_aspectAxes, 0);
        matchWidth = (axisFlags & 1) == 1;
        matchHeight = (axisFlags & 2) == 2;
        // No id means no ancestor limit, and onMeasure then skips the ancestor search.
        ratioViewId = customAttrs.getResourceId(R.styleable.AspectRatioImageView_ratioViewId, View.NO_ID);
        // Both ratios default to 1.0, so an ancestor cap only applies when at least one of them is
        // set to something else.
        widthRatio = customAttrs.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1f);
        heightRatio = customAttrs.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1f);
        customAttrs.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // Content size is the offered size minus padding. The padding is added back when the final
        // spec is built.
        double width = MeasureSpec.getSize(widthMeasureSpec)
                        - (getPaddingLeft() + getPaddingRight());
        double height = MeasureSpec.getSize(heightMeasureSpec)
                        - (getPaddingTop() + getPaddingBottom());

        // When both ratios are 1.0 the cap is skipped, so an ancestor id on its own has no effect.
        if (ratioViewId != View.NO_ID && (widthRatio != 1.0 || heightRatio != 1.0))
        {
            View ratioView = null;
            // Walks upward from the direct parent, and the nearest ancestor with the id is used.
            // The window's root is not a View, and the walk ends there.
            for (ViewParent parent = this.getParent(); parent instanceof View; parent = parent.getParent())
            {
                if (((View)parent).getId() == ratioViewId)
                {
                    ratioView = (View)parent;
                    break;
                }
            }
            if (ratioView != null)
            {
                ViewGroup.LayoutParams layoutParams = ratioView.getLayoutParams();
                if (layoutParams != null)
                {
                    // A positive layout width is a fixed pixel size. MATCH_PARENT and WRAP_CONTENT
                    // are negative, so in those cases the ancestor's current measured size is used
                    // instead.
                    double refWidth = layoutParams.width > 0 ? layoutParams.width : ratioView.getMeasuredWidth();
                    double refHeight = layoutParams.height > 0 ? layoutParams.height : ratioView.getMeasuredHeight();
                    // For example, an 1000 px wide ancestor with widthRatio 0.5 and padding 10 +
                    // 10 gives maxWidth 480.
                    double maxWidth = refWidth * widthRatio - (getPaddingLeft() + getPaddingRight());
                    double maxHeight = refHeight * heightRatio - (getPaddingTop() + getPaddingBottom());
                    // A cap of zero or less, for example from an ancestor whose measured size is
                    // still 0, leaves the size uncapped. The cap only ever shrinks the size, never
                    // grows it.
                    if (maxWidth > 0 && width > maxWidth)
                    {
                        width = maxWidth;
                    }
                    if (maxHeight > 0 && height > maxHeight)
                    {
                        height = maxHeight;
                    }
                }
            }
        }

        Drawable d = getDrawable();

        if (d != null)
        {
            // Fits the drawable inside both limits with one scale. For example, content 400x300
            // with a 200x100 drawable gives scaleW 2 and scaleH 3, so scale is 2 and the content
            // is 400x200; each axis gets its padding back and is set EXACTLY.
            if (matchWidth && matchHeight)
            {
                // Get the intrinsic image size
                double intrinsicW = d.getIntrinsicWidth();
                double intrinsicH = d.getIntrinsicHeight();

                // Drawables with no intrinsic size report -1, so they fall back to normal
                // measuring.
                if (intrinsicW > 0 && intrinsicH > 0)
                {
                    // Get the potential resized image size
                    double scaleW = width / intrinsicW;
                    double scaleH = height / intrinsicH;
                    double scale = Math.min(Math.abs(scaleW), Math.abs(scaleH));

                    super.onMeasure(
                            MeasureSpec.makeMeasureSpec((int)(0.5 + intrinsicW * scale) + (getPaddingLeft() + getPaddingRight()), MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec((int)(0.5 + intrinsicH * scale + (getPaddingTop() + getPaddingBottom())), MeasureSpec.EXACTLY));
                }
                else
                {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
            else if (matchWidth)
            {
                double intrinsicW = d.getIntrinsicWidth();
                if (intrinsicW > 0)
                {
                    double intrinsicH = d.getIntrinsicHeight();
                    // The offered width spec passes through unchanged, and the height comes from
                    // the possibly capped content width. For example, width 300 with a 200x100
                    // drawable gives 300*100/200 = 150 plus vertical padding; adding 0.5 before
                    // the int cast rounds to the nearest pixel.
                    double scaledH = intrinsicH * width / intrinsicW;
                    super.onMeasure(widthMeasureSpec,
                            MeasureSpec.makeMeasureSpec(  (int)(0.5 + scaledH)
                                    + (getPaddingTop() + getPaddingBottom()), MeasureSpec.EXACTLY));
                }
                else
                {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
            else if (matchHeight)
            {
                //Get the intrinsic image size
                double intrinsicH = d.getIntrinsicHeight();
                if (intrinsicH > 0)
                {
                    double intrinsicW = d.getIntrinsicWidth();
                    // Mirror of the width case: content height 150 with a 200x100 drawable gives
                    // width 300 plus horizontal padding, and the height spec passes through
                    // unchanged.
                    double scaledW = intrinsicW * height / intrinsicH;
                    super.onMeasure(MeasureSpec.makeMeasureSpec((int)(0.5+ scaledW)
                            + (getPaddingLeft() + getPaddingRight()),
                            MeasureSpec.EXACTLY), heightMeasureSpec);
                }
                else
                {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
            else
            {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        }
        else
        {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
