/*
 * Runs the user-centre home screen as three panels in one ViewFlipper: account summary, phone
 * entry and code entry. onClick picks the action from the panel and the button id. On panels 1 and
 * 2 it calls the activity's auth helper, whose replies come back through the CallBack methods with
 * what 2 for a sent code and 3 for a bind. A sent code moves to panel 2 and starts the countdown:
 * it sets deadline and sends message 0 to the handler built on CountdownHandler. handleBack lets
 * the activity return to the account panel before leaving the screen.
 */
package talrinex.android.sdk.account;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import talrinex.android.sdk.recharge.RechargeController;
import talrinex.android.sdk.recharge.ResourceUtil;

// user centre home: panel 0 account, 1 phone to bind, 2 code to bind
public class BackHandlingFragment extends Fragment implements CallBack, View.OnClickListener {
	ViewFlipper contentFlipper;
	long deadline;
	TextView countdownText;
	String buttonLabel;
	Handler handler = new Handler(new CountdownHandler(this));
	private AccountManagerActivity activity;
	private RechargeController recharge;
	private String phone;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		activity = (AccountManagerActivity) getActivity();
		contentFlipper = (ViewFlipper) inflater.inflate(ResourceUtil.getResourceId(activity, "gx2_f_home", "layout"),
				container, false);
		int[] ids = { android.R.id.button1, android.R.id.button2, android.R.id.button3 };
		// Every panel is searched for all three button ids, and findViewById gives null where a
		// panel lacks one, so only the buttons that exist get the listener.
		for (int i = 0; i < 3; i++)
			for (int id : ids) {
				View b = contentFlipper.getChildAt(i).findViewById(id);
				if (b != null)
					b.setOnClickListener(this);
			}
		// On panel 2, button2 is the send-code button; its starting label is kept in buttonLabel.
		countdownText = (TextView) contentFlipper.getChildAt(2).findViewById(android.R.id.button2);
		buttonLabel = countdownText.getText().toString();
		// Opens on the phone panel when the activity passed FLAG_BIND_PHONE, else on the account
		// panel.
		showPanel(contentFlipper.getChildAt(
				getArguments().getInt(AccountManagerActivity.KEY_FLAG) == AccountManagerActivity.FLAG_BIND_PHONE ? 1 : 0));
		return contentFlipper;
	}

	void showPanel(View p) {
		contentFlipper.setDisplayedChild(contentFlipper.indexOfChild(p));
		// Only the account panel is refilled each time it is shown, so name, phone and balance
		// follow changes such as a finished bind.
		if (contentFlipper.getDisplayedChild() == 0) {
			Account a = activity.getActiveAccount();
			((TextView) p.findViewById(android.R.id.title)).setText(a.getName());
			((TextView) p.findViewById(android.R.id.text1)).setText(a.phoneIsBind() ? a.getPhone() : "未绑定手机");
			((TextView) p.findViewById(android.R.id.text2)).setText("余额: " + activity.getSdkSession().getCachedBalance());
			// The bind button is hidden once a phone is bound.
			p.findViewById(android.R.id.button2).setVisibility(a.phoneIsBind() ? View.GONE : View.VISIBLE);
		}
	}

	boolean handleBack() {
		if (contentFlipper.getDisplayedChild() == 0)
			return false;
		showPanel(contentFlipper.getChildAt(0));
		return true;
	}

	private String text(int panel) {
		return ((TextView) contentFlipper.getChildAt(panel).findViewById(android.R.id.edit)).getText().toString().trim();
	}

	private void toast(String msg) {
		Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onClick(View v) {
		// The panel comes from the clicked view's parent, so each button must be a direct child of
		// its panel view.
		int panel = contentFlipper.indexOfChild((View) v.getParent()), id = v.getId();
		if (panel == 0) {
			if (id == android.R.id.button1) {
				activity.showResetPassword();
			} else if (id == android.R.id.button2) {
				showPanel(contentFlipper.getChildAt(1));
			} else {
				if (recharge == null)
					recharge = new RechargeController(activity, activity.getSdkSession(), new PanelStartListener(this));
				recharge.showChargeDialogAt(activity, 0L);
			}
			return;
		}
		// The phone is read from panel 1 even for clicks on panel 2, and kept in the field so
		// onSuccess can put it on the account after a bind.
		phone = text(1);
		if (TextUtils.isEmpty(phone)) {
			toast("请输入手机号码");
		} else if (panel == 1 || id == android.R.id.button2) {
			activity.showDialog("正在为您处理，请稍候");
			activity.getAuthHelper().sendPhoneCode(phone, 2, this, 2);
		} else if (TextUtils.isEmpty(text(2))) {
			toast("请输入验证码");
		} else {
			activity.showDialog("正在为您处理，请稍候");
			activity.getAuthHelper().bindPhone(phone, text(2), this, 3);
		}
	}

	@Override
	public void onFailure(int what) {
		activity.dismissDialog();
		toast("真要命,怎么突然就没有了网络");
	}

	@Override
	public void onParsed(int what, Result result) {
		// This may be called off the main thread, so the activity's post variant closes the
		// dialog.
		activity.postDismissDialog();
	}

	@Override
	public void onSuccess(int what, Result result) {
		activity.dismissDialog();
		if (!result.isSuccess()) {
			toast(result.getMsg());
		} else if (what == 2) {
			showPanel(contentFlipper.getChildAt(2));
			// For example, a code sent at time t leaves the button disabled until t + 60000 ms.
			deadline = System.currentTimeMillis() + 60000;
			countdownText.setEnabled(false);
			handler.sendEmptyMessage(0);
		} else {
			activity.getActiveAccount().phone = phone;
			toast("绑定成功");
			showPanel(contentFlipper.getChildAt(0));
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The recharge controller exists only after the first recharge click, so it is released
		// only then.
		if (recharge != null)
			recharge.release();
	}
}
