/*
 * Runs password reset from one form: phone, code and new password fields found by resource name, a
 * send-code button (button2), a submit button (button1) and a back view. Requests go through the
 * activity's auth helper with what 2 for the code and 3 for the reset. Replies return through the
 * CallBack methods, and a successful reset finishes the activity.
 */
package talrinex.android.sdk.account;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.z.core.Base64Util;

import talrinex.android.sdk.recharge.ResourceUtil;

// reset a forgotten password with a code sent to the bound phone
public class ResetPwd2Fragment extends Fragment implements View.OnClickListener, CallBack {
	private AccountManagerActivity activity;
	private View root;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		activity = (AccountManagerActivity) getActivity();
		root = inflater.inflate(ResourceUtil.getResourceId(activity, "gx2_f_reset_pwd2", "layout"), container, false);
		((TextView) find("gx_title")).setText("找回密码");
		find("gx_back").setOnClickListener(this);
		root.findViewById(android.R.id.button1).setOnClickListener(this);
		root.findViewById(android.R.id.button2).setOnClickListener(this);
		return root;
	}

	private View find(String name) {
		return root.findViewById(ResourceUtil.getResourceId(activity, name, "id"));
	}

	private String text(String name) {
		return ((TextView) find(name)).getText().toString().trim();
	}

	private void toast(String msg) {
		Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		String phone = text("gx_phone"), code = text("gx_code"), pwd = text("gx_password");
		// Back is the only other view given this listener, so any other id means the back view.
		if (id != android.R.id.button1 && id != android.R.id.button2) {
			activity.onBackPressed();
		} else if (TextUtils.isEmpty(phone)) {
			toast("请输入手机号码");
		} else if (id == android.R.id.button2) {
			activity.showDialog("正在为您处理，请稍候");
			activity.getAuthHelper().sendPhoneCode(phone, 3, this, 2);
		} else if (TextUtils.isEmpty(code)) {
			toast("请输入验证码");
		} else if (pwd.length() < 6) {
			toast("密码长度至少6位");
		} else {
			activity.showDialog("正在为您处理，请稍候");
			// The password is sent as Base64 of its bytes in the platform default charset.
			activity.getAuthHelper().resetPassword(phone, code, Base64Util.encode(pwd.getBytes()), this, 3);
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
			toast("验证码已发送");
		} else {
			toast("密码重置成功,请重新登录");
			activity.finish();
		}
	}
}
