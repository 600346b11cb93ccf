package app.fonts;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.os.Build;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quaridor.ccmd.ui.GestureTargetView;
import com.quaridor.ccmd.ui.TextLinkView;
import com.quaridor.ccmd.ui.BaseElement;
import com.quaridor.shellfleet.R;

public class AnimationHelper {
    /**
     * Animates a component's shown number from one value to another over the duration in
     * milliseconds. Components that are not TextLinkView are ignored.
     */
    public static void animateTextValue(float from, final float to, final BaseElement component, int duration) {
        if (!(component instanceof TextLinkView)) {
            return;
        }
        AnimatorSet animatorSet = new AnimatorSet();
        float[] values = null;
        if (Integer.parseInt("0") != 0) {
            animatorSet = null;
        } else {
            values = new float[2];
        }
        values[0] = from;
        values[1] = to;
        ValueAnimator animator = ValueAnimator.ofFloat(values);
        animator.setDuration(duration);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                // Frames that arrive while the component has no view are skipped.
                if (component.getComponentView() == null || component.getComponentView().getView() == null) {
                    return;
                }
                // The view must be a LinearLayout whose first child is a TextView. The text is the
                // float's toString, so 2.5f shows "2.5".
                BaseElement target = component;
                ((TextLinkView) target).showText(valueAnimator.getAnimatedValue().toString(), (TextView) ((LinearLayout) target.getComponentView().getView()).getChildAt(0));
            }
        });
        animatorSet.playTogether(animator);
        animatorSet.start();
    }

    public static void animateX(float x, BaseElement component, int duration) {
        AnimatorSet animatorSet = new AnimatorSet();
        ObjectAnimator objectAnimator = null;
        GestureTargetView componentView = null;
        if (Integer.parseInt("0") != 0) {
            animatorSet = null;
        } else {
            componentView = component.getComponentView();
        }
        View view = componentView.getView();
        if (Integer.parseInt("0") == 0) {
            // Given one value, the animation runs from the view's current X to x.
            objectAnimator = ObjectAnimator.ofFloat(view, View.X, new float[]{x});
            objectAnimator.setDuration(duration);
        }
        animatorSet.playTogether(objectAnimator);
        animatorSet.start();
    }

    /**
     * Returns null for unknown names or when loading throws.
     */
    public static Animation loadAnimation(Activity activity, String str) {
        int animationResId = animationResId(str);
        if (animationResId == 0) {
            return null;
        }
        try {
            return AnimationUtils.loadAnimation(activity, animationResId);
        } catch (Exception unused) {
            return null;
        }
    }

    /**
     * Matches names case-insensitively and returns 0 for unknown names. str must not be null.
     */
    public static int animationResId(String str) {
        boolean isRotate = str.equalsIgnoreCase("Rotate");
        int rotateAnim = R.anim.rotate_slow;
        if (!isRotate) {
            if (str.equalsIgnoreCase("Shrink")) {
                return R.anim.zoom_out_fast;
            }
            if (str.equalsIgnoreCase("Grow")) {
                return R.anim.zoom_in_fast;
            }
            if (str.equalsIgnoreCase("ZoomIn")) {
                return R.anim.zoom_in;
            }
            if (str.equalsIgnoreCase("ZoomOut")) {
                return R.anim.zoom_out;
            }
            if (str.equalsIgnoreCase("ZoomInOut")) {
                return R.anim.zoom_in_out;
            }
            // "Dissolve" maps to the same resource as "FadeOut".
            if (!str.equalsIgnoreCase("FadeOut") && !str.equalsIgnoreCase("Dissolve")) {
                if (str.equalsIgnoreCase("FadeIn")) {
                    // Fades resolve only on API 23 and later. Earlier versions get 0, which
                    // loadAnimation turns into null.
                    if (Build.VERSION.SDK_INT >= 23) {
                        return R.anim.fade_in;
                    }
                    return 0;
                } else if (str.equalsIgnoreCase("InFromLeft")) {
                    return R.anim.slide_in_from_left;
                } else {
                    if (str.equalsIgnoreCase("InFromRight")) {
                        return R.anim.slide_in_from_right;
                    }
                    if (str.equalsIgnoreCase("InFromTop")) {
                        return R.anim.slide_in_from_top;
                    }
                    if (str.equalsIgnoreCase("InFromBottom")) {
                        return R.anim.slide_in_from_bottom;
                    }
                    if (str.equalsIgnoreCase("OutToLeft")) {
                        return R.anim.slide_out_to_left;
                    }
                    if (str.equalsIgnoreCase("OutToRight")) {
                        return R.anim.slide_out_to_right;
                    }
                    if (str.equalsIgnoreCase("OutToTop")) {
                        return R.anim.slide_out_to_top;
                    }
                    if (str.equalsIgnoreCase("OutToBottom")) {
                        return R.anim.slide_out_to_bottom;
                    }
                    return 0;
                }
            }
            if (Build.VERSION.SDK_INT >= 23) {
                return R.anim.fade_out;
            }
            return 0;
        }
        return rotateAnim;
    }
}
