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
import java.util.Map;
import java.util.Stack;
import app.member.DeepLinkHandler;
import request.RequestBuilder;
import running.RunningRequestBuilder;

/**
 * Runs one UI action: dispatchCommand maps the action name to a handler, and each handler writes
 * "status" into result and mostly hands a command name plus request Data to ApiActionManager.load.
 */
public class ActionHandler {

    private static String TAG;
    BaseElement controller;
    private String cachedValue;
    private String action;
    private Data actionData;
    private BaseElement sourceController;
    private String dataKey;
    private String parentKey;
    private Binding binder;
    private ActionHandler parentAction;
    private boolean callbackCancelled;
    private CcmdActivity activity;
    private View view;
    private Data formData;
    private Data extras;
    private String status;
    private String actionKey = "";
    private String targetKey = "";
    // Commands that have already been sent once and must not be sent again.
    private Map<String, Boolean> flags = new HashMap<>();
    private Data request = new Data();
    private int actionId = -1;
    private Stack<Data> actionStack = new Stack<>();

    static {
        try {
            TAG = CcmdActivity.class.getSimpleName();
        } catch (ErrorTheta e) {
        }
    }

    public ActionHandler(BaseElement controller, Data data, CcmdActivity activity, View view) {
        init(null, controller, data, activity, view);
    }

    /**
     * Sends GENERATEACHCARD at most once per handler. Result comes back without a "status" entry
     * on both the skipped and the sent path.
     */
    private Data generateAchCard(Data data, Data result) {
        Map<String, Boolean> flagMap = flags;
        String key = "GENERATEACHCARD";
        if (flagMap.containsKey("GENERATEACHCARD") && flags.get("GENERATEACHCARD").booleanValue()) {
            return result;
        }
        ApiActionManager manager = ApiActionManager.Companion.getManager();
        String marker = "0";
        int step;
        String nextMarker;
        CcmdActivity ccmdActivity;
        String command;
        // Integer.parseInt("0") is 0, so the else branch runs, giving command GENERATEACHCARD,
        // nextMarker "17" and step 6.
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
        // With step 6 the request field is used and marker stays "0", which leads to the load call
        // below.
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
        // nextStep is 13 after the load, so the flag is stored as true. The put comes after load,
        // so if load throws, the command is not flagged and can be sent again.
        if (nextStep != 0) {
            sent = true;
        } else {
            key = null;
        }
        map.put(key, sent);
        return result;
    }

    /**
     * Status follows the boolean from openAppSettings. onStatusChanged is notified before result
     * is written.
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
     * Needs both a passing validateState on the view and a non-null formData. Otherwise it reports
     * "failed" without sending.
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
                // step goes 11, then 0 after the form is copied, then 7 once the manager is
                // fetched. Because it is not zero at the command check, command and handler are
                // set before load.
                step = 11;
                formKey = "formData";
                nextMarker = "7";
                owner = this;
            }
            ApiActionManager.Companion companion;
            if (step != 0) {
                // Writes formData into the shared request field, so the entry stays there for
                // later commands sent by this handler.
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
            // "success" is set as soon as load returns. No response is looked at here.
            result.putString("status", "success");
            return result;
        }
        onStatusChanged("failed");
        result.putString("status", "failed");
        return result;
    }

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
                    // step goes 15, then 0, then 5, so command GENERATESECURITYCODEEMAIL and
                    // handler this are chosen.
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

    /**
     * Reports "success" whether or not the target's scheme matched, and so whether or not a deep
     * link was handled.
     */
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
            // step is 8, so the target is resolved through TemplateUtils before parsing, and
            // marker stays "0".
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
            // From here target holds only the scheme of the parsed URI, not the whole target.
            target = uri.getScheme();
        }
        // Only the app's own scheme is handed to the deep link handler.
        if (target.equalsIgnoreCase(AppConfiguration.getConfigValue("ccmdScheme"))) {
            DeepLinkHandler.getInstance().handleDeepLink(activity, "", uri, null);
        }
        result.putString("status", "success");
        return result;
    }

    /**
     * A set flag returns result untouched, with no "status" written.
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
                // step is 10, so formData is copied into the request and marker is reset to "0"
                // before the load.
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
                    // step is 3, so command GENERATESECURITYCODESMS and handler this are used for
                    // the load.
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
     * Same pattern as applyResultStatus, but for openLocationSettings and with no ErrorTheta
     * handler.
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
     * Unlike generateAchCard, a repeat call still reports "success" even though nothing is sent.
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
        // The flag is written only after load returns, so a load that throws leaves GETAPISETTINGS
        // unflagged.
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
     * Fails early on an empty raw target and again on an empty resolved target, so openMap only
     * ever gets a non-empty string.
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

    private Data dispatchCommand(Data data, Data result) {
        // Only a present and false isFirstTimePageLoad stops here. A missing key or a null data
        // lets the command run, and in this case no GOTO is queued.
        if (data != null && data.has("isFirstTimePageLoad") && !data.getBooleanOrFalse("isFirstTimePageLoad")) {
            result.putString("status", "failed");
            return result;
        }
        boolean hasTarget = actionData.has("target");
        // Stays 0 for LINKPAYMENTCARD, whose case sets no index, so that command relies on this
        // starting value to reach linkPaymentCard.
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
            if (actionData.has("sourceEffect")) {
                gotoAction.putString("sourceEffect", actionData.getString("sourceEffect"));
            }
            if (actionData.has("targetEffect")) {
                gotoAction.putString("targetEffect", actionData.getString("targetEffect"));
            }
            // add(0, ...) puts the GOTO at the bottom of the Stack, so pop() returns it only after
            // every entry already on the stack. It is queued before the command is looked up, so
            // it is queued even for unknown commands or handlers that report failure.
            actionStack.add(0, gotoAction);
        }
        String command = action;
        String upperCommand;
        int fallback;
        if (Integer.parseInt("0") != 0) {
            upperCommand = null;
            fallback = 1;
        } else {
            // Names are matched in upper case, so "getCatalog" and "GETCATALOG" pick the same
            // handler. Names not in the list take fallback, which is -1, and reach the default
            // branch.
            upperCommand = command.toUpperCase();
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
            default:
                index = fallback;
                break;
        }
        switch (index) {
            case 0:
                return linkPaymentCard(data, result);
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
                return redeemPoints(result);
            case 39:
                return checkCondition(result);
            case 40:
                return fetchTransactionDetail(data, result);
            case 41:
            // SUBMITMEMBERIDSTATUS and TOGGLEMEMBERIDSTATUS share one handler.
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
                // Unknown commands return this.request rather than result, so the caller gets the
                // built request Data and no "status" entry.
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
                    this.request = RequestBuilder.build(this);
                }
                // Runs after the generic build, so for a "running" label RunningRequestBuilder's
                // request replaces whatever RequestBuilder produced.
                if (getLabel().equalsIgnoreCase("running")) {
                    this.request = RunningRequestBuilder.build(this);
                }
                return this.request;
        }
    }

    /**
     * Sends a fresh payload that wraps actionData under "actionsData" instead of the shared
     * request field. If actionData is null, an empty payload is sent.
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
            // step is 9 here, so the stored flag is Boolean.TRUE. The null in none is used only
            // when step is 0.
            step = 9;
            key = "GETCATALOG";
        }
        map.put(key, step != 0 ? Boolean.TRUE : none);
        result.putString("status", "success");
        return result;
    }
}
