package com.quaridor.ccmd.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import app.action.ActionDispatcher;
import app.action2.ContentRegistry;
import app.action2.Data;
import app.action2.DataStore;
import app.action2.PageCache;
import app.action2.ValueStore;
import app.fonts.ConfigException;
import app.location.LocationProvider2;
import app.location3.LocationPermissionsDataManager;
import app.location3.LocationSettingsDialog;

import com.google.firebase.perf.metrics.Trace;

import app.perf.PerformanceTracer;

import java.util.Objects;

/**
 * Hosts one page whose root component is looked up by the action's target name.
 */
public class PageFragment extends Fragment {
    private static final String TAG = PageFragment.class.getSimpleName();
    private LocationProvider2 session;
    private BaseElement pageNode;
    /** The page's view built by this fragment; a later fragment of the same page builds its own. */
    private GestureTargetView pageView;
    private Data pageArgs;
    private String  pageName = "";
    private PageHost callbacks;
    private Trace loadTrace;
    private Boolean isFirstLoad = false, hasEffect = false, animationEnded = false;


    public interface PageHost {
        boolean shouldRedirect();
    }

    public PageFragment() {
    }

    //creates a page fragment for the given go-to action data
    public static PageFragment newInstance(String actionData) {
        Bundle args = new Bundle();

        // The raw action string is stored here and parsed again in onCreate.
        args.putString("goToActionData", actionData);
        PageFragment fragment = new PageFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context activity) {
        try {
            super.onAttach(activity);
            if (activity instanceof PageHost) {
                callbacks = (PageHost) activity;
            } else {
                // The host activity must implement PageHost; otherwise attaching fails with this
                // exception.
                throw new RuntimeException(activity.toString() + " must implement " + PageHost.class.getSimpleName());
            }
        } catch (ConfigException e) {

        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set here and cleared at the end of onCreateView, so only the first view built after
        // onCreate reports a first load.
        isFirstLoad = true;

        //grab the session from the activity
        session = ((CcmdActivity)getActivity()).getHelper();
        //grab the page action
        Data action = new Data(getArguments().getString("goToActionData"));
        this.pageArgs = action;

        // Either effect key turns on the animation path. The location check then waits for the
        // animation to end instead of running in onCreateView.
        if(pageArgs.has("targetEffect") || pageArgs.has("sourceEffect"))
        {
            hasEffect = true;
        }
        //set the page name to the action target
        this.pageName = pageArgs.getString("target");


    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {

        // Returning null leaves the transition without a custom animation.
        if (!hasEffect){

            return null;

        }

        // If loading fails, null is returned and the location check runs right away instead of
        // waiting for an animation.
        try {

            Animation anim = AnimationUtils.loadAnimation(getActivity(), nextAnim);

            anim.setAnimationListener( new Animation.AnimationListener() {

                public void onAnimationEnd(Animation animation) {
                    // check the location settings once the animation has ended
                    if(animationEnded){
                        return;
                    }
                    if (pageNode != null && pageNode.locationRequired && callbacks != null) {
                        // Callbacks may already be cleared by onDetach when the animation ends,
                        // hence the null check.
                        if (callbacks != null && !callbacks.shouldRedirect() && !LocationPermissionsDataManager.checkRequestedLocation(getContext())) {
                            LocationSettingsDialog.INSTANCE.checkLocationSettingsFromFragment(
                                    PageFragment.this,
                                    ((CcmdActivity) getActivity()).getLocationSettingsOffMessageKey());
                        } else {
                            LocationSettingsDialog.INSTANCE.requireLocationSettings(((CcmdActivity) getActivity()));
                        }
                    }
                    animationEnded = true;

                }

                public void onAnimationRepeat(Animation animation) {

                }

                public void onAnimationStart(Animation animation) {

                }

            });

            return anim;

        }catch(Exception e){

            if (enter && !animationEnded && pageNode != null && pageNode.locationRequired && callbacks != null) {
                CcmdActivity activity = (CcmdActivity) getActivity();
                if (!callbacks.shouldRedirect() && !LocationPermissionsDataManager.checkRequestedLocation(activity)) {
                    LocationSettingsDialog.INSTANCE.checkLocationSettingsFromFragment(this, activity.getLocationSettingsOffMessageKey());
                } else {
                    LocationSettingsDialog.INSTANCE.requireLocationSettings(activity);
                }
                animationEnded = true;
            }
            return null;

        }



    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        PerformanceTracer pt = PerformanceTracer.getInstance();
        String trace_name = new StringBuilder()
                .append("PageFragment_trace : ")
                .append(pageName)
                .toString();
        // The trace is stopped in onResume, which relies on onCreateView having run first.
        loadTrace = pt.createTrace(trace_name);
        loadTrace.start();


        //get the instance from the main activity
        CcmdActivity activity = (CcmdActivity)getActivity();

        //store the current page name on the activity
        activity.saveCurrentPage(pageName);

        // The counter is reset before the page's components are looked up and built.
        BaseElement.resetIdCounter(pageName);
        //look up the root component of the page
        pageNode = ContentRegistry.getInstance().getComponent(pageName, pageArgs, activity);

        //if we got a valid page, create the root node and that should cause the rest to fill
        LinearLayout layout = new PercentLinearLayout(getActivity(), null);
        PercentLinearLayout.LayoutParams layoutParams = new PercentLinearLayout.LayoutParams(PercentLinearLayout.LayoutParams.MATCH_PARENT, PercentLinearLayout.LayoutParams.MATCH_PARENT);
        layout.setLayoutParams(layoutParams);
        layout.setOrientation(PercentLinearLayout.VERTICAL);
        if (pageNode != null) {
            Data bundle = new Data();
            bundle.putBoolean("isFirstTimePageLoad",isFirstLoad);

            // The previous state is passed on only when the arguments carry it.
            if (this.getArguments().containsKey("withPreviousState"))
            {
                bundle.putString("withPreviousState", this.getArguments().getString("withPreviousState"));
            }
            // State is reloaded before the view tree is created from it.
            pageNode.reloadState(bundle);
            layout.addView(pageNode.createView(activity, bundle));
            pageView = pageNode.getComponentView();
            //without an enter animation, check the location settings right away if the page requires location
            if (!hasEffect && pageNode.locationRequired) {
                // Unlike the animation listener, this path calls callbacks without a null check.
                if(!callbacks.shouldRedirect() && !LocationPermissionsDataManager.checkRequestedLocation(activity)) {
                    LocationSettingsDialog.INSTANCE.checkLocationSettingsFromFragment(this, activity.getLocationSettingsOffMessageKey());
                } else {
                    LocationSettingsDialog.INSTANCE.requireLocationSettings(activity);
                }
            }
        } else {
            //no page found: remove this fragment and route to the start page
            getActivity().getSupportFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            ((CcmdActivity)getActivity()).routeToStartPage();
        }

        //set page to seen
        this.isFirstLoad = false;

        // Page keys are cleared only after the whole view tree has been built.
        DataStore.getInstance().clearPageKeys();


        return layout;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // The page's components are disposed with the view. resetView follows later in onDetach.
        // A GOTO to the page on screen builds the same page element into the new fragment first,
        // so only the fragment whose view the page still holds disposes it.
        if(pageNode != null && pageNode.getComponentView() == pageView)
            pageNode.dispose();
        super.onDestroyView();
    }


    @Override
    public void onDetach() {
        super.onDetach();

        if(pageNode != null && (pageNode.getComponentView() == null || pageNode.getComponentView() == pageView))
            pageNode.resetView();
        this.callbacks=null;
    }

    @Override
    public void onPause() {
        super.onPause();
        ((CcmdActivity) Objects.requireNonNull(getActivity())).getTimer().cancel();
        DataStore.getInstance().disableBroadcasts();
    }
    @Override
    public void onResume() {
        super.onResume();

        // This runs on every resume, not only the first one.
        ActionDispatcher.updateActionState(pageArgs,"success");

        // Broadcasts are disabled in onPause and enabled again here.
        DataStore.getInstance().enableBroadcasts();
        loadTrace.stop();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        try {
            super.onSaveInstanceState(outState);
            outState.putBoolean("AlreadyLoaded", true);
        } catch (ConfigException e) {

        }
    }

    @Override
    public void onStart() {
        try {
            super.onStart();
            // pageNode is still null here when no page was found.
            ValueStore.getInstance().addListener(pageNode);
        } catch (ConfigException e) {

        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // The value store is restored, the page cache evicted and the view cleared each time the
        // fragment stops.
        ValueStore.getInstance().restore();
        PageCache.Companion.getInstance().evictCache("page");
        if(pageNode != null)
            pageNode.clearView();
    }
}
