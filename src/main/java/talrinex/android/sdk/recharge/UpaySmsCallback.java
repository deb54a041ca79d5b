/*
 * Turns the SMS SDK's result into RechargeController calls: orderSubmitted, read and then cleared
 * on every result, picks the purchase path or the recharge path, and success picks the outcome
 * within each.
 */
package talrinex.android.sdk.recharge;

import com.upay.pay.upay_sms.UpaySmsListener;

/** The SMS SDK's answer, for a purchase (orderSubmitted) or a recharge. */
final class UpaySmsCallback implements UpaySmsListener {
	private final RechargeController c;

	UpaySmsCallback(RechargeController c) {
		this.c = c;
	}

	public void onPayResult(boolean success, String message) {
		boolean purchase = c.orderSubmitted;
		// Cleared before branching, so a later result that has no new submission takes the
		// recharge path.
		c.orderSubmitted = false;
		if (purchase && success) {
			if (c.waitDialog != null)
				c.waitDialog.dismiss();
			c.handleStatusFlags(131072 | 3);
		} else if (purchase) {
			c.onPayStage(12, "", message);
		} else if (success) {
			c.queryChargeResult();
		} else {
			c.onChargeFinished(2, message);
		}
	}
}
