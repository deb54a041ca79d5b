// Stand-in for the UPay SMS billing SDK (com.upay.pay.upay_sms): answers failed unless a test set success.
package com.upay.pay.upay_sms;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;

public class UpaySms {
	public static HashMap<String, String> lastParams;
	private static boolean nextSuccess;

	/** Only a test calls this; the next pay answers success once. */
	public static void setNextSuccess(boolean success) {
		nextSuccess = success;
	}

	public void pay(Activity activity, HashMap<String, String> params, final UpaySmsListener l) {
		lastParams = params;
		final boolean ok = nextSuccess;
		nextSuccess = false;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				l.onPayResult(ok, ok ? "" : "短信支付失败");
			}
		});
	}
}
