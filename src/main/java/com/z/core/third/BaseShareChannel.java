/*
 * Holds the title, image path and bitmap that a share channel needs before sharing. It fixes the
 * text limit at 140, reports no accounts, and reports no direct sharing unless a subclass
 * overrides isDirectShare.
 */
package com.z.core.third;

import android.graphics.Bitmap;
import android.text.TextUtils;

public abstract class BaseShareChannel
  implements ShareChannel
{
  private Bitmap image;
  private String imagePath;
  private String title;
  
  public final int getMaxLength()
  {
    return 140;
  }
  
  public boolean isDirectShare()
  {
    return false;
  }
  
  public final ThirdPartyAccount[] getAccounts()
  {
    return null;
  }
  
  /**
   * Recycles the bitmap only if it is not already recycled, then drops the bitmap and the path;
   * the title survives reset.
   */
  public final void reset()
  {
    if (image != null)
    {
      if (!image.isRecycled()) {
        image.recycle();
      }
      image = null;
    }
    imagePath = null;
  }
  
  public final void setImage(Bitmap bitmap)
  {
    image = bitmap;
  }
  
  public final void setTitle(String title)
  {
    this.title = title;
  }
  
  public final void setImagePath(String imagePath)
  {
    this.imagePath = imagePath;
  }
  
  protected final boolean hasTitle()
  {
    return !TextUtils.isEmpty(title);
  }
  
  /**
   * True only when a non-empty path and a bitmap are both set; either one alone is not enough.
   */
  protected final boolean hasImagePathAndImage()
  {
    return (!TextUtils.isEmpty(imagePath)) && (image != null);
  }
  
  public final String getTitle()
  {
    return title;
  }
  
  public final String getImagePath()
  {
    return imagePath;
  }
  
  public final Bitmap getImage()
  {
    return image;
  }
}
