package com.z.core.third;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;

public abstract interface ShareChannel
{
  public abstract int getMaxLength();
  
  public abstract void init(String paramString1, String paramString2, int paramInt, Activity paramActivity);
  
  public abstract void setTitle(String paramString);
  
  public abstract void setText(String paramString);
  
  public abstract void setImage(Bitmap paramBitmap);
  
  public abstract void reset();
  
  public abstract boolean share(ShareResultCallback paramShareResultCallback, int paramInt);
  
  public abstract boolean isDirectShare();
  
  public abstract String getName();
  
  public abstract ThirdPartyAccount[] getAccounts();
  
  public abstract void handleIntent(Intent paramIntent);
}
