// Stand-in for the UPay SMS billing SDK's result listener (com.upay.pay.upay_sms).
package com.upay.pay.upay_sms;

public interface UpaySmsListener {
	void onPayResult(boolean success, String message);
}
