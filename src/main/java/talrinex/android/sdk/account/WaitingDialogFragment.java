/*
 * Wraps a WaitingDialog in a DialogFragment: the dialog is non-cancelable, with a hidden close
 * button, a coloured frame and an empty title. Its message comes from the KEY_MESSAGE argument,
 * with the progress indicator shown, and is read again whenever the fragment becomes visible after
 * being hidden.
 */
package talrinex.android.sdk.account;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;

import talrinex.android.sdk.recharge.ResourceUtil;

public class WaitingDialogFragment extends DialogFragment {

	private WaitingDialog waitingDialog;

	private void showMessage() {
		Bundle bundle = getArguments();
		// Arguments must be supplied before the dialog is created, since the bundle is read
		// without a null check.
		String message = bundle.getString(AccountManagerActivity.KEY_MESSAGE);
		waitingDialog.setMessage(message, true);
	}

	private void setMessage(CharSequence charSequence) {
		waitingDialog.setMessage(charSequence, true);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		waitingDialog = new WaitingDialog(getActivity());
		waitingDialog.setCloseVisible(false);
		View content = waitingDialog.findViewById(ResourceUtil
				.getResourceId(waitingDialog.getContext(), "gx2_waitting_frame",
						"id"));
		content.setBackgroundColor(0xFF55C1E7);
		waitingDialog.setTitleText("");
		// The fragment's own flag is set as well, because DialogFragment applies it to its dialog
		// and would otherwise overwrite the dialog's setting.
		setCancelable(false);
		showMessage();
		return waitingDialog;
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		if (!hidden) {
			showMessage();
		}
	}
}
