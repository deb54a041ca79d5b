package com.z.core;

import android.view.View;

// holds the views of one list row of a ViewHolderAdapter
public abstract class ItemViewHolder {
	public abstract void initViews(View view, View.OnClickListener listener);

	public abstract void bindItem(ViewHolderAdapter<?> adapter, int position);
}
