package com.z.core;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import talrinex.android.sdk.recharge.ResourceUtil;

// the loading / error panel "gx_loading" of a list screen; a failure panel retries on tap
public class ProgressHelper implements View.OnClickListener {
	private final View panel, progress;
	private final TextView message;
	private final View.OnClickListener retry;
	private CharSequence text;

	public ProgressHelper(Context c, View root, View.OnClickListener retry) {
		panel = root.findViewById(ResourceUtil.getResourceId(c, "gx_loading", "id"));
		progress = panel.findViewById(android.R.id.progress);
		message = (TextView) panel.findViewById(android.R.id.message);
		this.retry = retry;
	}

	public void showLoading(CharSequence text) {
		this.text = text;
		panel.setVisibility(View.VISIBLE);
		progress.setVisibility(View.VISIBLE);
		message.setText(text);
	}

	public void dismiss() {
		panel.setVisibility(View.GONE);
	}

	public void showError(int type) {
		panel.setVisibility(View.VISIBLE);
		progress.setVisibility(View.GONE);
		message.setText(type == 2 ? "暂无数据" : "获取数据失败,点击重试");
		panel.setOnClickListener(type == 3 ? this : null);
	}

	@Override
	public void onClick(View v) {
		panel.setOnClickListener(null);
		showLoading(text);
		retry.onClick(v);
	}

	public void release() {
		panel.setOnClickListener(null);
		panel.setVisibility(View.GONE);
	}
}
