/*
 * A click on the preview image opens a yes/no dialog asking whether to delete the image; the
 * answer goes to a DeleteConfirmListener bound to the same activity.
 */
package com.z.core.third;

import android.view.View;

import talrinex.android.sdk.account.ByteCipher;

final class DeleteImageClickListener
  implements View.OnClickListener
{
  final GxShareActivity activity;
  
  DeleteImageClickListener(GxShareActivity activity)
  {
    this.activity = activity;
  }
  
  public final void onClick(View v)
  {
    ByteCipher.showConfirmDialog(activity, "你确定删除图片?", "否", "是", new DeleteConfirmListener(activity));
  }
}
