/*
 * Builds form fields and starts each pay request on a new thread. The reply body is parsed as JSON
 * and posted to the callback on the main looper, with what set to the caller's code, arg1 to the
 * reply code (-1 when missing or unparseable) and obj to the envelope or null. Every request sends
 * the session token, the active user's id (0 with no active user) and the game id. Order requests
 * add the order's fields.
 */
package talrinex.android.sdk.recharge;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import java.util.HashMap;

import org.json.JSONObject;

import talrinex.android.sdk.ClientInfo;
import talrinex.android.sdk.Order;
import talrinex.android.sdk.account.AccountApi;
import talrinex.android.sdk.account.CallBack;
import talrinex.android.sdk.account.HttpTask;
import talrinex.android.sdk.account.RequestSender;
import talrinex.android.sdk.account.ResponseCallback;

/** The pay/* server calls; each reply reaches the callback on the main looper as (what, code, envelope). */
final class PayRequester {
	/**
	 * Request codes used as Message what values. CODE_CARD is also sent as the card charge's
	 * method and compared with config ids in RechargeDialog.
	 */
	static final int CODE_CARD = 524288, CODE_BUY = 2097168, CODE_CONFIGS = 2097184, CODE_PAY_MODE = 2097216;
	private final ClientInfo session;

	PayRequester(ClientInfo session) {
		this.session = session;
	}

	/**
	 * pairs alternates names and values and must have an even length. Example: fields("amount",
	 * "10") adds amount=10 to the three base fields.
	 */
	private HashMap<String, String> fields(String... pairs) {
		HashMap<String, String> m = new HashMap<String, String>();
		m.put("token", (String) session.get(1));
		m.put("userid", String.valueOf(session.getActive() != null ? session.getActive().getUserId() : 0L));
		m.put("gameid", session.getGameId());
		for (int i = 0; i < pairs.length; i += 2)
			m.put(pairs[i], pairs[i + 1]);
		return m;
	}

	private HashMap<String, String> orderFields(Order o, String... pairs) {
		// Order fields are put after pairs, so they replace any pair with the same name.
		HashMap<String, String> m = fields(pairs);
		m.put("serverid", o.getServerId());
		m.put("productid", o.getProductId());
		m.put("name", o.getName());
		m.put("count", String.valueOf(o.getCount()));
		m.put("price", String.valueOf(o.getSellPrice()));
		m.put("sn", o.getSN());
		return m;
	}

	/**
	 * A new Handler on the main looper is built for each reply, so cb always runs on the main
	 * thread, whichever worker got the response.
	 */
	private static void post(String path, HashMap<String, String> fields, final Handler.Callback cb, final int what) {
		new Thread(new HttpTask(RequestSender.post(path, fields), new ResponseCallback() {
			public void onResponse(HttpTask task, Object body) {
				JSONObject j;
				try {
					j = new JSONObject((String) body);
				} catch (Exception e) {
					j = null;
				}
				new Handler(Looper.getMainLooper(), cb).obtainMessage(what, j != null ? j.optInt("code", -1) : -1, 0, j).sendToTarget();
			}
		})).start();
	}

	void submitOrder(Order order, String pass, ChargeCallback cb) {
		// Shares pay/buy and CODE_BUY with payWithBalance but also sends the pass field.
		post("pay/buy", orderFields(order, "pass", pass), cb, CODE_BUY);
	}

	void payWithBalance(ChargeCallback cb, Order order) {
		post("pay/buy", orderFields(order), cb, CODE_BUY);
	}

	void queryPayMode(ChargeCallback cb) {
		post("pay/mode", fields(), cb, CODE_PAY_MODE);
	}

	void request(ChargeCallback cb, int code) {
		// The caller picks the what code, so one balance endpoint can feed different cases, such
		// as 2097156 or 2097160 in PayCallbackHolder.
		post("pay/balance", fields(), cb, code);
	}

	void queryConfigs(ChargeCallback cb) {
		post("pay/configs", fields(), cb, CODE_CONFIGS);
	}

	void charge(ChargeCallback cb, String amount, int code, long startTime) {
		// The method code is also the what, so the reply comes back under the code of the chosen
		// pay method.
		post("pay/charge", fields("amount", amount, "method", "" + code, "starttime", "" + startTime), cb, code);
	}

	void chargeWithCard(ChargeCallback cb, String amount, String number, String pass, String type, long startTime) {
		post("pay/charge", fields("amount", amount, "method", "" + CODE_CARD, "starttime", "" + startTime,
				"cardno", number, "cardpwd", pass, "cardtype", type), cb, CODE_CARD);
	}

	void chargeByChannel(ChargeCallback cb, String amount, String channel, int type, int code, long startTime) {
		post("pay/charge", fields("amount", amount, "method", "" + code, "starttime", "" + startTime,
				"channel", channel, "type", "" + type), cb, code);
	}

	void queryOrders(ChargeCallback cb, int code, String[] orderNumbers) {
		// Joins the order numbers with commas; for example, A1 and B2 become "A1,B2".
		post("pay/orders", fields("orders", TextUtils.join(",", orderNumbers)), cb, code);
	}

	void sendCallBack(CallBack cb, int what, int param) {
		relay(cb, what, fields("param", "" + param));
	}

	void postCallBack(CallBack cb, int what, int count) {
		relay(cb, what, fields("count", "" + count));
	}

	/** Hands the pay/balance reply to an account CallBack on the main thread. */
	private static void relay(final CallBack cb, final int what, HashMap<String, String> fields) {
		// Runs on the main thread. If Reply.parser throws, onFailure is reported instead of
		// onSuccess.
		post("pay/balance", fields, new Handler.Callback() {
			public boolean handleMessage(Message m) {
				AccountApi.Reply r = new AccountApi.Reply();
				try {
					r.parser((JSONObject) m.obj);
				} catch (Exception e) {
					cb.onFailure(what);
					return true;
				}
				cb.onSuccess(what, r);
				return true;
			}
		}, what);
	}
}
