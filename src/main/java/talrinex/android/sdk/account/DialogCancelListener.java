/*
 * Click listener that dismisses the WaitingDialog it was built with; that dialog attaches it to
 * its close button.
 */
package talrinex.android.sdk.account;

import android.view.View;

final class DialogCancelListener implements android.view.View.OnClickListener {

	final WaitingDialog dialog;

	DialogCancelListener(WaitingDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public final void onClick(View view) {
		dialog.dismiss();
	}
}
