/*
 * Turns each pay-server reply into state changes and next steps on the RechargeController. Replies
 * arrive on the main looper with what as the request code, arg1 as the reply code and obj as the
 * parsed envelope. After detach clears the controller, replies are swallowed. orderNumber carries
 * the order number from a charge reply to the later order-status replies. pendingResult holds a
 * status reply that arrived while the recharge dialog was idle, until replayPendingResult handles
 * it.
 */
package talrinex.android.sdk.recharge;

import android.os.Message;

import org.json.JSONArray;
import org.json.JSONObject;

import talrinex.android.sdk.config.ConfigParser;

/** Handles the pay server's replies for a controller; dropped on release. */
final class PayCallbackHolder implements ChargeCallback {
	private RechargeController controller;
	String orderNumber;
	Message pendingResult;

	PayCallbackHolder(RechargeController controller) {
		this.controller = controller;
	}

	void detach() {
		controller = null;
		pendingResult = null;
	}

	void replayPendingResult() {
		// Clears the field before handling, so handleMessage can store a fresh copy without this
		// call wiping it.
		Message m = pendingResult;
		pendingResult = null;
		handleMessage(m);
	}

	public boolean handleMessage(Message msg) {
		RechargeController c = controller;
		if (c == null)
			return true;
		JSONObject j = (JSONObject) msg.obj;
		// Success needs both a parsed envelope and reply code 1; an unparseable reply arrives with
		// obj null and code -1.
		boolean ok = j != null && msg.arg1 == 1;
		String text = j != null ? j.optString("msg") : "";
		// Uses an empty JSONObject when result is missing, so the opt calls below return defaults.
		JSONObject res = j != null && j.optJSONObject("result") != null ? j.optJSONObject("result") : new JSONObject();
		switch (msg.what) {
		case 2097156: // balance was unknown; buys only while the wait dialog is still up
			if (ok)
				c.setBalance(res.optInt("balance"));
			if (c.isWaitDialogIdle())
				break;
			if (ok)
				c.startOrder(c.order);
			else
				c.onPayStage(1, text, text);
			break;
		case 2097160: // refresh while the recharge dialog is up
			if (ok) {
				c.setBalance(res.optInt("balance"));
				if (c.chargeDialog != null && c.order != null)
					c.chargeDialog.setRequiredAmount(c.order.getSellPrice() - c.getBalance());
			}
			break;
		case PayRequester.CODE_BUY:
			if (res.has("balance"))
				c.setBalance(res.optInt("balance"));
			// Stage 7 on success. On failure the stage is 8 when the balance is below the order's
			// sell price, otherwise 6. Example: balance 30, price 50 and a failed buy give 8.
			int stage = ok ? 7 : c.order != null && c.getBalance() < c.order.getSellPrice() ? 8 : 6;
			// While the wait dialog is up, the stage goes to onPayStage with the server text.
			// Otherwise stage 8 opens the recharge dialog, and any other stage is recorded and
			// reported at once.
			if (!c.isWaitDialogIdle()) {
				c.onPayStage(stage, "", text);
			} else if (stage == 8) {
				c.showChargeDialog(c.context);
			} else {
				c.setPayStage(stage);
				c.reportResult();
			}
			break;
		case PayRequester.CODE_CONFIGS:
			if (ok) {
				// Keeps both the parsed configs and the raw result, the raw one under session key
				// 8.
				c.configs = ConfigParser.parse(res);
				c.session.putValue(8, res.toString());
				if (c.chargeDialog != null)
					c.chargeDialog.showPage(2);
			} else {
				c.showToast(text);
			}
			break;
		case PayRequester.CODE_PAY_MODE:
			if (ok)
				c.payMode = res.optInt("paymode");
			break;
		case 65536:
		case 2097152:
		case 131072:
		case 262144:
		case 1048576:
		case PayRequester.CODE_CARD:
			if (!ok) {
				c.onChargeFinished(2, text);
				break;
			}
			// Stored so that later 2097153/2097154 status replies can be matched to this order.
			orderNumber = res.optString("orderno");
			if (msg.what == 65536)
				c.uiHandler.obtainMessage(65536, res.opt("payresult")).sendToTarget();
			else if (msg.what == 2097152)
				c.uiHandler.obtainMessage(2097152, res.optInt("errcode", -2), 0).sendToTarget();
			else if (msg.what == 262144)
				c.payWithUpaySmsDefault();
			else if (msg.what == 1048576)
				c.showMessageDialog(orderNumber, text, 2);
			else
				c.queryChargeResult();
			break;
		case 2097153:
		case 2097154:
			if (c.isChargeDialogIdle()) {
				// kept until rerunCallback; the looper recycles msg
				pendingResult = Message.obtain(msg);
				break;
			}
			int status = 0;
			JSONArray list = res.optJSONArray("list");
			// The status of the last entry whose order number equals orderNumber wins; it stays 0
			// when no entry matches.
			for (int i = 0; list != null && i < list.length(); i++)
				if (list.optJSONObject(i).optString("orderno").equals(orderNumber))
					status = list.optJSONObject(i).optInt("status");
			// Status 1 credits the balance and reports success, and status 2 ends the charge with
			// code 2. Anything else queries again: scheduled for 2097153, immediate for 2097154.
			if (ok && status == 1) {
				c.setBalance(res.optInt("balance"));
				c.notifySuccess();
			} else if (ok && status == 2) {
				c.onChargeFinished(2, text);
			} else if (msg.what == 2097153) {
				c.scheduleQuery();
			} else {
				c.queryChargeResult();
			}
			break;
		}
		return true;
	}
}
