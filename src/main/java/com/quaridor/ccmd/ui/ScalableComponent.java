/*
 * Builds a progress display whose look is chosen by displayType: a rounded horizontal bar, a
 * horizontal row of child elements with one per step, or a circle view. Total and progress come
 * first from the config, defaulting to 0 when absent, and updateStateKey refreshes them from
 * DataStore through the two binding paths. initialize then rebuilds the content inside the
 * PercentLinearLayout that createView stored in componentView, so createView has to run before
 * initialize. matchesBinding and matchesLoadAction widen the parent's checks to the bound paths,
 * and getActions hands out progressActions for the "PROGRESS" event.
 */
package com.quaridor.ccmd.ui;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;

import androidx.percentlayout.widget.PercentLayoutHelper;

import app.action2.Data;
import app.action2.DataStore;
import app.action.ViewUtils;
import app.log.Binding;
import app.log.ColorValue;
import app.fonts.CircleProgressView;
import app.fonts.ClickGuardException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class ScalableComponent extends BaseElement {
    /**
     * Denominator of the ratio; a zero total makes getProgressRatio return 0.
     */
    private Float totalValue;
    private Float progressValue;
    private List<BaseElement> children;
    private ColorValue backColor2;
    private ColorValue progressColor;
    private String displayType;
    private String totalBinding;
    private String progressBinding;
    /**
     * Set only for the fill type, from borderSize, and later passed to the circle view.
     */
    private Binding dataProvider;
    /**
     * The three type names are matched case-insensitively in readConfig, and initialize
     * upper-cases displayType before comparing.
     */
    private final String barType = "PROGRESSBAR";
    private final String segmentedType = "SEGMENTEDPROGRESS";
    private final String fillType = "FILLPROGRESS";

    /**
     * Replaced from the config when present and returned by getActions for "PROGRESS".
     */
    protected List<Data> progressActions = new ArrayList<Data>();

    public ScalableComponent(Data obj, BaseElement parent) {
        super(obj, parent);
        children = new ArrayList<BaseElement>();
        readConfig(obj);
    }

    /**
     * Eight radii are x and y for each of the four corners, so every corner gets a 30-pixel
     * rounding.
     */
    private Drawable makeRoundedDrawable(int color) {
        GradientDrawable result = new GradientDrawable();
        float roundness = 30;
        result.setCornerRadii(new float[]{roundness, roundness, roundness, roundness, roundness, roundness, roundness, roundness});
        result.setColor(color);
        return result;
    }

    /**
     * Numbers are parsed with Float.valueOf, so missing or empty text gives 0, while non-numeric
     * text throws NumberFormatException out of the constructor.
     */
    private void readConfig(Data param1) {
        displayType = param1.getStringOr("displayType", barType);
        totalBinding = param1.getString("totalBinding");
        progressBinding = param1.getString("progressBinding");
        backColor2 = param1.getColor("backColor", "Transparent");
        progressColor = param1.getColor("progressColor", "Transparent");
        String v0 = param1.getString("totalValue");
        if (!TextUtils.isEmpty(v0)) {
            totalValue = Float.valueOf(v0);
        } else {
            totalValue = 0f;
        }

        v0 = param1.getString("progressValue");
        if (!TextUtils.isEmpty(v0)) {
            progressValue = Float.valueOf(v0);
        } else {
            progressValue = 0f;
        }

        if (this.displayType.equalsIgnoreCase(fillType)) {
            // dataProvider takes borderSize here, before applyParameters receives the three names
            // and their values.
            dataProvider = borderSize;
            String[] array = {"borderSize", "backColor", "backImage"};
            String[] arr2 = {"0m", "Transparent", ""};
            applyParameters(array, arr2);
        }

        if (param1.has("progressActions")) {
            // The old list is emptied before the reference is replaced with the config's list.
            progressActions.clear();
            progressActions = param1.getDataList("progressActions");
        }
    }

    private void addChild(BaseElement component1) {
        // The index is the list size before adding, so children are numbered 0, 1, 2 in insertion
        // order.
        component1.setCurrentIndex(this.children.size());
        this.children.add(component1);
    }

    /**
     * True if the parent matches or the path's first dotted segment occurs anywhere in either
     * binding; for "orders.count" the segment "orders" matches a totalBinding of
     * "orders[selected].total".
     */
    @Override
    public boolean matchesBinding(String param2) {
        boolean v4 = true;
        boolean v0 = super.matchesBinding(param2);
        boolean v1 = false;
        String[] arr = param2.split("\\.");
        if(!TextUtils.isEmpty(totalBinding) && totalBinding.contains(arr[0])) {
            v1 = true;
        }

        if(!TextUtils.isEmpty(progressBinding) && progressBinding.contains(arr[0])) {
            v1 = true;
        }

        if(!v0 && !v1) {
            v4 = false;
        }

        return v4;
    }

    /**
     * Both zero checks return before the division; the result is not clamped, so progress 6 of
     * total 4 gives 1.5.
     */
    public float getProgressRatio() {
        if(totalValue == 0) {
            return 0;
        }

        if(progressValue == 0) {
            return 0;
        }

        return progressValue / totalValue;
    }

    public Float getProgressValue() {
        return progressValue;
    }

    /**
     * Walks from the root layout to its first child and then to that child's first child,
     * returning null at any missing level; in the bar layout this is the progress bar inside the
     * track.
     */
    public View getInnerView() {
        if(componentView == null) {
            return null;
        }

        if(componentView.getView() == null) {
            return null;
        }

        PercentLinearLayout scalableLayout = (PercentLinearLayout)componentView.getView();
        if(scalableLayout.getChildAt(0) == null) {
            return null;
        }

        PercentLinearLayout pctLayout = (PercentLinearLayout)scalableLayout.getChildAt(0);
        if(pctLayout.getChildAt(0) == null) {
            return null;
        }
        return (PercentLinearLayout)pctLayout.getChildAt(0);

    }

    public Float getTotalValue() {
        return totalValue;
    }

    @Override
    public boolean matchesLoadAction(String param2) {
        boolean v1 = true;
        boolean v0 = super.matchesLoadAction(param2);
        String[] arr = param2.split("\\.");
        boolean v2 = false;
        if((!TextUtils.isEmpty(totalBinding)) && totalBinding.contains(arr[0]) && totalBinding.contains("[selected]")) {
            v2 = true;
        }

        if((!TextUtils.isEmpty(progressBinding)) && progressBinding.contains(arr[0]) && progressBinding.contains("[selected]")) {
            v2 = true;
        }

        if(!v0 && !v2) {
            v1 = false;
        }

        return v1;
    }

    @Override
    public String getParameterValue(String tag) {
        try {
            String v0_1;
            if(tag.contains(".")) {
                String[] arr = tag.split("\\.");
                v0_1 = arr[0];
            }
            else {
                v0_1 = "";
            }

            if(!(!TextUtils.isEmpty(v0_1)) || (getName().equalsIgnoreCase(v0_1))) {
                // Own parameters win; children are asked only when the parent returns an empty
                // value.
                v0_1 = super.getParameterValue(tag);
                if(!TextUtils.isEmpty(v0_1)) {
                    return v0_1;
                }

                // Ask the child elements with the own name prefix removed
                String v1_1 = tag.replaceFirst(getName() + ".", "");
                // Children are asked in index order and the first non-empty answer is returned; if
                // none answers, the last empty value is returned.
                Iterator v2 = children.iterator();
                do {
                    if(!((v2.hasNext()))) {
                        return v0_1;
                    }

                    BaseElement childComp = (BaseElement)v2.next();
                    v0_1 = childComp.getParameterValue(v1_1);
                }
                while(TextUtils.isEmpty(v0_1));

                return v0_1;
            }

            return "";
        }
        catch (ClickGuardException ex) {
            // A ClickGuardException yields null rather than "".
            return null;
        }
    }

    @Override
    public View createView(com.quaridor.ccmd.ui.CcmdActivity param5, Data param6) {
        this.setActivity(param5);
        PercentLinearLayout v0 = new PercentLinearLayout(this.getActivity(), null);
        this.tagView(((View)v0));
        // componentView must be set before sendEvent and before initialize, which casts its view
        // back to PercentLinearLayout.
        this.componentView = new GestureTargetView(v0, this);
        this.sendEvent(param6);
        return this.componentView.getView();
    }

    @Override
    public void updateStateKey() {
        super.updateStateKey();

        try {
            if (!TextUtils.isEmpty(this.totalBinding)) {
                String v1_1 = ViewUtils.restoreIndexedPath(this.getActionKey(), this.totalBinding);
                String v1_2 = DataStore.getInstance().getValue(v1_1);
                if (!TextUtils.isEmpty(v1_2)) {
                    totalValue = Float.valueOf(v1_2);
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
            this.totalValue = 0f;
        }

        try {
            if (!TextUtils.isEmpty(this.progressBinding)) {
                String v1_5 = ViewUtils.restoreIndexedPath(this.getActionKey(), this.progressBinding);
                String v1_6 = DataStore.getInstance().getValue(v1_5);
                if (!TextUtils.isEmpty(v1_6)) {
                    progressValue = Float.valueOf(v1_6);
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
            this.progressValue = 0f;
        }
    }

    @Override
    public void initialize() {
        try {
            // Children are cleared so addChild numbering restarts at 0; a ClickGuardException
            // anywhere below stops the rebuild and leaves the views built so far.
            children.clear();
            PercentLinearLayout v0_1 = (PercentLinearLayout) this.componentView.getView();
            String v2 = this.displayType.toUpperCase(Locale.ROOT);
            int v3 = -1;
            // The hash selects a candidate and equals confirms it, giving 0 for bar, 1 for
            // segmented and 2 for fill; an unknown type stays -1 and leaves the layout unchanged.
            switch (v2.hashCode()) {
                case -1010466138: {
                    if (v2.equals(barType)) {
                        v3 = 0;
                    }
                    break;
                }

                case 216231088: {
                    if (v2.equals(fillType)) {
                        v3 = 2;
                    }
                    break;
                }

                case 2019777311: {
                    if (v2.equals(segmentedType)) {
                        v3 = 1;
                    }
                    break;
                }

                default: {
                    break;
                }
            }

            switch (v3) {
                case 0: {
                    GradientDrawable v1 = new GradientDrawable();
                    // Color 0 is fully transparent, so only the rounded track and bar below are
                    // visible.
                    v1.setColor(0);
                    v0_1.setBackground(v1);

                    // Track filling the whole width
                    LinearLayout v1_3 = new PercentLinearLayout(this.getActivity(), null);
                    v1_3.setBackgroundColor(backColor2.getColor());
                    // -1 is MATCH_PARENT, so the track fills the outer layout in both directions.
                    v1_3.setLayoutParams(new PercentLinearLayout.LayoutParams(-1, -1));
                    // This rounded drawable replaces the plain color set two lines above.
                    v1_3.setBackground(this.makeRoundedDrawable(backColor2.getColor()));

                    // Bar whose width percentage is the progress ratio
                    LinearLayout progressBar = new PercentLinearLayout(this.getActivity(), null);
                    progressBar.setBackgroundColor(progressColor.getColor());
                    PercentLinearLayout.LayoutParams v2_1 = new PercentLinearLayout.LayoutParams(-1, -1);
                    PercentLayoutHelper.PercentLayoutInfo v2_2 = v2_1.getPercentLayoutInfo();
                    // widthPercent is a fraction, so progress 3 of total 4 gives 0.75. A zero
                    // total gives an empty bar.
                    float v5_1 = getProgressRatio();
                    if (!Float.isNaN(v5_1)) {
                        v2_2.widthPercent = v5_1;
                    }
                    else {
                        v2_2.widthPercent = 0f;
                    }

                    progressBar.setLayoutParams(v2_1);
                    // The rounded drawable again replaces the plain color just set.
                    progressBar.setBackground(this.makeRoundedDrawable(progressColor.getColor()));
                    v1_3.addView(progressBar);

                    // Clearing first keeps repeated initialize calls from stacking tracks.
                    v0_1.removeAllViews();
                    v0_1.addView(v1_3);
                    break;
                }

                case 1: {
                    Data v3_1 = new Data();
                    v3_1.put("isFirstTimePageLoad", false);
                    // Orientation 0 is horizontal, so the step elements line up side by side.
                    v0_1.setOrientation(0);
                    v0_1.removeAllViews();

                    // intValue truncates, so total 5.7 with progress 2.3 yields 2 progress
                    // elements followed by 3 default elements.
                    int v2_3 = this.totalValue.intValue();
                    int v1_2 = this.progressValue.intValue();
                    // If progress exceeds total this is negative and the second loop adds nothing.
                    int v4_1 = v2_3 - v1_2;

                    // One progress element per reached step, default elements for the remaining ones
                    int v2_4 = 0;
                    while (v2_4 < v1_2) {
                        BaseElement childComp = BaseElement.createComponent(
                                this.parameters.getData("progressElement"), this);
                        this.addChild(childComp);
                        // Every child view receives the shared data carrying isFirstTimePageLoad
                        // set to false.
                        v0_1.addView(childComp.createView(this.getActivity(), v3_1));
                        ++v2_4;
                    }

                    int v5_2 = 0;
                    while (v5_2 < v4_1) {
                        BaseElement childComp = BaseElement.createComponent(
                                this.parameters.getData("defaultElement"), this);
                        this.addChild(childComp);
                        v0_1.addView(childComp.createView(this.getActivity(), v3_1));
                        ++v5_2;
                    }

                    break;
                }

                case 2: {
                    v0_1.removeAllViews();
                    float v4_2 = progressValue;
                    float v5_3 = totalValue;
                    // The raw progress/total ratio (0 for a zero total) is passed to the circle
                    // view without clamping.
                    Float v1_1 = getProgressRatio();

                    CircleProgressView v2_6 = new CircleProgressView(this.getActivity(), backColor2.getColor().intValue(), progressColor.getColor().intValue(), borderColor.getStartColor(),
                            v1_1.floatValue(), dataProvider);
                    v0_1.addView(v2_6);
                    break;
                }

                default: {
                    break;
                }
            }
        }
        catch (ClickGuardException ex) {
        }
    }

    @Override
    public List<Data> getActions(String param4) {
        // The event name is compared case-insensitively, so "progress" and "Progress" also return
        // progressActions.
        if (param4.toUpperCase(Locale.ROOT).equals("PROGRESS")) {
            return this.progressActions;
        }

        return super.getActions(param4);
    }
}
