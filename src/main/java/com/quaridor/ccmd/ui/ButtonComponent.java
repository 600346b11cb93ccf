/*
 * Builds and configures the platform Button behind a configurable UI element. The constructor
 * reads horizontal and vertical text alignment into two gravity fields. createView then creates
 * the Button, clears its sizing, combines the gravities, applies the theme's selectable
 * background, wraps the Button in a GestureTargetView and attaches a ButtonClickListener.
 * initialize later writes the element's value as the button text. readColors chooses the
 * background from the ripple flag, backImage or backColor.
 */
package com.quaridor.ccmd.ui;

import android.app.Activity;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;

import app.action2.Data;
import app.fonts.ViewException;

public class ButtonComponent extends BaseElement {
    private Button button;
    protected int horizontalGravity;
    /**
     * Raw "ripple" parameter as last read by readColors; it stays empty until readColors runs.
     */
    private String rippleSetting = "";
    protected int verticalGravity;
    /**
     * Reference to this element, which DelayedClickRunnable passes to analytics tracking.
     */
    BaseElement self = this;

    public ButtonComponent(Data data, BaseElement baseElement) {
        super(data, baseElement);
        // Runs after super(...), so both gravity fields are set before createView combines them.
        applyTextAlignment(data);
    }

    /**
     * Reads textAlignH and textAlignV from getOriginalParameters(), not from the data argument,
     * and each defaults to "MID" when absent. Integer.parseInt("0") is 0 and the counters are
     * non-zero where they are checked, so each branch taken does the work. For example, i becomes
     * 2, then 0 with str3 "0", so the horizontal lookup runs.
     */
    private void applyTextAlignment(Data data) {
        String str = "0";
        int parseInt = Integer.parseInt("0");
        String str2 = "42";
        Data data2 = null;
        String str3;
        int i;
        Data originalParameters;
        String str4;
        if (parseInt != 0) {
            str3 = "0";
            i = 6;
            originalParameters = null;
            str4 = null;
        } else {
            originalParameters = getOriginalParameters();
            i = 2;
            str4 = "textAlignH";
            str3 = "42";
        }
        String str5;
        if (i != 0) {
            i = 0;
            str3 = "0";
            str5 = "MID";
        } else {
            i += 4;
            str5 = null;
        }
        if (Integer.parseInt(str3) != 0) {
            i += 6;
            str2 = str3;
        } else {
            this.horizontalGravity = parseHorizontalAlignment(originalParameters.getStringOr(str4, str5));
            i += 12;
        }
        ButtonComponent buttonComponent;
        if (i != 0) {
            buttonComponent = this;
        } else {
            str = str2;
            buttonComponent = null;
        }
        ButtonComponent buttonComponent2;
        ButtonComponent buttonComponent3 = buttonComponent2 = buttonComponent;
        String str6;
        if (Integer.parseInt(str) != 0) {
            str6 = null;
        } else {
            data2 = buttonComponent.getOriginalParameters();
            str6 = "textAlignV";
        }
        // buttonComponent2 and buttonComponent3 both hold this, so the vertical result lands in
        // this object's verticalGravity.
        buttonComponent2.verticalGravity = buttonComponent3.parseVerticalAlignment(data2.getStringOr(str6, "MID"));
    }

    /**
     * Every parseInt/counter pair below resolves to the branch that performs its step, so the
     * steps run in the order written: make the Button, clear its sizing, set gravity and
     * background, wrap it, attach the click listener and send the event.
     */
    @Override // com.quaridor.ccmd.ui.BaseElement
    public View createView(CcmdActivity ccmdActivity, Data data) {
        // Comes first because the theme lookup below and the later click dispatch both reach the
        // activity through getActivity().
        setActivity(ccmdActivity);
        String str = "0";
        int parseInt = Integer.parseInt("0");
        ButtonClickListener buttonClickListener = null;
        ButtonComponent buttonComponent;
        Button button;
        if (parseInt != 0) {
            buttonComponent = null;
            button = null;
        } else {
            button = new Button(ccmdActivity);
            buttonComponent = this;
        }
        buttonComponent.button = button;
        Button button2 = this.button;
        int parseInt2 = Integer.parseInt("0");
        String str2 = "14";
        int i = 0;
        ButtonComponent buttonComponent2;
        int i2;
        String str3;
        if (parseInt2 != 0) {
            str3 = "0";
            buttonComponent2 = null;
            i2 = 11;
        } else {
            // Drops any minimum height and width that the Button style would impose.
            button2.setMinHeight(0);
            i2 = 6;
            buttonComponent2 = this;
            str3 = "14";
        }
        if (i2 != 0) {
            buttonComponent2.button.setMinWidth(0);
            str3 = "0";
            i2 = 0;
        } else {
            i2 += 14;
        }
        Button button3;
        if (Integer.parseInt(str3) != 0) {
            i2 += 13;
            button3 = null;
        } else {
            button3 = this.button;
            i2 += 14;
            str3 = "14";
        }
        int i3;
        if (i2 != 0) {
            str3 = "0";
            i2 = 0;
            i3 = 0;
        } else {
            i2 += 10;
            i3 = 1;
        }
        int i4;
        int i5 = i4 = i3;
        if (Integer.parseInt(str3) != 0) {
            i2 += 11;
        } else {
            // i3, i4 and i5 are all 0 here, so the padding is zero on every side.
            button3.setPadding(i3, i5, i4, 0);
            button3 = this.button;
            i2 += 7;
            str3 = "14";
        }
        ButtonComponent buttonComponent3;
        if (i2 != 0) {
            // Keeps the text in the case it was given rather than letting the style upper-case it.
            button3.setAllCaps(false);
            buttonComponent3 = this;
            str3 = "0";
            i2 = 0;
        } else {
            i2 += 13;
            buttonComponent3 = null;
        }
        Button button4;
        int gravity;
        if (Integer.parseInt(str3) != 0) {
            i2 += 12;
            button4 = null;
            gravity = 1;
        } else {
            button4 = buttonComponent3.button;
            gravity = this.horizontalGravity;
            i2 += 15;
            str3 = "14";
        }
        if (i2 != 0) {
            // The two gravity fields are combined with OR into the single value passed to
            // setGravity.
            gravity |= this.verticalGravity;
            str3 = "0";
            i2 = 0;
        } else {
            i2 += 8;
        }
        TypedValue typedValue;
        if (Integer.parseInt(str3) != 0) {
            i2 += 10;
            typedValue = null;
        } else {
            button4.setGravity(gravity);
            typedValue = new TypedValue();
            i2 += 3;
            str3 = "14";
        }
        Activity activity;
        if (i2 != 0) {
            activity = getActivity();
            str3 = "0";
            i2 = 0;
        } else {
            i2 += 8;
            activity = null;
            typedValue = null;
        }
        Resources.Theme theme;
        int attr;
        if (Integer.parseInt(str3) != 0) {
            i2 += 13;
            theme = null;
            attr = 1;
        } else {
            theme = activity.getTheme();
            attr = android.R.attr.selectableItemBackground;
            i2 += 5;
            str3 = "14";
        }
        if (i2 != 0) {
            // With resolveRefs true, the theme reference is followed, so typedValue.resourceId
            // names the selectableItemBackground drawable used as the background on the next step.
            theme.resolveAttribute(attr, typedValue, true);
            str3 = "0";
            i2 = 0;
        } else {
            i2 += 12;
        }
        Button button5;
        if (Integer.parseInt(str3) != 0) {
            i2 += 13;
            button5 = null;
        } else {
            button5 = this.button;
            i2 += 5;
            str3 = "14";
        }
        if (i2 != 0) {
            button5.setBackgroundResource(typedValue.resourceId);
            str3 = "0";
            i2 = 0;
        } else {
            i2 += 13;
        }
        GestureTargetView gestureTargetView;
        BaseElement baseElement;
        if (Integer.parseInt(str3) != 0) {
            i2 += 12;
            gestureTargetView = null;
            baseElement = null;
        } else {
            // The wrapper becomes componentView; initialize and the return value both reach the
            // view through it, so it must be assigned before the listener is attached or
            // initialize runs.
            gestureTargetView = new GestureTargetView(this.button, this);
            i2 += 10;
            baseElement = this;
            str3 = "14";
        }
        GestureTargetView componentView;
        int i6;
        if (i2 != 0) {
            baseElement.componentView = gestureTargetView;
            componentView = this.componentView;
            str3 = "0";
            i6 = 0;
        } else {
            i6 = i2 + 11;
            componentView = null;
        }
        if (Integer.parseInt(str3) != 0) {
            i6 += 10;
            str2 = str3;
        } else {
            // Clears any touch listener on the wrapped view before the click listener is set.
            componentView.getView().setOnTouchListener(null);
            i6 += 8;
        }
        View view;
        if (i6 != 0) {
            view = this.componentView.getView();
        } else {
            i = i6 + 12;
            view = null;
            str = str2;
        }
        if (Integer.parseInt(str) != 0) {
            i += 8;
        } else {
            buttonClickListener = new ButtonClickListener(this);
            i += 5;
        }
        if (i != 0) {
            // i is 5 at this point, so the listener is attached and sendEvent(data) runs after it.
            view.setOnClickListener(buttonClickListener);
            sendEvent(data);
        }
        return this.componentView.getView();
    }

    /**
     * Casts the component view to Button and sets value as its text. A ViewException is swallowed
     * and leaves the earlier text in place. createView must run first, since componentView is
     * assigned there.
     */
    @Override // com.quaridor.ccmd.ui.BaseElement
    public void initialize() {
        try {
            GestureTargetView componentView = this.componentView;
            (Integer.parseInt("0") != 0 ? null : (Button) componentView.getView()).setText(this.value);
        } catch (ViewException unused) {
        }
    }

    /**
     * Only a ripple value of "true", ignoring case, selects "ripple_effect"; otherwise backImage
     * comes from data. backColor is read, defaulting to "Transparent", only when backImage ends up
     * empty. foreColor is read only when the key exists. For example, ripple "TRUE" leaves
     * backColor untouched, while no ripple and no backImage gives backColor "Transparent".
     */
    @Override // com.quaridor.ccmd.ui.BaseElement
    protected void readColors(Data data) {
        this.rippleSetting = data.getStringOr("ripple", "");
        if (TextUtils.isEmpty(this.rippleSetting) || !this.rippleSetting.equalsIgnoreCase("true")) {
            this.backImage = data.getString("backImage");
        } else {
            this.backImage = "ripple_effect";
        }
        if (TextUtils.isEmpty(this.backImage)) {
            this.backColor = data.getStyle("backColor", "Transparent");
        }
        if (data.has("foreColor")) {
            this.foreColor = data.getColor("foreColor");
        }
    }
}
