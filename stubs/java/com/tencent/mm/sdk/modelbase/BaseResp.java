// Stand-in for the WeChat open SDK's answer (com.tencent.mm.sdk.modelbase.BaseResp); errCode 0 = success.
package com.tencent.mm.sdk.modelbase;

public class BaseResp {
	public int errCode;
	public String errStr;

	public BaseResp(int errCode, String errStr) {
		this.errCode = errCode;
		this.errStr = errStr;
	}
}
