/*
 * The contract for one share target. init binds the key, secret, direct type and activity; the
 * setters load the title and image; share sends them and reports the result through the listener.
 * reset clears the content, and handleIntent receives intents delivered back to the hosting
 * activity.
 */
package com.z.core.third;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;

public abstract interface ShareChannel
{
  public abstract int getMaxLength();
  
  public abstract void init(String key, String secret, int direct, Activity activity);
  
  public abstract void setTitle(String title);
  
  public abstract void setImagePath(String imagePath);
  
  public abstract void setImage(Bitmap image);
  
  public abstract void reset();
  
  public abstract boolean share(ShareResultCallback listener, int shareType);
  
  public abstract boolean isDirectShare();
  
  public abstract String getName();
  
  public abstract ThirdPartyAccount[] getAccounts();
  
  public abstract void handleIntent(Intent intent);
}
