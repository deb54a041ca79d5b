/*
 * Dismisses the ShareDialog it was built with; ShareDialog attaches it to its close button.
 */
package com.z.core.third;

import android.view.View;

final class DismissClickListener
  implements View.OnClickListener
{
	final ShareDialog dialog;

	DismissClickListener(ShareDialog dialog)
	  {
	    this.dialog = dialog;
	  }
	  
	  public final void onClick(View v)
	  {
	    dialog.dismiss();
	  }
	}
