/*
 * Shows a simple alert built from a JSON string. newInstance stores the string in the arguments,
 * and onCreateDialog parses it into Data and uses its "title" and "message" values. The alert has
 * an Ok button that dismisses the dialog.
 */
package app.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.action2.Data;

public class SystemPopupDialogFragment extends DialogFragment {

	public static final String TAG = SystemPopupDialogFragment.class.getSimpleName();

	public static SystemPopupDialogFragment newInstance(String systemPopupJsonView) {
		SystemPopupDialogFragment dialog = new SystemPopupDialogFragment();
		Bundle args = new Bundle();
		args.putString("system_popup_json_view", systemPopupJsonView);
		dialog.setArguments(args);
		return dialog;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		// The string is parsed on every dialog creation, so a recreated dialog rebuilds itself
		// from the same saved arguments.
		Data data = new Data(getArguments().getString("system_popup_json_view"));
		builder.setTitle(data.getString("title"));
		builder.setMessage(data.getString("message"));
		builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dismiss();
			}
		});

		AlertDialog dialog = builder.create();
		return dialog;
	}

	@Override
	public void show(FragmentManager manager, String tag) {
		// Showing commits its own add transaction, so the manager's state must not have been saved
		// yet.
		FragmentTransaction ft = manager.beginTransaction();
		ft.add(this, tag);
		ft.commit();
	}

}
