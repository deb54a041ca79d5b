/*
 * Shares to QQ friends through the Tencent SDK. init creates the Tencent instance, and share
 * builds a Bundle from the title, an optional local image and the app label and passes it to
 * shareToQQ. The SDK later calls onComplete, onCancel or onError, and each forwards to the
 * listener that share stored, together with the stored shareType.
 */
package com.z.core.third;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

public class QqShareChannel
  extends BaseShareChannel
  implements IUiListener
{
  private static final String LOG_TAG = "GXQQSHARE";
  private Activity activity;
  private String appId;
  private ShareResultCallback listener;
  private int shareType;
  private Tencent tencent;
  
  public final void init(String appId, String secret, int direct, Activity activity)
  {
    // A null or empty appId is replaced with a placeholder so that createInstance still gets an
    // id.
    this.appId = (TextUtils.isEmpty(appId) ? "YOUR_QQ_APP_ID" : appId);
    this.activity = activity;
    tencent = Tencent.createInstance(this.appId, activity);
  }
  
  /**
   * Always returns false. The real result arrives later through the IUiListener callbacks, which
   * is why listener and shareType are kept in fields.
   */
  public final boolean share(ShareResultCallback listener, int shareType)
  {
    this.shareType = shareType;
    this.listener = listener;
    Bundle params = new Bundle();
    params.putInt("req_type", 1);
    params.putString("title", getTitle());
    // The image entry is added only when the path is non-empty, so a text-only share sends no
    // image key.
    if (!TextUtils.isEmpty(getImagePath())) {
      params.putString("imageLocalUrl", getImagePath());
    }
    params.putString("targetUrl", "http://www.share-target.example/");
    params.putInt("cflag", 0);
    PackageManager pm = activity.getPackageManager();
    String appName;
    try
    {
      // The app name comes from the application's label resource; if the package lookup fails, a
      // fixed fallback name is sent.
      ApplicationInfo ai = pm.getApplicationInfo(activity.getPackageName(), 0);
      appName = activity.getResources().getString(ai.labelRes);
    }
    catch (PackageManager.NameNotFoundException e)
    {
      e.printStackTrace();
      appName = null;
    }
    params.putString("appName", appName != null ? appName : "示例应用");
    tencent.shareToQQ(activity, params, this);
    return false;
  }
  
  public final void handleIntent(Intent intent) {}
  
  public final String getName()
  {
    return "QQ好友";
  }
  
  public void onCancel()
  {
    if (ShareDebug.ENABLED) {
      Log.d("TAG", "onCancel");
    }
    if (listener != null) {
      this.listener.onShareComplete(this.shareType, false, "用户取消分享");
    }
  }
  
  public void onComplete(Object o)
  {
    if (ShareDebug.ENABLED) {
      Log.d("TAG", "onComplete");
    }
    if (listener != null) {
      this.listener.onShareComplete(this.shareType, true, "分享成功");
    }
  }
  
  public void onError(UiError e)
  {
    if (ShareDebug.ENABLED) {
      Log.d("TAG", "onError");
    }
    if (listener != null) {
      // The SDK's error message is passed through unchanged as the result message.
      this.listener.onShareComplete(this.shareType, false, e.errorMessage);
    }
  }
}
