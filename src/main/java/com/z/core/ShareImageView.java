package com.z.core;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/** The picture of the share editor (layout gx2_activity_share). */
public class ShareImageView extends ImageView {
	public ShareImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
