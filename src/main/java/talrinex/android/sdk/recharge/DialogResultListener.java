package talrinex.android.sdk.recharge;

import android.view.View;

/** Sets the controller's pay stage when a message dialog is confirmed. */
final class DialogResultListener implements View.OnClickListener {
	private final RechargeController controller;
	private final int failureCode;

	DialogResultListener(RechargeController controller, int failureCode) {
		this.controller = controller;
		this.failureCode = failureCode;
	}

	public void onClick(View v) {
		controller.setPayStage(failureCode);
	}
}
