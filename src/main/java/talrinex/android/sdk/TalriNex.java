package talrinex.android.sdk;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.z.core.third.ShareDialog;
import com.z.core.third.ShareLauncher;

import talrinex.android.sdk.account.AccountManagerActivity;
import talrinex.android.sdk.account.FloatButton;
import talrinex.android.sdk.account.LoginController;
import talrinex.android.sdk.account.SplashScreen;
import talrinex.android.sdk.push.GxService;
import talrinex.android.sdk.recharge.RechargeController;

/** The facade the game calls. */
public final class TalriNex {

	private static TalriNex instance;
	Activity activity;
	ClientInfo session;
	TalriNexCallback callback;
	RechargeController mPay;

	public static synchronized TalriNex getInstance() {
		if (instance == null)
			instance = new TalriNex();
		return instance;
	}

	public void init(Activity activity, ClientInfo session, TalriNexCallback callback) {
		this.activity = activity;
		this.session = session;
		this.callback = callback;
		mPay = null;
		session.load(2);
		GxService.startWithConfig(session.gameId, session.appKey, session.testMode, activity);
	}

	public void showSplash() {
		SplashScreen.show(activity, callback);
	}

	public void login() {
		new LoginController(callback, session).startWithUi(activity, true);
	}

	/** After a password change: forget the active account and show the login form again. */
	public static void changeUser() {
		TalriNex t = getInstance();
		t.session.setActive(null);
		t.session.load(2);
		new LoginController(t.callback, t.session).start(t.activity);
	}

	public void showUserCenter() {
		if (session.getActive() == null)
			login();
		else
			AccountManagerActivity.startWithFlag(activity, AccountManagerActivity.FLAG_HOME, session);
	}

	public void showFloatButton() {
		new FloatButton(activity, new View.OnClickListener() {
			public void onClick(View v) {
				showUserCenter();
			}
		}).showAt(activity.getWindow().getDecorView());
	}

	public RechargeController getmPay() {
		if (mPay == null)
			mPay = new RechargeController(activity, session, callback);
		return mPay;
	}

	public void pay(Order order) {
		getmPay().startOrder(order);
	}

	public void share(GxShareBuilder builder) {
		new ShareDialog(activity, builder).show();
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		ShareLauncher launcher = (ShareLauncher) session.get(6);
		if (launcher != null)
			launcher.onActivityResult(requestCode, resultCode, data);
	}
}
