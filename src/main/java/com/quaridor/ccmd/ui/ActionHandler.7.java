package com.quaridor.ccmd.ui;

import accountflow.AccountDeleter;
import app.action2.ActionRunner;
import app.action2.ApiActionManager;
import action.Constants;
import app.action2.Data;
import app.action2.DataStore;
import android.view.View;
import biometric.BiometricHelper;
import content.ContentLookup;
import content.Navigator;
import app.data.TemplateUtils;
import errors.DataException;
import flows.FlowStarter;
import java.util.HashMap;
import java.util.Map;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import loader.ContentLoader;
import app.location2.PreciseLocationTriggerKt;
import app.member.LoginStore;

/**
 * Runs one named UI action per method; each returns returnData with a "status" of "success" or
 * "failed", or null when a DataException is caught.
 */
public class ActionHandler {
	private static final String TAG;

	BaseElement controller;

	private String action;

	private String actionName;

	private Data actionData;

	private String label;

	private CcmdActivity activity;

	private View view;

	private Data formData;

	private Data extras;

	private String contentType;

	private String statusText = "";

	private String viewId = "";

	private Map<String, Boolean> flags = new HashMap<String, Boolean>();

	/**
	 * Shared by every action on this handler, so data put here by one action is still sent by
	 * later ones such as the unlink calls.
	 */
	private Data request = new Data();

	private int actionId = -1;

	/**
	 * Actions pushed here are queued to run after the current one, e.g. biometric enrolment after
	 * a password login.
	 */
	private java.util.Stack<Data> actionStack = new java.util.Stack<Data>();

	private Data startVerifyMode(Data x, Data returnData) {
		activity.startMode(actionData, "verifyMode");
		onStatusChanged("success");
		returnData.put("status", "success");
		return returnData;
	}

	private Data optPaymentCard(Data x, Data returnData) {
		try {
			if (validateForm(view) && formData != null) {
				request.putData("formData", formData);
				ApiActionManager.Companion.getManager().load(activity, "OPTPAYMENTCARD", request);
				// "success" only means the request was handed to the manager, not that the server
				// accepted it.
				returnData.put("status", "success");
				return returnData;
			}
			onStatusChanged("failed");
			returnData.put("status", "failed");
			return returnData;
		} catch (DataException e) {
			// Null signals a data error, distinct from a "failed" status.
			return null;
		}
	}

	private Data runExternalFlow(Data x, Data returnData) {
		try {
			return FlowStarter.start(this, returnData);
		} catch (DataException e) {
			return null;
		}
	}

	private Data runActivityAction(Data x, Data returnData) {
		try {
			if (activity.handleAction()) {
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

	private Data linkRetailerCardForFr(Data x, Data returnData) {
		if (validateForm(view) && formData != null) {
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
		// Status is left for trigger to set in returnData.
		PreciseLocationTriggerKt.trigger(this, returnData);
		// Set only after trigger returns, so later calls report success without prompting.
		flags.put("TRIGGERPRECISELOCATIONSERVICESPERMISSIONPROMPT", Boolean.TRUE);
		return returnData;
	}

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

	private Data linkRetailerCard(Data x, Data returnData) {
		if (validateForm(view) && formData != null) {
			request.putData("formData", formData);
			ApiActionManager.Companion.getManager().load(activity, "LINKRETAILERCARD", request);
			returnData.put("status", "success");
			return returnData;
		}
		onStatusChanged("failed");
		returnData.put("status", "failed");
		return returnData;
	}

	private Data unlinkRetailerCardForFr(Data x, Data returnData) {
		ApiActionManager.Companion.getManager().load(activity, "UNLINKRETAILERCARDFORFR", request);
		returnData.put("status", "success");
		return returnData;
	}

	private Data openTarget(Data x, Data returnData) {
		try {
			String target = actionData.getString("target");
			// a templated target is resolved against the controller's parameters first
			if (target.startsWith("|~")) {
				String resolved = TemplateUtils.resolve(target, controller.getStaticParameters());
				// The resolved value is written back into actionData, so later calls see a plain
				// target and skip resolving.
				actionData.put("target", resolved);
			}
			if (activity.openPageUrl(actionData)) {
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

	private Data loadApiErrorSuppression(Data x, Data returnData) {
		try {
			Data content = ContentLookup.get("|~ StaticContent.AppSuppressAPIError.Container.SuppressAPIErrorContainer ~|");
			// With no cached content, the content is loaded and the command runs once it arrives;
			// otherwise the cached content is stored directly.
			if (content.isEmpty()) {
				Data command = new Data("{\"cmd\":\"LoadAppApiErrorSuppression\"}");
				// Falls back to the shared activity instance when this handler has none.
				if (activity == null) {
					activity = CcmdActivity.instance;
				}
				ContentLoader.load("AppSuppressAPIError" + Constants.CONTENT_SUFFIX, new ActionRunner(command, activity));
			} else {
				DataStore.getInstance().put("AppApiErrorSuppressionData", content, "no");
			}
			// Reported as success on both paths, before any load finishes.
			onStatusChanged("success");
			returnData.put("status", "success");
			return returnData;
		} catch (DataException e) {
			return null;
		}
	}

	private Data unlinkPaymentCard(Data x, Data returnData) {
		if (actionData == null) {
			actionData = new Data();
		}
		// Missing actionData or postParams start empty, so the card fields are always sent.
		Data postParams = actionData.getData("postParams");
		if (postParams == null) {
			postParams = new Data("{}");
		}
		String cardNumber = TemplateUtils.resolve("|~RetailerCardsData.paymentCards[selected].virtualCardNumber~|", null);
		String retailerId = TemplateUtils.resolve("|~RetailerCardsData.paymentCards[selected].retailerId~|", null);
		postParams.put("virtualCardNumber", cardNumber);
		postParams.put("retailerId", retailerId);
		// This changes actionData itself, so the card fields stay in it afterwards.
		actionData.putData("postParams", postParams);
		request.putData("actionsData", actionData);
		ApiActionManager.Companion.getManager().load(activity, "UNLINKPAYMENTCARD", request);
		returnData.put("status", "success");
		return returnData;
	}

	private Data hideCurrentView(Data x, Data returnData) {
		boolean success = false;
		if (resolveParent() != null) {
			// Collapsing is posted to the UI thread; success is reported once posted, and a
			// DataException during the collapse is ignored.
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
			// Without a parent component, the view is looked up by viewId.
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

	private Data deleteAccount(Data x, Data returnData) {
		// The flag is set before deletion starts, so a repeated call returns success at once
		// instead of starting a second deletion.
		if (flags.containsKey("DELETEACCOUNT") && flags.get("DELETEACCOUNT")) {
			returnData.put("status", "success");
			return returnData;
		} else {
			flags.put("DELETEACCOUNT", true);
		}
		return AccountDeleter.startDeleteAccount(this, returnData);

	}

	private Data submitLogin(Data x, Data returnData) {
		Data payload = new Data();
		Function0<Unit> onLogin = () -> requestEmptyResult();
		// A fingerprint login sends the passed data as the form and skips form validation; it also
		// needs actionData to be non-null.
		if (x != null && actionData.has("isFingerprintLogin")) {
			payload.putData("formData", x);
			payload.putData("actionsData", actionData);
			ApiActionManager.Companion.getManager().load(activity, "SUBMITLOGIN", payload);
			LoginStore.setLoginCallback(onLogin);
			returnData.put("status", "success");
			return returnData;
		}
		if (validateForm(this.view)) {
			Data form = formData;
			if (form != null) {
				payload.putData("formData", form);
				payload.putData("actionsData", actionData);
				ApiActionManager.Companion.getManager().load(activity, "SUBMITLOGIN", payload);
				// queue the biometric enrolment after a password login
				if (BiometricHelper.isEnabled()) {
					Data biometric = new Data("{\"AcquireBiometricAuthentication\": {}}");
					actionStack.push(biometric);
				}
				LoginStore.setLoginCallback(onLogin);
				returnData.put("status", "success");
				return returnData;
			}
		}
		onStatusChanged("failed");
		returnData.put("status", "failed");
		return returnData;
	}

	private Data requestCurrentLocation(Data x, Data returnData) {
		// A location update is requested only when none is cached; success does not wait for it.
		if (DataStore.getInstance().getData("CurrentLocation") == null) {
			activity.getLocationProvider().requestUpdate();
		}
		onStatusChanged("success");
		returnData.put("status", "success");
		return returnData;
	}

	private Data deselectView(Data x, Data returnData) {
		try {
			boolean success = true;
			BaseElement pComponent = resolveParent();

			if (pComponent != null) {
				resolveParent().unselectComponent();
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

	private Data updateMemberAttributes(Data x, Data returnData) {
		Data payload = new Data();
		Data data = actionData;
		if (data != null) {
			// actionsData is left out when actionData is null.
			payload.putData("actionsData", data);
		}
		ApiActionManager.Companion.getManager().load(activity, "UPDATEMEMBERATTRIBUTES", payload);
		returnData.put("status", "success");
		return returnData;
	}

	private Data makeCall(Data x, Data returnData) {
		Data permissionData = new Data("{}");
		// The action is passed keyed by its name along with the permission request.
		permissionData.putData(actionName, actionData);
		boolean called;
		if (activity.ensurePermission("android.permission.CALL_PHONE", controller, permissionData)) {
			String number = actionData.getValueAsString("target");
			// The target may be a template; it is resolved with no parameters.
			number = TemplateUtils.resolve(number, null);
			called = PhoneDialer.getInstance().call(number);
		} else {
			// Without CALL_PHONE permission no call is placed and the action fails.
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
}
