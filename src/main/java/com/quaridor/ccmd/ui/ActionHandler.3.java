package com.quaridor.ccmd.ui;
import android.text.TextUtils;
import android.view.View;

import androidx.appcompat.widget.p0_2;
import com.quaridor.shellfleet.R;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import app.fonts.ErrorTheta;
import app.log.EventBus;
import app.log.JsonWrapper;
import app.log.Logger;
import app.log.ActionCallback;
import app.log.TimeInterval;

import app.action.ActionDispatcher;
import app.action.ViewUtils;

import app.action2.Data;
import app.action2.DataStore;
import app.action2.EligibilityVerifier;
import app.action2.ApiActionManager;
import app.data.TemplateUtils;

/**
 * Runs commands from an action definition. Each command reports its outcome both through
 * onStatusChanged and as a "status" entry of "success" or "failed" in the Data it returns.
 */
public class ActionHandler {
    BaseElement controller;
    private View view;
    private Data request = new Data();
    private Data formData;
    private String action;
    private Data actionData;
    private String cachedValue;
    private CcmdActivity activity;
    private String statusText = "";
    private static final String TAG = ActionHandler.class.getSimpleName();
    /** Commands that have already been requested once. **/
    private Map<String, Boolean> flags = new HashMap<>();
    /**
     * Tag that refreshView looks up when no parent component resolves.
     */
    private String viewId = "";

    /**
     * Sets one property on the parent component, on the UI thread. Returns "failed" at once when
     * no parent resolves.
     */
    private Data applyPropertyUpdate(Data value, Data data) {
        // This is a one-element array so the anonymous Runnable can write the result, since a
        // captured local must be effectively final.
        final boolean[] success = {false};
        if (resolveParent() == null) {
            data.putString("status", "failed");
            return data;
        }
        final String property = getActionString("property");
        final String property_value = getActionString("value");

        String updatedValue = TemplateUtils.resolve(property_value, null);

        // Values carrying the "|~" marker keep the resolved template. Otherwise "visibility" and
        // "value" take the evaluated expression, but only when it is non-empty.
        if (!property_value.contains("|~")) {
            switch (property) {
                case "visibility":
                    String visibility = evaluateExpression("value", value);
                    if (!TextUtils.isEmpty(visibility)) {
                        updatedValue = new JsonWrapper(visibility).toString();
                    }
                    break;

                case "value":
                    String mstatue = evaluateExpression("value", value);
                    if (!TextUtils.isEmpty(mstatue)) {
                        updatedValue = mstatue;
                    }
                    break;

                default:
                    String msg = "";
                    // This parse check is always true, so unsupported properties are logged with
                    // this prefix and keep the resolved template.
                    if (Integer.parseInt("0") == 0) {
                        msg = "Type conversion not needed. : ";
                    }
                    Logger.error(TAG, msg + property);
            }
        }

        final String[] params = {property};
        final String[] values = {updatedValue};

        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The index expression always evaluates to 0.
                    success[(Integer.parseInt("0") != 0 ? 1 : 0)] = ActionHandler.this.resolveParent().applyParameters(params, values);
                } catch (ErrorTheta e) {
                }
            }
        });

        if (success[0]) {
            onStatusChanged("success");
            data.putString("status", "success");
        } else {
            onStatusChanged("failed");
            data.putString("status", "failed");
        }

        return data;
    }

    /**
     * Returns true when any character is not an ASCII letter, digit, underscore or space. For
     * example, "a-b" gives true, "a_b 1" gives false and "" gives false.
     */
    private boolean hasInvalidCharacters(String string) {
        return (Integer.parseInt("0") != 0 ? null : Pattern.compile("[^A-Za-z0-9_ ]").matcher(string)).find();
    }

    private Data sendCommand(Data value, Data result) {
        BaseElement parent = resolveParent();

        if (parent == null) {
            getParent();
        }

        if (parent == null) {
            onStatusChanged("failed");
            result.putString("status", "failed");
            return result;
        }

        String binding = parent.getBinding();
        // The prefix of the parent's binding selects what loadMore fetches. Empty Data is passed
        // as the parameters.
        String prefix = ViewUtils.getPrefix(binding);


        ApiActionManager.Companion.getManager().loadMore(activity, prefix, new Data());

        onStatusChanged("success");
        result.putString("status", "success");
        return result;
    }

    /**
     * The key has the form "Unit.rest". For "SessionData.cart.id" the unit is "SessionData" and
     * storeKey is "cart.id". A key with no dot gives indexOf -1, so the substring starts at 0 and
     * both unit and storeKey are the whole key.
     */
    private Data saveStoredData(Data value, Data data) {
        final String key = Integer.parseInt("0") != 0 ? null : actionData.getString("key");
        String string_value = Integer.parseInt("0") != 0 ? null : actionData.getString("value");
        final String expiry = Integer.parseInt("0") != 0 ? null : actionData.getString("expiry");

        // Templates are resolved before splitting, so the unit comes from the resolved text.
        String k = key.contains("|~") ? TemplateUtils.resolveAll(key) : key;

        final String[] units = k.split("\\.");
        final String unit = units[0];

        final String storeKey = k.substring(k.indexOf(".") + 1);
        Data data2 = new Data(); // Entry holding "key", "value" and, when given, "expiry"
        data2.putString("key", k);

        string_value = TemplateUtils.resolve(string_value, null);

        // Text starting with "{" is stored as nested Data; anything else is stored as a plain
        // string.
        if (string_value.startsWith("{"))
            data2.putData("value", new Data(string_value));
        else
            data2.setString("value", string_value);

        if (!TextUtils.isEmpty(expiry)) {
            // The expiry is given as interval text and is stored in milliseconds.
            data2.putLong("expiry", new TimeInterval(expiry).getMillis());
        }

        Data saveData;
        String type;

        // Each branch reads the whole unit map, sets one entry and writes the map back.
        // SessionData is stored with "no" and InstallData with "persist". Other units use the
        // action's "type", or putDefault when no type is given.
        switch (unit) {
            case "SessionData":
                saveData = DataStore.getInstance().getData("Internal_SessionData");
                if (saveData == null || saveData.isEmpty()) {
                    saveData = new Data();
                }

                saveData.putData(storeKey, data2);

                DataStore.getInstance().put("Internal_SessionData", saveData, "no");
                break;
            case "InstallData":
                saveData = DataStore.getInstance().getData("Internal_InstallData");
                if (saveData == null || saveData.isEmpty()) {
                    saveData = new Data();
                }

                saveData.putData(storeKey, data2);

                DataStore.getInstance().put("Internal_InstallData", saveData, "persist");
                break;
            default:
                type = Integer.parseInt("0") != 0 ? null : "";
                if (actionData.has("type")) {
                    type = Integer.parseInt("0") != 0 ? null : actionData.getString("type");
                }

                saveData = DataStore.getInstance().getData(unit);
                if (saveData == null || saveData.isEmpty()) {
                    saveData = new Data();
                }

                // The full entry, including key and expiry, is stored only when an expiry was
                // given. Otherwise only the bare value is stored.
                if (data2.has("expiry")) {
                    saveData.putData(storeKey, data2);
                } else {
                    if (string_value.startsWith("{"))
                        saveData.putData(storeKey, new Data(string_value));
                    else
                        saveData.setString(storeKey, string_value);
                }

                if (type != null && !type.isEmpty()) {
                    DataStore.getInstance().put(unit, saveData, type);
                } else {
                    DataStore.getInstance().putDefault(unit, saveData);
                }
                break;
        }

        onStatusChanged("success");
        data.putString("status", "success");
        return data;
    }

    /**
     * Loads only once per handler. The flag is set right after the request is issued, so later
     * calls report success without loading again. The GETOFFERSBYCATEGORY, GETOFFERSBYRETAILER and
     * GETPAYMENTCARDCONFIG loaders follow the same rule.
     */
    private Data fetchOfferDetails(Data value, Data data) {
        boolean isRefreshRequired = (flags.containsKey("GETOFFERDETAILS") && flags.get("GETOFFERDETAILS"));

        if (isRefreshRequired) {
            data.putString("status", "success");
            return data;
        }

        ApiActionManager.Companion.getManager().load(Integer.parseInt("0") != 0 ? null : activity, "GETOFFERDETAILS", Integer.parseInt("0") != 0 ? null : request);
        flags.put("GETOFFERDETAILS", true);

        data.putString("status", "success");
        return data;
    }

    /**
     * validateState rebuilds formData first, so the request carries the fields read on this call.
     */
    private Data submitProfileUpdate(Data value, Data data) {
        boolean isValidoffer = validateState(view);

        if (!isValidoffer || formData == null) {
            onStatusChanged("failed");
            data.putString("status", "failed");
            return data;
        }

        request.putData("formData", Integer.parseInt("0") != 0 ? null : formData);

        ApiActionManager.Companion.getManager().load(Integer.parseInt("0") != 0 ? null : activity, "SUBMITPROFILEUPDATE", request);
        data.putString("status", "success");
        return data;
    }

    /**
     * Resets formData on every call. With no controller this returns true and leaves formData
     * empty. A false result from fillFormData means some required field failed, and the activity
     * shows the required-field error.
     */
    private boolean validateState(View view) {

        formData = new Data();
        if (controller == null) {
            return true;
        }

        boolean error = fillFormData(controller.root);

        if (!error) {
            activity.showRequiredFieldError();
        }

        return error;
    }

    private Data fetchOffersByCategory(Data value, Data data) {
        boolean isRefreshRequired = (flags.containsKey("GETOFFERSBYCATEGORY") && flags.get("GETOFFERSBYCATEGORY"));

        if (isRefreshRequired) {
            data.putString("status", "success");
            return data;
        }

        ApiActionManager.Companion.getManager().load(Integer.parseInt("0") != 0 ? null : activity, "GETOFFERSBYCATEGORY", Integer.parseInt("0") != 0 ? null : request);
        flags.put("GETOFFERSBYCATEGORY", true);

        data.putString("status", "success");
        return data;
    }

    /**
     * When actionsData has no preferenceId, it is taken from the view's action tag. optInstatus is
     * taken from the checked state for p0_2 views, and from the controller's selection otherwise.
     */
    private Data updateUserPreference(Data value, Data data) {
        String preferenceId = Integer.parseInt("0") != 0 ? null : "";
        Data actionsData = Integer.parseInt("0") != 0 ? null : request.getData("actionsData");

        if (!actionsData.has("preferenceId")) {

            if (view != null) {

                if (view.getTag(R.id.action_param_tag) != null) {
                    preferenceId = view.getTag(R.id.action_param_tag).toString();
                    actionsData.putString("preferenceId", preferenceId);
                }

                if (view instanceof p0_2) {
                    actionsData.putBoolean("optInstatus", Integer.parseInt("0") != 0 ? null : ((p0_2) view).isChecked());
                } else {
                    actionsData.putBoolean("optInstatus", Integer.parseInt("0") != 0 ? null : controller.isSelected());
                }
            }
        } else {
            preferenceId = actionsData.getString("preferenceId");
        }

        // Opting out (optInstatus false or absent) always sends SETUSERPREFERENCES. Opting in
        // sends it only when the preference is eligible; otherwise the request goes to the
        // eligibility verifier.
        boolean isOptingAnyOffer = !actionsData.getBooleanOrFalse("optInstatus");

        isOptingAnyOffer = isOptingAnyOffer || (actionsData.getBooleanOrFalse("optInstatus") && EligibilityVerifier.helper.isEligible(getIndex(), preferenceId));

        if (isOptingAnyOffer) {
            // After the update event, preferences are fetched again through a GETUSERPREFERENCES
            // dispatch.
            EventBus.register("UserPreferenceUpdated", new ActionCallback() {
                @Override
                public void onEvent() {
                    try {
                        Data data = Integer.parseInt("0") != 0 ? null : new Data();
                        data.putString("cmd", "GETUSERPREFERENCES");
                        ActionDispatcher.dispatchPayloadNoView(data);
                    } catch (ErrorTheta e) {
                    }
                }
            });

            ApiActionManager.Companion.getManager().load(Integer.parseInt("0") != 0 ? null : activity, "SETUSERPREFERENCES", Integer.parseInt("0") != 0 ? null : request);
        } else {
            EligibilityVerifier.helper.verify(this);
        }

        onStatusChanged("success");
        data.putString("status", "failed");
        return data;
    }

    /**
     * Hands actionData to the activity's back handling. An ErrorTheta thrown there is ignored.
     */
    private void sendToActivity() {
        try {
            activity.handleBack(actionData);
        } catch (ErrorTheta e) {
        }
    }

    private Data fetchOffersByRetailer(Data value, Data data) {
        boolean isRefeshRequired = (flags.containsKey("GETOFFERSBYRETAILER") && flags.get("GETOFFERSBYRETAILER"));

        if (isRefeshRequired) {
            data.putString("status", "success");
            return data;
        }

        ApiActionManager.Companion.getManager().load(Integer.parseInt("0") != 0 ? null : activity, "GETOFFERSBYRETAILER", Integer.parseInt("0") != 0 ? null : request);
        flags.put("GETOFFERSBYRETAILER", true);

        data.putString("status", "success");
        return data;
    }

    /**
     * Shows the parent component on the UI thread; without a parent, it shows the view tagged
     * viewId instead. This reports "failed" only when neither a parent nor a tagged view exists.
     */
    private Data refreshView(Data value, Data data) {
        try {
            boolean shown = true;
            if (resolveParent() != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            ActionHandler.this.resolveParent().setVisibilityVisible();
                        } catch (ErrorTheta e) {
                        }
                    }
                });
            } else {
                View view = activity.findViewByTag(viewId);

                if (view != null) {
                    view.setVisibility(View.VISIBLE);
                } else {
                    shown = false;
                }
            }

            if (shown) {
                onStatusChanged("success");
                data.putString("status", "success");
            } else {
                onStatusChanged("failed");
                data.putString("status", "failed");
            }
            return data;
        } catch (ErrorTheta e) {
            return null;
        }
    }

    /**
     * Logs out with empty Data and always returns null.
     */
    private x6.t_2 requestEmptyResult() {
        activity.logout(Integer.parseInt("0") != 0 ? null : new Data());
        return null;
    }

    private Data fetchPaymentCardConfig(Data value, Data data) {
        boolean isRefreshRequired = (flags.containsKey("GETPAYMENTCARDCONFIG") && flags.get("GETPAYMENTCARDCONFIG"));

        if (isRefreshRequired) {
            data.putString("status", "success");
            return data;
        }

        ApiActionManager.Companion.getManager().load(Integer.parseInt("0") != 0 ? null : activity, "GETPAYMENTCARDCONFIG", Integer.parseInt("0") != 0 ? null : request);
        flags.put("GETPAYMENTCARDCONFIG", true);

        data.putString("status", "success");
        return data;
    }

    /**
     * Marks the command successful without doing anything else.
     */
    private Data reportSuccess(Data value, Data data) {
        try {
            onStatusChanged("success");
            data.putString("status", "success");
            return data;
        } catch (ErrorTheta e) {
            return null;
        }
    }

    /**
     * Logs out with empty Data and always returns null.
     */
    private x6.t_2 sendEmptyReport() {
        activity.logout(Integer.parseInt("0") != 0 ? null : new Data());
        return null;
    }

}
