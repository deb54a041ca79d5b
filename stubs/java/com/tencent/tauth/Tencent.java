// Stand-in for the QQ open SDK (com.tencent.tauth.Tencent): share to QQ and QQ sign-in, answering at once.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import java.util.HashMap;
import java.util.UUID;

import org.json.JSONObject;

public class Tencent {
	public static Bundle lastShareParams;
	// 0 shared, 1 cancelled, 2 failed with shareError.
	public static int shareResult;
	public static String shareError;
	private final String appId;

	private Tencent(String appId) {
		this.appId = appId;
	}

	public static Tencent createInstance(String appId, Context context) {
		return new Tencent(appId);
	}

	/**
	 * Answers before returning, as login does, without opening QQ; the real SDK starts QQ and
	 * answers after the activity result.
	 */
	public void shareToQQ(Activity a, Bundle params, IUiListener l) {
		lastShareParams = params;
		if (shareResult == 1)
			l.onCancel();
		else if (shareResult == 2)
			l.onError(new UiError(shareError));
		else
			l.onComplete(null);
	}

	public void login(Activity a, IUiListener l) {
		HashMap<String, Object> m = new HashMap<String, Object>();
		m.put("openid", "openid-" + appId);
		m.put("access_token", UUID.randomUUID().toString());
		m.put("expires_in", 7200);
		m.put("nickname", "user-" + appId);
		l.onComplete(new JSONObject(m));
	}
}
