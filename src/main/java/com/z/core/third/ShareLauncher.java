/*
 * The contract for authorizing with a third party. authorize reports through ShareCallback,
 * onActivityResult receives activity results, and loadAccount fills in an account and may be
 * interrupted or fail on bad JSON.
 */
package com.z.core.third;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import org.json.JSONException;

public abstract interface ShareLauncher
{
  public static final int ACTIVITY_REQUEST = 1024;
  
  public abstract void authorize(Activity activity, ShareCallback callback);
  
  public abstract void onActivityResult(int requestCode, int resultCode, Intent data);
  
  public abstract void loadAccount(ThirdPartyAccount account, Context context)
    throws InterruptedException, JSONException;
}
