package com.z.core.third;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import org.json.JSONException;

public abstract interface ShareLauncher
{
  public static final int ACTIVITY_REQUEST = 1024;
  
  public abstract void authorize(Activity paramActivity, ShareCallback paramShareCallback);
  
  public abstract void onActivityResult(int paramInt1, int paramInt2, Intent paramIntent);
  
  public abstract void loadAccount(ThirdPartyAccount paramThirdPartyAccount, Context paramContext)
    throws InterruptedException, JSONException;
}
