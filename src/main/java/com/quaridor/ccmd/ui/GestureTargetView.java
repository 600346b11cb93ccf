/*
 * Wraps an Android View for a host BaseElement. It turns taps and flings into named events for
 * ActionDispatcher, and as a Picasso Target it paints a loaded bitmap as a rounded background. The
 * constructor builds the LOAD actions and attaches the touch listener to the view or to one of its
 * children, depending on the host. render applies those actions with optional Data, then
 * releaseView lets the host lay out and initialize the view before returning it. The gesture field
 * is shared per event: it is cleared, set by the listener during detection, then read to choose
 * the event.
 */
package com.quaridor.ccmd.ui;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import app.action.ActionCache;
import app.action.ActionDispatcher;
import app.action2.Data;
import app.fonts.ViewException2;
import app.member.ContentAnalytics;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.ArrayList;
import java.util.List;

public class GestureTargetView implements Target {
    private GestureDetector gestureDetector;
    private View view;
    private CcmdActivity activity;
    private BaseElement host;
    /**
     * Stays an empty list when the constructor gets a null view, so render and releaseActions then
     * do nothing with it.
     */
    private List<ActionHandler> actions = new ArrayList<>();
    /**
     * 255 is fully opaque; it is applied to the loaded bitmap only on API 23 and above.
     */
    private int alpha = 255;
    /**
     * Defaults to 0, which gives square corners unless setCornerRadius runs before the image
     * arrives.
     */
    private float cornerRadius;
    /**
     * Empty means no gesture was recognised for the current event.
     */
    private String gesture= "";

    View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            try {
                // The gesture listener records the detected gesture while handling the event
                gesture = "";
                boolean b = gestureDetector.onTouchEvent(event);

                // An empty or unrecognised name fires nothing. Each directional swipe fires the
                // generic SWIPE event before its specific one.
                switch (gesture){
                    case "SwipeLeft":
                        notifySwipe();
                        notifySwipeLeft();
                        break;
                    case "SwipeRight":
                        notifySwipe();
                        notifySwipeRight();
                        break;
                    case "SwipeUp":
                        notifySwipe();
                        notifySwipeUp();
                        break;
                    case "SwipeDown":
                        notifySwipe();
                        notifySwipeDown();
                        break;
                    case "Swipe":
                        notifySwipe();
                        break;
                    case "Click":
                        handleClick(v);
                        break;
                }

                // This is true on ACTION_DOWN because onDown returns true, and that keeps the rest
                // of the gesture coming to this listener.
                return b;
            }catch(ViewException2 e){
                return false;
            }
        }
    };

    public GestureTargetView(View view, BaseElement host){
        this.view=view;
        this.host= host;
        // With a null view there is no detector and no listener, and render returns null.
        if (view == null)
            return;
        actions = ActionDispatcher.buildActions(host,"LOAD",getActivity(),view);
        SwipeGestureListener listener = new SwipeGestureListener();
        gestureDetector = new GestureDetector(getActivity(), listener);
        // A ScrollView gets the listener on its first child, and a LABEL on the first child of its
        // PercentLinearLayout. A TOGGLE gets none, and any other host gets it on the view itself.
        // Hosts without actions get a listener only when they are TextLinkView.
        if(host.hasActions()){
            if(view instanceof ScrollView) {
                ((ScrollView) view).getChildAt(0).setOnTouchListener(touchListener);
            } else if(host.getType().equalsIgnoreCase("LABEL")){
                ((PercentLinearLayout) view).getChildAt(0).setOnTouchListener(touchListener);
            } else if(!host.getType().equalsIgnoreCase("TOGGLE")){
                view.setOnTouchListener(touchListener);
            }
        } else{
            if(host instanceof TextLinkView) {
                ((PercentLinearLayout) view).getChildAt(0).setOnTouchListener(touchListener);
            }
        }
    }

    private static CcmdActivity findActivity(View view)
    {
        if (view == null) return null;
        try {
            Context context = view.getContext();
            // Unwraps ContextWrapper layers until a CcmdActivity is found. If the chain ends at a
            // plain Context, the result is null.
            while (context instanceof ContextWrapper) {
                if (context instanceof CcmdActivity) {
                    return (CcmdActivity) context;
                }
                context = ((ContextWrapper) context).getBaseContext();
            }
            return null;
        }catch(ViewException2 e){
            return null;
        }
    }

    private void handleClick(View v) {
        // Records a "Tap" before dispatching CLICK, passing the touched view v, which may be a
        // child rather than the wrapped view.
        ContentAnalytics.Companion.getInstance().trackEvent("Tap",host);
        ActionDispatcher.onEvent(host, "CLICK", activity, v);
    }

    private void notifySwipe() {
        // Swipe events always pass the wrapped view, even when the listener sits on a child.
        ActionDispatcher.onEvent(host, "SWIPE", activity, view);
    }

    private void notifySwipeDown() {
        ActionDispatcher.onEvent(host, "SWIPEDOWN", activity, view);
    }

    private void notifySwipeLeft() {
        ActionDispatcher.onEvent(host, "SWIPELEFT", activity, view);
    }

    private void notifySwipeRight() {
        ActionDispatcher.onEvent(host, "SWIPERIGHT", activity, view);
    }

    private void notifySwipeUp() {
        ActionDispatcher.onEvent(host, "SWIPEUP", activity, view);
    }

    View.OnLongClickListener longClickListener = new View.OnLongClickListener()
    {
        @Override
        public boolean onLongClick(View v) {

            return false;
        }
    };

    private final class SwipeGestureListener implements
            GestureDetector.OnGestureListener {

        public boolean onDown(MotionEvent e) {
            // GestureDetector only reports later taps and flings if the down event is accepted
            // here.
            return true;
        }

        public void onShowPress(MotionEvent e) {

        }

        public boolean onSingleTapUp(MotionEvent e) {
            try{
                gesture= "Click";

            }catch(ViewException2 ex){
            }
            // The result travels through the gesture field, so the return value does not signal
            // consumption.
            return false;
        }

        public boolean onScroll(MotionEvent e1, MotionEvent e2,
                                float distanceX, float distanceY) {
            return false;
        }

        public void onLongPress(MotionEvent e) {

        }

        public boolean onFling(MotionEvent e1, MotionEvent e2,
                               float velocityX, float velocityY) {

            try {
                // The dominant axis wins by absolute distance, and a tie goes to the vertical
                // branch. Distance and velocity must both exceed 100 on that axis. For example, dx
                // -150, dy 40 and velocityX -800 give SwipeLeft, while dx 60 and dy 30 give Click.
                float diffAbs = Math.abs(e2.getY() - e1.getY());
                float diay = e2.getY() - e1.getY();
                float diax = 1;
                float diff = Math.abs(e2.getX() - e1.getX());
                if(diff > diffAbs){
                    diax = e2.getX() - e1.getX();
                }

                if (diff > diffAbs) {
                    if (Math.abs(diax) > 100.0F && Math.abs(velocityX) > 100.0F) {
                        gesture="Swipe";
                        if (diax > 0)
                            gesture="SwipeRight";
                        else
                            gesture="SwipeLeft";
                        return false;
                    }
                    gesture="Click";
                    return false;
                } else if (Math.abs(diay) > 100.0F && Math.abs(velocityY) > 100.0F) {
                    if (diay > 0)
                        gesture="SwipeDown";
                    else
                        gesture="SwipeUp";
                    return false;
                }
                gesture="Click";
                return false;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }
    }

    public View releaseView(){
        // Lays out the view, adds the pre-draw listener, registers the back image and initializes
        // the host, in that order, before returning the view.
        host.applyLayout(view);
        host.setupPreDrawListener(this.view);
        host.registerBackImage();
        host.initialize();
        return view;
    }

    /**
     * On background image loading operation complete, applies the loaded bitmap as the background of this Component's view.
     */
    @Override
    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from)
    {
        // Uses the activity cached by getActivity; the constructor fills it in when the view is
        // non-null.
        Resources r = activity.getResources();
        RoundedBitmapDrawable d = RoundedBitmapDrawableFactory.create(r, bitmap);
        d.setCornerRadius(cornerRadius);
        if (android.os.Build.VERSION.SDK_INT >= 23)
            d.setAlpha(alpha);
        if (view != null)
        {
            Drawable existingDrawable = view.getBackground();
            if (existingDrawable != null)
            {
                // LayerDrawable draws index 0 first, so the existing background is painted on top
                // of the new image.
                Drawable[] arr = new Drawable[]{ d, existingDrawable };
                LayerDrawable layer = new LayerDrawable(arr);
                view.setBackground(layer);
            } else
                view.setBackground(d);
        }
    }

    /**
     * In case of background image loading operation failure.
     */
    @Override
    public void onBitmapFailed(Exception e,Drawable errorDrawable){

    }

    /**
     * On preparing a background of Component (e.g. image Bitmap's placeholder)
     */
    @Override
    public void onPrepareLoad(Drawable placeHolderDrawable){

    }


    /**
     * Detach a view from the parent.
     */
    public boolean detach() {
        try{
            // The parent is cast to ViewGroup. The view is nulled even when it had no parent, so
            // later render calls return null.
            if( view != null && view.getParent() != null ) {
                ViewGroup parent = (ViewGroup) view.getParent();
                parent.removeView(view);
            }

            view = null;
            return true;
        }catch(ViewException2 e){
            return false;
        }
    }

    /**
     * A cache of CcmdActivity
     */
    public CcmdActivity getActivity(){
        // A null result is not cached, so the lookup is retried on the next call.
        if( activity == null) {
            activity = findActivity(view);
        }
        return activity;
    }

    /**
     * @return the view
     */
    public View getView() {
        return view;
    }

    public View render() {
        // Renders without Data, so the actions are applied with null.
        return render(null);
    }

    public View render(Data data){
        if (view == null)
            return null;
        host.updateStateKey();
        host.resolveAnalyticsTag();
        // Actions are applied before releaseView, so the host lays out the view after they have
        // run.
        if( actions.size() > 0) {
            ActionDispatcher.applyEach(actions, data);
        }
        return releaseView();
    }

    /**
     * Corner radius of the background image, applied when the image arrives.
     */
    public void setCornerRadius(float cornerRadius) {
        // Only stored here; it takes effect in the next onBitmapLoaded.
        this.cornerRadius = cornerRadius;
    }

    /**
     * Set alpha of background image
     */
    public void setAlpha(int alpha)
    {
        try {
            this.alpha = alpha;
        }catch(ViewException2 e){
        }
    }

    /**
     * Remove existing cache entry for ActionHandler in the ActionCache.
     */
    public void releaseActions() {
        // Each action is reset and then removed from the shared cache. The list itself is not
        // cleared, so a second call repeats the work.
        for(ActionHandler action : actions) {
            action.resetOnPage();
            ActionCache.getInstance().removeAction(action);
        }
    }

    /**
     * @param view the view to set
     */
    public void setView(View view) {
        try{
            // Replacing the view does not move the touch listener or rebuild the actions made in
            // the constructor.
            this.view = view;
        }catch(ViewException2 e){
        }
    }
}
