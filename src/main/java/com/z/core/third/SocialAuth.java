package com.z.core.third;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

import stub.social.SocialSdk;

/** Sign-in through the weibo-like social SDK (uid). */
public final class SocialAuth implements ShareLauncher {

	private final String appKey;
	private final int thirdId;
	private ShareCallback callback;
	private JSONObject json;

	public SocialAuth(String appKey, int thirdId) {
		this.appKey = appKey;
		this.thirdId = thirdId;
	}

	public void authorize(Activity activity, ShareCallback cb) {
		callback = cb;
		json = SocialSdk.signIn(activity, appKey);
		cb.onAccountReady(OpenIdAuth.account(thirdId, json.optString("uid"), json));
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == ACTIVITY_REQUEST && resultCode == Activity.RESULT_CANCELED)
			callback.onError("登录已取消");
	}

	public void loadAccount(ThirdPartyAccount account, Context context) throws JSONException {
		account.nickname = json.getString("name");
	}
}
