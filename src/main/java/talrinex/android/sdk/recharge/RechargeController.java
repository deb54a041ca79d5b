/*
 * Runs an in-game purchase and recharge flow. It looks up UI resource ids once, tracks the
 * player's balance, and chooses between paying from balance, opening a recharge dialog, or
 * starting an SMS payment through UpaySms. Server requests go through a PayRequester that answers
 * via a PayCallbackHolder pointing back here. Timers and follow-up steps are messages on a
 * main-looper Handler whose callback is this class: result polling, delayed failure reports, and
 * closing or releasing dialogs. Outcomes reach the host through TalriNexCallback.onResult with
 * code 3. release() quits the worker thread, clears pending UI messages and drops references,
 * after which handleMessage ignores every message.
 */
package talrinex.android.sdk.recharge;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.widget.Toast;

import com.upay.pay.upay_sms.UpaySms;
import com.z.core.Entity;

import talrinex.android.sdk.ApkInstaller;
import talrinex.android.sdk.ClientInfo;
import talrinex.android.sdk.Config;
import talrinex.android.sdk.TalriNexCallback;
import talrinex.android.sdk.Order;
import talrinex.android.sdk.account.CallBack;
import talrinex.android.sdk.account.DismissCallback;
import talrinex.android.sdk.config.ConfigCallback;
import talrinex.android.sdk.config.ConfigParser;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements several callback interfaces so that dialogs, the requester and the config loader can
 * all report to this one controller.
 */
public final class RechargeController implements Handler.Callback, ChargeCallback, TalriNexCallback, DialogInterface.OnDismissListener, DismissCallback, ConfigCallback {
	/**
	 * The negative message codes used as UI timers differ from the positive request codes 2097152
	 * and 65536, which handleMessage also switches on.
	 */
	private static final int MSG_POLL_TIMEOUT = -1000;
	private static final int MSG_QUERY_RESULT = -10001;
	private static final int MSG_SHOW_FAILURE = -10002;
	private static final int MSG_SUBMIT_RETRY = -10003;
	private static final int MSG_CLOSE_DIALOG = -10004;
	private static final int MSG_RELEASE_DIALOG = -10005;
	private static final int MSG_RELEASE_WAIT = -10006;
	private static final int MSG_REQUERY_ORDERS = -10007;
	private static final int MSG_RESUME_ORDER = -10008;
	/**
	 * Static table shared by every instance and filled by the first constructor. Keys are small
	 * ints and values are resource ids from getIdentifier, which is 0 for a name not found.
	 */
	private static SparseIntArray resourceIds;
	private Handler workHandler;
	public ClientInfo session;
	protected int blueColor;
	final Handler uiHandler;
	Context context;
	protected SparseArray<Entity> configs;
	Order order;
	PayRequester payRequester;
	PayProgressDialog waitDialog;
	/**
	 * Seconds until the next result query. scheduleQuery multiplies it by 1000 and raises it by 5
	 * per call.
	 */
	private int pollInterval = 3;
	RechargeDialog chargeDialog;
	int chargeAmount;
	private TalriNexCallback resultCallback;
	final PayCallbackHolder payCallback;
	/**
	 * Set when the session already held a positive balance or after setBalance. While false,
	 * startPay asks the server for the balance before paying.
	 */
	private boolean balanceKnown;
	private boolean released;
	/**
	 * Last result code of the flow. It is reported through notifyResult and the session.
	 */
	private int payStage;
	/**
	 * -1 until queried. A value of 0 makes the SMS branch of handleStatusFlags refuse the
	 * purchase.
	 */
	int payMode;
	int redColor;
	boolean orderSubmitted;
	int balance;
	/**
	 * Passed with each charge request except fetchSmsOrder, which sends 0.
	 */
	private long startTime;
	/**
	 * Set only by showChargeDialogAt. When the dialog closes with no order, it causes onResult(3,
	 * null) to be sent to the host.
	 */
	private boolean dialogPending;
	private int configId;
	/**
	 * elapsedRealtime of the last balance query. startPay re-queries a short balance only after
	 * more than 300000 ms (5 minutes).
	 */
	private long lastQueryTime;
	
	@Override
	public final void onDismissed() {
		
	}

	public RechargeController(Context context, ClientInfo session,
			TalriNexCallback callback) {
		super();
		this.context = context;
		this.payMode = -1;
		// Because the table is static, it is built only by the first controller; later instances
		// reuse it even with a different context.
		if (resourceIds == null) {
			SparseIntArray ids = new SparseIntArray(10);
			Resources loader = context.getResources();
			String pkg = context.getPackageName();
            // Keys 1 to 32 are view ids looked up with type "id" through putResourceId.
            putResourceId(1, "gx_pay_content", pkg, loader, ids);
            putResourceId(2, "gx_label_charge", pkg, loader, ids);
            putResourceId(3, "gx2_zhifubao", pkg, loader, ids);
            putResourceId(4, "gx2_bank", pkg, loader, ids);
            putResourceId(5, "gx2_sms", pkg, loader, ids);
            putResourceId(6, "gx2_card", pkg, loader, ids);
            putResourceId(7, "gx_label_card", pkg, loader, ids);
            putResourceId(8, "gx_label_money", pkg, loader, ids);
            putResourceId(9, "gx_input_money", pkg, loader, ids);
            putResourceId(10, "gx_card_extend", pkg, loader, ids);
            putResourceId(11, "gx_card_sn", pkg, loader, ids);
            putResourceId(12, "gx_card_psd", pkg, loader, ids);
            putResourceId(13, "gx_back", pkg, loader, ids);
            putResourceId(14, "gx_buy_list", pkg, loader, ids);
            putResourceId(15, "gx_input_money_content", pkg, loader, ids);
            putResourceId(16, "gx_input_chenked", pkg, loader, ids);
            putResourceId(17, "gx_charge_card_frame", pkg, loader, ids);
            putResourceId(18, "gx_choose_money_frame", pkg, loader, ids);
            putResourceId(19, "gx_scroller", pkg, loader, ids);
            putResourceId(20, "gx_scroll_end", pkg, loader, ids);
            putResourceId(21, "gx_title", pkg, loader, ids);
            putResourceId(22, "gx_waitting_toast", pkg, loader, ids);
            putResourceId(23, "gx_progess", pkg, loader, ids);
            putResourceId(24, "gx_toast_money", pkg, loader, ids);
            putResourceId(25, "gx_btn_one", pkg, loader, ids);
            putResourceId(26, "gx_btn_two", pkg, loader, ids);
            putResourceId(27, "gx_dialog_buy", pkg, loader, ids);
            putResourceId(28, "gx_close", pkg, loader, ids);
            putResourceId(29, "gx_buy_list_content", pkg, loader, ids);
            putResourceId(30, "gx2_waitting_frame", pkg, loader, ids);
            putResourceId(31, "gx2_focus", pkg, loader, ids);
            putResourceId(32, "gx_pay_method_type", pkg, loader, ids);
            // The remaining entries are layouts, drawables and animations. SparseIntArray.append
            // falls back to a sorted put when a key is not larger than the last one, so 37 after
            // 41 still lands in order.
            ids.append(34, loader.getIdentifier("gx2_charge_dialog", "layout", pkg));
            ids.append(35, loader.getIdentifier("gx_buy_list_content", "id", pkg));
            ids.append(36, loader.getIdentifier("gx2_item_charge", "layout", pkg));
            ids.append(38, loader.getIdentifier("gx2_dialog_buy", "layout", pkg));
            ids.append(39, loader.getIdentifier("gx2_charge_list_head", "layout", pkg));
            ids.append(41, loader.getIdentifier("gx2_charge_list_footer", "layout", pkg));
            ids.append(37, loader.getIdentifier("gx2_item_label", "layout", pkg));
            ids.append(40, loader.getIdentifier("gx2_item_charge_type", "layout", pkg));
            ids.append(42, loader.getIdentifier("gx3_selector_charge", "drawable", pkg));
            ids.append(48, loader.getIdentifier("gx2_selector_reg", "drawable", pkg));
            ids.append(43, loader.getIdentifier("gx3_bg_chargetype_selected", "drawable", pkg));
            ids.append(44, loader.getIdentifier("gx_icon_bank_1", "drawable", pkg));
            ids.append(45, loader.getIdentifier("gx_icon_bank_2", "drawable", pkg));
            ids.append(46, loader.getIdentifier("gx_icon_bank_3", "drawable", pkg));
            ids.append(47, loader.getIdentifier("gx_top_label", "drawable", pkg));
            ids.append(49, loader.getIdentifier("gx_an_push_right_in", "anim", pkg));
            ids.append(50, loader.getIdentifier("gx_an_push_right_out", "anim", pkg));
            ids.append(51, loader.getIdentifier("gx_an_fade_in", "anim", pkg));
            ids.append(52, loader.getIdentifier("gx_an_fade_out", "anim", pkg));
            resourceIds = ids;
		}
		// Colours are resolved by name from the host package for status and dialog text.
		Resources res = context.getResources();
		String pkgName = context.getPackageName();
		this.redColor = res.getColor(res.getIdentifier("gx_red", "color",
				pkgName));
		this.blueColor = res.getColor(res.getIdentifier("gx_blue", "color",
				pkgName));
		// This background thread starts here and stops only in release, which quits its looper.
		final HandlerThread workThread = new HandlerThread("pay");
		workThread.start();
		this.workHandler = new Handler(workThread.getLooper());
		// Only a positive cached balance counts as known. A balance of 0 makes the first startPay
		// query the server.
		this.balance = session.getCachedBalance();
		if (this.balance > 0) {
			this.balanceKnown = true;
		}
		// Session value 8 may hold the payment configuration as JSON. If parsing fails it is only
		// logged, so configs stays null and showChargeDialog later fetches it.
		String configsJson = (String) session
				.getValue(8);
		try {
			if (!TextUtils.isEmpty(configsJson)) {
				this.setConfigs(ConfigParser.parse(new JSONObject(configsJson)));
			}
		} catch (JSONException e) {
			if (Log.isLoggable(Config.getLogTag(), Log.DEBUG)) {
				Log.d(Config.getLogTag(), e.getMessage() + "");
			}
		}
		// Bound to the main looper with this as callback, so handleMessage runs on the UI thread
		// even for messages sent from other threads.
		this.uiHandler = new Handler(Looper.getMainLooper(), this);
		this.session = session;
		this.payCallback = new PayCallbackHolder(this);
		this.resultCallback = callback;
		this.payRequester = new PayRequester(session);
	}

	/**
	 * Cancels the 31-second polling marker and any pending result query, which ends a polling
	 * round.
	 */
	private void removeTimeoutMessages() {
		this.uiHandler.removeMessages(MSG_POLL_TIMEOUT);
		this.uiHandler.removeMessages(MSG_QUERY_RESULT);
	}

	/**
	 * Reverse lookup in the static table: returns the key whose value is resId, or 0 when no key
	 * maps to it.
	 */
	private static final int findResourceKey(int resId) {
        final int indexOfValue;
        if ((indexOfValue = resourceIds.indexOfValue(resId)) >= 0 && indexOfValue < resourceIds.size()) {
            return resourceIds.keyAt(indexOfValue);
        }
        return 0;
	}

	private static final void noop() {
	}

	private static final void doNothing() {
	}

	private static final void ignore() {
	}

	private static final void skipStep() {
	}

	/**
	 * Every entry stored here is looked up as type "id" in the given package.
	 */
	private static final void putResourceId(int key, String name, String pkg,
			Resources res, SparseIntArray ids) {
		ids.put(key, res.getIdentifier(name, "id", pkg));
	}

	private void setConfigs(SparseArray<Entity> configs) {
		this.configs = configs;
	}

	private void submitOrder(Order order, String pass) {
		this.payRequester.submitOrder(order, pass, this.payCallback);
	}

	/**
	 * Shows the final status, then sends MSG_CLOSE_DIALOG after 3 s with arg1 = 1. With that arg1,
	 * handleMessage only hides the status; it neither dismisses the dialog nor restarts the order.
	 * Does nothing without a charge dialog.
	 */
	private void showChargeResult(CharSequence message, int color) {
		this.removeTimeoutMessages();
		if (this.chargeDialog != null) {
			this.chargeDialog.setStatusColor(color);
			this.chargeDialog.setHeader("充值结果");
			this.chargeDialog.showStatus(message, false);
			this.chargeDialog.setStatusVisible(true);
			Message m = new Message();
			m.what = MSG_CLOSE_DIALOG;
			m.arg1 = 1;
			this.uiHandler.sendMessageDelayed(m, 3000L);
		}
	}

	/**
	 * After release the work handler is null, and the task is dropped without running.
	 */
	private void postWorkTask(Runnable task, int delayMs) {
		Handler handler = this.workHandler;
		if (handler != null) {
			handler.postDelayed(task, delayMs);
		}
	}

	/**
	 * Uses failure code 1 and an empty method string.
	 */
	private void showMessage(String title, String message) {
		showErrorMessage(title, message, 1);
	}

	/**
	 * Dismissing this dialog calls onDismiss, which shows a querying status and re-queries orders
	 * after 1 s. The listener carries failureCode to the result path.
	 */
	void showMessageDialog(String title, String message,
			int failureCode) {
		PayMessageDialog dialog = new PayMessageDialog(this.context, title);
		dialog.setMessage(message);
		dialog.setOnDismissListener(this);
		DialogResultListener listener = new DialogResultListener(this,
				failureCode);
		dialog.setResultListener(listener);
		dialog.show();
	}

	/**
	 * The 1500 ms delay leaves the failure text visible before MSG_SHOW_FAILURE dismisses the wait
	 * dialog and reports failureCode with the method.
	 */
	final void scheduleFailure(int failureCode, String method) {
		Message m = new Message();
		m.what = MSG_SHOW_FAILURE;
		m.arg1 = failureCode;
		m.obj = method;
		this.uiHandler.sendMessageDelayed(m, 1500L);
	}

	/**
	 * Requires a live waitDialog: it writes the message in red and stops the spinner before the
	 * delayed report.
	 */
	private void showFailure(int failCode, String method, String message) {
		this.waitDialog.setColor(this.redColor);
		this.waitDialog.setText(message);
		this.waitDialog.stopProgress();
		this.scheduleFailure(failCode, method);
	}

	/**
	 * Marks the order as submitted before the SMS SDK call. The product name gets a " X<count>"
	 * suffix only when the count is above 1; for example, a count of 3 gives "Sword X3".
	 */
	private void payWithUpaySms(Order order) {
		this.orderSubmitted = true;
		HashMap m = new HashMap();
		m.put("productName", order.getName()
				+ ((order.getCount() > 1) ? (" X" + order.getCount()) : ""));
		// Integer division by 10: a sell price of 1000 sends "100", and 15 sends "1".
		m.put("point", String.valueOf(order.getSellPrice() / 10));
		StringBuilder b = new StringBuilder();
		long userId;
		// With no active account, user id 0 is sent.
		if (this.session.getActive() != null) {
			userId = this.session.getActive().getUserId();
		} else {
			userId = 0L;
		}
		// Same layout as buildExtraInfo. The comma after the game id plus the leading comma before
		// the server id leave an empty field, e.g. "42,g1,,s1,p9,Sword,2,SN7" with each text part
		// URL-encoded.
		b.append(userId).append(",");
		b.append(urlEncode(this.session.getGameId())).append(",");
		b.append(",").append(urlEncode(order.getServerId())).append(",");
		b.append(urlEncode(order.getProductId())).append(",");
		b.append(urlEncode(order.getName())).append(",");
		b.append(order.getCount()).append(",");
		b.append(urlEncode(order.getSN()));
		m.put("extraInfo", b.toString());
		m.put("description", "  ");
		// The parameter map is written to the log only when debug logging is enabled for the SDK
		// tag.
		if (Log.isLoggable(Config.getLogTag(), Log.DEBUG)) {
			b = new StringBuilder();
			for (Object key : m.keySet()) {
				b.append(key).append("=").append((String) m.get(key))
						.append(",");
			}

			Log.d("paylog", b.toString());
		}
		
		// The context must be an Activity for this cast. In handleStatusFlags, an exception here
		// shows the "SMS purchase closed" error.
		new UpaySms().pay((Activity)this.context, m, new UpaySmsCallback(this));
	}

	/**
	 * Like showFailure, but also sets the title and reports an empty method string after the same
	 * 1500 ms delay.
	 */
	private void showErrorMessage(String title, String message, int failureCode) {
		this.waitDialog.setColor(this.redColor);
		this.waitDialog.setTitleAndText(title, message);
		this.waitDialog.stopProgress();
		Message m = new Message();
		m.what = MSG_SHOW_FAILURE;
		m.arg1 = failureCode;
		m.obj = "";
		this.uiHandler.sendMessageDelayed(m, 1500L);
	}

	/**
	 * Recharge variant for SMS: the charged amount goes straight into point with no division, and
	 * the order number held by payCallback becomes the extra info.
	 */
	void payWithUpaySmsDefault() {
		HashMap args = new HashMap();
		String userInfo = urlEncode(payCallback.orderNumber);
		args.put("productName", "盛米");
		args.put("point", String.valueOf(chargeAmount));
		args.put("extraInfo", userInfo);
		args.put("description", "盛讯游戏通用货币");
		new UpaySms().pay((Activity)this.context, args, new UpaySmsCallback(this));
	}

	/**
	 * Builds the same comma-joined record that payWithUpaySms builds inline, including the empty
	 * third field.
	 */
	private String buildExtraInfo(Order order) {
		StringBuilder b = new StringBuilder();
		long userId;
		if (this.session.getActive() != null) {
			userId = this.session.getActive().getUserId();
		} else {
			userId = 0L;
		}
		b.append(userId).append(",");
		b.append(urlEncode(this.session.getGameId())).append(",");
		b.append(",").append(urlEncode(order.getServerId())).append(",");
		b.append(urlEncode(order.getProductId())).append(",");
		b.append(urlEncode(order.getName())).append(",");
		b.append(order.getCount()).append(",");
		b.append(urlEncode(order.getSN()));
		return b.toString();
	}

	/**
	 * On an encoding exception it logs and returns the input unchanged.
	 */
	private static String urlEncode(String raw) {
		try {
			return URLEncoder.encode(raw, "utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return raw;
		}
	}

	/**
	 * Unlike urlEncode, it returns an empty string when decoding throws an encoding exception.
	 */
	static String urlDecode(String raw) {
		try {
			return URLDecoder.decode(raw, "utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return "";
		}
	}

	private void setContext(Context context) {
		this.context = context;
	}

	/**
	 * Reopens the charge dialog with a start time of 0 and marks it pending.
	 */
	private void restartPay(Context context) {
		this.showChargeDialogAt(context, 0L);
	}

	/**
	 * Builds the same key-to-id table as the constructor does, returning it instead of storing it.
	 */
	private static final SparseIntArray buildResourceIds(Context context) {
		SparseIntArray ids = new SparseIntArray(10);
		Resources loader = context.getResources();
		String pkg = context.getPackageName();
		putResourceId(1, "gx_pay_content", pkg, loader, ids);
		putResourceId(2, "gx_label_charge", pkg, loader, ids);
		putResourceId(3, "gx2_zhifubao", pkg, loader, ids);
		putResourceId(4, "gx2_bank", pkg, loader, ids);
		putResourceId(5, "gx2_sms", pkg, loader, ids);
		putResourceId(6, "gx2_card", pkg, loader, ids);
		putResourceId(7, "gx_label_card", pkg, loader, ids);
		putResourceId(8, "gx_label_money", pkg, loader, ids);
		putResourceId(9, "gx_input_money", pkg, loader, ids);
		putResourceId(10, "gx_card_extend", pkg, loader, ids);
		putResourceId(11, "gx_card_sn", pkg, loader, ids);
		putResourceId(12, "gx_card_psd", pkg, loader, ids);
		putResourceId(13, "gx_back", pkg, loader, ids);
		putResourceId(14, "gx_buy_list", pkg, loader, ids);
		putResourceId(15, "gx_input_money_content", pkg, loader, ids);
		putResourceId(16, "gx_input_chenked", pkg, loader, ids);
		putResourceId(17, "gx_charge_card_frame", pkg, loader, ids);
		putResourceId(18, "gx_choose_money_frame", pkg, loader, ids);
		putResourceId(19, "gx_scroller", pkg, loader, ids);
		putResourceId(20, "gx_scroll_end", pkg, loader, ids);
		putResourceId(21, "gx_title", pkg, loader, ids);
		putResourceId(22, "gx_waitting_toast", pkg, loader, ids);
		putResourceId(23, "gx_progess", pkg, loader, ids);
		putResourceId(24, "gx_toast_money", pkg, loader, ids);
		putResourceId(25, "gx_btn_one", pkg, loader, ids);
		putResourceId(26, "gx_btn_two", pkg, loader, ids);
		putResourceId(27, "gx_dialog_buy", pkg, loader, ids);
		putResourceId(28, "gx_close", pkg, loader, ids);
		putResourceId(29, "gx_buy_list_content", pkg, loader, ids);
		putResourceId(30, "gx2_waitting_frame", pkg, loader, ids);
		putResourceId(31, "gx2_focus", pkg, loader, ids);
		putResourceId(32, "gx_pay_method_type", pkg, loader, ids);
		ids.append(34, loader
				.getIdentifier("gx2_charge_dialog", "layout", pkg));
		ids.append(35, loader.getIdentifier("gx_buy_list_content", "id", pkg));
		ids.append(36, loader.getIdentifier("gx2_item_charge", "layout", pkg));
		ids.append(38, loader.getIdentifier("gx2_dialog_buy", "layout", pkg));
		ids.append(39, loader.getIdentifier("gx2_charge_list_head", "layout",
				pkg));
		ids.append(41, loader.getIdentifier("gx2_charge_list_footer", "layout",
				pkg));
		ids.append(37, loader.getIdentifier("gx2_item_label", "layout", pkg));
		ids.append(40, loader.getIdentifier("gx2_item_charge_type", "layout",
				pkg));
		ids.append(42, loader.getIdentifier("gx3_selector_charge", "drawable",
				pkg));
		ids.append(48,
				loader.getIdentifier("gx2_selector_reg", "drawable", pkg));
		ids.append(43, loader.getIdentifier("gx3_bg_chargetype_selected",
				"drawable", pkg));
		ids.append(44,
				loader.getIdentifier("gx_icon_bank_1", "drawable", pkg));
		ids.append(45,
				loader.getIdentifier("gx_icon_bank_2", "drawable", pkg));
		ids.append(46,
				loader.getIdentifier("gx_icon_bank_3", "drawable", pkg));
		ids.append(47,
				loader.getIdentifier("gx_top_label", "drawable", pkg));
		ids.append(49,
				loader.getIdentifier("gx_an_push_right_in", "anim", pkg));
		ids.append(50,
				loader.getIdentifier("gx_an_push_right_out", "anim", pkg));
		ids.append(51, loader.getIdentifier("gx_an_fade_in", "anim", pkg));
		ids.append(52, loader.getIdentifier("gx_an_fade_out", "anim", pkg));
		return ids;
	}

	protected final int getBalance() {
		return this.balance;
	}

	/**
	 * Requires chargeDialog to be non-null. It shows the status in blue with the progress
	 * indicator on.
	 */
	private void showWaitingText(String status) {
		this.chargeDialog.setStatusColor(blueColor);
		this.chargeDialog.setHeader("充值中");
		this.chargeDialog.showStatus(status, true);
		this.chargeDialog.setStatusVisible(true);
	}

	/**
	 * SparseIntArray.get returns 0 for a key that was never stored.
	 */
	protected static int getResourceId(int key) {
		return resourceIds.get(key);
	}

	private static Handler getWorkHandler(RechargeController controller) {
		return controller.workHandler;
	}

	/**
	 * Records the balance and the query time in session values 7 and 9 and marks the balance
	 * known. A later startPay with enough balance therefore pays directly, and a short balance is
	 * not re-queried within 5 minutes.
	 */
	protected final void setBalance(int amount) {
		this.balance = amount;
		this.lastQueryTime = SystemClock.elapsedRealtime();
		this.session.putValue(7, Integer.valueOf(this.balance));
		this.session.putValue(9, Long.valueOf(this.lastQueryTime));
		this.balanceKnown = true;
	}

	protected final void handleStatusFlags(int flags) {
		// 带 0x20000 标志时直接回调结果
        if ((131072 & flags) != 0x0) {
            // Cancels a pending delayed failure report so the outcome is not delivered twice.
            if (this.uiHandler.hasMessages(MSG_SHOW_FAILURE)) {
                this.uiHandler.removeMessages(MSG_SHOW_FAILURE);
            }
            // The 0x20000 bit is masked off first. For flags 0x20003 the remainder is 3, so code
            // 13 is reported; any other remainder reports the current payStage.
            this.notifyResult(this.order, "", (~131072 & flags) == 3 ? 13 : this.payStage);
            return;
        }
        // Without that bit: 1 reopens the charge dialog, 2 pays from balance, 3 starts the SMS
        // purchase; other values do nothing.
        switch (flags) {
            case 1: {
                this.dismissWaitDialog();
                this.showChargeDialog(this.context);
                return;
            }
            case 2: {
                this.buyWithBalance();
                return;
            }
            case 3: {
                // 响应短信购买
                if (this.payMode == 0) {
                    // payMode 0 refuses the SMS purchase with failure code 12, delivered after the
                    // usual delay.
                    this.showErrorMessage("商品购买", "购买失败,该游戏的短信购买功能目前已经关闭.", 12);
                    return;
                }
                // Any exception from the SMS call, including a context that is not an Activity,
                // takes the same failure path as a disabled mode.
                try {
                    this.payWithUpaySms(this.order);
                    return;
                }
                catch (Exception ex) {
                    this.showErrorMessage("商品购买", "购买失败,该游戏的短信购买功能目前已经关闭.", 12);
                    return;
                }
            }
            default: {
                return;
            }
        }
	}

	/**
	 * Clears the reference even when the dialog is already hidden, so startPay builds a fresh one.
	 */
	private void dismissWaitDialog() {
		if (this.waitDialog != null) {
			if (this.waitDialog.isShowing()) {
				this.waitDialog.stopProgress();
				this.waitDialog.dismiss();
			}
			this.waitDialog = null;
		}
	}

	private void buyWithBalance() {
		// Stage 6 is set before the request so that any report made while the payment is pending
		// carries it.
		this.payStage = 6;
		this.payRequester.payWithBalance(this.payCallback, this.order);
	}

	private void reopenDialog() {
		this.showChargeDialog(this.context);
	}

	/**
	 * A missing order counts as enough balance.
	 */
	private boolean hasEnoughBalance() {
		return this.order == null || this.balance >= this.order.getSellPrice();
	}

	private boolean isReleased() {
		return this.released;
	}

	protected final boolean isWaitDialogIdle() {
		return this.waitDialog == null || !this.waitDialog.isShowing();
	}

	protected final boolean isChargeDialogIdle() {
		return this.chargeDialog == null || !this.chargeDialog.isShowing();
	}

	protected final void setPayStage(int stage) {
		this.payStage = stage;
	}

	protected final void onPayStage(int resultCode, String method,
			String message) {
		// The code is stored first so later reports use it. Code 7 shows blue, and every other
		// code shows red.
		this.payStage = resultCode;
		try {
			this.waitDialog.setColor(resultCode == 7 ? this.blueColor
					: this.redColor);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Code 8 shows the order in the wait dialog and keeps it open. Other codes stop the
		// spinner and report failure after 1500 ms.
		if (resultCode == 8) {
			this.waitDialog.showOrder(this.order);
		} else {
			this.waitDialog.setText(message);
			this.waitDialog.stopProgress();
			this.scheduleFailure(resultCode, method);
		}
	}

	private void hideChargeStatus() {
		if (this.chargeDialog != null) {
			this.chargeDialog.setStatusVisible(false);
		}
	}

	/**
	 * Reuses an existing dialog or creates one with a fullscreen theme: Holo on API 13 and later,
	 * the older light theme below that. It clears dialogPending, which showChargeDialogAt sets
	 * again afterwards.
	 */
	@SuppressWarnings("deprecation")
	public final void showChargeDialog(Context context) {
		this.dialogPending = false;
		if (this.chargeDialog == null) {
			int theme = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2 ? android.R.style.Theme_Holo_Light_NoActionBar_Fullscreen
					: android.R.style.Theme_Light_NoTitleBar_Fullscreen;
			this.chargeDialog = new RechargeDialog(context, this, theme);
		}
		// Cancels a delayed release so the reused dialog is not discarded while showing.
		this.uiHandler.removeMessages(MSG_RELEASE_DIALOG);
		if (this.order != null) {
			// Shows the shortfall: a sell price of 500 with a balance of 120 asks for 380.
			this.chargeDialog.setRequiredAmount(this.order.getSellPrice() - this.balance);
		}
		if (this.configId != 0 && this.configs == null) {
			this.configs = ConfigParser
					.forId(this.configId);
		}
		// Page 1 shows while configs are missing and triggers a config query. Page 2 shows once
		// configs are present.
		if (this.configs == null) {
			this.chargeDialog.showPage(1);
			this.queryConfigs();
		} else {
			this.chargeDialog.showPage(2);
		}
	}

	/**
	 * dialogPending is set after showChargeDialog because that call clears it.
	 */
	public final void showChargeDialogAt(Context context, long startTime) {
		this.startTime = startTime;
		this.showChargeDialog(context);
		this.dialogPending = true;
	}

	protected final void notifySuccess() {
		this.onChargeFinished(4, null);
	}

	/**
	 * The request is sent only when no configuration is held yet.
	 */
	public final void queryConfigs() {
		if (this.configs == null) {
			this.payRequester.queryConfigs(this.payCallback);
		}
	}

	/**
	 * Enabled only when config entry 262144 has field 3 equal to 1. Any exception while reading
	 * it, or while creating UpaySms, gives false.
	 */
	private boolean hasPayConfig() {
		boolean enabled = false;
		try {
			Entity entry;
			int state = ((Integer) (entry = ConfigParser.find(
					this.configs, 262144)).get(3)).intValue();
			if (entry != null && state == 1) {
				enabled = true;
			}
			new UpaySms();
		} catch (Exception e) {
			e.printStackTrace();
			enabled = false;
		}
		return enabled;
	}

	/**
	 * Opens the dialog on page 3 without changing the order or configs.
	 */
	public final void showChargeWaitPage(Context context) {
		if (this.chargeDialog == null) {
			int theme = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2 ? android.R.style.Theme_Holo_Light_NoActionBar_Fullscreen
					: android.R.style.Theme_Light_NoTitleBar_Fullscreen;
			this.chargeDialog = new RechargeDialog(context, this, theme);
		}
		this.uiHandler.removeMessages(MSG_RELEASE_DIALOG);
		this.chargeDialog
				.showPage(3);
	}

	/**
	 * Three paths: with confirmFirst, show an order confirmation; with an unknown balance,
	 * request it first; with a known balance, pay from it or open the charge dialog. payStage is
	 * always reset to 1 here.
	 */
	public final void startPay(Order order, boolean confirmFirst) {
		this.order = order;
		this.payStage = 1;
		boolean hasBalance = false;
		// Cancels a pending release of the wait dialog so the instance can be reused.
		this.uiHandler.removeMessages(MSG_RELEASE_WAIT);
		if (this.waitDialog == null) {
			this.waitDialog = new PayProgressDialog(this.context,
					this);
		}
		if (confirmFirst) {
			// The pay mode is fetched only while it is still unknown (-1).
			if (this.payMode == -1) {
				payRequester.queryPayMode(this.payCallback);
			}
			this.waitDialog.setColor(this.blueColor);
			this.waitDialog.showOrderConfirm(order, this.redColor);
		} else if (!this.balanceKnown) {
			// 没有确定玩家余额
			this.waitDialog.setColor(this.blueColor);
			this.waitDialog.showLoading("跳转中", "请稍候...");
			// Request code 2097156 asks for the balance; the answer returns through payCallback.
			this.payRequester.request(this.payCallback, 2097156);
		} else {
			hasBalance = this.order == null || this.balance >= this.order.getSellPrice();
			if (hasBalance) {
				// 存在充足余额
				hasBalance = true;
				this.dismissWaitDialog();
				this.buyWithBalance();
			} else {
				// 余额不足
				if (SystemClock.elapsedRealtime() - this.lastQueryTime > 300000L) {
					this.lastQueryTime = SystemClock.elapsedRealtime();
					this.payRequester.request(this.payCallback, 2097160);
				}
				hasBalance = true;
				this.dismissWaitDialog();             
				this.showChargeDialog(this.context);
			}
		}
	}

	/**
	 * A null order is ignored. Orders started here never show the confirmation step.
	 */
	public final void startOrder(Order order) {
		if (order != null) {
			startPay(order, false);
		}
	}
	
	/**
	 * Requires chargeDialog to be non-null. It records the stage in the session with no order and
	 * stops polling.
	 */
	protected final void onChargeFinished(int payStage, String failMessage) {
		this.payStage = payStage;
	    this.session.setResult(null, "", payStage);
	    this.removeTimeoutMessages();
	    Message message = new Message();
	    message.what = MSG_CLOSE_DIALOG;
	    this.chargeDialog.setCloseEnabled(true);
	    this.chargeDialog.setHeader("充值结果");
	    switch (payStage) {
	        // Stage 4 leaves arg1 at 0. After 1.8 s, MSG_CLOSE_DIALOG then dismisses the dialog
	        // and retries the current order.
	        case 4: {
	            // 充值成功
	            this.chargeDialog.setStatusColor(this.blueColor);
	            this.chargeDialog.showStatus("恭喜您已经成功充值!", false);
	            break;
	        }
	        default: {
	        	// 其他状态均视为失败
	            this.chargeDialog.setStatusColor(this.redColor);
	            this.chargeDialog.showStatus(failMessage, false);
	            // Any other stage sets arg1 to 1, so the close message only hides the status and
	            // the dialog stays open.
	            message.arg1 = 1;
	            break;
	        }
	            
	    }
	    this.chargeDialog.setStatusVisible(true);
	    this.uiHandler.sendMessageDelayed(message, 1800L);
	}

	/**
	 * After this call, handleMessage returns true without acting, work tasks are dropped, and
	 * notifyResult skips the callback.
	 */
	public final void release() {
		this.released = true;
		if (this.workHandler != null) {
			this.workHandler.removeCallbacksAndMessages(null);
			this.workHandler.getLooper().quit();
			this.workHandler = null;
		}
		if (this.uiHandler != null) {
			this.uiHandler.removeCallbacksAndMessages(null);
		}
		if (this.payRequester != null) {
			this.payRequester = null;
		}
		this.session = null;
		if (this.configs != null) {
			this.configs.clear();
			this.configs = null;
		}
		this.waitDialog = null;
		this.context = null;
		this.resultCallback = null;
		// Detaches the shared callback holder so late server answers no longer reach this
		// controller.
		if (this.payCallback != null) {
			this.payCallback.detach();
		}
	}

	protected final void showToast(String msg) {
		Toast.makeText(this.context, msg, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Updates the status line of an open dialog in place.
	 */
	protected final void showChargeStatus(String status) {
		if (this.chargeDialog != null) {
			this.chargeDialog.setStatusText(status);
			this.chargeDialog.setStatusVisible(true);
		} else {
			// no charge dialog (closed meanwhile): its waiting page opens to show the status
			this.showChargeWaitPage(this.context);
			this.showWaitingText(status);
		}
	}

	public final Handler getUiHandler() {
		return this.uiHandler;
	}

	/**
	 * Resetting to 0 matters only when a polling round is already pending: the next query then
	 * fires at once.
	 */
	protected final void queryChargeResult() {
		this.pollInterval = 0;
		this.showChargeStatus("正在获取充值结果");
		this.scheduleQuery();
	}

	protected final void scheduleQuery() {
        // MSG_POLL_TIMEOUT has no case in handleMessage. While queued, it only marks a 31-second
        // polling round, and the interval restarts at 3 s only when no round is pending.
        if (!this.uiHandler.hasMessages(MSG_POLL_TIMEOUT)) {
            this.pollInterval = 3;
            this.uiHandler.sendEmptyMessageDelayed(MSG_POLL_TIMEOUT, 31000L);
        }
        // The first query fires at 3 s, then at 8, 13, 18 and so on. The close button is enabled
        // once a 15 s or longer wait is scheduled.
        this.uiHandler.sendEmptyMessageDelayed(MSG_QUERY_RESULT, 1000 * this.pollInterval);
        if (this.pollInterval >= 15 && this.chargeDialog != null && this.chargeDialog.isShowing()) {
            this.chargeDialog.setCloseEnabled(true);
        }
        // 轮询间隔每次递增 5 秒
        if (this.pollInterval < 30) {
            this.pollInterval += 5;
        }
	}

	/**
	 * The amount is sent as a string with two zero decimals: 30 becomes "30.00", with request code
	 * 65536.
	 */
	protected final void chargeByAmount(int price) {
		this.chargeAmount = price;
		this.showWaitingText("正在为您充值,请耐心等待");
		this.payStage = 3;
		this.payRequester.charge(this.payCallback, String.format(
				"%d.00", price), 65536, this.startTime);
	}

	/**
	 * Unlike the other charge methods, it leaves payStage and chargeAmount unchanged.
	 */
	protected final void chargeWithCard(String number, String pass, String type,
			int price) {
		this.showWaitingText("正在为您充值,请耐心等待");
		this.payRequester.chargeWithCard(this.payCallback, String.format(
				"%d.00", price), number, pass, type, this.startTime);
	}

	/**
	 * Uses the "Y_MOBILE" channel with type 2 and code 131072.
	 */
	protected final void chargeByMobile(int price) {
		this.showWaitingText("正在为您充值,请耐心等待");
		this.payStage = 3;
		this.payRequester.chargeByChannel(this.payCallback, String.format(
				"%d.00", price), "Y_MOBILE", 2, 131072,
				this.startTime);
	}

	protected final void chargeByCard(int price) {
		this.chargeAmount = price;
		this.showWaitingText("正在为您充值,请耐心等待");
		this.payStage = 3;
		this.payRequester.charge(this.payCallback, String.format(
				"%d.00", price), 2097152, this.startTime);
	}

	/**
	 * Uses the "SMS_UPAY" channel with type 3 and code 262144, and sends a start time of 0.
	 */
	protected final void fetchSmsOrder(int price) {
		this.chargeAmount = price;
		this.showWaitingText("正在获取订单号");
		this.payStage = 3;
		this.payRequester.chargeByChannel(this.payCallback, String.format(
				"%d.00", price), "SMS_UPAY", 3, 262144, 0L);
	}

	/**
	 * Uses the "mo9" channel with type 5 and code 1048576.
	 */
	protected final void fetchOrderNumber(int price) {
		this.chargeAmount = price;
		this.showWaitingText("正在获取订单号");
		this.payStage = 3;
		this.payRequester.chargeByChannel(this.payCallback, String.format(
				"%d.00", price), "mo9", 5, 1048576, this.startTime);
	}

	/**
	 * Skipped when there is no order; otherwise reports the current stage with an empty method
	 * string.
	 */
	protected final void reportResult() {
		if (this.order != null) {
			this.notifyResult(this.order, "", this.payStage);
		}
	}

	@Override
	public final void onResult(int status, Config config) {
	}

	/**
	 * Forces the next startPay to ask the server for the balance.
	 */
	public final void invalidateBalance() {
		this.balanceKnown = false;
	}

	/**
	 * Drops the dialog reference. Only a dialog opened through showChargeDialogAt without an order
	 * tells the host, with a null session.
	 */
	public final void onChargeDialogClosed() {
		this.chargeDialog = null;
		if (this.order == null && this.dialogPending && this.resultCallback != null) {
			this.resultCallback.onResult(3, null);
		}
	}

	/**
	 * Replays a result the callback holder kept, if any.
	 */
	public final void rerunCallback() {
		if (this.payCallback != null && this.payCallback.pendingResult != null) {
			this.payCallback.replayPendingResult();
		}
	}

	/**
	 * Writes the result into the session before the host reads it through onResult(3, session).
	 */
	protected final void notifyResult(Order order, String method, int state) {
		if (this.resultCallback != null) {
			this.session.setResult(order, method, state);
			this.resultCallback.onResult(3, this.session);
		}
	}

	private static boolean alwaysTrue() {
		return true;
	}

	protected final Entity getConfig(int id) {
		return this.configs.get(id);
	}

	/**
	 * startOrder resets payStage to 1, so the earlier stage is restored afterwards.
	 */
	private void startOrderPayment(Order order) {
		final int prevStage = this.payStage;
		this.startOrder(order);
		this.payStage = prevStage;
	}

	protected final void requestCallBack(CallBack cb, int msgType, int param) {
		this.payRequester.sendCallBack(cb, msgType, param);
	}

	protected final void forwardCallBack(CallBack cb, int msgType, int msgCount) {
		this.payRequester.postCallBack(cb, msgType, msgCount);
	}

	/**
	 * Fires when a message dialog is dismissed: it shows a querying status and re-queries orders
	 * after 1 s.
	 */
	@Override
	public final void onDismiss(DialogInterface dialog) {
		this.showChargeStatus("正在获取充值结果");
		this.uiHandler.sendEmptyMessageDelayed(MSG_REQUERY_ORDERS, 1000L);
	}

    @Override
    public final boolean handleMessage(final Message msg) {
        // Returning true marks the message as handled, so nothing runs after release.
        if (this.released) {
            return this.released;
        }
        switch (msg.what) {
            default: {
                return false;
            }
            // Restarts the current order while keeping its payStage.
            case MSG_RESUME_ORDER: {
                if (this.order != null) {
                    this.startOrderPayment(this.order);
                }
                return false;
            }
            // Same order query as MSG_QUERY_RESULT but with request code 2097154, using the order
            // number held by payCallback.
            case MSG_REQUERY_ORDERS: {
                this.payRequester.queryOrders(this.payCallback, 2097154, new String[] { this.payCallback.orderNumber });
                return false;
            }
            // Drops the wait dialog reference without dismissing it.
            case MSG_RELEASE_WAIT: {
                if (this.waitDialog != null) {
                    this.waitDialog = null;
                }
                return false;
            }
            // Sent 60 s after a close, so the dialog's shared resources are freed only if it was
            // not shown again in the meantime.
            case MSG_RELEASE_DIALOG: {
                if (this.chargeDialog != null) {
                    RechargeDialog.releaseResources();
                    this.chargeDialog = null;
                }
                return false;
            }
            case MSG_CLOSE_DIALOG: {
                if (this.chargeDialog != null) {
                    this.chargeDialog.setStatusVisible(false);
                }
                // arg1 0 (a success close) dismisses and frees the dialog, schedules the 60 s
                // release, and retries the current order. Any other arg1 only hides the status.
                if (msg.arg1 == 0) {
                    if (this.chargeDialog != null) {
                        if (this.chargeDialog.isShowing()) {
                            this.chargeDialog.dismiss();
                            RechargeDialog.releaseResources();
                            this.chargeDialog = null;
                        }
                        if (this.uiHandler.hasMessages(MSG_RELEASE_DIALOG)) {
                            this.uiHandler.removeMessages(MSG_RELEASE_DIALOG);
                        }
                        this.uiHandler.sendEmptyMessageDelayed(MSG_RELEASE_DIALOG, 60000L);
                    }
                    if (this.order != null) {
                        this.startOrder(this.order);
                    }
                }
                return false;
            }
            // Delayed failure report: closes the wait dialog and passes the method string and code
            // to the host.
            case MSG_SHOW_FAILURE: {
                this.dismissWaitDialog();
                this.notifyResult(this.order, (String)msg.obj, msg.arg1);
                return false;
            }
            // One polling step. scheduleQuery queues the next one.
            case MSG_QUERY_RESULT: {
                this.payRequester.queryOrders(this.payCallback, 2097153, new String[] { this.payCallback.orderNumber });
                return false;
            }
            // The outcome is in arg1: 0 starts polling for the result, -1 reports cancellation, -2
            // reports failure, and other values are ignored.
            case 2097152: {
                final int arg1 = msg.arg1;
                if (arg1 == 0) {
                    this.payStage = 3;
                    this.queryChargeResult();
                } else if (arg1 == -1) {
                    this.payStage = 2;
                    this.showChargeResult("充值失败,您取消了支付.", this.redColor);
                } else if (arg1 == -2) {
                    this.payStage = 2;
                    this.showChargeResult("充值失败,支付失败.", this.redColor);
                }
                return false;
            }
            // The result text is searched for status markers: 9000 starts polling. Otherwise the
            // stage becomes 2, and 6001 or 6002 add the cancel or network-error wording to the
            // failure text.
            case 65536: {
                try {
                    final String s = (String)msg.obj;
                    if (s.indexOf("resultStatus={9000}") >= 0) {
                        this.payStage = 3;
                        this.queryChargeResult();
                        return false;
                    }
                    this.payStage = 2;
                    final boolean canceled = s.indexOf("resultStatus={6001}") >= 0;
                    final boolean networkError = s.indexOf("resultStatus={6002}") >= 0;
                    this.showChargeResult("充值失败" + (canceled ? ",您取消了支付." : "")
                            + (networkError ? ",网络连接错误." : ""), this.redColor);
                    return false;
                }
                catch (Exception ex) {
                    if (this.chargeDialog != null) {
                        this.chargeDialog.setStatusVisible(false);
                    }
                    final String apkPath = this.context.getCacheDir().getAbsolutePath() + "/temp.apk";
                    ApkInstaller.install(this.context, apkPath);
                    return false;
                }
            }
        }
    }

}
