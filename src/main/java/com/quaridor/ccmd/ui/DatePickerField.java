/*
 * A text input that opens a date picker dialog when tapped or focused, and takes the picked date
 * back through onFormatted. createView builds the picker with the configured format or a
 * month/day/year default and registers this field as its listener. onFormatted stores the picked
 * string and reruns initialize, which passes any nonempty value to the picker for parsing.
 * Parameter updates and reset change only the shown text, through setTextFromCode.
 */
package com.quaridor.ccmd.ui;

import android.view.View;

import app.action.DatePickerFormatter;
import app.action2.Data;
import app.fonts.ErrorAlpha;
import app.fonts.SensitiveEditText;
import app.log.ValueFormatter;

public class DatePickerField extends TextInput implements DatePickerFormatter.FormattedListener{

    /**
     * Null until createView runs; initialize checks for that before parsing.
     */
    private DatePickerFormatter datePicker;

    DatePickerField(Data param, BaseElement parent) {
        super(param, parent);

        // Both alignments default to "MID" when "textAlignH" or "textAlignV" is absent.
        applyTextAlignment();
    }

    private void applyTextAlignment() {
        Data parameters = getOriginalParameters();
        horizontalAlign = parseHorizontalAlignment(parameters.getStringOr("textAlignH", "MID"));
        verticalAlign = parseVerticalAlignment(parameters.getStringOr("textAlignV", "MID"));
    }

    @Override
    public View createView(CcmdActivity activity, Data param) {
        SensitiveEditText view = (SensitiveEditText) super.createView(activity, param);
        view.setFocusable(true);
        view.setFocusableInTouchMode(true);
        // The two alignment values are ORed into a single gravity for the edit text.
        view.setGravity(horizontalAlign | verticalAlign);
        // The formatter only exists once the view is built. Until then, initialize skips parsing.
        // Without a "format" the picker uses month, day and year.
        datePicker = new DatePickerFormatter(format != null ? format : new ValueFormatter("DATE|MM/dd/yyyy"),this);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap opens the dialog even while the field already has focus, when the focus
                // listener would not fire again.
                datePicker.showDialog(getActivity().getSupportFragmentManager(), "DatePicker");
            }
        });
        view.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus) {
                    try {
                        datePicker.showDialog(getActivity().getSupportFragmentManager(), "DatePicker");
                    } catch (ErrorAlpha e) {
                    }
                }
            }
        });
        return view;
    }

    @Override
    public void onParametersChanged(Data param) {
        // Assumes createView has already set componentView.
        SensitiveEditText view = (SensitiveEditText) componentView.getView();
        String value = param.getString("value");
        view.setTextFromCode(value);
    }

    @Override
    public void onFormatted(String formattedValue) {
        try {
            // The value is stored first so that initialize hands the picked date to the picker.
            this.value = formattedValue;
            this.initialize();
        } catch (ErrorAlpha e) {
        }
    }
    
    @Override
    public void initialize() {
        // Base initialization runs before the picker parses the value.
        super.initialize();
        //Initialize formatter
        if(value != null && value.length() > 0 && datePicker != null) {
            datePicker.parseValue(value);
        }
    }
    @Override
    public void onReset() {
        SensitiveEditText view = (SensitiveEditText) componentView.getView();
        // Only the shown text is cleared; the stored value field is left as it was.
        view.setTextFromCode("");
    }

}
