/*
 * Sizes an image view from its drawable's intrinsic dimensions while it is measured. The
 * constructors read fixed settings from styled attributes once. onMeasure first works out the
 * content space the parent offers, which an optional ancestor can cap to a fraction of its own
 * size. Then, depending on the two match flags, it rewrites one or both measure specs as EXACTLY
 * and hands them to ImageView's own measuring. Padding is taken off before the ratio math and
 * added back afterwards.
 */
package com.pelbenia.acd;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * ImageView that sizes itself to the aspect ratio of its drawable.
 * Attribute flag 1 matches the width (the height follows the drawable's ratio),
 * flag 2 matches the height (the width follows the drawable's ratio),
 * and both flags fit the drawable inside the available space.
 * An optional ancestor id, together with a width and a height ratio,
 * limits the available space to that ratio of the ancestor's size.
 * The view's padding is kept in all cases.
 */
public class AspectRatioImageView extends ImageView {

    /**
     * Multipliers for the ancestor's width and height; both default to 1.0.
     */
    private final double widthRatio, heightRatio;
    /**
     * Id of the ancestor whose size caps the content space; -1 means none was set.
     */
    private final int parentId;
    /**
     * Bits 1 and 2 of one integer attribute; with neither bit set, measuring passes straight
     * through to ImageView.
     */
    private final boolean matchWidth, matchHeight;

    public AspectRatioImageView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Attributes are read by index into the styleable array, so the indices below must stay in
        // step with its order. The array is recycled once every value has been read.
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyleAttr, 0);
        // A flag value of 3 sets both bits, which selects the fit-inside branch of onMeasure.
        matchWidth = (ta.getInt(0, 0) & 0x00000001) == 0x00000001;
        matchHeight = (ta.getInt(0, 0) & 0x00000002) == 0x00000002;
        parentId = ta.getResourceId(2, -1);
        widthRatio = ta.getFloat(3, 1.0f);
        heightRatio = ta.getFloat(1, 1.0f);
        ta.recycle();
    }

    @Override
    protected void onMeasure(int widthSpecId, int heightSpecId) {
        // Mode and size are split out so a branch can replace one dimension's spec and pass the
        // other through as received.
        int widthSpecMode = MeasureSpec.getMode(widthSpecId), heightSpecMode = MeasureSpec.getMode(heightSpecId);
        int widthSpecSize = MeasureSpec.getSize(widthSpecId), heightSpecSize = MeasureSpec.getSize(heightSpecId);
        final int wPadding = getPaddingLeft() + getPaddingRight(), hPadding = getPaddingTop() + getPaddingBottom();
        // Content space is the offered size minus padding, so the ratio math works on the image
        // area alone.
        double actualWidth = MeasureSpec.getSize(widthSpecId) - wPadding;
        double actualHeight = MeasureSpec.getSize(heightSpecId) - hPadding;
        // The ancestor cap only applies when a ratio differs from 1.0; with both ratios at exactly
        // 1.0, no cap is ever applied, even when an id is set.
        if (parentId != -1 && (widthRatio != 1.0d || heightRatio != 1.0d)) {
            ViewParent parent = getParent(); // Search the ancestors for the view with parentId
            // Walks up through View parents until the id matches; the loop ends without a cap at
            // the first parent that is not a View, such as the view root.
            while (parent instanceof View) {
                if (((View)parent).getId() == parentId) {
                    ViewGroup.LayoutParams params = ((View)parent).getLayoutParams();
                    if (params != null) {
                        // A positive layout width is used directly; otherwise the ancestor's last
                        // measured width is used. Example: a measured width of 1000, a ratio of
                        // 0.5 and padding of 20 give a cap of 480.
                        double parentWidth = (params.width > 0 ? (double)params.width : (double)((View)parent).getMeasuredWidth()) * widthRatio - (double)wPadding;
                        double parentHeight = (params.height > 0 ? (double)params.height : (double)((View)parent).getMeasuredHeight()) * heightRatio - (double)hPadding;
                        // A non-positive cap is ignored, and a cap only ever shrinks the space,
                        // never grows it.
                        if (parentWidth > 0.0d && actualWidth > parentWidth)
                            actualWidth = parentWidth;
                        if (parentHeight > 0.0d && actualHeight > parentHeight)
                            actualHeight = parentHeight;
                    }
                    // The search stops at the first matching ancestor even when its layout params
                    // are null.
                    break;
                }
                parent = ((View)parent).getParent();
            }
        }
        Drawable drawable = getDrawable();
        if (drawable != null) {
            // Fit inside: the smaller of the two scale factors keeps the whole drawable within the
            // space. Example: space 400x300 and a 200x100 drawable give min(2.0, 3.0) = 2.0, so
            // 400x200 plus padding.
            if (matchWidth && matchHeight) {
                double dWidth = (double)drawable.getIntrinsicWidth();
                double dHeight = (double)drawable.getIntrinsicHeight();
                // A drawable that reports no positive intrinsic size leaves the specs untouched.
                if (dWidth > 0.0d && dHeight > 0.0d) {
                    double multiplier = Math.min(Math.abs(actualWidth / dWidth), Math.abs(actualHeight / dHeight));
                    // Adding 0.5 before the int cast rounds positive values to the nearest pixel.
                    widthSpecSize = (int)((dWidth * multiplier) + 0.5d) + wPadding;
                    heightSpecSize = (int)((dHeight * multiplier) + 0.5d) + hPadding;
                    widthSpecMode = MeasureSpec.EXACTLY;
                    heightSpecMode = MeasureSpec.EXACTLY;
                    widthSpecId = MeasureSpec.makeMeasureSpec(widthSpecSize, widthSpecMode);
                    heightSpecId = MeasureSpec.makeMeasureSpec(heightSpecSize, heightSpecMode);
                    super.onMeasure(widthSpecId, heightSpecId);
                } else
                    super.onMeasure(widthSpecId, heightSpecId);
            } else if (matchWidth) {
                double dWidth = (double)drawable.getIntrinsicWidth();
                if (dWidth > 0.0d) {
                    // Height follows width. Example: content 300 wide and a 100x50 drawable give
                    // 150 plus vertical padding; the width spec is passed on as received.
                    heightSpecSize = (int)(0.5d + ((actualWidth * (double)drawable.getIntrinsicHeight()) / dWidth)) + hPadding;
                    heightSpecMode = MeasureSpec.EXACTLY;
                    heightSpecId = MeasureSpec.makeMeasureSpec(heightSpecSize, heightSpecMode);
                    super.onMeasure(widthSpecId, heightSpecId);
                } else
                    super.onMeasure(widthSpecId, heightSpecId);
            } else if (matchHeight) {
                double dHeight = (double)drawable.getIntrinsicHeight();
                if (dHeight > 0.0d) {
                    // Width follows height in the same way, and the height spec is passed on as
                    // received.
                    widthSpecSize = (int)(0.5d + ((actualHeight * (double)drawable.getIntrinsicWidth()) / dHeight)) + wPadding;
                    widthSpecMode = MeasureSpec.EXACTLY;
                    widthSpecId = MeasureSpec.makeMeasureSpec(widthSpecSize, widthSpecMode);
                    super.onMeasure(widthSpecId, heightSpecId);
                } else
                    super.onMeasure(widthSpecId, heightSpecId);
            } else
                super.onMeasure(widthSpecId, heightSpecId);
        } else
            super.onMeasure(widthSpecId, heightSpecId);
    }

}
