package com.z.core.third;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import org.json.JSONException;
import org.json.JSONObject;

/** Sign-in through the QQ SDK (open id). */
public final class OpenIdAuth implements ShareLauncher, IUiListener {

	private final String appId;
	private final int thirdId;
	private ShareCallback callback;
	private JSONObject json;

	public OpenIdAuth(String appId, int thirdId) {
		this.appId = appId;
		this.thirdId = thirdId;
	}

	static ThirdPartyAccount account(int thirdId, String openId, JSONObject json) {
		ThirdPartyAccount t = new ThirdPartyAccount();
		t.thirdId = thirdId;
		t.openId = openId;
		t.accessToken = json.optString("access_token");
		t.expireTime = System.currentTimeMillis() + json.optLong("expires_in") * 1000;
		return t;
	}

	public void authorize(Activity activity, ShareCallback cb) {
		callback = cb;
		Tencent.createInstance(appId, activity).login(activity, this);
	}

	public void onComplete(Object response) {
		json = (JSONObject) response;
		callback.onAccountReady(account(thirdId, json.optString("openid"), json));
	}

	public void onError(UiError e) {
		callback.onError(e.errorMessage);
	}

	public void onCancel() {
		callback.onError("登录已取消");
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == ACTIVITY_REQUEST && resultCode == Activity.RESULT_CANCELED)
			onCancel();
	}

	public void loadAccount(ThirdPartyAccount account, Context context) throws JSONException {
		account.nickname = json.getString("nickname");
	}
}
