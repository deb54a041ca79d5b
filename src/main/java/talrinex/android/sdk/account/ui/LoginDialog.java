/*
 * Each button's index in BUTTONS becomes its tag. onClick checks the inputs and turns the tag into
 * a listener command with an action and a sub-code. showStep moves the dialog using values read
 * from the session: key 2 for the saved account, 514 for status text and 515 for login success.
 * Steps 6 and 11 only set flags, and the next step 5 uses and clears them. Dismissing before a
 * login marks the session cancelled, and showStep then ignores every step.
 */
package talrinex.android.sdk.account.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.z.core.Base64Util;
import com.z.core.third.ThirdPartyAccount;

import talrinex.android.sdk.ActionListener;
import talrinex.android.sdk.ClientInfo;
import talrinex.android.sdk.account.Account;
import talrinex.android.sdk.account.DialogController;
import talrinex.android.sdk.recharge.ResourceUtil;

/** The login dialog: form (0), progress (1) and result (2) panels; the listener does the work. */
public final class LoginDialog extends Dialog implements DialogController, View.OnClickListener, DialogInterface.OnDismissListener {

	/**
	 * Order matters: the index is the tag onClick switches on; for example gx_switch is 6 and
	 * gx_result_ok falls to default.
	 */
	private static final String[] BUTTONS = { "gx_login", "gx_register", "gx_get_code", "gx_quick_register", "gx_third_1",
			"gx_third_2", "gx_switch", "gx_no_remind", "gx_result_ok" };

	private final ClientInfo session;
	private final ActionListener listener;
	private final ViewFlipper flipper;
	private final EditText account, password, code;
	private final TextView progressText, resultText, info;
	/**
	 * loggedIn is only ever set to true; bindPrompt and accountInfo last until the next result
	 * panel.
	 */
	private boolean loggedIn, bindPrompt, accountInfo;

	public LoginDialog(Context context, ClientInfo session, ActionListener listener) {
		super(context);
		this.session = session;
		this.listener = listener;
		setContentView(ResourceUtil.getResourceId(context, "gx2_d_login", "layout"));
		flipper = (ViewFlipper) view("gx_login_flipper");
		account = (EditText) view("gx_account");
		password = (EditText) view("gx_password");
		code = (EditText) view("gx_code");
		progressText = (TextView) view("gx_progress_text");
		resultText = (TextView) view("gx_result_text");
		info = (TextView) view("gx_account_info");
		for (int i = 0; i < BUTTONS.length; i++) {
			view(BUTTONS[i]).setTag(i);
			view(BUTTONS[i]).setOnClickListener(this);
		}
		setOnDismissListener(this);
		// Clears a cancel left by an earlier dismissed dialog; otherwise showStep would ignore
		// every step.
		session.setCancelled(false);
	}

	private View view(String name) {
		return findViewById(Base64Util.getViewId(getContext(), name));
	}

	public void showStep(int step) {
		if (session.isCancelled())
			return; // closed: late results are dropped
		switch (step) {
		case 1:
		case 9:
			if (session.get(2) instanceof Account) {
				Account a = (Account) session.get(2);
				ThirdPartyAccount t = a.getThird();
				account.setText(t == null ? a.getName() : t.getDisplayName());
				// The password field gets a fixed mask, a different one for third-party accounts.
				password.setText(t == null ? "*********" : "######");
			}
			flipper.setDisplayedChild(0);
			break;
		case 2:
		case 3:
			progressText.setText((CharSequence) session.get(514));
			// The switch button appears only for step 3.
			view("gx_switch").setVisibility(step == 3 ? View.VISIBLE : View.GONE);
			flipper.setDisplayedChild(1);
			break;
		case 5:
			resultText.setText((CharSequence) session.get(514));
			if (session.getBoolean(515))
				loggedIn = true;
			// The account name is shown only after a login and only when step 11 asked for it.
			info.setText(loggedIn && accountInfo ? session.getActive().getName() : "");
			view("gx_no_remind").setVisibility(loggedIn && bindPrompt ? View.VISIBLE : View.GONE);
			accountInfo = bindPrompt = false;
			flipper.setDisplayedChild(2);
			break;
		case 6:
			bindPrompt = true;
			break;
		case 11:
			accountInfo = true;
			break;
		case 10:
			password.setText("");
			break;
		case 7:
			// Returns before the show below, so the dismiss is not undone.
			dismiss();
			return;
		}
		// Flag-only steps such as 6, 10 and 11 also bring up a hidden dialog.
		if (!isShowing())
			show();
	}

	public void onClick(View v) {
		String a = account.getText().toString().trim();
		String p = password.getText().toString();
		String c = code.getText().toString().trim();
		int i = (Integer) v.getTag();
		// Tags 0 to 2 need the account field, which tag 2 treats as a phone number.
		if (i < 3 && a.length() == 0) {
			listener.showToast(i == 2 ? "请输入手机号" : "请输入账号");
			return;
		}
		switch (i) {
		case 0:
			if (p.length() == 0)
				listener.showToast("请输入密码");
			else
				listener.onCommand(2, 0, a, p);
			break;
		case 1:
			// Register: with no code it sends sub-code 3 with account and password; with a code it
			// sends sub-code 1, with account and password joined by a space, for example "abc
			// 123456", and the code.
			if (p.length() < 6)
				listener.showToast("密码长度至少6位");
			else if (c.length() == 0)
				listener.onCommand(1, 3, a, p);
			else
				listener.onCommand(1, 1, a + " " + p, c);
			break;
		case 2:
			listener.onCommand(3, 0, a, null);
			break;
		case 3:
			listener.onCommand(1, 2, null, null);
			break;
		case 4:
		case 5:
			// Tags 4 and 5 become sub-codes 1 and 2.
			listener.onCommand(6, i - 3, null, null);
			break;
		case 6:
			listener.onCommand(4, 0, null, null);
			flipper.setDisplayedChild(0);
			break;
		case 7:
			listener.onCommand(5, 0, null, null);
			dismiss();
			break;
		default:
			// The result OK button closes the dialog after a login; otherwise it returns to the
			// form.
			if (loggedIn)
				dismiss();
			else
				flipper.setDisplayedChild(0);
		}
	}

	public void onDismiss(DialogInterface dialog) {
		// A dismiss without a login cancels the session, so later steps for this dialog are
		// dropped.
		if (!loggedIn)
			session.setCancelled(true);
		listener.onDialogClosed(loggedIn);
	}
}
