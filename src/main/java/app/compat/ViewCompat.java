/*
 * Routes View feature calls through one implementation object, chosen once from the running SDK
 * level. Each public static method only forwards to IMPL, so behaviour differs by device through
 * the class chain below. ViewCompatStub supplies defaults and no-ops. ViewCompatBaseImpl and
 * ViewCompatBaseImpl2 add helper-backed calls and a per-view animator cache. The Api16 to Api21
 * classes each override a few methods with level-specific helpers. Every implementation the static
 * block can pick descends from ViewCompatBaseImpl2, so animate always returns a cached animator
 * per view.
 */
package app.compat;

import android.content.res.ColorStateList;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.os.Build;
import android.view.View;

import java.util.WeakHashMap;

/**
 * Helper for accessing features in {@link View}.
 */
public class ViewCompat {
    /**
     * Interface for the full API.
     */
    interface ViewCompatImpl {
        /**
         * Methods each implementation class must provide; the public statics map onto these one
         * for one, except setLayerType, which calls setLayerPaint.
         */
        ViewPropertyAnimatorCompat animate(View view);
        int getLayerType(View view);
        void setLayerPaint(View view, int type, Paint paint);
        boolean hasOverlappingRendering(View view);
        int getOverScrollMode(View view);
        int combineMeasuredStates(int curState, int newState, int mask);
        void setElevation(View view, float elevation);
        float getElevation(View view);
        void setBackgroundTintList(View view, ColorStateList tintList);
        int getLayoutDirection(View view);
        void requestApplyInsets(View view);
        void postOnAnimationDelayed(View view, Runnable runnable, long delay);
        void postInvalidateOnAnimation(View view);
        int getMinimumHeight(View view);
        void postOnAnimation(View view, Runnable runnable);
        void setBackgroundTintMode(View view, PorterDuff.Mode mode);
    }

    public static boolean hasOverlappingRendering(View view) {
        return IMPL.hasOverlappingRendering(view);
    }

    public static int getOverScrollMode(View view) {
        return IMPL.getOverScrollMode(view);
    }

    /**
     * Returns the ViewPropertyAnimatorCompat associated with the given View.
     * @param view The View that is being animated.
     */
    public static ViewPropertyAnimatorCompat animate(View view) {
        // Settings made through the returned object persist between calls, since every selected
        // implementation caches it per view.
        return IMPL.animate(view);
    }

    /**
     * Specifies the type of layer backing this view.
     *
     * @param view The view to update
     * @param layerType The type of layer to use with this view
     * @param paint The paint used to compose the layer, may be null
     */
    public static void setLayerType(View view, int layerType, Paint paint) {
        // Forwards both the layer type and the paint through setLayerPaint; the stub ignores the
        // call, while ViewCompatBaseImpl and its subclasses pass it to the helper.
        IMPL.setLayerPaint(view, layerType, paint);
    }

    public static int getLayerType(View view) {
        return IMPL.getLayerType(view);
    }

    public static int getLayoutDirection(View view) {
        return IMPL.getLayoutDirection(view);
    }

    public static void requestApplyInsets(View view) {
        IMPL.requestApplyInsets(view);
    }

    public static void postInvalidateOnAnimation(View view) {
        IMPL.postInvalidateOnAnimation(view);
    }

    /**
     * Posts the Runnable to be run on the next animation frame.
     *
     * @param view the View to post the runnable on
     * @param action The Runnable that will be executed.
     */
    public static void postOnAnimation(View view, Runnable action) {
        IMPL.postOnAnimation(view, action);
    }

    /**
     * Posts the Runnable to be run on an animation frame after the given delay.
     *
     * @param view the View to post the runnable on
     * @param action The Runnable that will be executed.
     * @param delayMillis The delay (in milliseconds) until the Runnable
     *        will be executed.
     */
    public static void postOnAnimationDelayed(View view, Runnable action, long delayMillis) {
        IMPL.postOnAnimationDelayed(view, action, delayMillis);
    }

    public static int getMinimumHeight(View view) {
        return IMPL.getMinimumHeight(view);
    }

    public static int combineMeasuredStates(int curState, int newState, int mask) {
        // The stub version, which ignores mask, is overridden by ViewCompatBaseImpl, so every
        // selected class reaches the helper instead.
        return IMPL.combineMeasuredStates(curState, newState, mask);
    }

    /**
     * Sets the background tint list for this View.
     *
     * @param view View to apply background tint to
     * @param tintList Background tint list to apply
     */
    public static void setBackgroundTintList(View view, ColorStateList tintList) {
        IMPL.setBackgroundTintList(view, tintList);
    }

    /**
     * Sets the {@link PorterDuff.Mode} of the background tint.
     *
     * @param view View to apply background tint mode to
     * @param mode the blending mode used to apply the tint
     */
    public static void setBackgroundTintMode(View view, PorterDuff.Mode mode) {
        IMPL.setBackgroundTintMode(view, mode);
    }

    public static void setElevation(View view, float elevation){
        IMPL.setElevation(view, elevation);
    }

    public static float getElevation(View view) {
        return IMPL.getElevation(view);
    }

    /**
     * Set once by the static block below when the class loads.
     */
    static ViewCompatImpl IMPL;
    static {
        // Tests run from the highest level down, so each device gets the newest class it qualifies
        // for; for example SDK 18 fails the 21 and 19 checks and gets ViewCompatApi17, and SDK 15
        // falls through to ViewCompatBaseImpl2.
        final int version = Build.VERSION.SDK_INT;
        if (version >= 21) {
            IMPL = new ViewCompatApi21();
        } else if (version >= 19) {
            IMPL = new ViewCompatApi19();
        } else if (version >= 17) {
            IMPL = new ViewCompatApi17();
        } else if (version >= 16) {
            IMPL = new ViewCompatApi16();
        } else {
            IMPL = new ViewCompatBaseImpl2();
        }
    }

    /**
     * Base of the chain with defaults: zero for layout direction, minimum height, layer type and
     * elevation, no-ops for layer paint, insets, elevation and invalidation, and a fresh animator
     * on each animate call.
     */
    static class ViewCompatStub implements ViewCompatImpl {
        /**
         * Left null here and created lazily by ViewCompatBaseImpl2.animate; weak keys let a view
         * and its cached animator be collected once the view is no longer referenced elsewhere.
         */
        WeakHashMap<View, ViewPropertyAnimatorCompat> animators = null;

        @Override
        public boolean hasOverlappingRendering(View view) {
            return ViewHelperBase.hasOverlappingRendering(view);
        }

        @Override
        public int getOverScrollMode(View view) {
            return ViewHelperBase.getOverScrollMode(view);
        }

        @Override
        public void setElevation(View view, float elevation) {

        }

        @Override
        public float getElevation(View view) {
            return 0.0f;
        }

        @Override
        public void setBackgroundTintList(View view, ColorStateList tintList) {
            ViewHelperBase.setBackgroundTintList(view, tintList);
        }

        @Override
        public int getLayoutDirection(View view) {
            return 0;
        }

        @Override
        public void setBackgroundTintMode(View view, PorterDuff.Mode mode) {
            ViewHelperBase.setBackgroundTintMode(view, mode);
        }

        @Override
        public void setLayerPaint(View view, int type, Paint paint) {

        }

        @Override
        public void requestApplyInsets(View view) {
        }

        @Override
        public void postOnAnimation(View view, Runnable action) {
            // Approximates the next animation frame by posting with a delay of one frame; this
            // path runs only below SDK 16, because ViewCompatApi16 overrides it.
            view.postDelayed(action, getFrameDelay());
        }

        @Override
        public void postOnAnimationDelayed(View view, Runnable action, long delayMillis) {
            // Adds one frame delay to the caller's delay, so if getFrameDelay returned 10 and
            // delayMillis is 100, the runnable is posted after 110 ms.
            view.postDelayed(action, getFrameDelay() + delayMillis);
        }

        @Override
        public int getMinimumHeight(View view) {
            return 0;
        }

        @Override
        public void postInvalidateOnAnimation(View view) {

        }

        @Override
        public int combineMeasuredStates(int curState, int newState, int mask) {
            // Combines the two states with a bitwise OR without applying mask; for example 0x1 and
            // 0x4 give 0x5.
            return curState | newState;
        }

        @Override
        public int getLayerType(View view) {
            return 0;
        }

        @Override
        public ViewPropertyAnimatorCompat animate(View view) {
            return new ViewPropertyAnimatorCompat(view);
        }

        /**
         * Supplies the frame delay used by the two post methods above; ViewCompatBaseImpl
         * overrides it with the helper's value, and every class the static block selects inherits
         * that override.
         */
        long getFrameDelay() {
            throw null;
        }
    }

    /**
     * Adds no behaviour; with the next class it only forms a layer between ViewCompatStub and
     * ViewCompatBaseImpl.
     */
    static class ViewCompatBaseImplMid extends ViewCompatStub {
    }

    static class ViewCompatBaseImplHigh extends ViewCompatBaseImplMid {
    }

    /**
     * Replaces the stub's layer paint, invalidation, elevation, layout direction, measured-state
     * and frame-delay handling with calls into the Eclair helper.
     */
    static class ViewCompatBaseImpl extends ViewCompatBaseImplHigh {
        @Override
        public void setLayerPaint(View view, int type, Paint paint) {
            ViewHelperEclair.setLayerPaint(view, type, paint);
        }

        @Override
        public void postInvalidateOnAnimation(View view) {
            ViewHelperEclair.postInvalidateOnAnimation(view);
        }

        @Override
        public float getElevation(View view) {
            return ViewHelperEclair.getElevation(view);
        }

        @Override
        public int getLayoutDirection(View view) {
            return ViewHelperEclair.getLayoutDirection(view);
        }

        @Override
        public void setElevation(View view, float elevation) {
            ViewHelperEclair.setElevation(view, elevation);
        }

        @Override
        public int combineMeasuredStates(int curState, int newState, int mask) {
            return ViewHelperEclair.combineMeasuredStates(curState, newState, mask);
        }

        @Override
        long getFrameDelay() {
            return ViewHelperEclair.getFrameDelay();
        }
    }

    /**
     * Adds the per-view animator cache on top of ViewCompatBaseImpl; the Api16 and newer classes
     * extend it, so they all keep this caching.
     */
    static class ViewCompatBaseImpl2 extends ViewCompatBaseImpl {
        @Override
        public ViewPropertyAnimatorCompat animate(View view) {
            // The map is created on first use and then kept in this implementation object, which
            // all callers share through IMPL.
            if (animators == null) {
                animators = new WeakHashMap<>();
            }

            // Returns the animator already stored for this view, or stores a new one, so two calls
            // for the same view yield the same object.
            ViewPropertyAnimatorCompat vpa = animators.get(view);
            if (vpa == null) {
                vpa = new ViewPropertyAnimatorCompat(view);
                animators.put(view, vpa);
            }
            return vpa;
        }
    }

    /**
     * Adds SDK 17 helpers for minimum height and layer type on top of everything ViewCompatApi16
     * provides.
     */
    static class ViewCompatApi17 extends ViewCompatApi16 {
        @Override
        public int getMinimumHeight(View view) {
            return ViewHelperApi17.getMinimumHeight(view);
        }

        @Override
        public int getLayerType(View view) {
            return ViewHelperApi17.getLayerType(view);
        }
    }

    /**
     * Adds nothing over ViewCompatApi17; the static block gives SDK 18 devices ViewCompatApi17
     * directly.
     */
    static class ViewCompatApi18 extends ViewCompatApi17 {
    }

    /**
     * Only overlapping-rendering queries change at this level.
     */
    static class ViewCompatApi19 extends ViewCompatApi18 {
        @Override
        public boolean hasOverlappingRendering(View view) {
            return ViewHelperApi19.hasOverlappingRendering(view);
        }
    }

    /**
     * Overrides insets requests and both background tint setters with SDK 21 helpers; the insets
     * override replaces the Api16 one inherited through the chain.
     */
    static class ViewCompatApi21 extends ViewCompatApi19 {
        @Override
        public void requestApplyInsets(View view) {
            ViewHelperApi21.requestApplyInsets(view);
        }

        @Override
        public void setBackgroundTintMode(View view, PorterDuff.Mode mode) {
            ViewHelperApi21.setBackgroundTintMode(view, mode);
        }

        @Override
        public void setBackgroundTintList(View view, ColorStateList tintList) {
            ViewHelperApi21.setBackgroundTintList(view, tintList);
        }
    }

    /**
     * Declared last but sits between ViewCompatBaseImpl2 and ViewCompatApi17; it replaces the
     * stub's frame-delay posting with SDK 16 helpers, so getFrameDelay is not consulted from SDK
     * 16 up.
     */
    static class ViewCompatApi16 extends ViewCompatBaseImpl2 {
        @Override
        public int getOverScrollMode(View view) {
            return ViewHelperApi16.getOverScrollMode(view);
        }

        @Override
        public void requestApplyInsets(View view) {
            ViewHelperApi16.requestApplyInsets(view);
        }

        @Override
        public void postOnAnimation(View view, Runnable action) {
            ViewHelperApi16.postOnAnimation(view, action);
        }

        @Override
        public void postOnAnimationDelayed(View view, Runnable action, long delayMillis) {
            ViewHelperApi16.postOnAnimationDelayed(view, action, delayMillis);
        }
    }
}
