// Stand-in for the WeChat open SDK's request type (com.tencent.mm.sdk.modelbase.BaseReq).
package com.tencent.mm.sdk.modelbase;

public class BaseReq {
}
