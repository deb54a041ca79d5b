/*
 * Robolectric tests of login and accounts through TalriNex and the login dialog. Each test inits a
 * session whose callback appends every reported status to results: 2 after a login, 4 after the
 * splash, -2 when the dialog closes without one. Views are found by name on the latest dialog.
 * Server calls answer on worker threads, so tests use TestSupport.waitFor, which idles the main
 * looper until a condition holds. tearDown points talrinex.base_url back at PlatformServer after
 * tests that aim it at an unreachable port.
 */
package talrinex.android.sdk.account;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.example.game.GameActivity;
import com.z.core.Base64Util;
import com.z.core.StringUtil;
import com.z.core.third.ShareLauncher;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import talrinex.android.sdk.ClientInfo;
import talrinex.android.sdk.TalriNex;
import talrinex.android.sdk.TalriNexCallback;
import talrinex.stub.PlatformServer;

/** Login and accounts through the facade and the login dialog's views, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

	private GameActivity game;
	private ClientInfo s;
	private final List<Integer> results = new ArrayList<Integer>();
	/**
	 * Statuses are only appended, so tests call results.clear() before a step whose own reports
	 * they compare.
	 */
	private final TalriNexCallback cb = (status, config) -> results.add(status);

	@Before
	public void setUp() {
		game = TestSupport.game();
		PlatformServer.reset();
		s = session(false);
	}

	@After
	public void tearDown() {
		TestSupport.server();
	}

	private ClientInfo session(boolean autoRegister) {
		ClientInfo c = new ClientInfo(game);
		c.autoRegister = autoRegister;
		// Keys for third-party sign-in slots 1 and 2, which the gx_third_1 and gx_third_2 buttons
		// use.
		c.thirdKeys[1] = "qq";
		c.thirdKeys[2] = "wb";
		TalriNex.getInstance().init(game, c, cb);
		return c;
	}

	private View v(String name) {
		return ShadowDialog.getLatestDialog().findViewById(Base64Util.getViewId(game, name));
	}

	private String text(String name) {
		return ((TextView) v(name)).getText().toString();
	}

	private void click(String name) {
		v(name).performClick();
		// Idles so that work the click posts to the main looper has run before the test reads the
		// views.
		shadowOf(getMainLooper()).idle();
	}

	private void form(String account, String password, String code) {
		((EditText) v("gx_account")).setText(account);
		((EditText) v("gx_password")).setText(password);
		((EditText) v("gx_code")).setText(code);
	}

	private int panel() {
		// Flipper pages as the tests use them: 0 is the input form, 2 the result page with
		// gx_result_text.
		return ((ViewFlipper) v("gx_login_flipper")).getDisplayedChild();
	}

	private void await(int result) {
		// Passes once the status appears anywhere in results, not only as the latest entry.
		TestSupport.waitFor(() -> results.contains(result), 10000);
	}

	private static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	private void login() {
		TalriNex.getInstance().login();
	}

	private void typedLogin(String name, String pw) {
		// Registered through a separate ClientInfo, so the session s still has no active account
		// and the form must be used.
		TestSupport.login(new ClientInfo(game), name, pw);
		login();
		form(name, pw, "");
		click("gx_login");
		await(2);
	}

	@Test
	public void splashFadesInThenReports4() {
		TalriNex.getInstance().showSplash();
		Dialog splash = ShadowDialog.getLatestDialog();
		assertTrue(splash.isShowing());
		// 3200 ms covers the splash's fade and display, after which status 4 is reported exactly
		// once.
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(3200));
		assertFalse(splash.isShowing());
		assertEquals(Arrays.asList(4), results);
		Dialog last = ShadowDialog.getLatestDialog();
		// Once the activity is finishing, showSplash opens no new dialog.
		game.finish();
		TalriNex.getInstance().showSplash();
		assertSame(last, ShadowDialog.getLatestDialog());
	}

	@Test
	public void quickRegisterIsSavedAndLogsInAutomatically() {
		s = session(true);
		// Key 2 holds the saved account and key 1 the raw token, as TestSupport.login stores them;
		// nothing is saved yet.
		assertNull(s.get(2));
		login();
		assertEquals("正在全力为您生成账号中...", text("gx_progress_text"));
		await(2);
		Account a = s.getActive();
		assertEquals("gx1", a.getName());
		// its password is its own, not one that every generated account shares
		assertFalse(UserCentreTest.call(c -> new AccountApi(s).loginAccount("gx1", StringUtil.encode("123456".getBytes()), c, 2, "10")).isSuccess());
		// A new session loads the account that auto-registration saved.
		ClientInfo next = session(false);
		assertEquals(a.getUserId(), ((Account) next.get(2)).getUserId());
		results.clear();
		long start = System.currentTimeMillis();
		login();
		assertEquals("正在为您登录gx1,请稍候", text("gx_progress_text"));
		assertEquals(View.VISIBLE, v("gx_switch").getVisibility());
		await(2);
		// A saved-account login waits at least 3000 ms before finishing, which leaves time for the
		// gx_switch button.
		assertTrue(System.currentTimeMillis() - start >= 3000);
		assertEquals(a.getUserId(), next.getActive().getUserId());
		// The session keeps the raw token under key 1; the account's token is its
		// StringUtil.encode form.
		assertEquals(next.getActive().getToken(), StringUtil.encode(((String) next.get(1)).getBytes()));
		// server unreachable
		results.clear();
		// Port 1 on localhost refuses connections; tearDown puts the URL back.
		System.setProperty("talrinex.base_url", "http://127.0.0.1:1");
		login();
		TestSupport.waitFor(() -> panel() == 2, 10000);
		assertEquals("登录失败,没网络是万万不行的", text("gx_result_text"));
		assertEquals(Boolean.FALSE, next.get(515));
		// A failed network login reports no status through the callback.
		assertTrue(results.isEmpty());
	}

	@Test
	public void typedLoginChecksInputAndPassword() {
		TestSupport.login(new ClientInfo(game), "alice", "secret1");
		login();
		assertEquals(0, panel());
		click("gx_login");
		assertEquals("请输入账号", toast());
		form("alice", "", "");
		click("gx_login");
		assertEquals("请输入密码", toast());
		form("alice", "wrong11", "");
		click("gx_login");
		TestSupport.waitFor(() -> panel() == 2, 10000);
		assertEquals("账号或密码错误", text("gx_result_text"));
		// The password field is cleared after a wrong password, while the account name stays.
		assertEquals("", text("gx_password"));
		click("gx_result_ok");
		assertEquals(0, panel());
		form("alice", "secret1", "");
		click("gx_login");
		assertEquals("正在为您登录alice,请稍候", text("gx_progress_text"));
		await(2);
		assertEquals("alice", s.getActive().getName());
		// A successful login is also saved for AccountLoader to load.
		assertEquals(s.getActive().getUserId(), new AccountLoader().load(game, true).getUserId());
	}

	@Test
	public void registerByPhoneCodeAndByName() {
		String phone = "13800138000";
		login();
		// "123" fails the 6-character minimum before any request is sent.
		form("bob", "123", "");
		click("gx_register");
		assertEquals("密码长度至少6位", toast());
		form(phone, "secret1", "111111");
		click("gx_register");
		TestSupport.waitFor(() -> panel() == 2, 10000);
		assertEquals("验证码错误", text("gx_result_text"));
		click("gx_result_ok");
		click("gx_get_code");
		// gx_get_code asks the server to send a code, which PlatformServer.codeFor then reads
		// back.
		TestSupport.waitFor(() -> PlatformServer.codeFor(phone) != null, 10000);
		form(phone, "secret1", PlatformServer.codeFor(phone));
		click("gx_register");
		await(2);
		assertEquals(phone, s.getActive().getPhone());
		results.clear();
		// A LoginController started directly opens the dialog again with the last account filled
		// in.
		new LoginController(cb, s).start(game);
		assertEquals(phone, text("gx_account"));
		// A plain name, not a phone number, registers without a code.
		form("bob", "secret1", "");
		click("gx_register");
		await(2);
		assertEquals("bob", s.getActive().getName());
		assertEquals("bob", text("gx_account_info"));
	}

	@Test
	public void thirdPartySignInIsKeptAndCancelToasts() {
		login();
		click("gx_third_1");
		await(2);
		assertEquals("openid-qq", s.getActive().getThird().openId);
		// A cancelled result for ShareLauncher.ACTIVITY_REQUEST is reported as a toast.
		TalriNex.getInstance().onActivityResult(ShareLauncher.ACTIVITY_REQUEST, Activity.RESULT_CANCELED, null);
		assertEquals("登录已取消", toast());
		results.clear();
		// The new session signs in again with the saved third-party account under its server name.
		ClientInfo next = session(false);
		login();
		assertEquals("正在为您登录user-qq,请稍候", text("gx_progress_text"));
		await(2);
		assertEquals(s.getActive().getUserId(), next.getActive().getUserId());
		results.clear();
		new LoginController(cb, next).start(game);
		click("gx_third_2");
		await(2);
		assertEquals("uid-wb", next.getActive().getThird().openId);
	}

	@Test
	public void bindReminderStopsAfterNoRemind() {
		// With bindPhone set, an account that has no phone gets the bind reminder after login.
		s.bindPhone = true;
		typedLogin("carol", "secret1");
		assertEquals(View.VISIBLE, v("gx_no_remind").getVisibility());
		click("gx_no_remind");
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		results.clear();
		login();
		await(2);
		assertEquals(View.GONE, v("gx_no_remind").getVisibility());
		// After gx_no_remind, the next login neither shows the reminder nor reports anything but
		// one 2.
		assertEquals(Arrays.asList(2), results);
	}

	@Test
	public void switchAccountAndCloseReportOnlyWithoutLogin() {
		s.autoRegister = true;
		login();
		await(2);
		// The first login generated an account; the second starts a saved-account login that
		// gx_switch interrupts.
		click("gx_result_ok");
		login();
		click("gx_switch");
		assertEquals(0, panel());
		// Waiting past the 3000 ms login delay shows the switch cancelled it: the form stays up
		// and no second 2 arrives.
		long end = System.currentTimeMillis() + 3500;
		TestSupport.waitFor(() -> System.currentTimeMillis() > end, 5000);
		assertEquals(0, panel());
		assertEquals(Arrays.asList(2), results);
		login();
		Dialog d = ShadowDialog.getLatestDialog();
		// Back closes the dialog and reports -2; waiting again proves no late login status
		// follows.
		d.onBackPressed();
		shadowOf(getMainLooper()).idle();
		assertEquals(Arrays.asList(2, -2), results);
		long end2 = System.currentTimeMillis() + 3500;
		TestSupport.waitFor(() -> System.currentTimeMillis() > end2, 5000);
		assertEquals(Arrays.asList(2, -2), results);
		assertFalse(d.isShowing());
	}

	@Test
	public void changePasswordThenLoginWithNewOne() throws Exception {
		typedLogin("dave", "secret1");
		click("gx_result_ok");
		TalriNex.getInstance().showUserCenter();
		Intent intent = shadowOf(game).getNextStartedActivity();
		AccountManagerActivity ama = Robolectric.buildActivity(AccountManagerActivity.class, intent).setup().get();
		ama.showResetPassword();
		shadowOf(getMainLooper()).idle();
		View f = ama.getSupportFragmentManager().findFragmentByTag(AccountManagerActivity.TAG_RESET_PWD).getView();
		EditText old = (EditText) f.findViewById(Base64Util.getViewId(game, "gx_password"));
		EditText neu = (EditText) f.findViewById(Base64Util.getViewId(game, "gx_password_confirm"));
		View ok = f.findViewById(android.R.id.button1);
		String[][] tries = { { "secret1", "short", "密码长度至少6位" }, { "wrong11", "secret2", "原密码错误" },
				{ "secret1", "secret2", "修改密码成功,请重新登录" } };
		for (String[] t : tries) {
			// Keeps successive taps more than 500 ms apart, the spacing both password-change tests
			// use.
			Thread.sleep(600);
			old.setText(t[0]);
			neu.setText(t[1]);
			ok.performClick();
			TestSupport.waitFor(() -> t[2].equals(toast()), 10000);
		}
		assertTrue(ama.isFinishing());
		// A successful change logs the session out; the login dialog reopens with the name and a
		// masked password that logs in with the new password.
		assertNull(s.getActive());
		assertEquals("dave", text("gx_account"));
		assertEquals("*********", text("gx_password"));
		results.clear();
		click("gx_login");
		await(2);
		assertEquals("dave", s.getActive().getName());
	}

	private static void touch(View root, int action, float x, float y) {
		root.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
	}

	@Test
	public void floatButtonSnapsToEdgeAndOpensUserCentre() {
		TalriNex.getInstance().showUserCenter(); // nobody logged in: the login instead
		assertNull(shadowOf(game).getNextStartedActivity());
		assertTrue(ShadowDialog.getLatestDialog().isShowing() && v("gx_login_flipper") != null);
		// The name comes from nanoTime, so each run registers a new user.
		TestSupport.login(s, "fb" + System.nanoTime() % 1000000, "123456");
		TalriNex.getInstance().showFloatButton();
		// Touches go to the root view of the popup window that holds the float button.
		View root = shadowOf(game.getApplication()).getLatestPopupWindow().getContentView().getRootView();
		touch(root, MotionEvent.ACTION_DOWN, 200, 300);
		touch(root, MotionEvent.ACTION_MOVE, 300, 320);
		touch(root, MotionEvent.ACTION_UP, 300, 320);
		touch(root, MotionEvent.ACTION_DOWN, 300, 320);
		touch(root, MotionEvent.ACTION_UP, 300, 320);
		// A down and up at one point right after the drag starts no activity yet.
		assertNull(shadowOf(game).getNextStartedActivity());
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
		int width = game.getResources().getDisplayMetrics().widthPixels;
		// Dropped at x = 300, the button has slid to the right edge within three seconds.
		assertTrue(((WindowManager.LayoutParams) root.getLayoutParams()).x >= width);
		touch(root, MotionEvent.ACTION_DOWN, 300, 320);
		touch(root, MotionEvent.ACTION_MOVE, 0, 320);
		touch(root, MotionEvent.ACTION_UP, 0, 320); // let go on the left edge: the snap ends at once
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
		// After the move to the left edge, a plain tap opens AccountManagerActivity.
		touch(root, MotionEvent.ACTION_DOWN, width, 320);
		touch(root, MotionEvent.ACTION_UP, width, 320);
		assertEquals(AccountManagerActivity.class.getName(),
				shadowOf(game).getNextStartedActivity().getComponent().getClassName());
	}
}
