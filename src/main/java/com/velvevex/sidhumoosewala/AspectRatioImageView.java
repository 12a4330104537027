/*
 * An ImageView that sizes itself from its drawable's intrinsic aspect ratio. The aspectDrive
 * attribute picks the rule: width sets height, height sets width, or both fit the image inside the
 * available box. The constructor reads the attributes once into final fields. onMeasure takes the
 * space left after padding and may shrink it to a fraction of a chosen ancestor's size. It then
 * hands EXACTLY specs for the derived side or sides to ImageView.onMeasure.
 */
package com.velvevex.sidhumoosewala;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
    private final boolean widthDrivesHeight;
    private final boolean heightDrivesWidth;
    private final int parentId;
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);

        // Bit 1: width drives height, bit 2: height drives width.
        int drivesFlags = array.getInt(R.styleable.AspectRatioImageView_aspectDrive, 0);
        // A flag value of 3 sets both bits, which selects the fit-inside branch in onMeasure; 0
        // leaves plain ImageView measuring.
        widthDrivesHeight = (drivesFlags & 1) == 1;
        heightDrivesWidth = (drivesFlags & 2) == 2;
        // View.NO_ID means no ancestor cap. The cap is also skipped when both ratios stay at 1.0.
        parentId = array.getResourceId(R.styleable.AspectRatioImageView_parentId, View.NO_ID);
        widthRatio = array.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        heightRatio = array.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);

        // The TypedArray must be recycled after reading; every value needed later has already been
        // copied into fields.
        array.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int padH = getPaddingLeft() + getPaddingRight();
        final int padV = getPaddingTop() + getPaddingBottom();
        double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - padH;
        double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - padV;

        // Limit the available size by a fraction of the configured ancestor's size.
        if (parentId != View.NO_ID && (widthRatio != 1.0 || heightRatio != 1.0)) {
            ViewParent p = getParent();
            // Walks up the parent chain to the first View whose id matches. The loop ends when the
            // parent is no longer a View, so an id that matches no ancestor leaves the limits
            // unchanged.
            while (p instanceof View) {
                View v = (View) p;
                if (v.getId() == parentId) {
                    ViewGroup.LayoutParams params = v.getLayoutParams();
                    if (params != null) {
                        // A fixed positive layout size is used when set, since MATCH_PARENT and
                        // WRAP_CONTENT are negative constants. Otherwise the ancestor's last
                        // measured size is used. Example: a 1000px ancestor with widthRatio 0.5
                        // and 20px horizontal padding gives 480.
                        double maxWidth2 = (params.width > 0 ? params.width : v.getMeasuredWidth()) *
                                widthRatio - padH;
                        double maxHeight2 = (params.height > 0 ? params.height : v.getMeasuredHeight()) *
                                heightRatio - padV;
                        // The cap can only lower the limit, and a zero or negative cap is ignored.
                        if (maxWidth2 > 0.0 && maxWidth > maxWidth2) {
                            maxWidth = maxWidth2;
                        }
                        if (maxHeight2 > 0.0 && maxHeight > maxHeight2) {
                            maxHeight = maxHeight2;
                        }
                    }
                    break;
                }
                p = v.getParent();
            }
        }

        final Drawable d = getDrawable();
        if (d == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else if (widthDrivesHeight && heightDrivesWidth) {
            final double iWidth = d.getIntrinsicWidth();
            final double iHeight = d.getIntrinsicHeight();
            // Drawables without an intrinsic size report -1, so they fall back to default
            // measuring.
            if (iWidth > 0.0 && iHeight > 0.0) {
                // The smaller scale factor makes both sides fit. Example: a 400x300 box and a
                // 200x100 drawable give min(2, 3) = 2, so the content is 400x200; adding 0.5
                // before the int cast rounds to nearest.
                final double ratio = Math.min(Math.abs(maxWidth / iWidth), Math.abs(maxHeight / iHeight));
                int width = (int)(iWidth * ratio + 0.5);
                int height = (int)(iHeight * ratio + 0.5);
                super.onMeasure(MeasureSpec.makeMeasureSpec(width + padH, MeasureSpec.EXACTLY),
                                MeasureSpec.makeMeasureSpec(height + padV, MeasureSpec.EXACTLY));
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else if (widthDrivesHeight) {
            double iWidth = d.getIntrinsicWidth();
            if (iWidth > 0.0) {
                double iHeight = d.getIntrinsicHeight();
                // Example: maxWidth 300 with a 400x200 drawable gives height 150; the width spec
                // is passed on unchanged.
                int height = (int)(0.5 + maxWidth * iHeight / iWidth);
                super.onMeasure(widthMeasureSpec,
                                MeasureSpec.makeMeasureSpec(height + padV, MeasureSpec.EXACTLY));
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else if (heightDrivesWidth) {
            double iHeight = d.getIntrinsicHeight();
            if (iHeight > 0.0) {
                double iWidth = d.getIntrinsicWidth();
                // Example: maxHeight 150 with a 400x200 drawable gives width 300; the height spec
                // is passed on unchanged.
                int width = (int)(0.5 + maxHeight * iWidth / iHeight);
                super.onMeasure(MeasureSpec.makeMeasureSpec(width + padH, MeasureSpec.EXACTLY), heightMeasureSpec);
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
