/*
 * Forwards animation calls to a view's property animator while holding the view only through a
 * weak reference. Every method first fetches the view and does nothing when it is gone;
 * getDuration2 then returns 0. The setters return this so calls can be chained before start2. On
 * platforms older than SDK 16, listener callbacks go through AnimatorListenerWrapper, which reads
 * the real listener from a view tag and also handles the one-shot start and end actions and the
 * layer type restore kept in this object's fields.
 */
package app.animation;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.os.Build;
import android.view.View;
import android.view.animation.Interpolator;

import androidx.core.view.ViewPropertyAnimatorListener;
import androidx.core.view.ViewPropertyAnimatorUpdateListener;

import java.lang.ref.WeakReference;

public final class ViewAnimatorWrapper {
    /**
     * Weak, so the wrapper does not keep a detached view alive.
     */
    private WeakReference<View> viewRef;
    Runnable startAction = null;
    Runnable endAction = null;
    /**
     * -1 means there is no layer type to restore when the animation ends.
     */
    int layerType = -1;

    ViewAnimatorWrapper(View view) {
        this.viewRef = new WeakReference(view);
    }

    /**
     * Adapts animator callbacks to the view-based listener, passing the view instead of the
     * Animator; a null listener clears whatever listener was set before.
     */
    private void applyListener(View view, final ViewPropertyAnimatorListener vl) {
        if (vl != null) {
            view.animate().setListener(new AnimatorListenerAdapter() {
                public void onAnimationCancel(Animator animation) {
                    vl.onAnimationCancel(view);
                }

                public void onAnimationEnd(Animator animation) {
                    vl.onAnimationEnd(view);
                }

                public void onAnimationStart(Animator animation) {
                    vl.onAnimationStart(view);
                }
            });
        } else {
            view.animate().setListener(null);
        }
    }

    public ViewAnimatorWrapper alpha2(float value) {
        View view = (View) this.viewRef.get();
        if (view != null) {
            view.animate().alpha(value);
        }
        return this;
    }

    public void cancel3() {
        View view = (View) this.viewRef.get();
        if (view != null) {
            view.animate().cancel();
        }
    }

    public long getDuration2() {
        View view = (View) this.viewRef.get();
        if (view != null) {
            return view.animate().getDuration();
        }
        return 0;
    }

    public ViewAnimatorWrapper setDuration2(long value) {
        View view = (View) this.viewRef.get();
        if (view != null) {
            view.animate().setDuration(value);
        }
        return this;
    }

    public ViewAnimatorWrapper setInterpolator2(Interpolator value) {
        View view = (View) this.viewRef.get();
        if (view != null) {
            view.animate().setInterpolator(value);
        }
        return this;
    }

    public ViewAnimatorWrapper setListener2(ViewPropertyAnimatorListener listener) {
        View view = (View) this.viewRef.get();
        if (view != null) {
            // On SDK 16 and later the listener is attached directly, and the tag is neither
            // written nor read.
            if (Build.VERSION.SDK_INT >= 16) {
                applyListener(view, listener);
            } else {
                // older platforms: keep the listener in a view tag and route callbacks through a wrapper
                view.setTag(2113929216, listener);
                applyListener(view, new AnimatorListenerWrapper(this));
            }
        }
        return this;
    }

    public ViewAnimatorWrapper setStartDelay2(long startDelay) {
        View view = (View) this.viewRef.get();
        if (view != null) {
            view.animate().setStartDelay(startDelay);
        }
        return this;
    }

    public ViewAnimatorWrapper setUpdateListener2(final ViewPropertyAnimatorUpdateListener listener) {
        final View view = (View) this.viewRef.get();
        // Update listeners are attached only on SDK 19 and later; on older platforms the call does
        // nothing but still returns this.
        if (!(view == null || Build.VERSION.SDK_INT < 19)) {
            ValueAnimator.AnimatorUpdateListener animatorUpdateListenerWrapper;
            if (listener != null) {
                // The wrapper passes the view rather than the ValueAnimator to the listener.
                animatorUpdateListenerWrapper = new ValueAnimator.AnimatorUpdateListener() {
                    public void onAnimationUpdate(ValueAnimator animation) {
                        listener.onAnimationUpdate(view);
                    }
                };
            } else {
                animatorUpdateListenerWrapper = null;
            }
            view.animate().setUpdateListener(animatorUpdateListenerWrapper);
        }
        return this;
    }

    public void start2() {
        View view = (View) this.viewRef.get();
        if (view != null) {
            view.animate().start();
        }
    }

    public ViewAnimatorWrapper translationY2(float value) {
        View view = (View) this.viewRef.get();
        if (view != null) {
            view.animate().translationY(value);
        }
        return this;
    }

    static class AnimatorListenerWrapper implements ViewPropertyAnimatorListener {
        /**
         * Set false at each start and true once an end has been handled, so on old platforms a
         * repeated end callback after the first is ignored until the next start.
         */
        boolean wasStarted;
        ViewAnimatorWrapper owner;

        AnimatorListenerWrapper(ViewAnimatorWrapper owner) {
            this.owner = owner;
        }

        /**
         * Cancel forwards only to the listener stored in the tag; start and end actions are left
         * untouched.
         */
        public void onAnimationCancel(View view) {
            ViewPropertyAnimatorListener listener = null;
            Object listenerTag = view.getTag(2113929216);
            if (listenerTag instanceof ViewPropertyAnimatorListener) {
                listener = (ViewPropertyAnimatorListener) listenerTag;
            }
            if (listener != null) {
                listener.onAnimationCancel(view);
            }
        }

        @SuppressLint({"WrongConstant"})
        public void onAnimationEnd(View view) {
            ViewPropertyAnimatorListener listener = null;
            // Restores the saved layer type and resets it to -1, so the restore happens at most
            // once per saved value.
            if (this.owner.layerType >= 0) {
                view.setLayerType(this.owner.layerType, null);
                this.owner.layerType = -1;
            }
            // On SDK 16 and later every end is handled; below that, only the first end after a
            // start.
            if (Build.VERSION.SDK_INT >= 16 || !this.wasStarted) {
                if (this.owner.endAction != null) {
                    // The end action is cleared before it runs, so it fires once even if running
                    // it triggers another end callback.
                    Runnable endAction = this.owner.endAction;
                    this.owner.endAction = null;
                    endAction.run();
                }
                Object listenerTag = view.getTag(2113929216);
                if (listenerTag instanceof ViewPropertyAnimatorListener) {
                    listener = (ViewPropertyAnimatorListener) listenerTag;
                }
                if (listener != null) {
                    listener.onAnimationEnd(view);
                }
                this.wasStarted = true;
            }
        }

        public void onAnimationStart(View view) {
            ViewPropertyAnimatorListener listener = null;
            this.wasStarted = false;
            // While a layer type is saved, the view is switched to layer type 2 for the animation;
            // onAnimationEnd puts the saved type back.
            if (this.owner.layerType >= 0) {
                view.setLayerType(2, null);
            }
            if (this.owner.startAction != null) {
                // Cleared before running, so the start action fires only once.
                Runnable startAction = this.owner.startAction;
                this.owner.startAction = null;
                startAction.run();
            }
            Object listenerTag = view.getTag(2113929216);
            if (listenerTag instanceof ViewPropertyAnimatorListener) {
                listener = (ViewPropertyAnimatorListener) listenerTag;
            }
            if (listener != null) {
                listener.onAnimationStart(view);
            }
        }
    }
}
