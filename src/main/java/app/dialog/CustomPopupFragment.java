/*
 * Hosts a popup page described by a JSON string. newInstance stores the string in the fragment
 * arguments, onCreate parses it into popupData and asks ContentRegistry for the element named by
 * its target, and onCreateView builds that element's view inside a PercentLinearLayout. Lifecycle
 * callbacks tie the element to shared singletons: onStart registers it with ValueStore, onResume
 * reports the popup action as successful, onStop restores ValueStore and evicts the "page" cache
 * entry, and onDetach resets the element.
 */
package app.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import app.action.ActionDispatcher;
import app.action2.ContentRegistry;
import app.action2.Data;
import app.action2.PageCache;
import app.action2.ValueStore;

import com.quaridor.ccmd.ui.CcmdActivity;
import com.quaridor.ccmd.ui.PercentLinearLayout;
import com.quaridor.ccmd.ui.BaseElement;

/**
 * Shows a BaseElement looked up by the "target" key of the popup JSON, inside a full-size vertical
 * layout.
 */
public class CustomPopupFragment extends Fragment {

    public static final String TAG = CustomPopupFragment.class.getSimpleName();
    String target = "";
    public Data popupData;
    BaseElement contentView;

    public static CustomPopupFragment newInstance(String showCustomPopupActionData) {
        CustomPopupFragment fragment = new CustomPopupFragment();
        Bundle args = new Bundle();
        args.putString("showCustomPopupActionData", showCustomPopupActionData);
        fragment.setArguments(args);
        return fragment;
    }

    public BaseElement getContentView() {
        return contentView;
    }

    public Data getPopupData() {
        return popupData;
    }

    public void setContentView(BaseElement contentView) {
        this.contentView = contentView;
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requires the arguments set by newInstance, since getArguments() is used here without a
        // null check.
        popupData = new Data(getArguments().getString("showCustomPopupActionData"));
        target = popupData.getString("target");
        // Resolved in onCreate, before any view exists, so getContentView and onCreateView both
        // see it; onCreateView handles a null result.
        contentView = ContentRegistry.getInstance().getComponent(target, popupData, (CcmdActivity) getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        LinearLayout popupLayout = new PercentLinearLayout(getActivity(), null);
        PercentLinearLayout.LayoutParams layoutParams = new PercentLinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT
        );
        popupLayout.setLayoutParams(layoutParams);
        popupLayout.setOrientation(LinearLayout.VERTICAL);

        if (contentView != null) {
            Data viewData = null;
            viewData = new Data();
            // Every view build is flagged as a first page load, and the same viewData goes to both
            // reloadState and createView.
            viewData.putBoolean("isFirstTimePageLoad", true);
            // When the arguments carry a withPreviousState entry, its text is passed on unchanged.
            if (getArguments().containsKey("withPreviousState")) {
                viewData.putString("withPreviousState", getArguments().getString("withPreviousState"));
            }

            // reloadState runs before createView, with the same viewData.
            contentView.reloadState(viewData);

            View pageView = contentView.createView((CcmdActivity)getActivity(), viewData);
            popupLayout.addView(pageView);
        } else {
            // With nothing to show, the fragment removes itself and the activity routes to the
            // start page; the empty layout is still returned because onCreateView must return a
            // view.
            getActivity().getSupportFragmentManager().beginTransaction().remove(this).commit();
            ((CcmdActivity) getActivity()).routeToStartPage();
        }
        return popupLayout;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if (contentView != null) {
            contentView.resetView();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on each resume, including a return from the background, so the popup action in
        // popupData is marked successful each time.
        ActionDispatcher.updateActionState(popupData, "success");
    }

    @Override
    public void onStart() {
        super.onStart();
        ValueStore.getInstance().addListener(contentView);
    }

    @Override
    public void onStop() {
        super.onStop();
        // These shared singletons are restored and evicted even when contentView is null.
        ValueStore.getInstance().restore();
        PageCache.Companion.getInstance().evictCache("page");
        if (contentView != null) {
            contentView.clearView();
        }
    }
}
