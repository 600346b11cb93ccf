package com.quaridor.ccmd.ui;
import android.text.TextUtils;
import android.view.View;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import app.action2.ActionFacade;
import app.action2.ApiActionManager;
import app.action2.Data;
import app.action2.DataList;
import app.action2.DataStore;
import app.data.Binding;
import app.data.TemplateUtils;
import app.fonts.ErrorTheta;
import app.inbox.SnapInFacade;
import app.rewards.ParticipantFilter;

/**
 * Runs one UI action described by a Data record. The action name picks the handler in dispatch,
 * and each handler reports its outcome through onStatusChanged and, in most cases, a "status"
 * entry in the returned Data.
 */
public class ActionHandler {
	private static final String TAG;

	// API Call
	private Data request = new Data();

    private ActionHandler parentAction;

	// Action information
	private CcmdActivity activity;
	private Data actionData;
	private View view;
	private String action;
	private String label;
	/**
	 * -1 until an index is assigned.
	 */
	private int actionId = -1;

	private BaseElement callbackHandler;
	private String statusText = "";
	/**
	 * An empty viewId makes resolveParent fall back to the controller itself.
	 */
	private String viewId = "";
	private Data formData;
	private Data extras;
	private Binding binder;
	private Map<String, Boolean> flags = new HashMap<String, Boolean>();

	
	BaseElement controller;

    private Stack<Data> actionStack = new Stack<>();

    /**
     * The same outcome goes to both the status listener and the returned data. An ErrorTheta from
     * the helper yields null instead of a status.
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
	 * "success" here only means the VALIDATEPHONE request was issued. The API result is not looked
	 * at. Nothing is sent unless the view validates and formData is present.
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

    private Data validateRewardCode(Data payload, Data data) {
        boolean valid = validateState(view);
        if (valid && formData != null) {
            // The code is encoded in place, so formData keeps the encoded value afterwards. Each
            // call encodes the current value again.
            formData.put("RewardCodeInput", TemplateUtils.encodeValue(formData.getString("RewardCodeInput")));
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
	 * Finds the first entry in the target list whose field named by "key" equals the resolved
	 * "value", then stores it under "dataContainer". Any exception, including a missing field or
	 * no match, reports "failed". The data is returned without a "status" entry either way.
	 */
	private Data storeData(Data payload, Data data) {
		try {
			String index = actionData.getString("key");
			String value = TemplateUtils.resolveTemplate(actionData.getString("value"));
			String container = actionData.getString("dataContainer");
			String targetContainer = actionData.getString("target");

			// strip the "|~" and "~|" markers around the target container name
			targetContainer = targetContainer.replace("|~", "");
			targetContainer = targetContainer.replace("~|", "");
			targetContainer = targetContainer.trim();
			DataList targetCDataList = new DataList(DataStore.getInstance().getList(targetContainer));
			Data d = targetCDataList.findByValue(index, value);

			// The split is on a literal dot. A name without dots gives a single element, and an
			// empty name gives one empty element.
			ArrayList<String> subContainers = new ArrayList<String >(Arrays.asList(container.split("\\.")));
			// For "profile.selected.card", the item is wrapped under the keys [selected, card] and
			// stored under "profile".
			if(subContainers.size() > 1){
				String mainContainer = subContainers.remove(0);
				d.wrapKeys(subContainers);
				DataStore.getInstance().putDefault(mainContainer, d);
			}else{
				DataStore.getInstance().putDefault(subContainers.get(0), d);
			}
			onStatusChanged("success");
		} catch (Exception e) {
			onStatusChanged("failed");
		}
		return data;
	}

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

    public void execute(final Data payload) {
        // "running" is reported before any handler runs. The handler then moves the status to
        // "success" or "failed".
        onStatusChanged("running");
        Data data = new Data();
        data = dispatch(payload, data);
        data = new Data();
        data.putData("action", data);
    }

    /**
     * Each entry of "actions" must be a Data record. Entries run in list order, each in its own
     * handler that shares this handler's resolved parent, activity and view.
     */
    public void executeActions(final Data payload) {
        Data data = actionData;
        for (Object entry : data.getDataList("actions")) {
            ActionHandler result = new ActionHandler(resolveParent(), (Data) entry, this.activity, this.view);
            result.execute(payload);
        }
    }

    /**
     * Returns null when a handler throws ErrorTheta, so callers must handle a null result.
     */
    public Data dispatch(Data payload, Data data) {
		try {
			// A null or empty action name fails without calling any handler.
			if (TextUtils.isEmpty(action)) {
                data.put("status", "failed");
				return data;
            }

			// Action names match regardless of case.
			switch (action.toUpperCase()) {
                case "RELOADCONTENT":
                    data =  loadRemoteRepo(payload, data);
                    break;
                case "SET":
                    data = applyPropertyUpdate(payload, data);
                    break;
                case "SWITCH":
                    data =  switchView(payload, data);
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
                    data = applyResultFlag(payload, data);
                    break;
                case "CLEARPAGESTACK":
                    data = checkState(payload, data);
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
                   data =  openDeviceLocationSettings(payload, data);
                   break;
                case "TOGGLEPASSWORDMASK":
                    data = togglePasswordVisibility(payload, data);
                    break;
                case "GETFOCUS":
                    data = focusTarget(payload, data);
                    break;
                case "TOGGLESELECTION":
                    data = toggleSelection(payload, data);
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
                    data = logout(payload, data);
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
                	data = triggerLocationPrompt(payload, data);
                    break;
                case "ACQUIREBIOMETRICAUTHENTICATION":
                     data = acquireBiometricAuthentication(payload, data);
                	break;
                case "BIOMETRICAUTHENTICATION":
                     data =  biometricAuthentication(payload, data);
                	break;
                case "OPTCARDFORSINGLESWIPE":
                    data = updateSingleSwipeOptIn(payload, data);
                    break;
                case "GLOBALOPTCARDSFORSINGLESWIPE":
                   data =  updateSingleSwipeCards(payload, data);
                    break;
                case "TRIGGERNOTIFICATIONPERMISSIONPROMPT":
                    data = triggerNotificationPrompt(payload, data);
                    break;
                case "SHOWAPPTRACKINGPERMISSIONPOPUP":
                    data = showAppTrackingPrompt(payload, data);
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
                    data = dialPhone(payload, data);
                    break;
                case "UPDATELOCATION":
                	data =  ensureCurrentLocation(payload, data);
                    break;
                case "SETDATA":
                	data = saveStoredData(payload, data);
                	break;
                case "GROUPBYASARRAY":
                    data = ActionFacade.groupByAsArray(this, data);
                    break;
                case "GROUPBYASMAP":
                    data = ActionFacade.groupByAsMap(getActionData(), data);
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
                     data = navigateToTarget(this, payload, data);
                    break;
                // Names not listed here are passed to dispatchCommand rather than rejected.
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
     * Numbers shorter than 8 characters are rejected before any lookup. true means the lookup ran,
     * not that any range matched.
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
            // The store key comes from this handler's own action data. The card ranges come from
            // the actionData argument.
            if (this.actionData.has("dataContainer")) {
                dataKey = this.actionData.getString("dataContainer");
            }

            // The key is cleared first, so an earlier match does not linger when this lookup
            // yields nothing.
            DataStore.getInstance().put(dataKey, null, "no");

            final List<Data> cardRanges = actionData.getListAtPath("derivedData.paymentCardConfig");
            final ParticipantFilter filter = new ParticipantFilter(cardRanges);
            DataList participants = filter.filterByCardNumber(cardNumber);
            Data data = new Data();
            data.putDataListWrapper("participants", participants);

            if (!data.isEmpty()) {
                DataStore.getInstance().put(dataKey, data, "no");
            }

            return true;
        }
    }      

    public String getAction() {
        return this.action;
    }

    public Data getActionData() {
        return actionData;
    }

    public int getIndex() {
        return this.actionId;
    }
    
    public String getLabel() {
        return this.label;
    }
    
    public CcmdActivity getActivity() {
        return this.activity;
    }
    
    public Data getFormPayload() {
        return this.request;
    }

    public ActionHandler getParentAction() {
        return this.parentAction;
    }
    
    public BaseElement getParent() {
        return this.controller;
    }

    /**
     * Resolution order: an empty viewId gives the controller. A controller whose name equals
     * viewId, ignoring case, also gives the controller. Otherwise the controller's component tree
     * is searched for viewId. A viewId with invalid characters resolves to null. Only a non-null
     * result is cached, so a failed lookup is tried again on the next call.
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
}
