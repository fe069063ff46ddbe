/*
 * Checks the size an AspectRatioImageView reports from measure for each setting of its fit
 * attribute, with and without a named ancestor that caps its width. The view helper gives every
 * view a 200×100 drawable, so every expected size keeps a 2:1 ratio. Each test then calls measure
 * once and reads the measured width and height.
 */
package com.ixteno;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static android.view.View.MeasureSpec.AT_MOST;
import static android.view.View.MeasureSpec.EXACTLY;
import static android.view.View.MeasureSpec.makeMeasureSpec;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).get();

    /**
     * widthRatio is added only together with parentViewId, so a null parentViewId leaves both
     * unset and the widthRatio argument is ignored.
     */
    private AspectRatioImageView view(String fit, String widthRatio, String parentViewId) {
        Robolectric.AttributeSetBuilder builder = Robolectric.buildAttributeSet().addAttribute(R.attr.fit, fit);

        if (parentViewId != null)
            builder.addAttribute(R.attr.parentViewId, parentViewId).addAttribute(R.attr.widthRatio, widthRatio);

        AttributeSet attrs = builder.build();
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
        // A ShapeDrawable has no bitmap; its intrinsic size alone gives the 2:1 ratio the view is
        // expected to follow.
        ShapeDrawable image = new ShapeDrawable();
        image.setIntrinsicWidth(200);
        image.setIntrinsicHeight(100);
        view.setImageDrawable(image);
        return view;
    }

    /**
     * The width is fixed at 300 by EXACTLY, so the height follows the ratio: 300 × 100 / 200 =
     * 150, which fits under the 1000 AT_MOST limit.
     */
    @Test
    public void fittedWidthGivesHeightFromTheImageRatio() {
        AspectRatioImageView view = view("width", null, null);
        view.measure(makeMeasureSpec(300, EXACTLY), makeMeasureSpec(1000, AT_MOST));
        assertEquals(300, view.getMeasuredWidth());
        assertEquals(150, view.getMeasuredHeight());
    }

    /**
     * The scales are 300 / 200 = 1.5 for the width and 120 / 100 = 1.2 for the height; the smaller
     * one, 1.2, gives 240×120, so both limits hold.
     */
    @Test
    public void fittingBothTakesTheSmallerScale() {
        AspectRatioImageView view = view("width|height", null, null);
        view.measure(makeMeasureSpec(300, AT_MOST), makeMeasureSpec(120, AT_MOST));
        assertEquals(240, view.getMeasuredWidth());
        assertEquals(120, view.getMeasuredHeight());
    }

    /**
     * The frame with the content id is the view's parent and is 400 wide, so a widthRatio of 0.5
     * caps the width at 200; the height follows at 100, far below the 1000 the specs allow.
     */
    @Test
    public void namedAncestorCapsTheSize() {
        AspectRatioImageView view = view("width|height", "0.5", "@android:id/content");
        FrameLayout frame = new FrameLayout(activity);
        frame.setId(android.R.id.content);
        frame.setLayoutParams(new ViewGroup.LayoutParams(400, 1000));
        frame.addView(view);
        view.measure(makeMeasureSpec(1000, AT_MOST), makeMeasureSpec(1000, AT_MOST));
        assertEquals(200, view.getMeasuredWidth());
        assertEquals(100, view.getMeasuredHeight());
    }

    /**
     * text1 names no ancestor of the view, so only the specs limit it, and the expected 240×120 is
     * the same as in the test without any ancestor.
     */
    @Test
    public void anIdThatIsNoAncestorLeavesTheLimitsOnAScreen() {
        AspectRatioImageView view = view("width|height", "0.5", "@android:id/text1");
        Robolectric.buildActivity(Activity.class).setup().get().setContentView(view);
        view.measure(makeMeasureSpec(300, AT_MOST), makeMeasureSpec(120, AT_MOST));
        assertEquals(240, view.getMeasuredWidth());
        assertEquals(120, view.getMeasuredHeight());
    }

    /**
     * The drawable is removed after the helper set it, and the expected height is 0 even though
     * the width spec is exactly 300.
     */
    @Test
    public void withoutImageItMeasuresAsAnImageView() {
        AspectRatioImageView view = view("width", null, null);
        view.setImageDrawable(null);
        view.measure(makeMeasureSpec(300, EXACTLY), makeMeasureSpec(1000, AT_MOST));
        assertEquals(0, view.getMeasuredHeight());
    }
}
