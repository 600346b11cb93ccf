/*
 * Shows a fingerprint prompt dialog and handles the FingerprintAuthHandler callbacks it registers
 * itself for. newInstance stores the success action as a JSON string, empty when null, together
 * with a mode. onCreateDialog rebuilds both, titles the dialog by mode and starts authentication
 * right away. On success in "verifyMode" with stored login form data, it submits a fingerprint
 * login aimed at the success action's target. In "acquireMode" it enables biometric sign-in,
 * promotes the temporary login form data to the secure entry and closes after a second.
 */
package app.dialog;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.action2.Data;
import app.action2.DataStore;
import app.log.FingerprintAuthHandler;

import com.quaridor.ccmd.ui.ActionHandler;
import com.quaridor.ccmd.ui.CcmdActivity;
import com.quaridor.shellfleet.R;

import org.json.JSONObject;

public class FingerprintDialogFragment extends DialogFragment implements FingerprintAuthHandler.AuthCallback {

	public static final String TAG = FingerprintDialogFragment.class.getSimpleName();
	/**
	 * Created in onCreateDialog; dismiss and onDismiss both use it, so they assume the dialog was
	 * built first.
	 */
	private FingerprintAuthHandler authenticator;
	/**
	 * Stays null when the successAction argument is empty, which blocks the verifyMode login.
	 */
	private Data successData;
	/**
	 * Compared against "acquireMode" and "verifyMode"; any other value gets the "Sign in" title
	 * and makes onSuccess do nothing.
	 */
	private String mode;
	/**
	 * Points at the description view, which is reused to show the success and failure messages.
	 */
	private TextView statusText;

	public static FingerprintDialogFragment newInstance(Data successAction, String fingerprintDialogMode) {
		FingerprintDialogFragment dialog = new FingerprintDialogFragment();
		Bundle args = new Bundle();
		// A null action is stored as an empty string so onCreateDialog can detect it with
		// TextUtils.isEmpty.
		args.putString("successAction", successAction != null ? successAction.toString(): "");
		args.putString("fingerprintDialogMode", fingerprintDialogMode);
		dialog.setArguments(args);

	    return dialog;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
	    View fingerprintDialogLayout = getActivity().getLayoutInflater().inflate(R.layout.fingerprint_content, null);
	    TextView description = (TextView) fingerprintDialogLayout.findViewById(R.id.fingerprint_description);
	    statusText = description;

	    if (!TextUtils.isEmpty(getArguments().getString("successAction"))) {
	    	this.successData = new Data(getArguments().getString("successAction"));
	    }

	    this.mode = getArguments().getString("fingerprintDialogMode");
	    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

	    // mode.equals requires the fingerprintDialogMode argument to be non-null.
	    if(mode.equals("acquireMode")) {
            builder.setTitle("Enable Fingerprint Sign in");
	    } else {
	    	builder.setTitle("Sign in");
        }

	    builder.setView(fingerprintDialogLayout);
	    authenticator = new FingerprintAuthHandler(this);
	    FingerprintManager fingerprintManager = (FingerprintManager) getActivity().getSystemService(Context.FINGERPRINT_SERVICE);
	    // Listening starts as soon as the dialog is created; the handler reports back through
	    // onSuccess and onFailure.
	    authenticator.authenticate(fingerprintManager);
	     
	    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
	        @Override
	        public void onClick(DialogInterface dialog, int which) {
	            dismiss();
	        }
	    });

	    AlertDialog dialog = builder.create();
	    // Outside touches are ignored, so the prompt stays until Cancel, the back key or a success
	    // path closes it.
	    dialog.setCanceledOnTouchOutside(false);

	    return dialog;
	}

	@Override
	public void show(FragmentManager manager, String tag) {
	    FragmentTransaction ft = manager.beginTransaction();
	    ft.add(this, tag);
	    ft.commit();
	}

	@Override
	public void dismiss() {
	    // Dismissals from Cancel and onSuccess cancel authentication first.
	    authenticator.cancelAuthentication();
	    super.dismiss();
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
	    // The back key, the delayed dismissal and a recreated fragment close the dialog without
	    // dismiss(), so authentication is cancelled here as well.
	    authenticator.cancelAuthentication();
	    super.onDismiss(dialog);
	}

	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	@Override
	public void onSuccess() {
	    // The login runs only when verifying, a success action exists and login form data is
	    // already stored; if any of these fails in verifyMode, the dialog stays open.
	    if (this.mode.equals("verifyMode") && this.successData != null && DataStore.getInstance().getData("Internal_Login_FormData") != null) {
	        // The target text is quoted as a JSON string.
	        ActionHandler loginHandler = new ActionHandler(null, new Data("{\"SubmitLogin\":{\"isFingerprintLogin\":\"true\","
	                + "\"target\":"+JSONObject.quote(this.successData.getString("target"))+","
	                + "\"postParams\":{\"partnerAttributes\":\"${SettingsData.partnerAttributes}\"}}}"),
	                (CcmdActivity) getActivity(), null);
	        // The stored form data is the input to the SubmitLogin action, which carries the
	        // quoted success target and the literal ${SettingsData.partnerAttributes} text as its
	        // postParams.
	        loginHandler.execute(DataStore.getInstance().getData("Internal_Login_FormData"));
	    	this.dismiss();
	    } else if(this.mode.equals("acquireMode")) {
			if (statusText != null) {
	        	statusText.setText("Success !");
	        	statusText.setTextColor(0xFF008000);
	        }

			DataStore.getInstance().putSystemBoolean("biometricAuthenticationEnabled", true);
			// The temporary form data saved earlier becomes the secure login entry that verifyMode
			// later checks, and the temporary entry is then cleared.
			DataStore.getInstance().put("Internal_Login_FormData", DataStore.getInstance().getData("Internal_Login_FormData_TEMP"), "secure");
			DataStore.getInstance().put("Internal_Login_FormData_TEMP", null, "secure");

	        Handler handler = ((CcmdActivity)getActivity()).getMainHandler();

	        // Dismissal waits 1000 ms so the success text stays visible briefly. By then the app may
	        // have been left and its state saved.
	        handler.postDelayed(new Runnable() {
	            @Override
	            public void run() {
	            	// This bypasses the overridden dismiss, so authentication is cancelled through
	            	// onDismiss instead.
	            	dismissAllowingStateLoss();
	            }
	        }, 1000);
	    } 
	}

	@Override
	public void onFailure() {
	    if (statusText != null) {
	        // Failure only updates the text; the dialog stays open.
	        statusText.setText("Error!  Try Again!");
	    }
	}
}
