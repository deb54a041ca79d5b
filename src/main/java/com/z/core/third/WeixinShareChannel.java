package com.z.core.third;

import android.app.Activity;
import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

public class WeixinShareChannel extends BaseShareChannel implements IWXAPIEventHandler {
	private IWXAPI api;
	private ShareResultCallback listener;
	private int shareType;

	public final void init(String key, String secret, int direct, Activity activity) {
		api = WXAPIFactory.createWXAPI(activity, key);
	}

	public final boolean share(ShareResultCallback listener, int shareType) {
		this.listener = listener;
		this.shareType = shareType;
		api.share(getTitle(), getImagePath(), getImage(), this);
		return false;
	}

	// A later answer from the outside app arrives through GxShareActivity.onNewIntent.
	public final void handleIntent(Intent intent) {
		api.handleIntent(intent, this);
	}

	public final String getName() {
		return "好友会话";
	}

	public void onReq(BaseReq req) {
	}

	public void onResp(BaseResp r) {
		if (listener != null)
			listener.onShareComplete(shareType, r.errCode == 0, r.errCode == 0 ? "分享成功" : r.errStr);
	}
}
