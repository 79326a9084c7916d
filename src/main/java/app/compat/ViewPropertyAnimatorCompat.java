/*
 * Wraps one View in a chainable animation builder whose setters forward to a level-specific
 * implementation picked once at class load. The view is held weakly, so every setter and start
 * become no-ops after the view is collected. Below SDK 16 the listener is stored as a view tag and
 * a wrapper forwards events, running start and end actions and restoring a saved layer type around
 * them. From SDK 16 the listener is handed straight to the helper and the wrapper is not
 * installed.
 */
package app.compat;

import android.os.Build;
import android.support.v4.view.ViewPropertyAnimatorListener;
import android.view.View;

import java.lang.ref.WeakReference;
import java.util.WeakHashMap;

/**
 * Configures and runs property animations on a target View.
 */
public class ViewPropertyAnimatorCompat {
    private Runnable mEndAction = null;
    private Runnable mStartAction = null;
    /**
     * Saved layer type to restore when an animation ends; -1 means none is saved, and the wrapper
     * resets it to -1 after restoring.
     */
    private int mLastLayerType = -1;

    /**
     * Weak, so this object does not keep the view alive; each method re-reads it and skips the
     * call when it returns null.
     */
    private WeakReference<View> mView;

    static ViewPropertyAnimatorImpl IMPL ;
    static {
        // Same top-down check as ViewCompat; for example SDK 17 fails the 21, 19 and 18 checks and
        // gets ViewPropertyAnimatorApi16, and anything below 16 gets the base implementation.
        final int version = Build.VERSION.SDK_INT;
        if (version >= 21) {
            IMPL = new ViewPropertyAnimatorApi21();
        } else if (version >= 19) {
            IMPL = new ViewPropertyAnimatorApi19();
        } else if (version >= 18) {
            IMPL = new ViewPropertyAnimatorApi18();
        } else if (version >= 16) {
            IMPL = new ViewPropertyAnimatorApi16();
        } else {
            IMPL = new ViewPropertyAnimatorBaseImpl();
        }
    };

    /**
     * Package-private constructor. Instances are obtained through {@link ViewCompat#animate(View)}.
     */
    ViewPropertyAnimatorCompat(View view) {
        // Only the reference is stored; no animation state is read from the view here.
        mView =  new WeakReference<View>(view) ;
    }


    /**
     * Starts the currently pending property animations immediately.
     */
    public void start() {
        View view = mView.get();
        if (view != null){
            IMPL.start(this,view);
        }
    }

    /**
     * Sets a listener for events in the underlying Animators that run the property
     * animations.
     *
     * @param listener The listener to be called with AnimatorListener events.
     * @return This object, allowing calls of methods in this class to be chained.
     */
    public ViewPropertyAnimatorCompat setListener(ViewPropertyAnimatorListener listener) {
        View view = mView.get();
        if (view != null) {
            IMPL.setListener(this, view, listener);
        }
        // Returns this even when the view is gone, so chained calls still compile into a sequence
        // that simply does nothing.
        return this;
    }


    /**
     * Sets the duration for the underlying animator that animates the requested properties.
     * @return This object, allowing calls of methods in this class to be chained.
     */
    public ViewPropertyAnimatorCompat setDuration(float duration) {
        View view = mView.get();
        if (view != null) {
            IMPL.setDuration(this, view, duration);
        }
        return this;
    }


    static abstract class ViewPropertyAnimatorStub implements ViewPropertyAnimatorImpl {
        WeakHashMap<View, Runnable> mViewPropertyAnimatorListeners = null;
    }

    static class ViewPropertyAnimatorBaseImpl extends ViewPropertyAnimatorStub {

        WeakHashMap<View, Integer> layerTypes = null;

        @Override
        public void setDuration(ViewPropertyAnimatorCompat vpa, View view, float value) {
            ViewPropertyAnimatorHelper.setDuration(view, value);
        }

        @Override
        public void start(ViewPropertyAnimatorCompat vpa, View view) {
            ViewPropertyAnimatorHelper.start(view);
        }

        @Override
        public void setListener(final ViewPropertyAnimatorCompat vpa, View view, final ViewPropertyAnimatorListener listener) {
            // the listener is kept as a view tag and forwarded by the wrapper
            view.setTag(2113929216, listener);
            // The wrapper is registered in place of the caller's listener and reads the listener
            // back from the tag on each event, so a later setListener call replaces the earlier
            // listener on that view.
            ViewPropertyAnimatorHelper.setListener(view, new ViewPropertyAnimatorListenerWrapper(vpa));
        }


        /**
         * Holds the animator to reach its start and end actions and saved layer type; the user
         * listener is looked up from the view tag rather than stored here.
         */
        static class ViewPropertyAnimatorListenerWrapper implements ViewPropertyAnimatorListener {
            ViewPropertyAnimatorCompat animator;

            ViewPropertyAnimatorListenerWrapper(ViewPropertyAnimatorCompat animator) {
                this.animator = animator;
            }

            @Override
            public void onAnimationStart(View view) {
                // When a layer type was saved, the view switches to a hardware layer for the
                // animation; onAnimationEnd puts the saved type back.
                if (animator.mLastLayerType >= 0) {
                    ViewCompat.setLayerType(view, View.LAYER_TYPE_HARDWARE, null);
                }
                if (animator.mStartAction != null) {
                    animator.mStartAction.run();
                }

                // The instanceof test treats a missing tag or a value of another type as no
                // listener, so nothing is forwarded in that case.
                final Object listenerTag = view.getTag(2113929216);
                ViewPropertyAnimatorListener listener = null;
                if (listenerTag instanceof ViewPropertyAnimatorListener) {
                    listener = (ViewPropertyAnimatorListener) listenerTag;
                }
                if (listener != null) {
                    listener.onAnimationStart(view);
                }
            }

            @Override
            public void onAnimationEnd(View view) {
                // Restores before the end action and user callback run, so both see the original
                // layer type; resetting to -1 keeps a repeated end event from applying it again.
                if (animator.mLastLayerType >= 0) {
                    ViewCompat.setLayerType(view, animator.mLastLayerType, null);
                    animator.mLastLayerType = -1;
                }
                if (animator.mEndAction != null) {
                    animator.mEndAction.run();
                }

                final Object listenerTag = view.getTag(2113929216);
                ViewPropertyAnimatorListener listener = null;
                if (listenerTag instanceof ViewPropertyAnimatorListener) {
                    listener = (ViewPropertyAnimatorListener) listenerTag;
                }
                if (listener != null) {
                    listener.onAnimationEnd(view);
                }
            }

            /**
             * Cancel only forwards to the user listener; it neither runs the end action nor
             * restores the layer type.
             */
            @Override
            public void onAnimationCancel(View view) {
                final Object listenerTag = view.getTag(2113929216);
                ViewPropertyAnimatorListener listener = null;
                if (listenerTag instanceof ViewPropertyAnimatorListener) {
                    listener = (ViewPropertyAnimatorListener) listenerTag;
                }
                if (listener != null) {
                    listener.onAnimationCancel(view);
                }
            }
        }
    }

    static class ViewPropertyAnimatorApi16 extends ViewPropertyAnimatorBaseImpl {
        @Override
        public void setListener(ViewPropertyAnimatorCompat vpa, View view, ViewPropertyAnimatorListener listener) {
            // Passes the caller's listener directly, so the tag, the wrapper and its start, end
            // and layer handling are not used on SDK 16 and newer.
            ViewPropertyAnimatorHelperApi16.setListener(view, listener);
        }
    }

    /**
     * Adds nothing; SDK 18 and up reuse the Api16 listener path.
     */
    static class ViewPropertyAnimatorApi18 extends ViewPropertyAnimatorApi16 {
    }

    static class ViewPropertyAnimatorApi19 extends ViewPropertyAnimatorApi18 {
    }

    static class ViewPropertyAnimatorApi21 extends ViewPropertyAnimatorApi19 {
    }


    /**
     * Each call receives the owning animator and the still-live view, which the public methods
     * resolve before delegating.
     */
    interface ViewPropertyAnimatorImpl {
        void setDuration(ViewPropertyAnimatorCompat vpa, View view, float value);
        void start(ViewPropertyAnimatorCompat vpa, View view);
        void setListener(ViewPropertyAnimatorCompat vpa, View view, ViewPropertyAnimatorListener listener);
    }
}
