package com.example.game;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import talrinex.android.sdk.ClientInfo;
import talrinex.android.sdk.Config;
import talrinex.android.sdk.GxShareBuilder;
import talrinex.android.sdk.Order;
import talrinex.android.sdk.TalriNex;
import talrinex.android.sdk.TalriNexCallback;

/** The host game: starts the SDK, shows its splash, then logs in; its buttons call the facade. */
public class GameActivity extends Activity implements TalriNexCallback, View.OnClickListener {

	private static final String[] ACTIONS = { "登录", "用户中心", "购买", "分享", "悬浮按钮" };

	TextView status;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		status = new TextView(this);
		root.addView(status);
		for (int i = 0; i < ACTIONS.length; i++) {
			Button b = new Button(this);
			b.setText(ACTIONS[i]);
			b.setId(i + 1);
			b.setOnClickListener(this);
			root.addView(b);
		}
		setContentView(root);
		ClientInfo session = new ClientInfo(this);
		session.gameId = "1001";
		session.appKey = "example-key";
		session.autoRegister = true;
		session.bindPhone = true;
		session.thirdKeys[1] = "qq-app";
		session.thirdKeys[2] = "social-app";
		TalriNex sdk = TalriNex.getInstance();
		sdk.init(this, session, this);
		sdk.showSplash();
	}

	@Override
	public void onResult(int code, Config config) {
		status.setText("result " + code);
		if (code == 4)
			TalriNex.getInstance().login();
	}

	@Override
	public void onClick(View v) {
		TalriNex sdk = TalriNex.getInstance();
		switch (v.getId()) {
		case 1:
			sdk.login();
			break;
		case 2:
			sdk.showUserCenter();
			break;
		case 3:
			sdk.pay(new Order("金币", 2, 60, "s1", "gold", "sn-" + System.currentTimeMillis()));
			break;
		case 4:
			sdk.share(new GxShareBuilder(1 | 2 | 4 | 8, "来玩示例游戏", null).setThird(1, "qq-app", null).setThird(2, "social-app", null)
					.setThird(4, "wx-app", null).setThird(8, "tqq-app", null));
			break;
		default:
			sdk.showFloatButton();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		TalriNex.getInstance().onActivityResult(requestCode, resultCode, data);
	}
}
