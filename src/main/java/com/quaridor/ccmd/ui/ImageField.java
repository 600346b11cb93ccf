/*
 * An image element that reads its image source, scale, selection bindings and required flag from
 * its parameters, and falls back to the CDN source when the source is not recognized.
 * updateStateKey resolves each binding against the action key and pulls current values from
 * DataStore, overwriting a field only when the stored value is nonempty. initialize then pushes
 * the value, selected value, source, scale and selection state into the ImageElementView, so it
 * does nothing until createView has built componentView.
 */
package com.quaridor.ccmd.ui;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import app.action.MessageLog;
import app.action.ViewUtils;
import app.action2.Data;
import app.action2.DataStore;
import app.fonts.ErrorMu;
import java.util.Locale;

public class ImageField extends BaseElement {

    private Data attributes;
    protected ImageView.ScaleType scaleType;
    protected String isSelectedBinding;
    protected String selectedBinding;
    protected String selectedValue;
    protected String valueBinding;
    protected boolean required;
    protected String imageSource;
    private BaseElement selfRef = this;

    ImageField(Data param, BaseElement parent) {
        super(param, parent);
        attributes = param;
        initBindings(attributes);
    }

    private void initBindings(Data param) {
        // With no "imageSource" parameter, the source is "CDN".
        imageSource = param.getStringOr("imageSource", "CDN");
        selectedBinding = param.getString("selectedBinding");
        isSelectedBinding = param.getString("isSelectedBinding");
        selectedValue = param.getString("selectedValue");
        required = param.getBooleanOrFalse("required");
        scaleType = parseScaleType(param);

        // Accepted sources, ignoring case, are exactly "CDN", "local" or "url", or anything
        // containing "CDN|" or "BARCODE". For example, "cdn|thumbs" passes because its upper-case
        // form contains "CDN|", while "file" is logged and replaced with "CDN".
        if (!imageSource.equalsIgnoreCase("CDN") &&
                !imageSource.toUpperCase(Locale.ROOT).contains("CDN|") &&
                !imageSource.toUpperCase(Locale.ROOT).contains("BARCODE") &&
                !imageSource.equalsIgnoreCase("local") &&
                !imageSource.equalsIgnoreCase("url")) {
            MessageLog.append(new StringBuilder().append("Invalid image source : ").append(imageSource).toString());
            imageSource = "CDN";
        }
    }

    private ImageView.ScaleType parseScaleType(Data attributes) {
        String scale = attributes.getString("scale");
        // FIT maps to CENTER_CROP and GAP to CENTER_INSIDE, while FILL and any other value map to
        // FIT_XY.
        switch (scale.toUpperCase(Locale.ROOT)) {
            case "FIT":
                return ImageView.ScaleType.CENTER_CROP;
            case "GAP":
                return ImageView.ScaleType.CENTER_INSIDE;
            case "FILL":
                return ImageView.ScaleType.FIT_XY;
            default:
                return ImageView.ScaleType.FIT_XY;
        }
    }

    /**
     * Keeps the view's current scale type when none is given, tags the view with the binding key,
     * and sets selection on the view and its children. It returns the same instance it received.
     */
    private ImageElementView configureImage(ImageElementView imageView, CcmdActivity activity, String bindingKey, boolean isSelected, ImageView.ScaleType scaleType) {
        if (scaleType != null) imageView.setScaleType(scaleType);
        tagViewInstance(imageView, bindingKey);
        imageView.setSelected(isSelected);
        imageView.dispatchSetSelected(isSelected);
        return imageView;
    }

    public boolean isRequired() {
        return this.required;
    }

    @Override
    public View createView(CcmdActivity activity, Data param) {
        setActivity(activity);
        ImageElementView view = new ImageElementView(this);
        componentView = new GestureTargetView(view, this);
        sendEvent(param);
        return componentView.getView();
    }

    @Override
    public void updateStateKey() {
        super.updateStateKey();
        // Every binding path is resolved with restoreIndexedPath against the action key, so
        // indexed bindings read the entry for this element.
        if (!TextUtils.isEmpty(getBinding())) {
            String path = ViewUtils.restoreIndexedPath(getActionKey(), getBinding());
            String newValue = DataStore.getInstance().getValue(path);
            if (!TextUtils.isEmpty(newValue)) {
                value = newValue;
            }
        }
        if (!TextUtils.isEmpty(selectedBinding)) {
            String path = ViewUtils.restoreIndexedPath(getActionKey(), selectedBinding);
            String newSelectedValue = DataStore.getInstance().getValue(path);
            if (!TextUtils.isEmpty(newSelectedValue)) {
                selectedValue = newSelectedValue;
            }
        }
        if (!TextUtils.isEmpty(isSelectedBinding)) {
            String path = ViewUtils.restoreIndexedPath(getActionKey(), isSelectedBinding);
            String newState = DataStore.getInstance().getValue(path);
            boolean stateBinding = false;
            if (!TextUtils.isEmpty(newState)) {
                stateBinding = Boolean.parseBoolean(newState);
            }
            // The stored state can set selected but never clear it. For example, if selected is
            // already true and the store holds "false", selected stays true.
            selected |= stateBinding;
        }
        if (!TextUtils.isEmpty(boundActionParam)) {
            String path = ViewUtils.restoreIndexedPath(getActionKey(), boundActionParam);
            String newValue = DataStore.getInstance().getValue(path);
            if (!TextUtils.isEmpty(newValue)) {
                // The resolved value becomes the key that configureImage tags the view with.
                valueBinding = newValue;
            }
        }
    }

    @Override
    public void setValue(String value) {
        // Values are ignored until a view exists.
        if (getComponentView() == null) return;
        // Selection is cleared before the base class stores a value that matches the binding.
        if (matchesBinding(value)) {
            selected = false;
        }
        super.setValue(value);
    }

    @Override
    public void initialize() {
        try {
            if (componentView != null) {
                // The cast assumes createView wrapped an ImageElementView.
                final ImageElementView componentView = (ImageElementView) this.componentView.getView();
                componentView.setImageValue(value);
                componentView.setSelectedImageValue(selectedValue);
                componentView.setImageSource(imageSource);
                ImageElementView imageView = configureImage(componentView, getActivity(), valueBinding, selected, scaleType);
                this.componentView.setView(imageView);
            }
        } catch (ErrorMu e) {

        }

    }

    /**
     * Reset leaves the image, value and selection unchanged.
     */
    @Override
    public void onReset() {

    }
}
