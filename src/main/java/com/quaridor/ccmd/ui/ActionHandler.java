/*
 * Carries out one declarative UI action: a Data object whose "cmd", or only key, names a command,
 * run against the current activity, view and component tree. The constructors call init, which
 * copies the action, registers it in ActionCache and pushes any post-API actions onto actionStack.
 * execute then calls dispatch, which handles UI and data commands itself and sends every other
 * name through dispatchCommand to an API loader, a form submission or the ZipLine router. Progress
 * is reported through onStatusChanged, which informs CallbackRegistry, starts the next stacked
 * action on success and passes final states up to a parent handler. The flags map lets many
 * loaders send their request only once per init.
 */
package com.quaridor.ccmd.ui;

import app.action2.ApiActionManager;
import app.action2.AppConfiguration;
import app.action2.Data;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import app.data.Binding;
import app.data.TemplateUtils;
import app.fonts.ErrorTheta;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Stack;
import app.member.DeepLinkHandler;
import app.zipline.ZipLineActionHolder;
import running.RunningRequestBuilder;
import app.rewards.RedeemPointsHandler;
import app.error.NotificationPromptKt;
import app.action2.ContentRegistry;
import com.quaridor.ccmd.data.content.ContentRepoServiceKotlin;
import androidx.appcompat.widget.SwitchCompat;
import com.quaridor.shellfleet.R;
import java.util.regex.Pattern;
import app.log.EventBus;
import style.VisibilityState;
import app.log.Logger;
import app.log.ActionCallback;
import app.log.TimeInterval;
import app.action.ActionDispatcher;
import app.action.ViewUtils;
import app.action2.DataStore;
import app.action2.EligibilityVerifier;
import app.action2.ValueStore;
import app.log.AppCrypto;
import app.network.LogoutHandler;
import java.util.Iterator;
import java.util.List;
import android.os.Handler;
import java.util.ArrayList;
import java.util.Arrays;
import app.log.ValueFormatter;
import app.action.ActionMergerHolder;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.text.method.PasswordTransformationMethod;
import android.view.animation.Animation;
import android.widget.EditText;
import app.fonts.AnimationHelper;
import app.location2.LocationPermissionStateKt;
import accountflow.AccountDeleter;
import app.action2.ActionRunner;
import content.Navigator;
import app.action2.DataException;
import flows.FlowStarter;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import app.location2.PreciseLocationTriggerKt;
import app.member.LoginStore;
import android.app.Activity;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import com.google.android.gms.maps.model.LatLngBounds;
import app.action.ActionCache;
import app.action2.DataList;
import app.data.DataUtil;
import app.data.RetailerMatcher;
import app.log.CallbackRegistry;
import app.action2.ActionFacade;
import app.inbox.SnapInFacade;
import app.rewards.ParticipantFilter;

/**
 * One instance serves one action. Child handlers built by goBack point back here through
 * parentAction, and that link is how a chain of queued actions advances.
 */
public class ActionHandler {

    /**
     * Log tag, taken once from CcmdActivity's simple name in the static block; applyPropertyUpdate
     * logs unsupported property names with it.
     */
    private static String TAG;
    /**
     * Component that started the action. fillFormData walks its root, resolveParent searches its
     * subtree, and second-constructor children reuse it; it is package-visible rather than
     * private.
     */
    BaseElement controller;
    /**
     * The action's "scope", "" when absent; resetOnPage drops the queued actions only when it
     * equals "page" in any case.
     */
    private String cachedValue;
    /**
     * Command name, taken from "cmd", else from the params' single key, else inherited from the
     * parent handler. dispatch upper-cases it with Locale.ROOT to choose a branch, so "goto" and
     * "GOTO" behave alike.
     */
    private String action;
    /**
     * Copy of this action's own settings (target, value, postParams and so on) made in init.
     * Several commands rewrite it in place: openTarget and updateTarget store a resolved target,
     * and the single-swipe and unlink commands add postParams.
     */
    private Data actionData;
    private BaseElement sourceController;
    private String dataKey;
    private String parentKey;
    /**
     * Built in init from a non-empty "expression"; when present, evaluateExpression uses it
     * instead of building a Binding from the action entry named by its key.
     */
    private Binding binder;
    /**
     * Handler that queued this one through goBack or setParent. onStatusChanged passes success and
     * failure up to it, which is what lets the parent start its next stacked action.
     */
    private ActionHandler parentAction;
    private boolean callbackCancelled;
    /**
     * Activity used for every load, UI-thread hop, permission request and view lookup; null for
     * handlers made through the second constructor until a command sets it.
     */
    private CcmdActivity activity;
    private View view;
    /**
     * Field values gathered by the most recent validateState call. It is replaced by a new Data on
     * each call, so it reflects only the form as it stood at that moment.
     */
    private Data formData;
    /**
     * Payload saved by processSyncActions and handed to every action started from the stack or
     * from ActionCache; null until a SYNC command has run on this handler.
     */
    private Data extras;
    private String status;
    private String actionKey = "";
    private String targetKey = "";
    // Commands that have already been sent once and must not be sent again.
    private Map<String, Boolean> flags = new HashMap<>();
    /**
     * Outgoing payload for ApiActionManager.load calls. init stores "actionsData" in it, form
     * commands add "formData" or "secureFormData", and the ZipLine default route may replace it
     * outright. Kotlin code reads it through getLoadData.
     */
    private Data request = new Data();
    /**
     * Id returned by ActionCache.addAction in init and mirrored into actionData as "actionId"; it
     * stays -1 until registration, and getIndex returns it.
     */
    private int actionId = -1;
    /**
     * Actions waiting to run after this one. onStatusChanged pops one per success, so the top
     * entry runs first; dispatchCommand inserts its GOTO at index 0 so that it runs last.
     */
    private Stack<Data> actionStack = new Stack<>();
    /**
     * Latest status passed to onStatusChanged, reset to "" when execute starts; getActionState
     * returns it to callers.
     */
    private String statusText = "";
    /**
     * Tag that refreshView looks up when no parent component resolves.
     * An empty viewId makes resolveParent fall back to the controller itself.
     */
    private String viewId = "";
    /**
     * The action's "sourceEffect", "" when absent; scheduleRepeat posts its timer to the main
     * handler when this is "page" and to the UI handler otherwise.
     */
    private String contentType;
    /**
     * Set to true only when init had to inherit the parent's command because the params named
     * none.
     */
    private boolean active;
    private String instanceId;
    private ActionHandler base;
    private String actionName;
    private String label;
    /**
     * Cache used by resolveParent: once it holds a component, the lookup by viewId is not
     * repeated. sendVisibleRegion may also set it directly when the action has no target.
     */
    private BaseElement callbackHandler;
    private String targetId;
    private String statusMessage = "";
    /**
     * Last status recorded by onStatusChanged that did not start a stacked action; getLabel
     * returns it, so while dispatch runs it usually reads "running".
     */
    private String lastStatus;

    static {
        // An ErrorTheta thrown during the lookup is swallowed, which would leave TAG null for
        // later log calls.
        try {
            TAG = CcmdActivity.class.getSimpleName();
        } catch (ErrorTheta e) {
        }
    }

    /**
     * Builds a top-level handler with no parent. Callers that need status to flow upward, such as
     * goBack, attach one afterwards through setParent.
     */
    public ActionHandler(BaseElement controller, Data data, CcmdActivity activity, View view) {
        init(null, controller, data, activity, view);
    }

    /**
     * GENERATEACHCARD: loads the command once per init and returns result without writing a
     * status. Integer.parseInt("0") is 0, so each test takes its else path: step becomes 6, the
     * stored request is used, marker stays "0", the load runs, nextStep ends at 13, and true is
     * stored under "GENERATEACHCARD".
     */
    private Data generateAchCard(Data data, Data result) {
        Map<String, Boolean> flagMap = flags;
        String key = "GENERATEACHCARD";
        // A repeat call on the same handler returns at once, without loading again and without a
        // status field.
        if (flagMap.containsKey("GENERATEACHCARD") && flags.get("GENERATEACHCARD").booleanValue()) {
            return result;
        }
        ApiActionManager manager = ApiActionManager.Companion.getManager();
        String marker = "0";
        int step;
        String nextMarker;
        CcmdActivity ccmdActivity;
        String command;
        if (Integer.parseInt("0") != 0) {
            step = 4;
            nextMarker = "0";
            ccmdActivity = null;
            command = null;
        } else {
            ccmdActivity = activity;
            command = "GENERATEACHCARD";
            nextMarker = "17";
            step = 6;
        }
        boolean sent = false;
        Data requestData;
        int nextStep;
        if (step != 0) {
            requestData = this.request;
            nextStep = 0;
        } else {
            marker = nextMarker;
            nextStep = step + 6;
            requestData = null;
        }
        Map<String, Boolean> map;
        if (Integer.parseInt(marker) != 0) {
            nextStep += 6;
            map = null;
        } else {
            manager.load(ccmdActivity, command, requestData);
            map = flags;
            nextStep += 13;
        }
        if (nextStep != 0) {
            sent = true;
        } else {
            key = null;
        }
        map.put(key, sent);
        return result;
    }

    /**
     * OPENOSSETTINGS: opens the app's settings screen through AppActionHelper and reports success
     * or failure from its boolean result; an ErrorTheta yields null, which dispatch returns as is.
     */
    private Data applyResultStatus(Data data, Data result) {
        try {
            if (AppActionHelper.getInstance().openAppSettings()) {
                onStatusChanged("success");
                result.putString("status", "success");
            } else {
                onStatusChanged("failed");
                result.putString("status", "failed");
            }
            return result;
        } catch (ErrorTheta e) {
            return null;
        }
    }

    /**
     * VALIDATESECURITYANSWERS: collects the form and, when every required field is filled, stores
     * it as "formData" and loads the command with request. With parseInt("0") equal to 0, step
     * goes 11, then 0 after the form is stored, then 7, so the command name is set and handler is
     * this. Only a failed validation calls onStatusChanged; success is written into result alone.
     */
    private Data validateSecurityAnswers(Data data, Data result) {
        if (validateState(view) && formData != null) {
            Data requestData = this.request;
            String marker = "0";
            int parseInt = Integer.parseInt("0");
            ActionHandler handler = null;
            int step;
            String nextMarker;
            String formKey;
            ActionHandler owner;
            if (parseInt != 0) {
                step = 8;
                nextMarker = "0";
                formKey = null;
                owner = null;
            } else {
                step = 11;
                formKey = "formData";
                nextMarker = "7";
                owner = this;
            }
            ApiActionManager.Companion companion;
            if (step != 0) {
                requestData.putData(formKey, owner.formData);
                companion = ApiActionManager.Companion;
                step = 0;
            } else {
                step += 12;
                companion = null;
                marker = nextMarker;
            }
            ApiActionManager manager;
            CcmdActivity ccmdActivity;
            if (Integer.parseInt(marker) != 0) {
                step += 12;
                manager = null;
                ccmdActivity = null;
            } else {
                manager = companion.getManager();
                ccmdActivity = activity;
                step += 7;
            }
            String command;
            if (step != 0) {
                command = "VALIDATESECURITYANSWERS";
                handler = this;
            } else {
                command = null;
            }
            manager.load(ccmdActivity, command, handler.request);
            result.putString("status", "success");
            return result;
        }
        onStatusChanged("failed");
        result.putString("status", "failed");
        return result;
    }

    /**
     * GENERATESECURITYCODEEMAIL: same steps as validateSecurityAnswers with other step values (15,
     * reset to 0, then 5), so the form is stored and the command is loaded with request whenever
     * validation passes.
     */
    private Data generateSecurityCodeEmail(Data data, Data result) {
        String marker = "0";
        try {
            if (validateState(view) && formData != null) {
                Data requestData = this.request;
                int step;
                String nextMarker;
                String formKey;
                ActionHandler owner;
                if (Integer.parseInt("0") != 0) {
                    step = 12;
                    nextMarker = "0";
                    formKey = null;
                    owner = null;
                } else {
                    nextMarker = "14";
                    owner = this;
                    formKey = "formData";
                    step = 15;
                }
                ApiActionManager.Companion companion;
                if (step != 0) {
                    requestData.putData(formKey, owner.formData);
                    companion = ApiActionManager.Companion;
                    step = 0;
                } else {
                    step += 14;
                    companion = null;
                    marker = nextMarker;
                }
                ApiActionManager manager;
                CcmdActivity ccmdActivity;
                if (Integer.parseInt(marker) != 0) {
                    step += 7;
                    manager = null;
                    ccmdActivity = null;
                } else {
                    manager = companion.getManager();
                    ccmdActivity = activity;
                    step += 5;
                }
                String command;
                ActionHandler handler;
                if (step != 0) {
                    command = "GENERATESECURITYCODEEMAIL";
                    handler = this;
                } else {
                    command = null;
                    handler = null;
                }
                manager.load(ccmdActivity, command, handler.request);
                result.putString("status", "success");
                return result;
            }
            onStatusChanged("failed");
            result.putString("status", "failed");
            return result;
        } catch (ErrorTheta e) {
            return null;
        }
    }

    private Data openTargetUri(Data data, Data result) {
        Data source = actionData;
        String marker = "0";
        int step;
        String nextMarker;
        String target;
        if (Integer.parseInt("0") != 0) {
            step = 10;
            nextMarker = "0";
            target = null;
        } else {
            target = source.getString("target");
            nextMarker = "19";
            step = 8;
        }
        if (step != 0) {
            target = TemplateUtils.resolve(target, null);
        } else {
            marker = nextMarker;
        }
        Uri uri;
        if (Integer.parseInt(marker) != 0) {
            uri = null;
        } else {
            uri = Uri.parse(target);
            target = uri.getScheme();
        }
        // Only the app's own scheme is handed to the deep link handler.
        if (target != null && target.equalsIgnoreCase(AppConfiguration.getConfigValue("ccmdScheme"))) {
            DeepLinkHandler.getInstance().handleDeepLink(activity, "", uri, null);
        }
        result.putString("status", "success");
        return result;
    }

    /**
     * VERIFYELIGIBILITY: loaded once per init, and only after the form validates. The flag is
     * written after the load, so a failed validation leaves the command free to be tried again.
     * marker becomes "0" once the form is stored, so the manager and activity are always taken.
     */
    private Data verifyEligibility(Data data, Data result) {
        if (flags.containsKey("VERIFYELIGIBILITY") && flags.get("VERIFYELIGIBILITY").booleanValue()) {
            return result;
        }
        boolean valid = validateState(this.view);
        String key = null;
        if (valid && formData != null) {
            Data requestData = this.request;
            int step;
            String marker;
            String formKey;
            ActionHandler owner;
            if (Integer.parseInt("0") != 0) {
                step = 13;
                marker = "0";
                formKey = null;
                owner = null;
            } else {
                step = 10;
                formKey = "formData";
                marker = "14";
                owner = this;
            }
            ApiActionManager.Companion companion;
            if (step != 0) {
                requestData.putData(formKey, owner.formData);
                companion = ApiActionManager.Companion;
                marker = "0";
            } else {
                companion = null;
            }
            ApiActionManager manager;
            CcmdActivity ccmdActivity;
            if (Integer.parseInt(marker) != 0) {
                manager = null;
                ccmdActivity = null;
            } else {
                manager = companion.getManager();
                ccmdActivity = activity;
            }
            manager.load(ccmdActivity, "VERIFYELIGIBILITY", this.request);
        } else {
            onStatusChanged("failed");
            result.putString("status", "failed");
            return result;
        }
        Map<String, Boolean> flagMap = flags;
        boolean sent;
        if (Integer.parseInt("0") != 0) {
            sent = false;
        } else {
            key = "VERIFYELIGIBILITY";
            sent = true;
        }
        flagMap.put(key, sent);
        return result;
    }

    /**
     * GENERATESECURITYCODESMS: same form-then-load steps; step ends at 3, so the command name and
     * handler are set before the load.
     */
    private Data generateSecurityCodeSms(Data data, Data result) {
        try {
            if (validateState(view) && formData != null) {
                Data requestData = this.request;
                String formKey;
                ActionHandler owner;
                if (Integer.parseInt("0") != 0) {
                    formKey = null;
                    owner = null;
                } else {
                    formKey = "formData";
                    owner = this;
                }
                requestData.putData(formKey, owner.formData);
                ApiActionManager.Companion companion = ApiActionManager.Companion;
                int step;
                ApiActionManager manager;
                CcmdActivity ccmdActivity;
                if (Integer.parseInt("0") != 0) {
                    step = 12;
                    manager = null;
                    ccmdActivity = null;
                } else {
                    manager = companion.getManager();
                    ccmdActivity = activity;
                    step = 3;
                }
                String command;
                ActionHandler handler;
                if (step != 0) {
                    command = "GENERATESECURITYCODESMS";
                    handler = this;
                } else {
                    command = null;
                    handler = null;
                }
                manager.load(ccmdActivity, command, handler.request);
                result.putString("status", "success");
                return result;
            }
            onStatusChanged("failed");
            result.putString("status", "failed");
            return result;
        } catch (ErrorTheta e) {
            return null;
        }
    }

    /**
     * OPENDEVICELOCATIONSETTINGS: opens the location settings screen and reports the helper's
     * boolean result through both onStatusChanged and the result.
     */
    private Data applyResultFlag(Data data, Data result) {
        if (AppActionHelper.getInstance().openLocationSettings()) {
            onStatusChanged("success");
            result.putString("status", "success");
        } else {
            onStatusChanged("failed");
            result.putString("status", "failed");
        }
        return result;
    }

    /**
     * GETAPISETTINGS: loaded once per init. Unlike generateAchCard, a repeat call still writes
     * success into the result.
     */
    private Data getApiSettings(Data data, Data result) {
        if (flags.containsKey("GETAPISETTINGS") && flags.get("GETAPISETTINGS").booleanValue()) {
            result.putString("status", "success");
            return result;
        }
        ApiActionManager manager = ApiActionManager.Companion.getManager();
        int parseInt = Integer.parseInt("0");
        Map<String, Boolean> map = null;
        CcmdActivity ccmdActivity;
        String command;
        if (parseInt != 0) {
            ccmdActivity = null;
            command = null;
        } else {
            ccmdActivity = activity;
            command = "GETAPISETTINGS";
        }
        Data requestData = this.request;
        if (Integer.parseInt("0") == 0) {
            manager.load(ccmdActivity, command, requestData);
            map = flags;
        }
        if (Integer.parseInt("0") == 0) {
            map.put("GETAPISETTINGS", true);
        }
        result.putString("status", "success");
        return result;
    }

    /**
     * OPENDIRECTIONS: fails before calling openMap when the raw target is empty or resolves to
     * nothing, so a template bound to missing data never opens the map.
     */
    private Data handleTargetCheck(Data data, Data result) {
        Data source = actionData;
        String target;
        if (Integer.parseInt("0") != 0) {
            target = null;
        } else {
            target = source.getValueAsString("target");
        }
        if (TextUtils.isEmpty(target)) {
            onStatusChanged("failed");
            result.putString("status", "failed");
            return result;
        }
        String resolved = TemplateUtils.resolve(target, null);
        if (TextUtils.isEmpty(resolved)) {
            onStatusChanged("failed");
            result.putString("status", "failed");
            return result;
        }
        if (AppActionHelper.getInstance().openMap(resolved)) {
            onStatusChanged("success");
            result.putString("status", "success");
        } else {
            onStatusChanged("failed");
            result.putString("status", "failed");
        }
        return result;
    }

    /**
     * Handles each command dispatch does not list. The upper-cased name is first mapped to an
     * index, then the index picks the handler method. Names missing from the table get -1 and
     * reach the default branch, where a validated form is routed through ZipLine.
     */
    private Data dispatchCommand(Data data, Data result) {
        // A payload that carries isFirstTimePageLoad set to false stops the command with failed in
        // the result, without onStatusChanged; a null payload or one without the key passes.
        if (data != null && data.has("isFirstTimePageLoad") && !data.getBooleanOrFalse("isFirstTimePageLoad")) {
            result.putString("status", "failed");
            return result;
        }
        boolean hasTarget = actionData.has("target");
        int index = 0;
        ActionHandler owner = null;
        // A valid target is queued as a GOTO action to run after this command.
        if (hasTarget && !hasInvalidCharacters(actionData.getString("target"))) {
            Data gotoAction = new Data();
            int step;
            if (Integer.parseInt("0") != 0) {
                step = 15;
                gotoAction = null;
            } else {
                gotoAction.putString("cmd", "GOTO");
                step = 4;
            }
            if (step != 0) {
                gotoAction.putString("target", actionData.getString("target"));
            }
            // Transition effects are copied only when the action sets them, so the GOTO carries
            // exactly the effects the action asked for.
            if (actionData.has("sourceEffect")) {
                gotoAction.putString("sourceEffect", actionData.getString("sourceEffect"));
            }
            if (actionData.has("targetEffect")) {
                gotoAction.putString("targetEffect", actionData.getString("targetEffect"));
            }
            // Index 0 is the bottom of the stack, so this GOTO runs after every post-API action
            // init pushed. A target with characters outside letters, digits, "_" and space, such
            // as an unresolved template, is not queued at all.
            actionStack.add(0, gotoAction);
        }
        String command = action;
        String upperCommand;
        int fallback;
        if (Integer.parseInt("0") != 0) {
            upperCommand = null;
            fallback = 1;
        } else {
            // Locale.ROOT keeps upper-casing independent of the device language, so "getcatalog"
            // always matches the "GETCATALOG" case.
            upperCommand = command.toUpperCase(Locale.ROOT);
            fallback = -1;
        }
        switch (upperCommand) {
            case "SUBMITLOGIN":
                index = 30;
                break;
            case "SELECTBINDINGINDEX":
                index = 39;
                break;
            case "VALIDATEEMAIL":
                index = 51;
                break;
            case "VALIDATEPHONE":
                index = 52;
                break;
            case "GETLOCATIONSFORINPROGRESSOFFER":
                index = 8;
                break;
            case "SUBMITPASSWORDCHANGE":
                index = 27;
                break;
            case "OPENNOTIFICATIONSETTINGS":
                index = 56;
                break;
            case "GETLOCATIONSFOREARNEDOFFER":
                index = 7;
                break;
            case "SUBMITMEMBERIDSTATUS":
                index = 41;
                break;
            case "GENERATESECURITYCODESMS":
                index = 29;
                break;
            case "UNLINKPAYMENTCARD":
                index = 1;
                break;
            case "GETLOYALTYCARDS":
                index = 24;
                break;
            case "GETFROFFERS":
                index = 55;
                break;
            case "GETOFFERDETAILS":
                index = 19;
                break;
            case "GETRETAILERS":
                index = 46;
                break;
            case "VALIDATESECURITYANSWERS":
                index = 54;
                break;
            case "GETPERSONALPRICE":
                index = 48;
                break;
            case "LINKRETAILERCARDFORFR":
                index = 16;
                break;
            case "SUBMITREWARDCODEACTIVATION":
                index = 43;
                break;
            case "GETLOCATIONS":
                index = 3;
                break;
            case "GETMEMBERBALANCE":
                index = 34;
                break;
            case "GETMEMBERPROFILE":
                index = 18;
                break;
            case "GENERATEACHCARD":
                index = 59;
                break;
            case "VALIDATEREWARDCODE":
                index = 49;
                break;
            case "SUBMITPAYMENTCARD":
                index = 2;
                break;
            case "GETTRANSACTIONDETAIL":
                index = 40;
                break;
            case "GETTRANSACTIONSHISTORY":
                index = 6;
                break;
            case "GETRETAILERDETAILS":
                index = 47;
                break;
            case "OPTPAYMENTCARD":
                index = 62;
                break;
            case "REDEEMPOINTS":
                index = 38;
                break;
            case "GETMOREDATA":
                index = 65;
                break;
            case "GETMEMBERATTRIBUTES":
                index = 32;
                break;
            case "GENERATESECURITYCODEEMAIL":
                index = 28;
                break;
            case "UPDATEOFFERREQUIREMENTSTATUS":
                index = 20;
                break;
            case "ORDERFRCARD":
                index = 44;
                break;
            case "DELETEACCOUNT":
                index = 66;
                break;
            case "SUBMITPROFILEUPDATE":
                index = 21;
                break;
            case "TOGGLEMEMBERIDSTATUS":
                index = 42;
                break;
            case "GETUSERPREFERENCES":
                index = 25;
                break;
            case "SUBMITSIGNUP":
                index = 31;
                break;
            case "UPDATEMEMBERATTRIBUTES":
                index = 33;
                break;
            case "UPDATERETAILERRULES":
                index = 63;
                break;
            case "GETOFFERSBYRETAILER":
                index = 13;
                break;
            case "GETCATALOG":
                index = 36;
                break;
            case "REPORTPERMISSIONS":
                index = 5;
                break;
            case "GETJSONFROMURL":
                index = 58;
                break;
            // LINKPAYMENTCARD sets nothing, so index keeps its initial 0, which the second switch
            // sends to awaitTxnToken.
            case "LINKPAYMENTCARD":
                break;
            case "GETCATALOGREWARDS":
                index = 37;
                break;
            case "GETOFFERSBYCATEGORY":
                index = 12;
                break;
            case "GETRETAILERCARDS":
                index = 23;
                break;
            case "GETRETAILERRULES":
                index = 64;
                break;
            case "GETREWARDSINPROGRESS":
                index = 11;
                break;
            case "GETMEMBERBALANCEDETAILS":
                index = 35;
                break;
            case "GETEARNEDREWARDS":
                index = 10;
                break;
            case "GETSECURITYQUESTIONS":
                index = 53;
                break;
            case "VERIFYELIGIBILITY":
                index = 57;
                break;
            case "SETUSERPREFERENCES":
                index = 26;
                break;
            case "GETLOCATIONOFFERS":
                index = 9;
                break;
            case "LOCATIONCLICK":
                index = 4;
                break;
            case "UNLINKRETAILERCARD":
                index = 15;
                break;
            case "SUBMITSWEEPSTAKE":
                index = 60;
                break;
            case "GETAPISETTINGS":
                index = 50;
                break;
            case "UNLINKRETAILERCARDFORFR":
                index = 17;
                break;
            case "SUBMITCHECKIN":
                index = 61;
                break;
            case "LINKRETAILERCARD":
                index = 14;
                break;
            case "GETPAYMENTTERMS":
                index = 45;
                break;
            case "GETCATEGORIES":
                index = 22;
                break;
            // Unknown names take fallback, which is -1 because the else branch above always runs,
            // and so reach the ZipLine default below.
            default:
                index = fallback;
                break;
        }
        // Second stage of the lookup. 41 and 42 share one handler, so TOGGLEMEMBERIDSTATUS sends
        // the same SUBMITMEMBERIDSTATUS request as its neighbour.
        switch (index) {
            case 0:
                return awaitTxnToken(data, result);
            case 1:
                return unlinkPaymentCard(data, result);
            case 2:
                return submitPaymentCard(data, result);
            case 3:
                return getLocations(data, result);
            case 4:
                return locationClick(result);
            case 5:
                return reportPermissions(result);
            case 6:
                return fetchTransactionHistory(data, result);
            case 7:
                return getLocationsForEarnedOffer(data, result);
            case 8:
                return getLocationsInProgressOffer(data, result);
            case 9:
                return fetchLocationOffers(data, result);
            case 10:
                return fetchEarnedRewards(data, result);
            case 11:
                return fetchRewardsInProgress(data, result);
            case 12:
                return fetchOffersByCategory(data, result);
            case 13:
                return fetchOffersByRetailer(data, result);
            case 14:
                return linkRetailerCard(data, result);
            case 15:
                return unlinkRetailerCard(data, result);
            case 16:
                return linkRetailerCardForFr(data, result);
            case 17:
                return unlinkRetailerCardForFr(data, result);
            case 18:
                return getMemberProfile(data, result);
            case 19:
                return fetchOfferDetails(data, result);
            case 20:
                return updateOfferRequirementStatus(data, result);
            case 21:
                return submitProfileUpdate(data, result);
            case 22:
                return fetchCategories(data, result);
            case 23:
                return loadRetailerCards(data, result);
            case 24:
                return getLoyaltyCards(data, result);
            case 25:
                return getUserPreferences(data, result);
            case 26:
                return updateUserPreference(data, result);
            case 27:
                return submitPasswordChange(data, result);
            case 28:
                return generateSecurityCodeEmail(data, result);
            case 29:
                return generateSecurityCodeSms(data, result);
            case 30:
                return submitLogin(data, result);
            case 31:
                return submitSignup(data, result);
            case 32:
                return getMemberAttributes(data, result);
            case 33:
                return updateMemberAttributes(data, result);
            case 34:
                return getMemberBalance(data, result);
            case 35:
                return getMemberBalanceDetails(data, result);
            case 36:
                return getCatalog(result);
            case 37:
                return fetchCatalogRewards(result);
            case 38:
                // REDEEMPOINTS is built by RedeemPointsHandler from this handler alone; the
                // payload and result passed here are not handed on.
                return new RedeemPointsHandler().redeemPoints(this);
            case 39:
                return checkCondition(result);
            case 40:
                return fetchTransactionDetail(data, result);
            case 41:
            case 42:
                return submitMemberIdStatus(data, result);
            case 43:
                return submitRewardCode(data, result);
            case 44:
                return orderFrCard(data, result);
            case 45:
                return loadPaymentTerms(data, result);
            case 46:
                return loadRetailers(data, result);
            case 47:
                return loadRetailerDetails(data, result);
            case 48:
                return loadPersonalPrice(data, result);
            case 49:
                return validateRewardCode(data, result);
            case 50:
                return getApiSettings(data, result);
            case 51:
                return validateEmail(data, result);
            case 52:
                return validatePhone(data, result);
            case 53:
                return fetchSecurityQuestions(data, result);
            case 54:
                return validateSecurityAnswers(data, result);
            case 55:
                return fetchOffers(data, result);
            case 56:
                return reportStatus(data, result);
            case 57:
                return verifyEligibility(data, result);
            case 58:
                return fetchJsonFromUrl(data, result);
            case 59:
                return generateAchCard(data, result);
            case 60:
                return submitSweepstake(result);
            case 61:
                return submitCheckIn(result);
            case 62:
                return optPaymentCard(data, result);
            case 63:
                return updateRetailerRules(data, result);
            case 64:
                return loadRetailerRules(data, result);
            case 65:
                return sendCommand(data, result);
            case 66:
                return deleteAccount(data, result);
            default:
                // The form must validate before it is attached and routed. An invalid form skips
                // the router but still reaches the running check below, and request is returned
                // either way.
                if (validateState(view) && formData != null) {
                    Data requestData = this.request;
                    String formKey;
                    if (Integer.parseInt("0") != 0) {
                        formKey = null;
                    } else {
                        formKey = "formData";
                        owner = this;
                    }
                    requestData.putData(formKey, owner.formData);
                    // The router's returned Data replaces request, so later loads started by this
                    // handler send that object.
                    this.request = ZipLineActionHolder.INSTANCE.getActions().executeAction(this);
                }
                // Runs after the ZipLine router, so for a "running" label RunningRequestBuilder's
                // request replaces whatever the router produced; for a command it does not know it
                // hands that request back unchanged.
                if (getLabel().equalsIgnoreCase("running")) {
                    this.request = RunningRequestBuilder.build(this);
                }
                // The returned value is request itself, not the caller's result object, so
                // dispatch reports the request payload for these commands.
                return this.request;
        }
    }

    /**
     * GETCATALOG sends a fresh payload holding only actionsData instead of request, so form data
     * gathered earlier is not included. step is 9, so Boolean.TRUE is stored under the key.
     */
    private Data getCatalog(Data result) {
        if (flags.containsKey("GETCATALOG") && flags.get("GETCATALOG").booleanValue()) {
            result.putString("status", "success");
            return result;
        }
        Data payload = new Data();
        Data source = actionData;
        if (source != null) {
            payload.putData("actionsData", source);
        }
        ApiActionManager manager = ApiActionManager.Companion.getManager();
        int parseInt = Integer.parseInt("0");
        Boolean none = null;
        CcmdActivity ccmdActivity;
        String command;
        if (parseInt != 0) {
            ccmdActivity = null;
            command = null;
        } else {
            ccmdActivity = activity;
            command = "GETCATALOG";
        }
        manager.load(ccmdActivity, command, payload);
        int step;
        Map<String, Boolean> map;
        String key;
        if (Integer.parseInt("0") != 0) {
            step = 7;
            map = null;
            key = null;
        } else {
            map = flags;
            step = 9;
            key = "GETCATALOG";
        }
        map.put(key, step != 0 ? Boolean.TRUE : none);
        result.putString("status", "success");
        return result;
    }

    /**
     * OPENNOTIFICATIONSETTINGS: opens the notification settings and reports the helper's result;
     * an ErrorTheta yields null.
     */
    private Data reportStatus(Data action, Data handler) {
        try {
            if (AppActionHelper.getInstance().openNotificationSettings()) {
                onStatusChanged("success");
                handler.putString("status", "success");
            } else {
                onStatusChanged("failed");
                handler.putString("status", "failed");
            }
            return handler;
        } catch (ErrorTheta errortheta) {
            return null;
        }
    }

    /**
     * GETCATALOGREWARDS: like getCatalog, sent once per init with a fresh payload that carries
     * only actionsData.
     */
    private Data fetchCatalogRewards(Data action) {
        if (flags.containsKey("GETCATALOGREWARDS") && flags.get("GETCATALOGREWARDS")) {
            action.putString("status", "success");
            return action;
        } else {
            Data request = new Data();
            if (actionData != null) {
                request.putData("actionsData", actionData);
            }
            ApiActionManager.Companion.getManager().load(activity, "GETCATALOGREWARDS", request);
            flags.put("GETCATALOGREWARDS", true);
            action.putString("status", "success");
            return action;
        }
    }

    /**
     * SHARE: both texts go through resolveAll so every template inside them is replaced before
     * shareText; the share helper's boolean decides the status.
     */
    private Data sendMessage(Data action, Data handler) {
        String subject = actionData.getValueAsString("subject");
        String message = actionData.getValueAsString("message");
        subject = TemplateUtils.resolveAll(subject);
        message = TemplateUtils.resolveAll(message);
        if (AppActionHelper.getInstance().shareText(subject, message)) {
            onStatusChanged("success");
            handler.putString("status", "success");
        } else {
            onStatusChanged("failed");
            handler.putString("status", "failed");
        }
        return handler;
    }

    /**
     * GETCATEGORIES: loaded once per init with the shared request; a repeat call reports success
     * without loading.
     */
    private Data fetchCategories(Data action, Data handler) {
        if (flags.containsKey("GETCATEGORIES") && flags.get("GETCATEGORIES")) {
            handler.putString("status", "success");
            return handler;
        } else {
            ApiActionManager.Companion.getManager().load(activity, "GETCATEGORIES", request);
            flags.put("GETCATEGORIES", true);
            handler.putString("status", "success");
            return handler;
        }
    }

    /**
     * OPENURL: resolves the target without extra data and opens it through openUrl; the helper's
     * boolean decides the status.
     */
    private Data validateTarget(Data action, Data handler) {
        String target = actionData.getString("target");
        target = TemplateUtils.resolve(target, null);
        if (AppActionHelper.getInstance().openUrl(target)) {
            onStatusChanged("success");
            handler.putString("status", "success");
        } else {
            onStatusChanged("failed");
            handler.putString("status", "failed");
        }

        return handler;
    }

    /**
     * Pops the top queued action and runs it in a new child handler whose parent is this handler.
     * When the child finishes, onStatusChanged forwards its status here, and a success pops the
     * next entry, so N queued actions run one after another. Always returns true; an empty stack
     * does nothing.
     */
    private boolean goBack(Data action) {
        if (!actionStack.empty()) {
            ActionHandler handler = new ActionHandler(this.controller, actionStack.pop(), activity, this.view);
            handler.setParent(this);
            handler.execute(action);
        }
        return true;
    }

    /**
     * GETEARNEDREWARDS: loaded once per init with the shared request.
     */
    private Data fetchEarnedRewards(Data action, Data handler) {
        if (flags.containsKey("GETEARNEDREWARDS") && flags.get("GETEARNEDREWARDS")) {
            handler.putString("status", "success");
            return handler;
        } else {
            ApiActionManager.Companion.getManager().load(activity, "GETEARNEDREWARDS", request);
            flags.put("GETEARNEDREWARDS", true);
            handler.putString("status", "success");
            return handler;
        }
    }

    /**
     * OPTCARDFORSINGLESWIPE: toggles the single-swipe enrolment of the card selected in
     * RetailerCardsData and sends it in postParams.
     */
    private Data updateSingleSwipeOptIn(Data action, Data handler) {
        if (actionData == null) {
            actionData = new Data();
        }

        Data postParams = actionData.getData("postParams");
        if (postParams == null) {
            postParams = new Data("{}");
        }

        String selectedPaymentCardDataJson = TemplateUtils.resolve("|~ RetailerCardsData.paymentCards[selected].virtualCardNumber ~|", null);
        String retailerId = TemplateUtils.resolve("|~ RetailerCardsData.paymentCards[selected].orgRetailerId ~|", null);
        String singleSwipeCardStatus = TemplateUtils.resolve("|~ RetailerCardsData.paymentCards[selected].enrollmentStatus.SingleSwipe ~|", null);
        // A card whose enrolment is still in progress is left alone; the failure goes only into
        // the result, not through onStatusChanged.
        if (singleSwipeCardStatus.equalsIgnoreCase("INPROGRESS")) {
            handler.putString("status", "failed");
            return handler;
        }
        // Toggle: a card already opted in is opted out
        Data enrollmentStatus = new Data("{\"singleSwipe\":\"OptIn\"}");
        if ("OptIn".equalsIgnoreCase(singleSwipeCardStatus)) {
            enrollmentStatus.putString("singleSwipe", "OptOut");
        }
        Data optinCard = new Data();
        optinCard.putString("virtualCardNumber", selectedPaymentCardDataJson);
        optinCard.putString("retailerId", retailerId);
        optinCard.putData("enrollmentStatus", enrollmentStatus);
        // The card is appended to any "cards" list already present in postParams, so cards listed
        // in the action definition are sent along with it.
        postParams.addToDataList("cards", optinCard);
        actionData.putData("postParams", postParams);
        request.putData("actionsData", actionData);
        ApiActionManager.Companion.getManager().load(activity, "OPTCARDFORSINGLESWIPE", request);
        handler.putString("status", "success");
        return handler;
    }

    /**
     * GETFROFFERS: loaded once per init with the shared request.
     */
    private Data fetchOffers(Data action, Data handler) {
        if (flags.containsKey("GETFROFFERS") && flags.get("GETFROFFERS")) {
            handler.putString("status", "success");
            return handler;
        } else {
            ApiActionManager.Companion.getManager().load(activity, "GETFROFFERS", request);
            flags.put("GETFROFFERS", true);
            handler.putString("status", "success");
            return handler;
        }
    }

    /**
     * OFFEROPTIN: loads with request and sets no flag, so every call sends again; activateOffer
     * also calls it when all requirements are met.
     */
    private Data optInOffer(Data action, Data handler) {
        ApiActionManager.Companion.getManager().load(activity, "OFFEROPTIN", this.request);
        handler.putString("status", "success");
        return handler;
    }

    /**
     * GETFOCUS: needs a resolvable parent component but looks the target up by tag, in the popup
     * root while a popup is shown, otherwise in the page root. A view that cannot be found still
     * reports success.
     */
    private Data focusTarget(Data action, Data handler) {
        BaseElement parent = resolveParent();
        if (parent == null) {
            onStatusChanged("failed");
            handler.putString("status", "failed");
            return handler;
        }

        String targetName = actionData.getString("target");
        View targetView = null;
        if (activity.customPopupRoot.isShown()) {
            targetView = activity.customPopupRoot.findViewWithTag(targetName);
        } else {
            targetView = activity.pageRoot.findViewWithTag(targetName);
        }

        if (targetView != null) {
            targetView.requestFocus();
        }
        onStatusChanged("success");
        handler.putString("status", "success");
        return handler;
    }

    /**
     * ORDERFRCARD: sends the validated form with request; only a failed validation calls
     * onStatusChanged.
     */
    private Data orderFrCard(Data action, Data handler) {
        if (validateState(view) && formData != null) {
            request.putData("formData", formData);

            ApiActionManager.Companion.getManager().load(activity, "ORDERFRCARD", request);
            handler.putString("status", "success");
        } else {
            onStatusChanged("failed");
            handler.putString("status", "failed");
        }
        return handler;
    }

    /**
     * GETJSONFROMURL: the assignment inside the condition runs before containsKey, so key holds
     * the command for the put below. The request names its target container through
     * "dataManagerKey"; a repeat call returns without a status.
     */
    private Data fetchJsonFromUrl(Data actionData, Data handler) {
        String key = "";
        if (flags.containsKey(key = "GETJSONFROMURL") && flags.get("GETJSONFROMURL")) {
            return handler;
        } else {
            String containerKey = this.actionData.getString("dataContainer");
            request.putString("dataManagerKey", containerKey);
            ApiActionManager.Companion.getManager().load(activity, "GETJSONFROMURL", request);
            flags.put(key, true);
            handler.putString("status", "success");
            return handler;
        }
    }

    /**
     * SUBMITPASSWORDCHANGE: sends the validated form; an ErrorTheta yields null.
     */
    private Data submitPasswordChange(Data action, Data handler) {
        try {
            if (validateState(view) && formData != null) {
                request.putData("formData", formData);
                ApiActionManager.Companion.getManager().load(activity, "SUBMITPASSWORDCHANGE", request);
                handler.putString("status", "success");
            } else {
                onStatusChanged("failed");
                handler.putString("status", "failed");
            }
            return handler;
        } catch (ErrorTheta errortheta) {
            return null;
        }
    }

    /**
     * GETLOCATIONOFFERS: the flag is written before the load, and key already holds
     * "GETLOCATIONOFFERS" from the condition.
     */
    private Data fetchLocationOffers(Data action, Data handler) {
        String key = "";
        if (flags.containsKey(key = "GETLOCATIONOFFERS") && flags.get("GETLOCATIONOFFERS")) {
            handler.putString("status", "success");
            return handler;
        } else {
            flags.put("GETLOCATIONOFFERS", true);
            ApiActionManager.Companion.getManager().load(activity, key, request);
            handler.putString("status", "success");
            return handler;
        }
    }

    /**
     * RELOADCONTENT: shows progress and queues a fetch of remote content with an empty Data; no
     * status is written or reported here.
     */
    private Data loadRemoteRepo(Data data, Data handler) {
        activity.showProgress();
        ContentRepoServiceKotlin.Companion.enqueueFetch(activity, "RepoTypeRemote", "", new Data("{}"));
        return handler;
    }

    /**
     * SET: writes "value" into the property named by "property" on the resolved component. Fails
     * at once when no component resolves.
     */
    private Data applyPropertyUpdate(Data value, Data data) {
        final boolean[] success = {false};
        if (resolveParent() == null) {
            data.putString("status", "failed");
            return data;
        }
        final String property = getActionString("property");
        final String property_value = getActionString("value");

        String updatedValue = TemplateUtils.resolve(property_value, null);

        // A templated value is already resolved above; only a literal value is evaluated as a
        // Binding, and only for the two properties that need it.
        if (!property_value.contains("|~")) {
            switch (property) {
                case "visibility":
                    // For "visibility" the evaluated text is converted through VisibilityState; an
                    // empty evaluation keeps the resolved value.
                    String visibility = evaluateExpression("value", value);
                    if (!TextUtils.isEmpty(visibility)) {
                        updatedValue = new VisibilityState(visibility).toString();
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
                    if (Integer.parseInt("0") == 0) {
                        msg = "Type conversion not needed. : ";
                    }
                    Logger.error(TAG, msg + property);
            }
        }

        // applyParameters takes parallel name and value arrays, so a single pair is wrapped in
        // one-element arrays.
        final String[] params = {property};
        final String[] values = {updatedValue};

        // The status is written from the UI thread, so the returned data may not carry it yet when
        // this method returns.
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // success is an array so the anonymous Runnable can write into it; the index
                    // expression always evaluates to 0.
                    success[(Integer.parseInt("0") != 0 ? 1 : 0)] = ActionHandler.this.resolveParent().applyParameters(params, values);
                } catch (ErrorTheta e) {
                }

                if (success[0]) {
                    onStatusChanged("success");
                    data.putString("status", "success");
                } else {
                    onStatusChanged("failed");
                    data.putString("status", "failed");
                }
            }
        });

        return data;
    }

    /**
     * True when the string has any character other than ASCII letters, digits, underscore or
     * space: "home page_1" gives false, "|~ x ~|" gives true. A null string makes the matcher
     * throw NullPointerException.
     */
    private boolean hasInvalidCharacters(String string) {
        return (Integer.parseInt("0") != 0 ? null : Pattern.compile("[^A-Za-z0-9_ ]").matcher(string)).find();
    }

    /**
     * GETMOREDATA: takes the resolved component, or the controller, reads the prefix of its
     * binding through ViewUtils.getPrefix and asks the manager to load more for that prefix with
     * an empty payload.
     */
    private Data sendCommand(Data value, Data result) {
        BaseElement parent = resolveParent();

        if (parent == null) {
            parent = getParent();
        }

        if (parent == null) {
            onStatusChanged("failed");
            result.putString("status", "failed");
            return result;
        }

        String binding = parent.getBinding();
        String prefix = ViewUtils.getPrefix(binding);


        ApiActionManager.Companion.getManager().loadMore(activity, prefix, new Data());

        onStatusChanged("success");
        result.putString("status", "success");
        return result;
    }

    /**
     * SETDATA: stores "value" under a dotted "key", with an optional "expiry", in a store chosen
     * by the key's first segment.
     */
    private Data saveStoredData(Data value, Data data) {
        final String key = Integer.parseInt("0") != 0 ? null : actionData.getString("key");
        String string_value = Integer.parseInt("0") != 0 ? null : actionData.getString("value");
        final String expiry = Integer.parseInt("0") != 0 ? null : actionData.getString("expiry");

        String k = key.contains("|~") ? TemplateUtils.resolveAll(key) : key;

        // For "SessionData.token" the unit is "SessionData" and storeKey is "token". Without a dot
        // indexOf returns -1, so storeKey is the whole key.
        final String[] units = k.split("\\.");
        final String unit = units[0];

        final String storeKey = k.substring(k.indexOf(".") + 1);
        Data data2 = new Data(); // Entry holding "key", "value" and, when given, "expiry"
        data2.putString("key", k);

        string_value = TemplateUtils.resolve(string_value, null);

        // A value starting with "{" is parsed as a JSON object; any other value is stored as a
        // string.
        if (string_value.startsWith("{"))
            data2.putData("value", new Data(string_value));
        else
            data2.setString("value", string_value);

        if (!TextUtils.isEmpty(expiry)) {
            // expiry is converted to milliseconds through TimeInterval and kept beside the value
            // in the wrapper entry.
            data2.putLong("expiry", new TimeInterval(expiry).getMillis());
        }

        Data saveData;
        String type;

        switch (unit) {
            case "SessionData":
                // SessionData is saved with "no" persistence and InstallData with "persist"; both
                // keep the whole wrapper with key and optional expiry.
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

                // For other stores the wrapper is kept only when an expiry exists; otherwise the
                // bare value goes directly under storeKey.
                if (data2.has("expiry")) {
                    saveData.putData(storeKey, data2);
                } else {
                    if (string_value.startsWith("{"))
                        saveData.putData(storeKey, new Data(string_value));
                    else
                        saveData.setString(storeKey, string_value);
                }

                // The action's "type" picks the persistence mode; without one putDefault applies
                // the store's default mode.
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
     * GETOFFERDETAILS: isRefreshRequired is true when this handler already loaded the details, and
     * then success is reported without a new load.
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
     * SUBMITPROFILEUPDATE: sends the validated form; a failed validation reports failed through
     * onStatusChanged.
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
     * Resets formData, then walks the controller's root through fillFormData. With no controller
     * it returns true and leaves formData empty, so callers that also test formData for null still
     * proceed. When a required field is missing, the activity shows its required-field error and
     * false is returned.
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

    /**
     * GETOFFERSBYCATEGORY: loaded once per init with the shared request.
     */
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
     * taken from the checked state for SwitchCompat views, and from the controller's selection otherwise.
     */
    private Data updateUserPreference(Data value, Data data) {
        String preferenceId = Integer.parseInt("0") != 0 ? null : "";
        Data actionsData = Integer.parseInt("0") != 0 ? null : request.getData("actionsData");

        // preferenceId and optInstatus are read from the view only when the action did not supply
        // preferenceId; with a preferenceId in the action, optInstatus must come from the action
        // too.
        if (!actionsData.has("preferenceId")) {

            if (view != null) {

                if (view.getTag(R.id.action_param_tag) != null) {
                    preferenceId = view.getTag(R.id.action_param_tag).toString();
                    actionsData.putString("preferenceId", preferenceId);
                }

                if (view instanceof SwitchCompat) {
                    actionsData.putBoolean("optInstatus", Integer.parseInt("0") != 0 ? null : ((SwitchCompat) view).isChecked());
                } else {
                    actionsData.putBoolean("optInstatus", Integer.parseInt("0") != 0 ? null : controller.isSelected());
                }
            }
        } else {
            preferenceId = actionsData.getString("preferenceId");
        }

        // Opting out always proceeds; opting in proceeds only when EligibilityVerifier accepts
        // this action's id and preference. optInstatus false gives true at once, while true with a
        // failing check gives false.
        boolean isOptingAnyOffer = !actionsData.getBooleanOrFalse("optInstatus");

        isOptingAnyOffer = isOptingAnyOffer || (actionsData.getBooleanOrFalse("optInstatus") && EligibilityVerifier.Companion.Verify(getIndex(), preferenceId));

        if (isOptingAnyOffer) {
            // When the UserPreferenceUpdated event fires, the preferences are fetched again
            // through a view-less GETUSERPREFERENCES dispatch; errors in that callback are
            // swallowed.
            EventBus.register("UserPreferenceUpdated", new ActionCallback() {
                @Override
                public void execute() {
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
            // Otherwise no request is sent here; the handler itself is handed to
            // EligibilityVerifier.
            EligibilityVerifier.Companion.register(this);
        }

        onStatusChanged("success");
        data.putString("status", "success");
        return data;
    }

    /**
     * Passes the action to the activity's back handling; an ErrorTheta is swallowed.
     * resetAndSucceed calls it on the UI thread.
     */
    private void sendToActivity() {
        try {
            activity.handleBack(actionData);
        } catch (ErrorTheta e) {
        }
    }

    /**
     * GETOFFERSBYRETAILER: loaded once per init with the shared request.
     */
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
     * SHOW: makes the resolved component visible on the UI thread, and reports success as soon as
     * the task is posted.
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
                // Falls back to a view tagged with the target; this path changes visibility on the
                // calling thread, and a missing view reports failed.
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
     * Posted through LogoutHandler after SUBMITLOGIN. When run it calls activity.logout with an
     * empty Data and returns null in place of a Unit value.
     */
    private Unit requestEmptyResult() {
        activity.logout(Integer.parseInt("0") != 0 ? null : new Data());
        return null;
    }

    /**
     * GETPAYMENTCARDCONFIG: loaded once per init; loadPaymentCardConfig builds an action carrying
     * this command when the config is missing.
     */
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
     * SHOWAPPTRACKINGPERMISSIONPOPUP: reports success with no other effect.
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
     * Same effect as requestEmptyResult; submitSignup posts this one through LogoutHandler.
     */
    private Unit sendEmptyReport() {
        activity.logout(Integer.parseInt("0") != 0 ? null : new Data());
        return null;
    }

    /**
     * GETPAYMENTTERMS: loaded once per init with the shared request.
     */
    private Data loadPaymentTerms(Data requestData, Data responseData) {
        if (flags.containsKey("GETPAYMENTTERMS") && flags.get("GETPAYMENTTERMS")) {
            responseData.setValue("status", "success");
            return responseData;
        }
        ApiActionManager.Companion.getManager().load(activity, "GETPAYMENTTERMS", request);
        flags.put("GETPAYMENTTERMS", true);
        responseData.setValue("status", "success");
        return responseData;
    }

    /**
     * SUBMITPAYMENTCARD: encrypts the card fields with the stored transaction token and sends them
     * as "secureFormData".
     */
    private Data submitPaymentCard(Data requestData, Data responseData) {
        Logger.debug("frictionDebugging*** ", "Submit PaymentCard ");

        Data txnTokenData = DataStore.getInstance().getData("TxnTokenData");
        Data txnToken = txnTokenData != null ? txnTokenData.getData("token") : null;

        // Needs a valid form and a token stored at TxnTokenData.token.txnToken; awaitTxnToken's
        // flow is what leads here once that token is available.
        if (!validateState(view) || formData == null || txnToken == null || TextUtils.isEmpty(txnToken.getString("txnToken"))) {
            onStatusChanged("failed");
            responseData.setValue("status", "failed");
            return responseData;
        }

        String txnTokenEnc = txnToken.getString("txnToken");
        Data secureFormData = new Data();
        Iterator<String> keys = formData.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // Card number and expiry fields, matched in any case, are encrypted through
            // AppCrypto.encryptAes with the token; every other field is copied as plain text.
            if (key.equalsIgnoreCase("CardNumberInput") || key.equalsIgnoreCase("ExpirationMonthInput") || key.equalsIgnoreCase("ExpirationYearInput")) {
                secureFormData.setValue(key, AppCrypto.encryptAes(txnTokenEnc, formData.getString(key)));
                // The plain copies left in formData are overwritten with a fixed mask.
                formData.setValue(key, "XXXXXXXXXX");
            } else {
                secureFormData.setValue(key, formData.getString(key));
            }
        }

        // Reset the form data and clear the stored transaction token
        formData = new Data("{}");
        // Storing null clears the token, so each token serves one submission only.
        DataStore.getInstance().put("TxnTokenData", null, "secure");
        request.putData("secureFormData", secureFormData);
        ApiActionManager.Companion.getManager().load(activity, "SUBMITPAYMENTCARD", request);
        responseData.setValue("status", "success");
        return responseData;
    }

    /**
     * SUBMITCHECKIN: sends request with no validation and no once flag.
     */
    private Data submitCheckIn(Data responseData) {
        ApiActionManager.Companion.getManager().load(activity, "SUBMITCHECKIN", request);
        responseData.setValue("status", "success");
        return responseData;
    }

    /**
     * SUBMITSWEEPSTAKE: sends the validated form; a failed validation reports failed.
     */
    private Data submitSweepstake(Data responseData) {

        if (!validateState(view) || formData == null) {
            onStatusChanged("failed");
            responseData.setValue("status", "failed");
            return responseData;
        }
        request.putData("formData", formData);
        ApiActionManager.Companion.getManager().load(activity, "SUBMITSWEEPSTAKE", request);
        responseData.setValue("status", "success");
        return responseData;
    }


    /**
     * GETPERSONALPRICE: loaded once per init with the shared request.
     */
    private Data loadPersonalPrice(Data requestData, Data responseData) {
        if (flags.containsKey("GETPERSONALPRICE") && flags.get("GETPERSONALPRICE")) {
            responseData.setValue("status", "success");
            return responseData;
        }
        ApiActionManager.Companion.getManager().load(activity, "GETPERSONALPRICE", request);
        flags.put("GETPERSONALPRICE", true);
        responseData.setValue("status", "success");
        return responseData;
    }

    /**
     * GETRETAILERCARDS: loaded once per init with the shared request.
     */
    private Data loadRetailerCards(Data requestData, Data responseData) {
        if (flags.containsKey("GETRETAILERCARDS") && flags.get("GETRETAILERCARDS")) {
            responseData.setValue("status", "success");
            return responseData;
        }
        ApiActionManager.Companion.getManager().load(activity, "GETRETAILERCARDS", request);
        flags.put("GETRETAILERCARDS", true);
        responseData.setValue("status", "success");
        return responseData;
    }

    /**
     * GETRETAILERDETAILS: has no once flag, so every call loads again.
     */
    private Data loadRetailerDetails(Data requestData, Data responseData) {
        ApiActionManager.Companion.getManager().load(activity, "GETRETAILERDETAILS", request);
        responseData.setValue("status", "success");
        return responseData;
    }

    /**
     * GETRETAILERS: the flag is written first, then any earlier loyalty-card match and its
     * selection are cleared before the stored details are checked.
     */
    private Data loadRetailers(Data requestData, Data responseData) {
        if (flags.containsKey("GETRETAILERS") && flags.get("GETRETAILERS")) {
            responseData.setValue("status", "success");
            return responseData;
        }
        flags.put("GETRETAILERS", true);
        // Clear the matching store card data
        DataStore.getInstance().put("MatchingLoyaltyCardRangeData", null, "no");
        ValueStore.getInstance().removeValue("MatchingLoyaltyCardRangeData.retailers[selected]");

        // Only request the retailers when no retailer details are stored
        Data retailerData = DataStore.getInstance().getData("RetailerDetailsData");
        if (retailerData == null || retailerData.size() <= 0) {
            ApiActionManager.Companion.getManager().load(activity, "GETRETAILERS", request);
        }
        responseData.setValue("status", "success");
        return responseData;
    }

    /**
     * GETRETAILERRULES: loaded once per init; neither path writes a status.
     */
    private Data loadRetailerRules(Data requestData, Data responseData) {
        if (flags.containsKey("GETRETAILERRULES") && flags.get("GETRETAILERRULES")) {
            return responseData;
        }
        ApiActionManager.Companion.getManager().load(activity, "GETRETAILERRULES", request);
        flags.put("GETRETAILERRULES", true);

        return responseData;
    }

    /**
     * SWITCH: evaluates cases in order and runs the actions of the first one whose condition
     * yields "true".
     */
    private Data runRules(Data requestData, Data responseData) {
        boolean ruleMatched = false;
        List<Data> cases;
        List<Data> actions;

        // An action with "cmd" keeps its cases under "cases"; a single-key action keeps them under
        // its own command name.
        if (actionData.has("cmd")) {
            cases = actionData.getDataList("cases");
            for (Data ruleCase : cases) {
                String expression = ruleCase.getString("condition");
                actions = ruleCase.getDataList("actions");

                // A templated condition is resolved against the payload; a plain one is resolved,
                // then evaluated as a Binding over the payload. Only "true", in any case, counts
                // as a match.
                String conditionEvaluationResult = expression.contains("|~")
                        ? TemplateUtils.resolve(expression, requestData)
                        : new Binding(TemplateUtils.resolve(expression, null)).evaluate(requestData);

                if ("true".equalsIgnoreCase(conditionEvaluationResult)) {
                    if (cases.size() <= 0) {
                        responseData.setValue("status", "failed");
                        return responseData;
                    }
                    ruleMatched = true;
                    for (Data actionDef : actions) {
                        // Each action of the matching case runs in its own handler, parented to
                        // the resolved component, and the next one starts without waiting for the
                        // previous to finish.
                        ActionHandler handler = new ActionHandler(resolveParent(), actionDef, activity, view);
                        handler.execute(requestData);
                    }
                    break;
                }
            }
        } else {
            List<Data> ruleElements = actionData.getDataList(action);
            for (Data ruleElement : ruleElements) {
                String expression = ruleElement.getString("condition");
                Data actionList = ruleElement.getData("actions");

                // In this form a templated condition is resolved without the payload.
                String conditionEvaluationResult = expression.contains("|~")
                        ? TemplateUtils.resolve(expression, null)
                        : new Binding(TemplateUtils.resolve(expression, null)).evaluate(requestData);


                if ("true".equalsIgnoreCase(conditionEvaluationResult)) {
                    ruleMatched = true;
                    // Here the matching case's actions form one Data that ActionDispatcher turns
                    // into handlers before applying each with the payload.
                    List<ActionHandler> actionPayload = ActionDispatcher.buildActionsFromPayload(resolveParent(), actionList, activity, view);
                    if (resolveParent() != null) {
                        ActionDispatcher.applyEach(actionPayload, requestData);
                    } else {
                        ActionDispatcher.applyEach(actionPayload, requestData);
                    }
                    break;
                }
            }
        }
        // Success only when some case matched; with no match nothing runs and failed is reported.
        String status = ruleMatched ? "success" : "failed";
        onStatusChanged(status);
        responseData.setValue("status", status);
        return responseData;
    }

    /**
     * SUBMITSIGNUP: sends the validated form, queues the biometric step and posts sendEmptyReport
     * through LogoutHandler.
     */
    private Data submitSignup(Data requestData, Data responseData) {
        if (!validateState(view) || formData == null) {
            onStatusChanged("failed");
            responseData.setValue("status", "failed");
            return responseData;
        }
        request.putData("formData", formData);
        ApiActionManager.Companion.getManager().load(activity, "SUBMITSIGNUP", request);
        // Single-key action: init takes its key as the command, which dispatch sends to
        // refreshCcmd to show the fingerprint prompt when this handler next reports success.
        Data biometricData = new Data("{\"AcquireBiometricAuthentication\": {}}");
        actionStack.push(biometricData);
        LogoutHandler.post(this::sendEmptyReport);
        responseData.setValue("status", "success");
        return responseData;
    }

    /**
     * SHOWCUSTOMPOPUP: on the UI thread resolves a templated target against the controller's
     * static parameters, stores it back, then opens the page. No status is reported.
     */
    private Data updateTarget(Data requestData, Data responseData) {
        try {
            activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {


                    String target = actionData.getString("target");
                    if (target.startsWith("|~")) {
                        target = TemplateUtils.resolve(target, controller.mergeStaticParameters());

                        actionData.setValue("target", target);
                    }


                    activity.openPage(actionData);

                }
            });
        } catch (ErrorTheta ignored) {
            return null;
        }

        return responseData;
    }

    /**
     * Runs the event's actions and, while the action asks to repeat, schedules itself again.
     */
    private class RepeatingActionRunnable implements Runnable {
        Handler handler;
        Data actionData;
        Data eventData;
        /**
         * Delay in milliseconds, used both for the next run and for each later one.
         */
        int delay;

        public RepeatingActionRunnable(int delay, Data actionData, Data eventData, Handler handler) {
            this.delay = delay;
            this.actionData = actionData;
            this.eventData = eventData;
            this.handler = handler;
        }

        @Override
        public void run() {
            if (actionData != null) {
                executeActions(eventData);
                // "repeat" is read again on every run, and the replacement runnable reuses the
                // same action, payload and handler.
                if (actionData.getBooleanOrFalse("repeat")) {
                    handler.postDelayed(new RepeatingActionRunnable(delay, actionData, eventData, handler), delay);
                }
            }
        }
    }

    /**
     * GETREWARDSINPROGRESS: sends actionsData in a fresh payload instead of request; every guarded
     * step runs because parseInt("0") is 0.
     */
    private Data fetchRewardsInProgress(Data extras, Data data) {
        if (flags.containsKey("GETREWARDSINPROGRESS") && flags.get("GETREWARDSINPROGRESS")) {
            data.putString("status", "success");
            return data;
        }
        Data requestData = new Data();
        if (actionData != null) {
            requestData.putData("actionsData", actionData);
        }
        ApiActionManager manager = null;
        if (Integer.parseInt("0") == 0) {
            manager = ApiActionManager.Companion.getManager();
        }
        CcmdActivity ccmdActivity = null;
        if (Integer.parseInt("0") == 0) {
            ccmdActivity = activity;
        }
        if (Integer.parseInt("0") == 0) {
            manager.load(ccmdActivity, "GETREWARDSINPROGRESS", requestData);
        }
        flags.put("GETREWARDSINPROGRESS", true);
        data.putString("status", "success");
        return data;
    }

    /**
     * SYNC: queues "syncActions" so they run one at a time, each after the previous one succeeds.
     */
    private Data processSyncActions(Data extras, Data data) {
        this.extras = extras;
        boolean pushChildren = false;
        if (actionData.has("cmd")) {
            pushChildren = true;
            List<Data> actions = actionData.getDataList("syncActions");
            // Pushed in reverse so the first action ends up on top
            for (int index = actions.size() - 1; index >= 0; index--) {
                actionStack.push(actions.get(index));
            }
            // Starts the first sync action; each later one starts only when the previous reports
            // success through onStatusChanged, so a failure ends the sequence.
            goBack(extras);
        }
        // Without "cmd" the failure goes through onStatusChanged but is not written into data.
        if (pushChildren) {
            data.putString("status", "success");
        } else {
            onStatusChanged("failed");
        }
        return data;
    }

    /**
     * GETSECURITYQUESTIONS: the flag is written before validation, so after the first call this
     * handler does not load the questions again, even if that form was invalid.
     */
    private Data fetchSecurityQuestions(Data extras, Data data) {
        if (flags.containsKey("GETSECURITYQUESTIONS") && flags.get("GETSECURITYQUESTIONS")) {
            data.putString("status", "success");
            return data;
        }
        flags.put("GETSECURITYQUESTIONS", true);
        if (validateState(view) && formData != null) {
            request.putData("formData", formData);
            ApiActionManager manager = ApiActionManager.Companion.getManager();
            manager.load(activity, "GETSECURITYQUESTIONS", request);
            data.putString("status", "success");
            return data;
        }
        onStatusChanged("failed");
        data.putString("status", "failed");
        return data;
    }

    /**
     * SHOWSYSTEMPOPUP: shows a system popup described by actionData and reports the activity's
     * boolean result.
     */
    private Data checkResult(Data extras, Data data) {
        try {
            if (activity.showSystemPopup(actionData)) {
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
     * Collects one component, or a whole page recursively, into formData and returns false when a
     * required input is empty or unselected. A null input counts as valid.
     */
    private boolean fillFormData(BaseElement input) {
        boolean valid = true;
        if (input == null) {
            return true;
        }
        // For a page, &= keeps visiting children after a failure, so every field still lands in
        // formData.
        if (input.isPage()) {
            for (Object child : ((ContainerElement) input).getChildren()) {
                valid &= fillFormData((BaseElement) child);
            }
        } else if (input instanceof TextInput && !(input instanceof DatePickerField)) {
            // Text inputs store their text after the optional formatter; a required one left empty
            // fails.
            TextInput textInput = (TextInput) input;
            String value = textInput.getText2();
            ValueFormatter formatter = textInput.format;
            // With a formatter the formatted text is both tested for emptiness and stored.
            if (formatter != null) {
                value = formatter.format(value);
            }
            if (TextUtils.isEmpty(value) && textInput.isRequired()) {
                valid = false;
            }
            formData.putString(input.name, value);
        } else if (input instanceof DatePickerField) {
            // Date pickers are text inputs too but store their raw text, bypassing any formatter.
            TextInput dateView = (DatePickerField) input;
            String value = dateView.getText2();
            if (TextUtils.isEmpty(value) && dateView.isRequired()) {
                valid = false;
            }
            formData.putString(input.name, value);
        } else if (input instanceof ImageField) {
            // Image fields store their selected flag and fail when required but unselected.
            ImageField checkbox = (ImageField) input;
            formData.putBoolean(input.name, checkbox.selected);
            if (!checkbox.isSelected() && checkbox.isRequired()) {
                valid = false;
            }
        } else if (input instanceof BooleanField) {
            // Boolean fields store their flag with no required check; other component types add
            // nothing.
            formData.putBoolean(input.name, ((BooleanField) input).selected);
        }
        return valid;
    }

    /**
     * LINKPAYMENTCARD: registers PaymentCardSubmitter for TxnTokenDataAvailable, reports waiting
     * and loads the link request. When that event fires, the submitter clones this handler as
     * SUBMITPAYMENTCARD, which needs the token stored under TxnTokenData.
     */
    private Data awaitTxnToken(Data extras, Data data) {
        Logger.d("frictionDebugging*** ", "TXN Token");
        EventBus.register("TxnTokenDataAvailable", new PaymentCardSubmitter(this));
        onStatusChanged("waiting");
        ApiActionManager manager = ApiActionManager.Companion.getManager();
        manager.load(this.activity, "LINKPAYMENTCARD", this.request);
        data.putString("status", "waiting");
        return data;
    }

    /**
     * TIMER: "timeInterval" is parsed to milliseconds and used both as the first delay and as the
     * repeat period; success is reported once scheduling is done.
     */
    private Data scheduleRepeat(Data extras, Data data) {
        int parseDurationMillis = AppCrypto.parseDurationMillis(actionData.getString("timeInterval"));

        Handler handler;
        if ("page".equalsIgnoreCase(contentType)) {
            handler = activity.getMainHandler();
        } else {
            handler = activity.getUiHandler();
        }

        handler.postDelayed(new RepeatingActionRunnable(parseDurationMillis, actionData, extras, handler), parseDurationMillis);
        onStatusChanged("success");
        data.putString("status", "success");
        return data;
    }

    /**
     * ACQUIREBIOMETRICAUTHENTICATION: shows the fingerprint prompt and reports success
     * immediately.
     */
    private Data refreshCcmd(Data extras, Data data) {
        try {
            activity.showFingerprintPrompt();
            onStatusChanged("success");
            data.putString("status", "success");
            return data;
        } catch (ErrorTheta e) {
            return null;
        }
    }

    /**
     * GETTRANSACTIONDETAIL: the flag is written before the load, once per init.
     */
    private Data fetchTransactionDetail(Data extras, Data data) {
        if (flags.containsKey("GETTRANSACTIONDETAIL") && flags.get("GETTRANSACTIONDETAIL")) {
            data.putString("status", "success");
            return data;
        }
        flags.put("GETTRANSACTIONDETAIL", true);
        ApiActionManager manager = ApiActionManager.Companion.getManager();
        CcmdActivity ccmdActivity = activity;
        manager.load(ccmdActivity, "GETTRANSACTIONDETAIL", this.request);
        data.putString("status", "success");
        return data;
    }

    /**
     * SUBMITMEMBERIDSTATUS and TOGGLEMEMBERIDSTATUS: send the validated form under the
     * SUBMITMEMBERIDSTATUS command.
     */
    private Data submitMemberIdStatus(Data extras, Data data) {
        if (validateState(this.view) && formData != null) {
            this.request.putData("formData", formData);
            ApiActionManager manager = ApiActionManager.Companion.getManager();
            manager.load(activity, "SUBMITMEMBERIDSTATUS", this.request);
            data.putString("status", "success");
            return data;
        }
        onStatusChanged("failed");
        data.putString("status", "failed");
        return data;
    }

    /**
     * ACTIVATEOFFER: when the offer's requirements are not all met, shows the popup for the first
     * unmet one; otherwise opts in.
     */
    private Data activateOffer(Data extras, Data data) {
        Logger.d("frictionDebugging*** ", "cmdActivateOffer");
        String DPvalue = "";
        String DataManagerKey = "";
        Data frictionData = new Data();
        frictionData.putData("activateOfferActionData", actionData);
        String offerId = actionData.getData("pathParams").getString("offerId");
        // Without an offer id nothing is stored or shown, yet success is still reported.
        if (!TextUtils.isEmpty(offerId)) {
            // Strip the template markers around the offer's binding
            if (offerId.contains(".id ~|")) {
                DataManagerKey = offerId.replace(".id ~|", "").replace("|~", "");
            }
            // For "|~OffersData.list.id~|" this form matches and gives "OffersData.list", so
            // currentDataManagerKey becomes "OffersData".
            if (offerId.contains(".id~|")) {
                DataManagerKey = offerId.replace(".id~|", "").replace("|~", "");
            }
            frictionData.putString("currentBinding", DataManagerKey);
            String[] bindingparams = DataManagerKey.split("\\.");
            frictionData.putString("currentDataManagerKey", bindingparams[0]);
            // Saved before the check so updateOfferRequirementStatus can queue the offer again
            // from activateOfferActionData.
            DataStore.getInstance().put("Internal_FrictionData", frictionData, "no");
            String tempResolvedReport = new StringBuilder().append("|~ ").append(DataManagerKey).append(".derivedData.allRequirementsMet ~|").toString();
            tempResolvedReport = TemplateUtils.resolveAll(tempResolvedReport);
            // Only the text "No", in any case, leads to requirement popups; any other value, empty
            // included, opts in directly.
            if (tempResolvedReport.equalsIgnoreCase("No")) {
                Data frictionSettingData = DataStore.getInstance().getData("SettingsData");
                List<String> friction_requirement_order;
                // The order comes from SettingsData when it holds the list, else from a
                // pipe-separated static string; "a|b" gives [a, b].
                if (frictionSettingData != null && frictionSettingData.has("frictionOfferRequirementOrder")) {
                    friction_requirement_order = DataStore.getInstance().getData("SettingsData").getStringList("frictionOfferRequirementOrder");
                } else {
                    String allMetKeys = TemplateUtils.resolveAll("|~ StaticContent.AppFrictionSettings.frictionOfferRequirementOrder.value ~|");
                    String[] allMetKeyArr = allMetKeys.split("\\|");
                    friction_requirement_order = new ArrayList<>(Arrays.asList(allMetKeyArr));
                }
                // The first unmet requirement (or the one asked for) picks the popup to show
                for (String requirement : friction_requirement_order) {
                    String value = new StringBuilder().append("|~ ").append(DataManagerKey).append(".requirements.").append(requirement).append(" ~|").toString();
                    value = TemplateUtils.resolveAll(value);
                    // A requirement is skipped when it is met, or when satisfyRequirement names a
                    // different one; the first requirement left picks the popup.
                    if (!value.equalsIgnoreCase("NO")
                            || actionData.has("satisfyRequirement") && !actionData.getString("satisfyRequirement").equalsIgnoreCase(requirement)) {
                        continue;
                    }
                    // The page mapping comes from SettingsData when it has one, else from the
                    // static settings' ".value" entry.
                    if (frictionSettingData != null && frictionSettingData.has("frictionOfferRequirementPageMapping")) {
                        DPvalue = TemplateUtils.resolveAll(new StringBuilder().append("|~ SettingsData.frictionOfferRequirementPageMapping.").append(requirement).append(" ~|").toString());
                    } else {
                        DPvalue = TemplateUtils.resolveAll(new StringBuilder().append("|~ StaticContent.AppFrictionSettings.frictionOfferRequirementPageMapping.").append(requirement).append(".value ~|").toString());
                    }
                    frictionData.putString("currentRequirement", requirement);
                    frictionData.putString("currentRequirementPopUp", DPvalue);
                    DataStore.getInstance().put("Internal_FrictionData", frictionData, "no");
                    break;
                }
                // The popup opens in a new top-level handler with FadeIn; when no requirement
                // qualified DPvalue stays "" and nothing is shown.
                if (!TextUtils.isEmpty(DPvalue)) {
                    String popupAction = new StringBuilder().append("{\"cmd\":\"ShowCustomPopup\",\"target\":\"").append(DPvalue).append("\",\"targetEffect\":\"FadeIn\"}").toString();
                    new ActionHandler(controller, new Data(popupAction), activity, this.view).execute(null);
                }
            } else {
                optInOffer((Data) null, data);
            }
        }
        data.putString("status", "success");
        return data;
    }

    /**
     * Callback registered by awaitTxnToken. On TxnTokenDataAvailable it merges the owner's request
     * into a new Data, sets cmd to SUBMITPAYMENTCARD and runs it as a clone of the owner; an
     * ErrorTheta is swallowed.
     */
    class PaymentCardSubmitter implements ActionCallback {
        private final ActionHandler owner;

        PaymentCardSubmitter(ActionHandler owner) {
            this.owner = owner;
        }

        @Override
        public void execute() {
            try {
                ActionMergerHolder.ActionDataMerger actionDataMerger = ActionMergerHolder.ActionDataMerger;
                Data mergedData = actionDataMerger.mergeActions(new Data(), this.owner.getFormPayload());
                mergedData.putString("cmd", "SUBMITPAYMENTCARD");
                ActionDispatcher.cloneAction(this.owner, mergedData);
            } catch (ErrorTheta e) {
            }
        }
    }

    /**
     * GETTRANSACTIONSHISTORY: loaded once per init with the shared request.
     */
    private Data fetchTransactionHistory(Data requestData, Data responseData) {
        if (flags.containsKey("GETTRANSACTIONSHISTORY") && flags.get("GETTRANSACTIONSHISTORY")) {
            responseData.putString("status", "success");
            return responseData;
        } else {
            ApiActionManager.Companion.getManager().load(activity, "GETTRANSACTIONSHISTORY", request);
            flags.put("GETTRANSACTIONSHISTORY", true);
            responseData.putString("status", "success");
            return responseData;
        }
    }

    /**
     * TOGGLEPASSWORDMASK: finds the target by tag in the visible popup or the page and casts it to
     * EditText. A null transformation means the text is visible, so it is masked; any
     * transformation present is removed to reveal the text.
     */
    private Data togglePasswordVisibility(Data requestData, Data responseData) {
        if (resolveParent() == null) {
            onStatusChanged("failed");
            responseData.putString("status", "failed");
            return responseData;
        }
        String targetId = actionData.getString("target");
        final EditText targetView;

        if (activity.customPopupRoot.isShown()) {
            targetView = (EditText) activity.customPopupRoot.findViewWithTag(targetId);
        } else {
            targetView = (EditText) activity.pageRoot.findViewWithTag(targetId);
        }
        if (targetView == null) {
            onStatusChanged("failed");
            responseData.putString("status", "failed");
            return responseData;
        }
        if (targetView.getTransformationMethod() == null) {
            // Hide password
            targetView.setTransformationMethod(new PasswordTransformationMethod());
        } else {
            // Show password
            targetView.setTransformationMethod(null);

        }
        onStatusChanged("success");
        responseData.putString("status", "success");
        return responseData;
    }

    /**
     * SUBMITREWARDCODEACTIVATION: URL-encodes RewardCodeInput in place through
     * TemplateUtils.urlEncode before sending the form.
     */
    private Data submitRewardCode(Data requestData, Data responseData) {
        if (!validateState(view) || formData == null) {
            onStatusChanged("failed");
            responseData.putString("status", "failed");
            return responseData;
        }

        String rewardCode = TemplateUtils.urlEncode(formData.getString("RewardCodeInput"));
        formData.putString("RewardCodeInput", rewardCode);
        request.putData("formData", formData);
        ApiActionManager.Companion.getManager().load(activity, "SUBMITREWARDCODEACTIVATION", request);
        responseData.putString("status", "success");
        return responseData;
    }

    /**
     * GLOBALOPTCARDSFORSINGLESWIPE: flips every eligible payment card to the opposite of the
     * current global single-swipe setting.
     */
    private Data updateSingleSwipeCards(Data requestData, Data responseData) {
        if (actionData == null) {
            actionData = new Data();
        }
        Data postParams = actionData.getData("postParams");

        if (postParams == null) {
            postParams = new Data("{}");
        }
        Data retailerCards = DataStore.getInstance().getData("RetailerCardsData");
        // Boolean.parseBoolean is true only for "true" in any case, so "true" makes the target
        // opt-out and anything else makes it opt-in.
        boolean toggleStatus = !Boolean.parseBoolean(retailerCards.getValueAsString("derivedData.paymentCards.globalSingleSwipeToggleStatus"));
        List<Data> enrolledCardList = retailerCards.getDataList("paymentCards");
        List<Data> enrolledAddressList = new ArrayList<>();
        // Only cards not in progress and with their toggle enabled count, and only those whose
        // status differs from the target are sent; turning on skips cards already OPTIN.
        for (Data cardData : enrolledCardList) {
            if (!cardData.getValueAsString("enrollmentStatus.SingleSwipe").equalsIgnoreCase("INPROGRESS")) {

                if (cardData.getValueAsString("derivedData.singleSwipeToggleEnabled").equalsIgnoreCase("true")) {
                    Data cards = new Data();
                    cards.putString("virtualCardNumber", cardData.getString("virtualCardNumber"));
                    cards.putString("retailerId", cardData.getString("orgRetailerId"));
                    Data status = new Data("{}");
                    if (toggleStatus && !cardData.getValueAsString("enrollmentStatus.SingleSwipe").equalsIgnoreCase("OPTIN")) {
                        status.putString("singleSwipe", "OPTIN");
                        cards.putData("enrollmentStatus", status);
                        enrolledAddressList.add(cards);
                    } else if (!toggleStatus && !cardData.getValueAsString("enrollmentStatus.SingleSwipe").equalsIgnoreCase("OPTOUT")) {
                        status.putString("singleSwipe", "OPTOUT");
                        cards.putData("enrollmentStatus", status);
                        enrolledAddressList.add(cards);
                    }

                }
            }
        }
        // With no card to change no request is sent, but success is still written.
        if (enrolledAddressList.size() > 0) {
            postParams.putDataList("cards", enrolledAddressList);
            actionData.putData("postParams", postParams);
            request.putData("actionsData", actionData);
            ApiActionManager.Companion.getManager().load(activity, "OPTCARDFORSINGLESWIPE", request);
        }
        responseData.putString("status", "success");
        return responseData;
    }

    /**
     * TOGGLESELECTION: flips the resolved component's selection, failing when none resolves.
     */
    private Data refreshPage(Data requestData, Data responseData) {
        try {

            if (resolveParent() == null) {
                onStatusChanged("failed");
                responseData.putString("status", "failed");
                return responseData;
            }
            resolveParent().toggleSelected();
            onStatusChanged("success");
            responseData.putString("status", "success");
            return responseData;
        } catch (ErrorTheta e) {
            return null;
        }
    }

    /**
     * ANIMATE: plays "targetEffect" on the resolved component's view; a missing component, view or
     * effect gives failed in the result only.
     */
    private Data runTargetEffect(Data requestData, Data responseData) {
        if (resolveParent() == null) {
            responseData.putString("status", "failed");
            return responseData;
        }
        if (resolveParent().getComponentView() == null) {
            responseData.putString("status", "failed");
            return responseData;
        }
        View targetView = resolveParent().getComponentView().getView();
        if (targetView == null) {
            responseData.putString("status", "failed");
            return responseData;
        }
        String effect = getActionString("targetEffect");

        if (TextUtils.isEmpty(effect)) {
            // Fallback if no effect found
            responseData.putString("status", "failed");
            return responseData;
        }

        String durationStr = actionData.getString("duration");

        // Defaults to 500 ms when no "duration" is given.
        int durationMillis = 500;
        if (!TextUtils.isEmpty(durationStr)) {
            durationMillis = AppCrypto.parseDurationMillis(durationStr);

        }
        switch (effect.toUpperCase(Locale.ROOT)) {
            case "COUNTER":
                // COUNTER counts from "start" (default 0) to "end"; without "end" it uses the
                // component's current value when that is a number, else 0.
                float start = 0;
                float end = 0;
                String startValue = actionData.getString("start");
                if (!TextUtils.isEmpty(startValue)) {
                    start = Float.parseFloat(startValue);
                }
                String endValue = actionData.getString("end");
                if (!TextUtils.isEmpty(endValue)) {
                    end = Float.parseFloat(endValue);

                } else {
                    if (TemplateUtils.isFloat(resolveParent().getValue())) {
                        end = Float.parseFloat(resolveParent().getValue());
                    }
                }
                float total = end;
                AnimationHelper.animateTextValue(start, total, resolveParent(), durationMillis);

                break;

            case "PROGRESSCOUNTER":
                // PROGRESSCOUNTER counts down from the total to total minus progress; total 100
                // with progress 30 animates 100 to 70.
                if (controller instanceof ScalableComponent) {
                    float totalValue;
                    float progressValue;
                    if (controller instanceof ScalableComponent) {
                        totalValue = ((ScalableComponent) controller).getTotalValue();
                        progressValue = ((ScalableComponent) controller).getProgressValue();
                    } else {
                        totalValue = actionData.getFloat("totalValue");
                        progressValue = actionData.getFloat("progressValue");
                    }
                    progressValue = totalValue - progressValue;
                    AnimationHelper.animateTextValue(totalValue, progressValue, resolveParent(), durationMillis);
                }


                break;

            case "PROGRESSFILL":

                // PROGRESSFILL scales the inner view horizontally from 0 to 1 with its pivot on
                // the left edge, so the bar grows to the right.
                if (controller instanceof ScalableComponent) {
                    View progressView = ((ScalableComponent) controller).getInnerView();

                    if (progressView == null) {
                        break;
                    }

                    AnimatorSet animations = new AnimatorSet();
                    ObjectAnimator scaleXAnim = ObjectAnimator.ofFloat(progressView,
                            View.SCALE_X, 0f, 1f);
                    progressView.setPivotX(0);
                    progressView.setPivotY(0);

                    scaleXAnim.setDuration(durationMillis);
                    animations.playTogether(scaleXAnim);
                    animations.start();
                }

                break;
            case "PROGRESSMOVE":

                if (controller instanceof ScalableComponent) {
                    // A measured width of -1 means layout has not happened; the move is deferred
                    // to PopupLayoutListener with the same duration.
                    if (resolveParent().getParent().getMeasuredWidth() == -1 || resolveParent().getMeasuredWidth() == -1) {
                        resolveParent().getComponentView().getView().getViewTreeObserver().addOnGlobalLayoutListener(new PopupLayoutListener(this, durationMillis));
                        break;
                    }
                    // Travel is the free width scaled by progress: parent 300 and component 60 at
                    // ratio 0.5 give 120.
                    float targetX = resolveParent().getParent().getMeasuredWidth() - resolveParent().getMeasuredWidth();
                    targetX = targetX * ((ScalableComponent) controller).getProgressRatio();

                    AnimationHelper.animateX(targetX, resolveParent(), durationMillis);
                }

                break;
            case "ZOOMIN":
                Animation zoomInAnim = AnimationHelper.loadAnimation(resolveParent().getActivity(), "ZoomIn");
                resolveParent().getComponentView().getView().startAnimation(zoomInAnim);
                break;

            case "ZOOMOUT":
                Animation zoomOutAnim = AnimationHelper.loadAnimation(resolveParent().getActivity(), "ZoomOut");
                resolveParent().getComponentView().getView().startAnimation(zoomOutAnim);
                break;

            case "ZOOMINOUT":
                // extraTag prevents overlapping runs: only an empty tag or "Completed" starts the
                // animation, and "Completed" is written back after twice the animation's duration.
                if (TextUtils.isEmpty(resolveParent().getExtraTag()) || resolveParent().getExtraTag().equalsIgnoreCase("Completed")) {
                    // Start the animation only if it is not already running
                    Animation combinedAnim = AnimationHelper.loadAnimation(resolveParent().getActivity(), "ZoomInOut");

                    // Apply animation to target view
                    resolveParent().getComponentView().getView().startAnimation(combinedAnim);

                    // Mark as started
                    resolveParent().setExtraTag("Started");

                    // Set completion handler
                    activity.getMainHandler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                resolveParent().setExtraTag("Completed");

                            } catch (ErrorTheta e) {

                            }

                        }
                    }, combinedAnim.getDuration() * 2);
                }
                break;
        }
        // An unknown effect name plays nothing and still returns success; no path here calls
        // onStatusChanged.
        responseData.putString("status", "success");
        return responseData;
    }


    /**
     * GOTO: clears open popups, then navigates on the UI thread; no status is reported.
     */
    private Data notifyActivityUpdate(Data requestData, Data responseData) {

        activity.clearPopups();


        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                activity.navigateTo(actionData, "");
            }
        });
        return responseData;
    }

    /**
     * TRIGGERAPPTRACKINGPERMISSIONPROMPT: reports success with no other effect.
     */
    private Data markSuccess(Data requestData, Data responseData) {
        try {

            onStatusChanged("success");
            responseData.putString("status", "success");
            return responseData;
        } catch (ErrorTheta e) {
            return null;
        }
    }

    /**
     * BACK: hands the action to the activity's back handling on the UI thread and reports success
     * before that runs.
     */
    private Data resetAndSucceed(Data requestData, Data responseData) {
        activity.runOnUiThread(() -> sendToActivity());
        onStatusChanged("success");
        responseData.putString("status", "success");
        return responseData;
    }

    /**
     * HIDE: hides the resolved component on the UI thread, or makes a view tagged with the target
     * INVISIBLE, which keeps its layout space.
     */
    private Data hideOrClearView(Data requestData, Data responseData) {
        boolean viewHidden = false;
        if (resolveParent() != null) {
            activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    try {
                        resolveParent().setVisibilityHidden();


                    } catch (ErrorTheta e) {

                    }
                }
            });
            viewHidden = true;
        } else {
            View targetView = activity.findViewByTag(viewId);
            if (targetView != null) {
                targetView.setVisibility(View.INVISIBLE);
                viewHidden = true;
            }
        }
        if (viewHidden) {
            onStatusChanged("success");
            responseData.putString("status", "success");
        } else {
            onStatusChanged("failed");
            responseData.putString("status", "failed");
        }


        return responseData;
    }

    /**
     * TRIGGERLOCATIONPERMISSIONPROMPT: once per init; the first call writes no status and leaves
     * the rest to LocationPermissionStateKt with this handler.
     */
    private Data requestLocationPermission(Data requestData, Data responseData) {
        if (flags.containsKey("TRIGGERLOCATIONPERMISSIONPROMPT") && flags.get("TRIGGERLOCATIONPERMISSIONPROMPT").booleanValue()) {
            responseData.putString("status", "success");
            return responseData;
        }
        LocationPermissionStateKt.refreshLocationPermissionState(this);
        flags.put("TRIGGERLOCATIONPERMISSIONPROMPT", true);
        return responseData;
    }

	/**
	 * BIOMETRICAUTHENTICATION: shows the fingerprint popup in "verifyMode" and reports success
	 * immediately.
	 */
	private Data startVerifyMode(Data x, Data returnData) {
		activity.showFingerprintPopup(actionData, "verifyMode");
		onStatusChanged("success");
		returnData.put("status", "success");
		return returnData;
	}

	/**
	 * OPTPAYMENTCARD: sends the validated form; a DataException yields null.
	 */
	private Data optPaymentCard(Data x, Data returnData) {
		try {
			if (validateState(view) && formData != null) {
				request.putData("formData", formData);
				ApiActionManager.Companion.getManager().load(activity, "OPTPAYMENTCARD", request);
				returnData.put("status", "success");
				return returnData;
			}
			onStatusChanged("failed");
			returnData.put("status", "failed");
			return returnData;
		} catch (DataException e) {
			return null;
		}
	}

	/**
	 * Hands this handler and the result to FlowStarter, whose return value becomes the result.
	 */
	private Data runExternalFlow(Data x, Data returnData) {
		try {
			return FlowStarter.start(this, returnData);
		} catch (DataException e) {
			return null;
		}
	}

	/**
	 * CLEARPAGESTACK: reports whether the activity cleared its page history.
	 */
	private Data runActivityAction(Data x, Data returnData) {
		try {
			if (activity.clearHistory()) {
				onStatusChanged("success");
				returnData.put("status", "success");
			} else {
				onStatusChanged("failed");
				returnData.put("status", "failed");
			}
			return returnData;
		} catch (DataException e) {
			return null;
		}
	}

	/**
	 * LINKRETAILERCARDFORFR: sends the validated form; a failed validation reports failed.
	 */
	private Data linkRetailerCardForFr(Data x, Data returnData) {
		if (validateState(view) && formData != null) {
			request.putData("formData", formData);
			ApiActionManager.Companion.getManager().load(activity, "LINKRETAILERCARDFORFR", request);
			returnData.put("status", "success");
			return returnData;
		}
		onStatusChanged("failed");
		returnData.put("status", "failed");
		return returnData;
	}

	private Data triggerPreciseLocationPrompt(Data x, Data returnData) {
		// the prompt is shown only once per handler
		if (flags.containsKey("TRIGGERPRECISELOCATIONSERVICESPERMISSIONPROMPT")
				&& flags.get("TRIGGERPRECISELOCATIONSERVICESPERMISSIONPROMPT").booleanValue()) {
			returnData.put("status", "success");
			return returnData;
		}
		// On the first call the Kotlin helper gets this handler and returnData; no status is
		// written here.
		PreciseLocationTriggerKt.triggerPreciseLocation(this, returnData);
		flags.put("TRIGGERPRECISELOCATIONSERVICESPERMISSIONPROMPT", Boolean.TRUE);
		return returnData;
	}

	/**
	 * CLEARSTALLEDCATEGORY: reads "target" from the handler passed in, which dispatch passes as
	 * this, and opens it through Navigator.
	 */
	private Data openNavigationTarget(ActionHandler handler, Data x, Data returnData) {
		try {
			String target = handler.getActionData().getString("target");
			Navigator.Companion.getInstance().open(target);
			onStatusChanged("success");
			returnData.put("status", "success");
			return returnData;
		} catch (DataException e) {
			return null;
		}
	}

	/**
	 * LINKRETAILERCARD: sends the validated form; a failed validation reports failed.
	 */
	private Data linkRetailerCard(Data x, Data returnData) {
		if (validateState(view) && formData != null) {
			request.putData("formData", formData);
			ApiActionManager.Companion.getManager().load(activity, "LINKRETAILERCARD", request);
			returnData.put("status", "success");
			return returnData;
		}
		onStatusChanged("failed");
		returnData.put("status", "failed");
		return returnData;
	}

	/**
	 * UNLINKRETAILERCARDFORFR: sends request without validation.
	 */
	private Data unlinkRetailerCardForFr(Data x, Data returnData) {
		ApiActionManager.Companion.getManager().load(activity, "UNLINKRETAILERCARDFORFR", request);
		returnData.put("status", "success");
		return returnData;
	}

	/**
	 * Like updateTarget but synchronous, reporting openPage's boolean through onStatusChanged.
	 */
	private Data openTarget(Data x, Data returnData) {
		try {
			String target = actionData.getString("target");
			// a templated target is resolved against the controller's parameters first
			if (target.startsWith("|~")) {
				String resolved = TemplateUtils.resolve(target, controller.mergeStaticParameters());
				actionData.put("target", resolved);
			}
			if (activity.openPage(actionData)) {
				onStatusChanged("success");
				returnData.put("status", "success");
			} else {
				onStatusChanged("failed");
				returnData.put("status", "failed");
			}
			return returnData;
		} catch (DataException e) {
			return null;
		}
	}

	/**
	 * LOADAPPAPIERRORSUPPRESSION: reads the suppression container from static content and stores
	 * it, or waits until it can be read.
	 */
	private Data loadApiErrorSuppression(Data x, Data returnData) {
		try {
			Data content = ViewUtils.parsePageData("|~ StaticContent.AppSuppressAPIError.Container.SuppressAPIErrorContainer ~|");
			// When the content is still empty, an ActionRunner re-issues
			// LoadAppApiErrorSuppression on the event named "AppSuppressAPIError" plus
			// ContentRegistry.defaultStatus; success is reported either way.
			if (content.isEmpty()) {
				Data command = new Data("{\"cmd\":\"LoadAppApiErrorSuppression\"}");
				if (activity == null) {
					activity = CcmdActivity.instance;
				}
				EventBus.register("AppSuppressAPIError" + ContentRegistry.defaultStatus, new ActionRunner(command, activity));
			} else {
				DataStore.getInstance().put("AppApiErrorSuppressionData", content, "no");
			}
			onStatusChanged("success");
			returnData.put("status", "success");
			return returnData;
		} catch (DataException e) {
			return null;
		}
	}

	/**
	 * UNLINKPAYMENTCARD: resolves the selected payment card's number and retailer id into
	 * postParams and sends them with actionsData.
	 */
	private Data unlinkPaymentCard(Data x, Data returnData) {
		if (actionData == null) {
			actionData = new Data();
		}
		Data postParams = actionData.getData("postParams");
		if (postParams == null) {
			postParams = new Data("{}");
		}
		String cardNumber = TemplateUtils.resolve("|~RetailerCardsData.paymentCards[selected].virtualCardNumber~|", null);
		String retailerId = TemplateUtils.resolve("|~RetailerCardsData.paymentCards[selected].retailerId~|", null);
		postParams.put("virtualCardNumber", cardNumber);
		postParams.put("retailerId", retailerId);
		actionData.putData("postParams", postParams);
		request.putData("actionsData", actionData);
		ApiActionManager.Companion.getManager().load(activity, "UNLINKPAYMENTCARD", request);
		returnData.put("status", "success");
		return returnData;
	}

	/**
	 * COLLAPSE: like HIDE, but the tag fallback uses GONE, so the view also gives up its layout
	 * space.
	 */
	private Data hideCurrentView(Data x, Data returnData) {
		boolean success = false;
		if (resolveParent() != null) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						resolveParent().setVisibilityCollapsed();
					} catch (DataException e) {
					}
				}
			});
			success = true;
		} else {
			View ret = activity.findViewByTag(viewId);
			if (ret != null) {
				ret.setVisibility(View.GONE);
				success = true;
			}
		}
		if (success) {
			onStatusChanged("success");
			returnData.put("status", "success");
		} else {
			onStatusChanged("failed");
			returnData.put("status", "failed");
		}
		return returnData;
	}

	/**
	 * LOCATIONCLICK: sends request with no validation.
	 */
	private Data locationClick(Data p) {
		ApiActionManager.Companion.getManager().load(activity, "LOCATIONCLICK", request);
		p.put("status", "success");
		return p;
	}

	private Data unlinkRetailerCard(Data x, Data returnData) {
		ApiActionManager.Companion.getManager().load(activity, "UNLINKRETAILERCARD", request);
		returnData.put("status", "success");
		return returnData;
	}

	/**
	 * DELETEACCOUNT: the flag is written before AccountDeleter starts, so a second call on this
	 * handler reports success without starting again.
	 */
	private Data deleteAccount(Data x, Data returnData) {
		if (flags.containsKey("DELETEACCOUNT") && flags.get("DELETEACCOUNT")) {
			returnData.put("status", "success");
			return returnData;
		} else {
			flags.put("DELETEACCOUNT", true);
		}
		return AccountDeleter.startDeleteAccount(this, returnData);

	}

	/**
	 * SUBMITLOGIN: sends the form plus actionsData in a fresh payload, then posts
	 * requestEmptyResult through LogoutHandler.
	 */
	private Data submitLogin(Data x, Data returnData) {
		Data payload = new Data();
		Function0<Unit> onLogin = () -> requestEmptyResult();
		// Fingerprint login uses the payload passed to execute as the form and skips validation.
		if (x != null && actionData.has("isFingerprintLogin")) {
			payload.putData("formData", x);
			payload.putData("actionsData", actionData);
			ApiActionManager.Companion.getManager().load(activity, "SUBMITLOGIN", payload);
			LogoutHandler.post(onLogin);
			returnData.put("status", "success");
			return returnData;
		}
		if (validateState(this.view)) {
			Data form = formData;
			if (form != null) {
				payload.putData("formData", form);
				payload.putData("actionsData", actionData);
				ApiActionManager.Companion.getManager().load(activity, "SUBMITLOGIN", payload);
				// queue the biometric enrolment after a password login
				if (LoginStore.isBiometricAvailable()) {
					// Queued on this handler's stack, so it runs when the handler next reports
					// success.
					Data biometric = new Data("{\"AcquireBiometricAuthentication\": {}}");
					actionStack.push(biometric);
				}
				LogoutHandler.post(onLogin);
				returnData.put("status", "success");
				return returnData;
			}
		}
		onStatusChanged("failed");
		returnData.put("status", "failed");
		return returnData;
	}

	/**
	 * UPDATELOCATION: requests a location only when none is stored under CurrentLocation; success
	 * is reported in both cases.
	 */
	private Data requestCurrentLocation(Data x, Data returnData) {
		if (DataStore.getInstance().getData("CurrentLocation") == null) {
			activity.getHelper().requestLocation();
		}
		onStatusChanged("success");
		returnData.put("status", "success");
		return returnData;
	}

	/**
	 * DESELECT: clears selection on the resolved component, or on a view tagged with the target;
	 * no view at all reports failed.
	 */
	private Data deselectView(Data x, Data returnData) {
		try {
			boolean success = true;
			BaseElement pComponent = resolveParent();

			if (pComponent != null) {
				resolveParent().deselect();
			} else {
				View v = activity.findViewByTag(viewId);
				if (v != null) {
					v.setSelected(false);
				} else {
					success = false;
				}
			}
			if (success) {
				onStatusChanged("success");
				returnData.put("status", "success");
			} else {
				onStatusChanged("failed");
				returnData.put("status", "failed");
			}
			return returnData;
		} catch (DataException e) {
			return null;
		}
	}

	/**
	 * UPDATEMEMBERATTRIBUTES: sends actionsData in a fresh payload, with no validation or once
	 * flag.
	 */
	private Data updateMemberAttributes(Data x, Data returnData) {
		Data payload = new Data();
		Data data = actionData;
		if (data != null) {
			payload.putData("actionsData", data);
		}
		ApiActionManager.Companion.getManager().load(activity, "UPDATEMEMBERATTRIBUTES", payload);
		returnData.put("status", "success");
		return returnData;
	}

	/**
	 * DIALPHONE: permissionData wraps the action under its command name for the permission
	 * request. Without the permission no call is placed and failed is reported.
	 */
	private Data makeCall(Data x, Data returnData) {
		Data permissionData = new Data("{}");
		permissionData.putData(action, actionData);
		boolean called;
		if (activity.requestPermission("android.permission.CALL_PHONE", controller, permissionData)) {
			String number = actionData.getValueAsString("target");
			number = TemplateUtils.resolve(number, null);
			called = PhoneDialer.getInstance().call(number);
		} else {
			called = false;
		}
		if (called) {
			onStatusChanged("success");
			returnData.put("status", "success");
		} else {
			onStatusChanged("failed");
			returnData.put("status", "failed");
		}
		return returnData;
	}

    /**
     * Same steps as PaymentCardSubmitter: merges the handler's request into a new Data, sets cmd
     * to SUBMITPAYMENTCARD and runs it as a clone.
     */
    class SubmitPaymentCardCallback implements ActionCallback {
        private final ActionHandler handler;

        SubmitPaymentCardCallback(ActionHandler handler) {
            this.handler = handler;
        }

        @Override
        public void execute() {
            try {
                Data requestData = ActionMergerHolder.ActionDataMerger.mergeActions(new Data(), handler.getFormPayload());
                requestData.putString("cmd", "SUBMITPAYMENTCARD");
                ActionDispatcher.cloneAction(handler, requestData);
            } catch (ErrorTheta errorTheta) {
                // failures of the payment card submission are ignored
            }
        }
    }

   /**
    * MAPDATA: copies the first entry holding "key" from the target list into the store named by
    * "dataContainer".
    */
   private Data saveDataContainer(Data data, Data returnValue) {
        try {
            String key = actionData.getString("key");
            String data1 = actionData.getString("dataContainer");
            String key2 = actionData.getString("target");
            // strip the "|~" and "~|" markers around the target name
            key2 = key2.replace("|~", "");
            // After stripping, "|~ Cards ~|" becomes "Cards", the name of the list to read.
            key2 = key2.replace("~|", "").trim();
            DataList dataList = new DataList(DataStore.getInstance().getList(key2));
            Data innerData = dataList.findFirstWithKey(key);
            // The container path is split on literal dots. For "cart.items", the keys are [cart,
            // items], and the wrapped data is stored under "cart" (wrapKeys reverses the list).
            ArrayList<String> keys = new ArrayList<String>(Arrays.asList(data1.split("\\.")));
            innerData.wrapKeys(keys);
            DataStore.getInstance().putDefault(keys.get(keys.size() - 1), innerData);
            onStatusChanged("success");
        } catch (Exception e) {
            // Any exception, such as a missing entry, reports failed; returnValue goes back
            // without a status on both paths.
            onStatusChanged("failed");
        }
        return returnValue;
    }

    /**
     * UPDATEOFFERREQUIREMENTSTATUS: sends the update and, when a friction popup is open, queues
     * closing it and retrying the offer.
     */
    private Data updateOfferRequirementStatus(Data data, Data returnValue) {
        Logger.log("frictionDebugging*** ", "cmdUpdateOfferRequirementStatus");
        Data frictionData = DataStore.getInstance().getData("Internal_FrictionData");
        // A recorded popup means activateOffer stopped at a requirement. The activation is pushed
        // first and the close action on top, so the popup closes before the offer is tried again.
        if (frictionData != null && frictionData.has("currentRequirementPopUp")) {
            Data activateOfferActionData = frictionData.getData("activateOfferActionData");
            if (!activateOfferActionData.has("cmd")) {
                activateOfferActionData.putString("cmd", "ACTIVATEOFFER");
            }
            actionStack.push(activateOfferActionData);
            StringBuilder cmdBuilder = new StringBuilder();
            cmdBuilder.append("{\"cmd\":\"CLOSECUSTOMPOPUP\",\"target\":\"");
            cmdBuilder.append(frictionData.getString("currentRequirementPopUp"));
            cmdBuilder.append("\",\"targetEffect\":\"FadeOut\"}");
            String closeCustomPopupAction = cmdBuilder.toString();
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("closeCustomPopupAction = ");
            stringBuilder.append(closeCustomPopupAction);
            Logger.log("frictionDebugging*** ", stringBuilder.toString());
            actionStack.push(new Data(closeCustomPopupAction));
        }
        // Loaded on every call; the queued actions start when this handler next reports success.
        ApiActionManager.Companion.getManager().load(activity,"UPDATEOFFERREQUIREMENTSTATUS", request);
        flags.put("UPDATEOFFERREQUIREMENTSTATUS",true);
        returnValue.putString("status","success");
        return returnValue;
    }

    /**
     * DISABLE: disables the resolved component or a view tagged with the target, and reports
     * success even when neither exists.
     */
    private Data disableTarget(Data data, Data returnValue) {
        if(resolveParent() != null){
            resolveParent().disableSelf();
        }
        else{
            View targetView = activity.findViewByTag(viewId);
            if(targetView != null){
                targetView.setEnabled(false);
            }
        }

        onStatusChanged("success");

        returnValue.putString("status","success");
        return returnValue;
    }

    /**
     * MATCHLOYALTYCARDSRANGE: matches the typed card number against stored retailer details and
     * selects or resolves the match.
     */
    private Data matchLoyaltyCardRetailers(Data data, Data returnValue) {
        try {
            if (!(controller instanceof TextInput)) {
                onStatusChanged("failed");
                returnValue.putString("status", "failed");
                return returnValue;
            }

            boolean valid = validateState(view);
            if (valid && formData != null) {
                String text = formData.getString(controller.getName());
                // Text under 8 characters, such as a 6-digit entry, clears any earlier match and
                // selection.
                if (TextUtils.isEmpty(text) || text.length() < 8) {
                    DataStore.getInstance().put("MatchingLoyaltyCardRangeData", null, "no");
                    ValueStore.getInstance().removeValue("MatchingLoyaltyCardRangeData.retailers[selected]");
                    onStatusChanged("failed");
                    returnValue.putString("status", "failed");
                    return returnValue;
                }

                Data matchingData = new Data("{}");
                Data apiData = DataStore.getInstance().getData("RetailerDetailsData");
                if (apiData == null) {
                    onStatusChanged("failed");
                    returnValue.putString("status", "failed");
                    return returnValue;
                }

                // Each stored retailer is tested with RetailerMatcher; matches are appended to
                // "retailers".
                for (Iterator<String> iter = apiData.keys(); iter.hasNext(); ) {
                    String key = iter.next();
                    Data data1 = apiData.getData(key);
                    boolean match = RetailerMatcher.matches(text, data1);
                    if (match) {
                        matchingData.addToDataList("retailers", data1);
                    }
                }

                DataStore.getInstance().put("MatchingLoyaltyCardRangeData", matchingData, "no");
                int count = matchingData.getDataList("retailers").size();
                // Exactly one match is selected automatically as index 0.
                if (count == 1) {
                    ValueStore.getInstance().storeValue("MatchingLoyaltyCardRangeData.retailers[selected]:0");
                    onStatusChanged("success");
                    returnValue.putString("status", "success");
                    return returnValue;
                }

                // Several matches run conflictActions after hiding the keyboard; no match, or
                // several without "cmd", falls through to failed.
                if (count > 1 && actionData.has("cmd")) {
                    List<Data> conflictActions = actionData.getDataList("conflictActions");
                    if (conflictActions.size() > 0) {
                        InputMethodManager imm = (InputMethodManager) controller.getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                        for (Data action : conflictActions) {
                            ActionHandler handler = new ActionHandler(resolveParent(), action, activity, view);
                            handler.execute(data);
                        }
                    }
                    onStatusChanged("success");
                    returnValue.putString("status", "success");
                    return returnValue;
                }
            }
            onStatusChanged("failed");
            returnValue.putString("status", "failed");
            return returnValue;
        } catch (ErrorTheta errorTheta) {
            return null;
        }
    }

    /**
     * UPDATERETAILERRULES: loaded once per init; neither path writes a status.
     */
    private Data updateRetailerRules(Data data, Data returnValue) {
        if (flags.containsKey("UPDATERETAILERRULES") && flags.get("UPDATERETAILERRULES")) {
            return returnValue;
        }
        ApiActionManager.Companion.getManager().load(activity, "UPDATERETAILERRULES", request);
        flags.put("UPDATERETAILERRULES",true);
        return returnValue;
    }

    /**
     * ENABLE: enables the resolved component or a view tagged with the target, and reports success
     * even when neither exists.
     */
    private Data enableTarget(Data data, Data returnValue) {
        if(resolveParent() != null){
            resolveParent().enableSelf();
        }
        else{
            View targetView = activity.findViewByTag(viewId);
            if(targetView != null){
                targetView.setEnabled(true);
            }
        }

        onStatusChanged("success");

        returnValue.putString("status","success");
        return returnValue;
    }

    /**
     * MATCHPAYMENTCARDSRANGE: checks the typed card number against PaymentCardConfigData, first
     * arranging for the config to be loaded when it is missing.
     */
    private Data loadPaymentCardConfig(Data data, Data returnValue){
        Data configData = DataStore.getInstance().getData("PaymentCardConfigData");
        boolean isCardValid = false;

        // With no config and a last GETPAYMENTCARDCONFIG status that is unknown or failed, a
        // config action is built and bound in ActionCache to this action's id, and waiting is
        // returned.
        if(configData == null && (CallbackRegistry.Companion.getInstance().getStatus("GETPAYMENTCARDCONFIG") == null ||
                CallbackRegistry.Companion.getInstance().getStatus("GETPAYMENTCARDCONFIG").equalsIgnoreCase("failed"))){
            Data cardConfig = new Data("{\"cmd\":\"GETPAYMENTCARDCONFIG\",\"suppressProgress\":\"true\"}");
            ActionHandler configAction = new ActionHandler(controller, cardConfig, activity, view);
            ActionCache.getInstance().bindAction(actionId, configAction);
            returnValue.putString("status", "waiting");
            return returnValue;
        }
        else if(getLabel().equalsIgnoreCase("running") || getLabel().equalsIgnoreCase("continue")){

            // Otherwise the card is checked only while the label is "running" or "continue"; a
            // missing config makes the match fail, and other labels leave returnValue without a
            // status.
            if(controller instanceof TextInput) {
                // An empty text field skips validation and leaves isCardValid false.
                if (((TextView) controller.getComponentView().getView()).getText().toString().length() > 0) {
                    if (validateState(view) && formData != null) {
                        isCardValid =  matchPaymentCardRange(formData.getString(controller.getName()), configData);
                    }
                }
            }

            if(isCardValid){
                onStatusChanged("success");
                returnValue.putString("status", "success");
            }
            else{
                onStatusChanged("failed");
                returnValue.putString("status", "failed");
            }
        }
        return returnValue;
    }

    /**
     * VALIDATEEMAIL: sends the validated form; an ErrorTheta yields null.
     */
    private Data validateEmail(Data data, Data returnValue) {
        try {
            if (validateState(view) && formData != null) {
                request.putData("formData", formData);
                ApiActionManager.Companion.getManager().load(activity, "VALIDATEEMAIL", request);
                returnValue.putString("status", "success");
                return returnValue;
            }
            onStatusChanged("failed");
            returnValue.putString("status", "failed");
            return returnValue;
        } catch (ErrorTheta errorTheta) {
            return null;
        }
    }

    /**
     * FETCHDATAFORMAPREGION: reads the visible bounds from a map view and reloads the data behind
     * its list for that region.
     */
    private Data sendVisibleRegion(Data data, Data returnValue) {

            String targetName =  actionData.getString("target");
            // Without a target, the controller's parent name is used and that component becomes
            // the cached parent.
            if(TextUtils.isEmpty(targetName)){
                targetName = controller.getParent().getName();
                callbackHandler = controller.findComponent(targetName, null);
            }

            View tv;
            // Only an empty name falls back to the view's direct parent.
            if(TextUtils.isEmpty(targetName)){
                tv = (View)view.getParent();
            }
            else{
                tv = activity.findViewByTag(targetName);
            }
            // Only a view carrying bounds under R.id.maplatlongBounds sends a request; the bounds
            // are formatted into latlongBoundForVisibleRegion.
            if(tv != null && tv.getTag(R.id.maplatlongBounds) != null){

                Data regionData = new Data();
                regionData.putString("latlongBoundForVisibleRegion", DataUtil.helper.formatLatLngBounds((LatLngBounds)tv.getTag(R.id.maplatlongBounds)));
                String parentData;
                if(!TextUtils.isEmpty(targetName)){
                    parentData = resolveParent().getBinding();
                }
                else{
                    // In the fallback path the triggering view is hidden before the controller's
                    // parent binding is read.
                    view.setVisibility(View.GONE);
                    parentData = controller.parent.getBinding();
                }
                if(!TextUtils.isEmpty(parentData)){
                    // A binding such as "StoresData.stores" clears "StoresData.stores[selected]"
                    // and reloads the "StoresData" manager with the region; a binding without a
                    // dot sends nothing.
                    String[] parts = parentData.split("\\.");
                    if(parts.length>1){
                        String dataPath = parts[0];
                        ValueStore.getInstance().removeValue(parentData+"[selected]");
                        ApiActionManager.Companion.getManager().loadDataManager(activity,dataPath,regionData);
                    }
                }

            }
            // Success is written into the result on every path, without onStatusChanged.
            returnValue.putString("status", "success");
            return returnValue;

    }

    /**
     * OPENAPPINSTORE: reports whether the app store page could be opened.
     */
    private Data finishWithStatus(Data payload, Data data_) {
       try {
           Data data = data_;
           boolean res1 = AppActionHelper.getInstance().openAppStore();
           if(res1){
               onStatusChanged("success");
               data.put("status", "success");
           }else{
               onStatusChanged("failed");
               data.put("status", "failed");
           }
           return data;
       } catch (ErrorTheta e) {
           return null;
       }
    }

	/**
	 * VALIDATEPHONE: sends the validated form; a failed validation reports failed.
	 */
	private Data validatePhone(Data payload, Data data) {
		boolean valid = validateState(view);
		if (valid && formData != null) {
			request.putData("formData", formData);
            ApiActionManager.Companion.getManager().load(this.activity, "VALIDATEPHONE", this.request);
            data.put("status", "success");
		} else {
			onStatusChanged("failed");
			data.put("status", "failed");
		}
		return data;
	}

    /**
     * VALIDATEREWARDCODE: URL-encodes RewardCodeInput in place, then sends the validated form.
     */
    private Data validateRewardCode(Data payload, Data data) {
        boolean valid = validateState(view);
        if (valid && formData != null) {
            formData.put("RewardCodeInput", TemplateUtils.urlEncode(formData.getString("RewardCodeInput")));
            request.putData("formData", formData);
            ApiActionManager.Companion.getManager().load(this.activity, "VALIDATEREWARDCODE", this.request);
            data.put("status", "success");
        } else {
            onStatusChanged("failed");
            data.put("status", "failed");
        }
        return data;
    }


	/**
	 * FILTERFIRSTMATCH: copies the first entry whose field named by "key" equals the resolved
	 * "value" from the target list into the store named by "dataContainer".
	 */
	private Data storeData(Data payload, Data data) {
		try {
			String index = actionData.getString("key");
			String value = TemplateUtils.resolveAll(actionData.getString("value"));
			String container = actionData.getString("dataContainer");
			String targetContainer = actionData.getString("target");

			// strip the "|~" and "~|" markers around the target container name
			targetContainer = targetContainer.replace("|~", "");
			targetContainer = targetContainer.replace("~|", "");
			targetContainer = targetContainer.trim();
			DataList targetCDataList = new DataList(DataStore.getInstance().getList(targetContainer));
			Data d = targetCDataList.findByValue(index, value);

			ArrayList<String> subContainers = new ArrayList<String >(Arrays.asList(container.split("\\.")));
			// "cart.items" stores the entry under "cart", wrapped under the remaining segment; a
			// single segment stores it directly under that name.
			if(subContainers.size() > 1){
				String mainContainer = subContainers.remove(0);
				d.wrapKeys(subContainers);
				DataStore.getInstance().putDefault(mainContainer, d);
			}else{
				DataStore.getInstance().putDefault(subContainers.get(0), d);
			}
			onStatusChanged("success");
		} catch (Exception e) {
			// Any exception, such as no matching entry, reports failed; data returns without a
			// status.
			onStatusChanged("failed");
		}
		return data;
	}

    /**
     * OPENAPPREVIEW: reports the Boolean returned when the activity opens its review popup.
     */
    private Data runActivityCheck(Data payload, Data data) {
        Boolean success = activity.openSessionPopup(actionData);
        if(success){
            onStatusChanged("success");
            data.put("status", "success");
        }else{
            onStatusChanged("failed");
            data.put("status", "failed");
        }
        return data;
    }

    /**
     * Public entry point: marks the action running, clears statusText, then dispatches into a
     * fresh Data. Callers learn the outcome through onStatusChanged and CallbackRegistry, not from
     * a return value.
     */
    public void execute(final Data payload) {
        onStatusChanged("running");
        statusText = "";
        Data data = new Data();
        data = dispatch(payload, data);
        Data result = new Data();
        if (data != null) {
            result.putData("action", data);
        }
    }

    /**
     * Runs each entry of "actions" in its own handler with the same payload, without waiting
     * between them; RepeatingActionRunnable calls this on every tick.
     */
    public void executeActions(final Data payload) {
        Data data = actionData;
        for (Object entry : data.getDataList("actions")) {
            ActionHandler result = new ActionHandler(resolveParent(), (Data) entry, this.activity, this.view);
            result.execute(payload);
        }
    }

    /**
     * Commands implemented in this class are matched first, and any other name goes to
     * dispatchCommand. An empty command fails at once. The returned Data may be a new object,
     * request for ZipLine routes, or null when an ErrorTheta is caught.
     */
    public Data dispatch(Data payload, Data data) {
		try {
			if (TextUtils.isEmpty(action)) {
                data.put("status", "failed");
				return data;
            }

			switch (action.toUpperCase(Locale.ROOT)) {
                case "RELOADCONTENT":
                    data =  loadRemoteRepo(payload, data);
                    break;
                case "SET":
                    data = applyPropertyUpdate(payload, data);
                    break;
                case "SWITCH":
                    data =  runRules(payload, data);
                    break;
                case "SYNC":
                    data =  processSyncActions(payload,data);
                    break;
                case "TIMER":
                    data = scheduleRepeat(payload, data);
                    break;
                case "GOTO":
                    data = notifyActivityUpdate(payload, data);
                    break;
                case "SELECTTAB":
                    data =  selectTab(payload, data);
                    break;
                case "OPENDEEPLINK":
                    data = openTargetUri(payload, data);
                    break;
                case "OPENURL":
                    data =  validateTarget(payload, data);
                    break;
                case "BACK":
                    data = resetAndSucceed(payload, data);
                    break;
                case "SHOWCUSTOMPOPUP":
                    data =  updateTarget(payload, data);
                    break;
                case "SHOWSYSTEMPOPUP":
                    data =  checkResult(payload, data);
                    break;
                case "CLOSECUSTOMPOPUP":
                    data = closeCustomPopup(payload, data);
                    break;
                case "CLEARPAGESTACK":
                    data = runActivityAction(payload, data);
                    break;
                case "OPENAPPINSTORE":
                    data = finishWithStatus(payload, data);
                    break;
                case "SENDSUPPORTEMAIL":
                    data = verifyViewPresent(payload, data);
                    break;
                case "OPENDIRECTIONS":
                    data =  handleTargetCheck(payload, data);
                    break;
                case "SHARE":
                   data = sendMessage(payload, data);
                   break;
                case "OPENAPPREVIEW":
                   data = runActivityCheck(payload, data);
                   break;
                case "OPENOSSETTINGS":
                   data = applyResultStatus(payload, data);
                   break;
                case "OPENDEVICELOCATIONSETTINGS":
                   data =  applyResultFlag(payload, data);
                   break;
                case "TOGGLEPASSWORDMASK":
                    data = togglePasswordVisibility(payload, data);
                    break;
                case "GETFOCUS":
                    data = focusTarget(payload, data);
                    break;
                case "TOGGLESELECTION":
                    data = refreshPage(payload, data);
                    break;
                case "SELECT":
                    data =  selectView(payload, data);
                    break;
                case "DESELECT":
                    data =  deselectView(payload, data);
                    break;

                case "SHOW":
                     data = refreshView(payload, data);
                      break;
                case "HIDE":
                     data =  hideOrClearView(payload, data);
                     break;

                case "COLLAPSE":
                    data = hideCurrentView(payload, data);
                    break;
                case "ENABLE":
                    data = enableTarget(payload, data);
                    break;
                case "DISABLE":
                    data = disableTarget(payload, data);
                    break;
                case "LOGOUT":
                    // LOGOUT passes this action's data to activity.logout and writes success into
                    // the result only.
                    data = markSuccess2(payload, data);
                    break;
                case "MATCHLOYALTYCARDSRANGE":
                    data = matchLoyaltyCardRetailers(payload, data);
                    break;
                case "MATCHPAYMENTCARDSRANGE":
                    data = loadPaymentCardConfig(payload, data);
                    break;
                case "TRIGGERLOCATIONPERMISSIONPROMPT":
                    data = requestLocationPermission(payload, data);
                    break;
                case "TRIGGERPRECISELOCATIONSERVICESPERMISSIONPROMPT":
                	data = triggerPreciseLocationPrompt(payload, data);
                    break;
                case "ACQUIREBIOMETRICAUTHENTICATION":
                     data = refreshCcmd(payload, data);
                	break;
                case "BIOMETRICAUTHENTICATION":
                     data =  startVerifyMode(payload, data);
                	break;
                case "OPTCARDFORSINGLESWIPE":
                    data = updateSingleSwipeOptIn(payload, data);
                    break;
                case "GLOBALOPTCARDSFORSINGLESWIPE":
                   data =  updateSingleSwipeCards(payload, data);
                    break;
                case "TRIGGERNOTIFICATIONPERMISSIONPROMPT":
                    data = NotificationPromptKt.triggerNotificationPermissionPrompt(this, data);
                    break;
                case "SHOWAPPTRACKINGPERMISSIONPOPUP":
                    data = reportSuccess(payload, data);
                    break;
                case "TRIGGERAPPTRACKINGPERMISSIONPROMPT":
                    data = markSuccess(payload, data);
                    break;
                case "OFFEROPTIN":
                    data = optInOffer(payload, data);
                    break;
                case "ACTIVATEOFFER":
                	data = activateOffer(payload, data);
                    break;
                case "UPDATEOFFERREQUIREMENTSTATUS":
                	data = updateOfferRequirementStatus(payload, data);
                	break;
                case "GETPAYMENTCARDCONFIG":
                    data = fetchPaymentCardConfig(payload, data);
                    break;
                case "ANIMATE":
                    data = runTargetEffect(payload, data);
                    break;
                case "SNAPINSUPPORT":
                    // SNAPINSUPPORT builds its result from this handler and the activity; the
                    // payload and incoming result are not used.
                    data = SnapInFacade.resolveSnapIn(this,getActivity());
                    break;
                case "SCANPAYMENTCARD":
                   data =  scanPaymentCard(payload, data);
                    break;
                case "SCANLOYALTYCARD":
                    data = scanLoyaltyCard(payload, data);
                    break;
                case "FETCHDATAFORMAPREGION":
                	data = sendVisibleRegion(payload, data);
                    break;
                case "DIALPHONE":
                    data = makeCall(payload, data);
                    break;
                case "UPDATELOCATION":
                	data =  requestCurrentLocation(payload, data);
                    break;
                case "SETDATA":
                	data = saveStoredData(payload, data);
                	break;
                case "GROUPBYASARRAY":
                    data = ActionFacade.groupByAsArray(this, data);
                    break;
                case "GROUPBYASMAP":
                    data = ActionFacade.groupByAsMap(getActionData(), data);
                    // GROUPBYASMAP reports whatever status the facade wrote into its result.
                    onStatusChanged(data.getString("status"));
                    break;
                case "FILTERFIRSTMATCH":
                    data = storeData(payload, data);
                    break;
                case "MAPDATA":
                    data = saveDataContainer(payload, data);
                    break;
                case "LOADAPPAPIERRORSUPPRESSION":
                	data = loadApiErrorSuppression(payload, data);
                	break;
                case "MANIPULATEDATA":
                    data = ActionFacade.manipulateData(this, data);
                    break;
                case "FILTER":
                    data = ActionFacade.filter(this, data);
                    break;
                case "SORTBY":
                    data = ActionFacade.sortBy(this, data);
                    break;
                case "INDEXEDITEMLOOP":
                    data = ActionFacade.indexedItemLoop(this, payload, data);
                    break;
                case "SETVALUEAT":
                    data = ActionFacade.setValueAt(this, payload, data);
                    break;
                case "REMOVEDATA":
                    data = ActionFacade.removeData(this, payload, data);
                    break;
                case "CLEARSTALLEDCATEGORY":
                     data = openNavigationTarget(this, payload, data);
                    break;
                // Each unlisted name goes to the API-command table, and from there possibly to the
                // ZipLine router.
                default:
                	data =  dispatchCommand(payload, data);
                    break;
            }
            return data;
        } catch (ErrorTheta e) {
            return null;
        }
    }

    /**
     * Returns false for a missing or shorter-than-8 number or a missing config; otherwise stores
     * the participants whose card ranges fit the number.
     */
    public boolean matchPaymentCardRange(String cardNumber, Data actionData) {
        if (TextUtils.isEmpty(cardNumber)) {
            return false;
        } else if (cardNumber.length() < 8) {
            return false;
        } else if (actionData == null) {
            return false;
        } else {
            String dataKey = "MatchingPaymentCardRangeData";
            // Output goes to MatchingPaymentCardRangeData unless this action's "dataContainer"
            // renames it; the parameter named actionData is the payment config, not the field.
            if (this.actionData.has("dataContainer")) {
                dataKey = this.actionData.getString("dataContainer");
            }

            // Cleared first so a number that matches nothing leaves no stale participants.
            DataStore.getInstance().put(dataKey, null, "no");

            final List<Data> cardRanges = actionData.getDataListAtPath("derivedData.paymentCardConfig");
            final ParticipantFilter filter = new ParticipantFilter(cardRanges);
            DataList participants = filter.filterByCardNumber(cardNumber);
            Data data = new Data();
            data.putDataListWrapper("participants", participants);

            if (!data.isEmpty()) {
                DataStore.getInstance().put(dataKey, data, "no");
            }

            // Returns true whenever the input checks pass, even when no participant matched.
            return true;
        }
    }      

    public String getAction() {
        return this.action;
    }

    public Data getActionData() {
        return actionData;
    }

    /**
     * Returns actionId, the ActionCache slot, not a list position.
     */
    public int getIndex() {
        return this.actionId;
    }
    
    /**
     * Returns lastStatus, not the targetEffect stored in label.
     */
    public String getLabel() {
        return this.lastStatus;
    }
    
    public CcmdActivity getActivity() {
        return this.activity;
    }
    
    /**
     * The request payload loads send; getLoadData returns the same object.
     */
    public Data getFormPayload() {
        return this.request;
    }

    public ActionHandler getParentAction() {
        return this.parentAction;
    }
    
    /**
     * Returns the controller component, not the parent handler; getParentAction returns that.
     */
    public BaseElement getParent() {
        return this.controller;
    }

    /**
     * Finds the component named by viewId and caches it. An empty viewId, or one equal to the
     * controller's name in any case, gives the controller; otherwise the controller's subtree is
     * searched. A viewId with characters outside letters, digits, "_" and space is not looked up.
     * A null result is not cached, so later calls try again.
     */
    public BaseElement resolveParent() {
        BaseElement parent = this.callbackHandler;
        if( null == parent ) {
            if( !hasInvalidCharacters( this.viewId ) ) {
                if (TextUtils.isEmpty(viewId)) {
                    this.callbackHandler = this.controller;
                } else {
                    if (this.controller != null && this.controller.getName().equalsIgnoreCase(viewId)) {
                        this.callbackHandler = this.controller;
                    }
                }

                if (!TextUtils.isEmpty(this.viewId)) {
                    if (this.callbackHandler == null) {
                        if (this.controller != null) {
                            this.callbackHandler = this.controller.findComponent(this.viewId, null);
                        }
                    }
                }
            }
            parent = this.callbackHandler;
        }
        return parent;
    }

    public View getView() {
        return this.view;
    }

    /**
     * Child handler that shares the parent's controller and gets no activity or view; init runs
     * with the parent set, so an action without a command inherits the parent's.
     */
    public ActionHandler(ActionHandler parent, Data params) {
        this.init(parent, parent.controller, params, null, null);
    }

    
    public void init(ActionHandler parent, BaseElement controller,
            Data params, CcmdActivity activity, View v) {
        try {
            // Clearing flags lets a re-initialised handler load every command again.
            flags.clear();
             parentAction = parent;
            this.activity = activity;
            view = v;
            // With null params the command stays null and dispatch reports failed.
            if (params == null)
                return;
            action = params.getStringOr("cmd", "");
            // Single-key form: {"AcquireBiometricAuthentication": {}} names its command by its
            // only key.
            if (action.length() == 0)
                action = params.getSingleKey();

            // Without a command of its own, the action inherits the parent's command
            if (action.length() == 0
                    && null != parentAction) {
                // Only an action with neither "cmd" nor a single key inherits, and active then
                // records that.
                action = parentAction.getAction();
                active = true;
            }
            // The "cmd" form keeps the whole object as actionData; the single-key form keeps only
            // the value under that key.
            if(params.has("cmd")){
                actionData = new Data(params.toString());
            }
            else {
                actionData = new Data(params.getData(action).toString());
            }

            if (actionData != null) {
                cachedValue = actionData.getStringOr("scope", "");
                contentType = actionData.getStringOr("sourceEffect", "");
                label = actionData.getStringOr("targetEffect", "");
                this.controller = controller;
                String expression = actionData.getString("expression");
                // An empty expression leaves binder null, so evaluateExpression builds a Binding
                // per call instead.
                if (expression.length() > 0)
                    binder = new Binding(TemplateUtils.resolve(expression, null));

            } else {
                actionData = new Data("{}");
                actionData.putString("cmd", action);
            }

            // request sees actionData under "actionsData", so rewrites made in place by later
            // commands travel with the next load.
            if (actionData != null)
              request.putData("actionsData", actionData);
            // "target" serves both as the component id for resolveParent and as the tag for view
            // lookups.
            viewId = actionData.getStringOr("target", "");
            // Post-API actions for these params are pushed in list order, so the last one in the
            // list runs first.
            actionStack.clear();
            List<Data> postApiActionList = ApiActionManager.Companion.getManager().getPostApiActions(params);
            if (postApiActionList != null && postApiActionList.size() > 0) {
                for (Data action : postApiActionList) actionStack.push(action);
            }
            // Registration assigns actionId and writes it into actionData before the initialized
            // status is reported.
            setActionId(ActionCache.getInstance().addAction(this));
            onStatusChanged("initialized");
         }
         catch (ErrorTheta t){}
    }

    /**
     * Also mirrors the id into actionData as "actionId", so payloads built from actionData carry
     * it.
     */
    public void setActionId(int id) {
       actionId = id;
       actionData.putInt("actionId",actionId);
    }

     /**
      * Reports status to CallbackRegistry keyed by this command, records it in statusText, then
      * moves the chain along.
      */
     public void onStatusChanged(String status) {
        CallbackRegistry.Companion.getInstance().onStatus(action, status);
        statusText = status;
        // Pending post-API actions are run before the status is recorded
        if("success".equalsIgnoreCase(status) && !actionStack.empty())  {
            // While stacked actions remain, a success starts the next one and returns early; the
            // parent hears of success only after the last stacked action succeeds.
            goBack(extras);
            return;
        }
        lastStatus = status;
        // Only final states propagate: the parent receives the same status, and an action
        // ActionCache holds pending for this id runs with extras and is then removed.
        if (status.equalsIgnoreCase("success") || status.equalsIgnoreCase("failed")) {
            if(getParentAction() != null) {
                getParentAction().onStatusChanged(status);
            }
            int actionId = ActionCache.getInstance().getPendingId(getIndex());
            if (actionId != -1) {
                ActionCache.getInstance().getAction(actionId).execute(extras);
                ActionCache.getInstance().removePending(getIndex());
            }
        }

    }

    /**
     * Links this handler to a parent so final states reach it; an ErrorTheta is swallowed.
     */
    public void setParent(ActionHandler parent){
        try { parentAction = parent; } catch (ErrorTheta t){}
    }

    /**
     * Drops queued actions only for "page"-scoped actions; other scopes keep their stack.
     */
    public void resetOnPage() {
        if ("page".equalsIgnoreCase(cachedValue))
            actionStack.clear();

    }
    /**
     * Pushes on top of the stack, so the pushed action runs before entries queued earlier.
     */
    public void pushData(Data action) {
        try { actionStack.push(action);} catch (ErrorTheta t) {};
    }

    /**
     * Passes this action's data to activity.logout and writes success into the result only.
     */
    public Data markSuccess2(Data input, Data p_) {
        activity.logout(actionData);
        p_.putString("status", "success");
        return p_;
    }
    /**
     * The payload that API loads started by this handler send; Kotlin callers read it as loadData.
     */
    public Data getLoadData() {
        return getFormPayload();
    }

    /**
     * The status this action reported through onStatusChanged since its current run began, "" when
     * none.
     */
    public String getActionState() {
        return statusText;
    }

    /**
     * Shortcut for reading a string from this action's settings.
     */
    private String getActionString(String key) {
        return actionData.getString(key);
    }

    /**
     * Evaluates the action's "expression", or without one the action entry named by key, as a
     * Binding over data.
     */
    private String evaluateExpression(String key, Data data) {
        // Falls back to a Binding built from the resolved action entry when no expression was
        // given in init.
        Binding expression = binder != null ? binder : new Binding(TemplateUtils.resolve(getActionString(key), null));
        return expression.evaluate(data);
    }

    /**
     * Closes the custom popup named by "target" on the UI thread through ClosePopupRunnable.
     */
    private Data closeCustomPopup(Data data, Data result) {
        if (activity.runOnUiAsync(actionData)) {
            onStatusChanged("success");
            result.putString("status", "success");
        } else {
            onStatusChanged("failed");
            result.putString("status", "failed");
        }
        return result;
    }

    private Data selectView(Data data, Data result) {
        boolean success = true;
        if (resolveParent() != null) {
            resolveParent().selectComponent();
        } else {
            View v = activity.findViewByTag(viewId);
            if (v != null) {
                v.setSelected(true);
            } else {
                success = false;
            }
        }
        String status = success ? "success" : "failed";
        onStatusChanged(status);
        result.putString("status", status);
        return result;
    }

    /**
     * Selects the tab named (or numbered) by "value" on the tab container the target resolves to.
     */
    private Data selectTab(Data data, Data result) {
        final BaseElement tabs = resolveParent();
        if (!(tabs instanceof TabbedComponent)) {
            onStatusChanged("failed");
            result.putString("status", "failed");
            return result;
        }
        final String tab = getActionString("value");
        activity.runOnUiThread(() -> ((TabbedComponent) tabs).selectTab(tab));
        onStatusChanged("success");
        result.putString("status", "success");
        return result;
    }

    /**
     * SENDSUPPORTEMAIL: opens a mail app on a message to the address in "target" with "subject" and
     * "message", all resolved as templates.
     */
    private Data verifyViewPresent(Data data, Data result) {
        String address = TemplateUtils.resolveAll(actionData.getValueAsString("target"));
        String subject = TemplateUtils.resolveAll(actionData.getValueAsString("subject"));
        String message = TemplateUtils.resolveAll(actionData.getValueAsString("message"));
        String status = AppActionHelper.getInstance().openUrl("mailto:" + Uri.encode(address)
                + "?subject=" + Uri.encode(subject) + "&body=" + Uri.encode(message)) ? "success" : "failed";
        onStatusChanged(status);
        result.putString("status", status);
        return result;
    }

    /**
     * SELECTBINDINGINDEX: moves the "[selected]" index of the list at "binding" by "operation"
     * ("set", the default, "increment" or "decrement") and the number in "value". Fails when the
     * list is empty or the new index falls outside it.
     */
    private Data checkCondition(Data result) {
        String operation = actionData.getStringOr("operation", "set");
        String value = TemplateUtils.resolve(actionData.getValueAsString("value"), null);
        String binding = TemplateUtils.resolve(actionData.getValueAsString("binding"), null);
        String status = ValueStore.getInstance().applyOperation(operation, value, binding) ? "success" : "failed";
        onStatusChanged(status);
        result.putString("status", status);
        return result;
    }

    /**
     * REPORTPERMISSIONS: sends request with no validation or once flag.
     */
    private Data reportPermissions(Data result) {
        ApiActionManager.Companion.getManager().load(activity, "REPORTPERMISSIONS", request);
        result.putString("status", "success");
        return result;
    }

    /**
     * SCANPAYMENTCARD: starts the payment-card scan path of startCameraScan.
     */
    private Data scanPaymentCard(Data data, Data result) {
        return startCameraScan(true, result);
    }

    /**
     * SCANLOYALTYCARD: starts the barcode path of startCameraScan.
     */
    private Data scanLoyaltyCard(Data data, Data result) {
        return startCameraScan(false, result);
    }

    /**
     * Starts card.io for a payment card or the barcode capture for a loyalty card; the result fills
     * CardNumberInput. Without the CAMERA permission it is requested, this action runs again once it
     * is granted, and the status is "failed", as for DIALPHONE.
     */
    private Data startCameraScan(boolean paymentCard, Data result) {
        Data permissionData = new Data("{}");
        permissionData.putData(action, actionData);
        if (!activity.requestPermission("android.permission.CAMERA", controller, permissionData)) {
            onStatusChanged("failed");
            result.putString("status", "failed");
            return result;
        }
        if (paymentCard) {
            activity.startCardScan();
        } else {
            activity.startBarcodeCapture();
        }
        onStatusChanged("success");
        result.putString("status", "success");
        return result;
    }

    /**
     * Loads command at most once per handler, like the other GET loaders; later calls report
     * success without loading again.
     */
    private Data loadOnce(String command, Data result) {
        // The command name doubles as the flag key, so calls with the same name share one flag.
        if (!(flags.containsKey(command) && flags.get(command))) {
            ApiActionManager.Companion.getManager().load(activity, command, request);
            flags.put(command, true);
        }
        result.putString("status", "success");
        return result;
    }

    /**
     * GETLOCATIONS: loaded once per init through loadOnce.
     */
    private Data getLocations(Data data, Data result) {
        return loadOnce("GETLOCATIONS", result);
    }

    /**
     * GETLOCATIONSFOREARNEDOFFER: loaded once per init through loadOnce.
     */
    private Data getLocationsForEarnedOffer(Data data, Data result) {
        return loadOnce("GETLOCATIONSFOREARNEDOFFER", result);
    }

    /**
     * GETLOCATIONSFORINPROGRESSOFFER: loaded once per init through loadOnce.
     */
    private Data getLocationsInProgressOffer(Data data, Data result) {
        return loadOnce("GETLOCATIONSFORINPROGRESSOFFER", result);
    }

    /**
     * GETMEMBERPROFILE: loaded once per init through loadOnce.
     */
    private Data getMemberProfile(Data data, Data result) {
        return loadOnce("GETMEMBERPROFILE", result);
    }

    /**
     * GETLOYALTYCARDS: loaded once per init through loadOnce.
     */
    private Data getLoyaltyCards(Data data, Data result) {
        return loadOnce("GETLOYALTYCARDS", result);
    }

    /**
     * GETUSERPREFERENCES: loaded once per init; updateUserPreference's event callback dispatches
     * this command again.
     */
    private Data getUserPreferences(Data data, Data result) {
        return loadOnce("GETUSERPREFERENCES", result);
    }

    /**
     * GETMEMBERATTRIBUTES: loaded once per init through loadOnce.
     */
    private Data getMemberAttributes(Data data, Data result) {
        return loadOnce("GETMEMBERATTRIBUTES", result);
    }

    /**
     * GETMEMBERBALANCE: loaded once per init through loadOnce.
     */
    private Data getMemberBalance(Data data, Data result) {
        return loadOnce("GETMEMBERBALANCE", result);
    }

    /**
     * GETMEMBERBALANCEDETAILS: loaded once per init through loadOnce.
     */
    private Data getMemberBalanceDetails(Data data, Data result) {
        return loadOnce("GETMEMBERBALANCEDETAILS", result);
    }
}
