package com.z.core.third;

import android.app.Activity;
import android.content.Intent;

import stub.social.SocialSdk;

public class SinaShareChannel extends BaseShareChannel implements SocialSdk.Listener {
	private Activity activity;
	private String key;
	private ShareResultCallback listener;
	private int shareType;
	int socialType = 2;

	public final void init(String key, String secret, int direct, Activity activity) {
		this.key = key;
		this.activity = activity;
	}

	public final boolean share(ShareResultCallback listener, int shareType) {
		this.listener = listener;
		this.shareType = shareType;
		SocialSdk.share(activity, socialType, key, getTitle(), getImagePath(), getImage(), this);
		return false;
	}

	public final void handleIntent(Intent intent) {
	}

	public String getName() {
		return "社区动态";
	}

	public void onResult(boolean ok, String msg) {
		if (listener != null)
			listener.onShareComplete(shareType, ok, ok ? "分享成功" : msg);
	}
}
