/*
 * Handles the answer to the delete-image dialog. The dialog is always dismissed, and only when
 * which equals android.R.id.button2 is the preview cleared and the channel's image and path reset.
 */
package com.z.core.third;

import android.content.DialogInterface;

import com.z.core.Base64Util;
import com.z.core.ShareImageView;

final class DeleteConfirmListener
  implements DialogInterface.OnClickListener
{
  final GxShareActivity activity;
  
  DeleteConfirmListener(GxShareActivity activity)
  {
    this.activity = activity;
  }
  
  public final void onClick(DialogInterface di, int which)
  {
    di.dismiss();
    if (which == android.R.id.button2) {
      ((ShareImageView)activity.findViewById(Base64Util.getViewId(activity, "gx_share_image"))).setImageDrawable(null);
      activity.channel.reset();
    }
  }
}
