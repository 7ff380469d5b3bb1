/*
 * Applies alpha, translation and scale to a View through a zero-length Animation attached to it.
 * getInstance keeps one animator per view in a weak map; setAlpha stores a value and invalidates
 * the view, and applyTransformation then writes alpha and the scale-and-translate matrix into the
 * Transformation.
 */
package in.dorsanex.common;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.Build;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import java.lang.ref.WeakReference;
import java.util.WeakHashMap;

/**
 * A wrapper for a View that applies its alpha, translation and scale
 * through an Animation attached to the view.
 */
public final class ViewAnimator extends Animation {

    // true when running below Honeycomb (API level 11)
    public static final boolean LEGACY_PRE_HONEYCOMB = Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB;

    // one ViewAnimator instance per view
    private static final WeakHashMap<View, ViewAnimator> animators = new WeakHashMap<View, ViewAnimator>();

    // properties
    private float alpha = 1.0f;
    private float translationX;
    private float translationY;
    private float scaleX = 1.0f;
    private float scaleY = 1.0f;

    private final RectF tempRectA = new RectF();
    private final RectF tempRectB = new RectF();
    private final Matrix tempMatrix = new Matrix();

    private final WeakReference<View> viewRef;

    private ViewAnimator(View view) {
        // Zero duration with fill-after keeps the final transformation applied once the animation
        // ends, so property values show at once.
        setDuration(0);
        setFillAfter(true);

        view.setAnimation(this);
        // Only a weak reference is held, so the map value doesn't keep its own key view alive and
        // the view can still be collected.
        viewRef = new WeakReference<View>(view);
    }

    /**
     * Creates or gets a ViewAnimator for the specified view.
     *
     * @param view the view to be animated
     */
    public static ViewAnimator getInstance(View view) {
        ViewAnimator instance = animators.get(view);
        if (instance == null) {
            instance = new ViewAnimator(view);
            animators.put(view, instance);
        }
        return instance;
    }

    private void applyScaleAndTranslate(Matrix m, View v) {
        float sx = scaleX;
        float sy = scaleY;
        float width = v.getWidth();
        float height = v.getHeight();

        if (sx != 1 || sy != 1) {
            // These offsets centre the scaling: with width 100 and scaleX 1.2, dx is (120 - 100) /
            // 2 = 10, so the point at 50 scales to 60 and shifts back to 50.
            float dx = (sx * width - width) / 2;
            float dy = (sy * height - height) / 2;

            m.postScale(sx, sy);
            m.postTranslate(-dx, -dy);
        }
        // Translation is added after scaling, so it is in unscaled pixels.
        m.postTranslate(translationX, translationY);
    }


    public void setAlpha(float value) {
        // Invalidating only on a real change avoids needless redraws; the new alpha takes effect
        // in the next applyTransformation.
        if (alpha != value){
            alpha = value;
            View v = viewRef.get();
            if (v != null)
                v.invalidate();
        }
    }

    @Override
    protected void applyTransformation(float factor, Transformation t) {
        View view = viewRef.get();
        if (view == null) return;

        t.setAlpha(alpha);
        applyScaleAndTranslate(t.getMatrix(), view);
    }

    /**
     * Overridden with an empty body, so the base class's reset logic never runs for this
     * animation.
     */
    @Override public void reset() {  }
}
