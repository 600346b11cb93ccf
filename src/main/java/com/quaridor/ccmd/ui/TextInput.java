/*
 * Builds and manages a single-line text field element. The constructor reads placeholder,
 * alignment, required, sensitive and return-key settings; createView builds the SensitiveEditText,
 * wires focus and editor-action listeners and restores cached text; initialize pushes value, hint,
 * flags and input type onto the view. Focus changes validate the text, cache it under the root
 * name, instance id and element name, and dispatch ON_FOCUS or LOST_FOCUS. A text watcher attached
 * only while focused dispatches CHANGE and reformats alpha-format input. Several accessors check
 * componentView and return early or yield empty text before createView.
 */
package com.quaridor.ccmd.ui;

import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import app.action.ActionDispatcher;
import app.action.ViewUtils;
import app.action2.Data;
import app.fonts.ErrorDelta;
import app.fonts.SensitiveEditText;
import app.log.ValueFormatter;

public class TextInput extends BaseElement {
    /* Fields */
    protected SensitiveEditText editText;
    protected int horizontalAlign;
    protected int verticalAlign;
    protected String placeHolder;
    protected boolean required;
    protected int viewId;
    /**
     * Label for the keyboard's return key, null unless the "returnKeyText" parameter is present;
     * it is also the value stored as keyPress.
     */
    String returnKeyText;
    /**
     * Action id the listeners compare incoming actions against; it is IME_ACTION_NEXT when no
     * label is given.
     */
    int imeAction;
    /**
     * Passed to setIsSensitive in initialize.
     */
    private boolean sensitive;
    /**
     * Set by restoreState when cached text is reapplied; while true, initialize skips alpha
     * formatting and updateStateKey skips the base update.
     */
    private boolean restoringState;

    /**
     * A single shared instance, so the focus listener can remove the same object it added; every
     * edit runs applyTextChange, and ErrorDelta is ignored.
     */
    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void afterTextChanged(Editable editable) {
            try {
                applyTextChange(editable.toString());
            } catch (ErrorDelta ignored) {
            }
        }
    };

    /**
     * Maps a label case-insensitively to an action id, e.g. "Send" to IME_ACTION_SEND, with any
     * unknown label falling back to IME_ACTION_NEXT. It matches applyImeAction, so the id set on
     * the keyboard equals the one the listeners expect.
     */
    private int imeActionFor(String label) {
        int imeAction;
        try {
            switch (label.toLowerCase()) {
                case "done":
                    imeAction = EditorInfo.IME_ACTION_DONE;
                    break;
                case "go":
                    imeAction = EditorInfo.IME_ACTION_GO;
                    break;
                case "search":
                    imeAction = EditorInfo.IME_ACTION_SEARCH;
                    break;
                case "send":
                    imeAction = EditorInfo.IME_ACTION_SEND;
                    break;
                default:
                    imeAction = EditorInfo.IME_ACTION_NEXT;
                    break;
            }
        } catch (ErrorDelta ignored) {
            imeAction = EditorInfo.IME_ACTION_UNSPECIFIED;
        }
        return imeAction;
    }

    /**
     * Caches the current text before dispatching, so the stored value is current even when no
     * lost-focus actions exist; the event is sent only when such actions exist and a view is
     * attached.
     */
    private void fireLostFocus() {
        BaseElement.setCachedProperty(getRoot().getName(),
                instanceId,
                getName(),
                getText2());
        if (lostFocusActions.size() > 0 && this.componentView != null && this.componentView.getView() != null)
            ActionDispatcher.onEvent(this, "LOST_FOCUS", this.getActivity(), this.componentView.getView());
    }

    /**
     * Same caching as fireLostFocus, then ON_FOCUS is sent only when focus actions exist and a
     * view is attached.
     */
    private void fireGotFocus() {
        BaseElement.setCachedProperty(getRoot().getName(),
                instanceId,
                getName(),
                getText2());
        if (focusActions.size() > 0 && this.componentView != null && this.componentView.getView() != null)
            ActionDispatcher.onEvent(this, "ON_FOCUS", this.getActivity(), this.componentView.getView());
    }

    //Restores the cached value into the text input
    private void restoreState(Data param) {
        // Only the string "true", in any case, for withPreviousState restores: the cached text is
        // copied into value and pushed through setValue, which also runs applyTextChange.
        // Otherwise the flag is reset, so initialize formats normally.
        try {
            if (param != null && param.has("withPreviousState")
                    && param.getString("withPreviousState").equalsIgnoreCase("true")) {
                restoringState = true;
                value = BaseElement.getCachedProperty(getRoot().getName(), instanceId, getName());

                setValue(value);
            } else {
                restoringState = false;
            }
        } catch (ErrorDelta ignored) {
        }
    }

    /**
     * CHANGE is dispatched before any reformatting. A result that differs only in letter case is
     * not rewritten; after a rewrite the cursor goes to the end, e.g. a 5-character formatted
     * string puts it at position 5.
     */
    private void applyTextChange(String text) {
        if (changeActions.size() > 0 && this.componentView != null)
            ActionDispatcher.onEvent(this, "CHANGE", this.getActivity(), this.componentView.getView());
        if (isAlphaFormat() && componentView != null && this.format != null) {
            SensitiveEditText editText1 = (SensitiveEditText) componentView.getView();
            String s = format.formatInput(text);
            if (!s.equalsIgnoreCase(text)) {
                editText1.setTextFromCode(s);
                editText1.setSelection(s.length());
            }
        }
    }

    /**
     * Alignments come from getOriginalParameters with "MIN" as the default, while the other
     * settings come from the passed parameters; required and sensitive default to false.
     */
    private void readAttributes2(Data parameters) {
        placeHolder = parameters.getString("placeHolder");
        horizontalAlign = parseHorizontalAlignment(getOriginalParameters().getStringOr("textAlignH", "MIN"));
        verticalAlign = parseVerticalAlignment(getOriginalParameters().getStringOr("textAlignV", "MIN"));
        required = parameters.getBooleanOrFalse("required");
        sensitive = parameters.getBooleanOrFalse("sensitive");
        // Get Return button text if any
        if (parameters.has("returnKeyText")) {
            returnKeyText = parameters.getString("returnKeyText");
            this.imeAction = imeActionFor(returnKeyText);
        } else
            this.imeAction = EditorInfo.IME_ACTION_NEXT;
    }

    /**
     * Sets the visible label and the ime option to the same action id; the label keeps its
     * original case for display, while matching ignores case.
     */
    private void applyImeAction(String label) {
        String s = label.toLowerCase();
        switch (s) {
            case "done":
                editText.setImeActionLabel(label, EditorInfo.IME_ACTION_DONE);
                editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
                break;
            case "go":
                editText.setImeActionLabel(label, EditorInfo.IME_ACTION_GO);
                editText.setImeOptions(EditorInfo.IME_ACTION_GO);
                break;
            case "search":
                editText.setImeActionLabel(label, EditorInfo.IME_ACTION_SEARCH);
                editText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
                break;
            case "send":
                editText.setImeActionLabel(label, EditorInfo.IME_ACTION_SEND);
                editText.setImeOptions(EditorInfo.IME_ACTION_SEND);
                break;
            default:
                editText.setImeActionLabel(label, EditorInfo.IME_ACTION_NEXT);
                editText.setImeOptions(EditorInfo.IME_ACTION_NEXT);
                break;
        }
    }

    /**
     * Chooses the keyboard by formatter type: ZIP shares the numeric keyboard with NUMBER,
     * PASSWORD also masks characters, and a null format or unknown type gives plain text.
     */
    private void applyInputType(EditText editText) {
        try {
            if (format == null) {
                editText.setInputType(InputType.TYPE_CLASS_TEXT);
            } else {
                String type = format.getType();
                switch (type) {
                    case "EMAIL":
                        editText.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS | InputType.TYPE_CLASS_TEXT);
                        break;
                    case "NUMBER":
                        editText.setInputType(InputType.TYPE_CLASS_NUMBER);
                        break;
                    case "PASSWORD":
                        editText.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
                        editText.setTransformationMethod(PasswordTransformationMethod.getInstance());
                        break;
                    case "PHONE":
                        editText.setInputType(InputType.TYPE_CLASS_PHONE);
                        break;
                    case "ZIP":
                        editText.setInputType(InputType.TYPE_CLASS_NUMBER);
                        break;
                    default:
                        editText.setInputType(InputType.TYPE_CLASS_TEXT);
                        break;
                }
            }
        } catch (ErrorDelta ignored) {
        }
    }

    /* Constructors */
    TextInput(Data parameters, BaseElement parent) {
        super(parameters, parent);
        // returnKeyText and imeAction must be set here because createView and both listeners read
        // them.
        readAttributes2(parameters);
    }

    @Override
    boolean hasParameter(String name) {
        try {
            // "value" is always reported present, since getParameter reads it live from the view.
            if ("value".equalsIgnoreCase(name)) return true;
            return super.hasParameter(name);
        } catch (ErrorDelta ignored) {
            return false;
        }
    }

    /**
     * Reads from the view held by componentView rather than the editText field, giving "" when
     * there is no view or no EditText.
     */
    public String getText2() {
        SensitiveEditText editText;
        if (null == componentView)
            return "";
        else{
            editText = (SensitiveEditText)componentView.getView();

            if (editText != null) {

                return String.valueOf(editText.getText());
            } else {
                return "";
            }
        }
    }

    /* Implementation of BaseElement */
    @Override
    public View createView(CcmdActivity activity, Data params) {
        this.setActivity(activity);
        /* Create the view */
        editText = new SensitiveEditText(activity);
        this.componentView = new GestureTargetView(editText, this);

        //Hide underline for EditText Input
        editText.setBackground(null);

        // A generated id lets the focus listener confirm the event came from this field.
        viewId = View.generateViewId();
        editText.setId(viewId);
        editText.setMaxLines(1);
        editText.setFocusable(true);
        editText.setPadding(0, 0, 0, 0);
        editText.setFocusableInTouchMode(true);
        // Gravity combines both alignment flags, e.g. horizontal and vertical centering together.
        editText.setGravity(horizontalAlign | verticalAlign);

        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                try {
                    //start tracking text change events after gaining focus
                    if (viewId == view.getId() && (changeActions.size() > 0 || isAlphaFormat())) {
                        if (hasFocus) {
                            editText.addTextChangedListener(textWatcher);
                        } else {
                            editText.removeTextChangedListener(textWatcher);
                        }
                    }
                    // Losing focus validates first and then caches and fires LOST_FOCUS, so any
                    // error background is already set when handlers run.
                    if (hasFocus) {
                        fireGotFocus();
                    } else {
                        validate();
                        fireLostFocus();
                    }
                } catch (ErrorDelta ignored) {
                }
            }
        });

        /* Handle key presses and IME action events */
        if (!keyActions.isEmpty()) {
            // This takes precedence
            if (!TextUtils.isEmpty(returnKeyText)) {
                applyImeAction(returnKeyText);
            } else {
                editText.setImeOptions(EditorInfo.IME_ACTION_NEXT);
            }
            // With no label, the keyboard shows NEXT, matching the default imeAction, and
            // SubmitActionListener dispatches KEYPRESS.
            editText.setOnEditorActionListener(new SubmitActionListener(this));
        } else {
            if (!TextUtils.isEmpty(returnKeyText)) {
                applyImeAction(returnKeyText);
                // Without key actions, ImeActionListener only records keyPress and manages focus
                // and the keyboard.
                editText.setOnEditorActionListener(new ImeActionListener(this));
            } else {
                /* No listeners */
                editText.setOnEditorActionListener(null);
            }
        }
        // Cached text is restored only now, because setValue returns early while componentView is
        // null.
        restoreState(params);
        sendEvent(params);
        return componentView.getView();
    }

    /**
     * True only with a non-null formatter, a non-empty type and mode Alpha; ErrorDelta yields
     * false.
     */
    public boolean isAlphaFormat() {
        boolean alphaFormat = false;
        try {
            if (this.format != null && !TextUtils.isEmpty(this.format.getType())
                    && this.format.getMode() != null && this.format.getMode().equals(ValueFormatter.Mode.Alpha))
                alphaFormat = true;

        } catch (ErrorDelta ignored) {
        }
        return alphaFormat;
    }

    public boolean isRequired() {
        return required;
    }

    @Override
    public void updateStateKey() {
        // While restoring, the base state key is left unchanged.
        if (this.restoringState) {
        } else {
            super.updateStateKey();
        }
    }

    /**
     * Runs applyTextChange directly after writing, so CHANGE actions and alpha formatting apply
     * even when no watcher is attached.
     */
    public void setValue(String s) {
        try {
            if (this.componentView == null) return;
            SensitiveEditText editText = (SensitiveEditText) this.componentView.getView();
            if (editText != null) {
                editText.setTextFromCode(s);
                applyTextChange(s);
            }
        } catch (ErrorDelta ignored) {
        }
    }

    /**
     * Perform validation checks
     *
     * @return error message if validation fails else ""
     */
    public String validate() {
        // With no format it returns "" and touches nothing; only a "Missing value." message, in
        // any case, paints the error colour, and any other result goes to setupPreDrawListener.
        String errorMessage = "";
        if (this.format != null) {
            errorMessage = format.validate(editText.getText().toString(), required);
            if (errorMessage != "" && "Missing value.".equalsIgnoreCase(errorMessage)) {
                if (ViewUtils.getErrorColor() != null) {
                    editText.setBackgroundColor(ViewUtils.getErrorColor().getColor());
                }
            } else {
                setupPreDrawListener(editText);
            }
        }
        return errorMessage;
    }

    @Override
    public void onParametersChanged(Data parameters) {
        // Replaces the text with the "value" parameter without running applyTextChange.
        String text = parameters.getString("value");
        ((SensitiveEditText) this.componentView.getView()).setTextFromCode(text);
    }

    @Override
    public String getParameter(String name) {
        // Reads the live text instead of the stored value once a view exists.
        if ("value".equalsIgnoreCase(name) && this.componentView != null) {
            return ((SensitiveEditText) this.componentView.getView()).getText().toString();
        }
        return super.getParameter(name);
    }

    @Override
    public void initialize() {
        if (this.componentView == null) return;
        SensitiveEditText editText = (SensitiveEditText) this.componentView.getView();
        // While restoring, the cached text came from the view as displayed, so it is set without
        // formatting again.
        if (this.isAlphaFormat() && this.format != null && !restoringState) {
            editText.setTextFromCode(this.format.formatValue(value));
        } else {
            editText.setTextFromCode(value);
        }
        editText.setEnabled(enabled);
        editText.setHint(placeHolder);
        editText.setRequire(required);
        editText.setIsSensitive(sensitive);
        editText.setBackColorGradient(backColor);
        applyInputType(editText);
        setBackground(editText);

        // Caching after setup makes the cache hold the text exactly as displayed.
        BaseElement.setCachedProperty(getRoot().getName(),
                instanceId,
                getName(),
                getText2());
    }

    @Override
    public void onReset() {
        SensitiveEditText editText = (SensitiveEditText) this.componentView.getView();
        // Clears the text through setTextFromCode, leaving hint, flags and input type in place.
        editText.setTextFromCode("");
    }
}
