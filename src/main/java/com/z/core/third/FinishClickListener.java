/*
 * Finishes the share activity on click; GxShareActivity attaches it to its back button.
 */
package com.z.core.third;

import android.view.View;

final class FinishClickListener
  implements View.OnClickListener
{
  final GxShareActivity activity;
  
  FinishClickListener(GxShareActivity activity)
  {
    this.activity = activity;
  }
  
  public final void onClick(View v)
  {
    activity.finish();
  }
}
