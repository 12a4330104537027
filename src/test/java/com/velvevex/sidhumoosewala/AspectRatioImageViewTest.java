/*
 * Checks how AspectRatioImageView measures itself, under Robolectric. Most tests build the view
 * from an attribute set (aspectDrive flags, widthRatio, parentId) and give it a 200x100 drawable.
 * They measure it inside a FrameLayout whose id is android:id/content, then compare its size with
 * one derived from the drawable's 2:1 ratio and the parent's size. One test lays the view out in a
 * real activity instead, and one compares the view with a plain ImageView.
 */
package com.velvevex.sidhumoosewala;

import static org.junit.Assert.assertArrayEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
    private static final int MATCH = ViewGroup.LayoutParams.MATCH_PARENT;
    private static final int WRAP = ViewGroup.LayoutParams.WRAP_CONTENT;

    /** The layout's attributes, as inflation passes them to the view. */
    private static AspectRatioImageView view(String drive, String widthRatio, boolean withDrawable) {
        // parentId names the ancestor whose size, times widthRatio, caps the view;
        // "@android:id/content" matches the parent that measure creates.
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectDrive, drive)
                .addAttribute(R.attr.widthRatio, widthRatio)
                .addAttribute(R.attr.parentId, "@android:id/content")
                .build();
        AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(), attrs);
        if (withDrawable) {
            GradientDrawable drawable = new GradientDrawable();
            // A 2:1 intrinsic size; every expected size below keeps that ratio.
            drawable.setSize(200, 100);
            view.setImageDrawable(drawable);
        }
        return view;
    }

    /** Measures view inside a parent (id android:id/content, fixed size w x h); returns its size. */
    private static int[] measure(ImageView view, int lpWidth, int lpHeight, int w, int h) {
        FrameLayout parent = new FrameLayout(view.getContext());
        // The id lets the view find this parent as the ancestor named by parentId.
        parent.setId(android.R.id.content);
        parent.setLayoutParams(new ViewGroup.LayoutParams(w, h));
        parent.addView(view, new FrameLayout.LayoutParams(lpWidth, lpHeight));
        // Exact specs fix the parent at w x h, so the child's match or wrap params alone decide
        // its bounds.
        parent.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        return new int[] {view.getMeasuredWidth(), view.getMeasuredHeight()};
    }

    @Test
    public void widthDrivesHeightFromTheDrawablesRatio() {
        AspectRatioImageView view = view("widthDrivesHeight", "1.0", true);

        // Matching the width takes all 300, and half of that gives a height of 150.
        assertArrayEquals(new int[] {300, 150}, measure(view, MATCH, WRAP, 300, 300));
    }

    @Test
    public void bothFlagsFitInsideBothBounds() {
        AspectRatioImageView view = view("widthDrivesHeight|heightDrivesWidth", "1.0", true);

        // With both flags and wrap content in 300x300, the largest 2:1 fit is 300 wide by 150
        // high.
        assertArrayEquals(new int[] {300, 150}, measure(view, WRAP, WRAP, 300, 300));
    }

    @Test
    public void heightDrivesWidth() {
        AspectRatioImageView view = view("heightDrivesWidth", "1.0", true);

        // The height matches the parent's 50, so the width is 100; the 400 width leaves room for
        // it.
        assertArrayEquals(new int[] {100, 50}, measure(view, WRAP, MATCH, 400, 50));
    }

    @Test
    public void ancestorCapsTheAvailableSize() {
        // Half of the ancestor's 400 wide: 200 wide, so 200x100 instead of 400x200.
        AspectRatioImageView view = view("widthDrivesHeight|heightDrivesWidth", "0.5", true);

        assertArrayEquals(new int[] {200, 100}, measure(view, WRAP, WRAP, 400, 400));
    }

    @Test
    public void anIdNoAncestorHasLeavesTheSizeUncapped() {
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectDrive, "widthDrivesHeight")
                .addAttribute(R.attr.widthRatio, "0.5")
                .addAttribute(R.attr.parentId, "@id/recycler")
                .build();
        // A real activity's content view is laid out here; since no ancestor has the id recycler,
        // widthRatio 0.5 has no effect and the view takes the full content width.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
        GradientDrawable drawable = new GradientDrawable();
        drawable.setSize(200, 100);
        view.setImageDrawable(drawable);
        activity.setContentView(view, new ViewGroup.LayoutParams(MATCH, WRAP));
        // Runs the pending layout pass so that getWidth and getHeight are set.
        shadowOf(Looper.getMainLooper()).idle();

        int width = activity.findViewById(android.R.id.content).getWidth();
        // The expected values come from the content frame's own width, whatever display size
        // Robolectric gives it.
        assertArrayEquals(new int[] {width, width / 2}, new int[] {view.getWidth(), view.getHeight()});
    }

    @Test
    public void withoutDrawableMeasuresLikeImageView() {
        AspectRatioImageView view = view("widthDrivesHeight", "1.0", false);
        ImageView plain = new ImageView(RuntimeEnvironment.getApplication());

        // Without a drawable there is no ratio, so the size must equal a plain ImageView's in the
        // same parent.
        assertArrayEquals(measure(plain, MATCH, WRAP, 300, 300), measure(view, MATCH, WRAP, 300, 300));
    }
}
