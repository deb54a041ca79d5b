// Stand-in for the WeChat open SDK's API (com.tencent.mm.sdk.openapi.IWXAPI): answers at once, shareErrCode set by tests.
package com.tencent.mm.sdk.openapi;

import android.content.Intent;
import android.graphics.Bitmap;

import com.tencent.mm.sdk.modelbase.BaseResp;

public class IWXAPI {
	public static int shareErrCode;
	public static String shareErrStr;
	public static String lastText;
	public static String lastImagePath;

	// An intent from WeChat carries its answer as errCode/errStr.
	public boolean handleIntent(Intent i, IWXAPIEventHandler h) {
		if (!i.hasExtra("errCode"))
			return false;
		h.onResp(new BaseResp(i.getIntExtra("errCode", 0), i.getStringExtra("errStr")));
		return true;
	}

	public void share(String text, String imagePath, Bitmap image, IWXAPIEventHandler h) {
		lastText = text;
		lastImagePath = imagePath;
		h.onResp(new BaseResp(shareErrCode, shareErrStr));
	}
}
