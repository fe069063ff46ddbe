/*
 * Stand-in for the support library's obfuscated menu-item helper, android.support.v4.view.g, which
 * the served support library does not hold. b() shows that a refresh item is at work by turning its
 * icon; a() stops the turning and puts the plain icon back.
 */
package android.support.v4.view;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RotateDrawable;
import android.view.MenuItem;
import android.view.animation.LinearInterpolator;

import java.util.Map;
import java.util.WeakHashMap;

public final class g {
    private static final Map<MenuItem, ValueAnimator> turning = new WeakHashMap<>();

    public static void b(MenuItem item) {
        Drawable icon = item.getIcon();

        if (turning.containsKey(item) || icon == null)
            return;

        RotateDrawable rotation = new RotateDrawable();
        rotation.setDrawable(icon);
        ValueAnimator animator = ObjectAnimator.ofInt(rotation, "level", 0, 10000);
        animator.setDuration(1000);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setInterpolator(new LinearInterpolator());
        item.setIcon(rotation);
        turning.put(item, animator);
        animator.start();
    }

    public static void a(MenuItem item) {
        ValueAnimator animator = turning.remove(item);

        if (animator != null) {
            animator.cancel();
            item.setIcon(((RotateDrawable) item.getIcon()).getDrawable());
        }
    }
}
