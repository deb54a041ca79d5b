/*
 * Forwards the click to GxShareActivity.share, which debounces it; it is attached to the send
 * button.
 */
package com.z.core.third;

import android.view.View;

final class ShareClickListener
  implements View.OnClickListener
{
  final GxShareActivity activity;
  
  ShareClickListener(GxShareActivity activity)
  {
    this.activity = activity;
  }
  
  public final void onClick(View v)
  {
    activity.share();
  }
}
