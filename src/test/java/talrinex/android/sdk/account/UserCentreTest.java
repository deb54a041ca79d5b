/*
 * Robolectric tests of AccountManagerActivity's screens. setUp builds the game activity, resets
 * PlatformServer, inits a session with gameId 1001 and the game as callback, and logs in a freshly
 * registered account. open(flag) launches through startWithFlag and builds the activity from the
 * recorded intent, keeping its controller in ctl for recreate and destroy. frag finds the fragment
 * named by currentTag, and call runs one AccountApi request and blocks until onSuccess. Tests
 * force network failure by pointing the base URL at DEAD and bring the server back with
 * TestSupport.server().
 */
package talrinex.android.sdk.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.example.game.GameActivity;
import com.google.gson.Gson;
import com.z.core.Base64Util;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import talrinex.android.sdk.ClientInfo;
import talrinex.android.sdk.TalriNex;
import talrinex.android.sdk.data.model.DownloadStatus;
import talrinex.android.sdk.data.model.DownloadTask;
import talrinex.android.sdk.data.model.GameInfo;
import talrinex.android.sdk.push.PushUtils;
import talrinex.stub.PlatformServer;

/** The user centre through AccountManagerActivity against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class UserCentreTest {
	/**
	 * DEAD is an address that refuses connections; NO_NET is the toast expected then.
	 */
	static final String DEAD = "http://127.0.0.1:1", NO_NET = "真要命,怎么突然就没有了网络";
	GameActivity g;
	ClientInfo s;
	Account acc;
	ActivityController<AccountManagerActivity> ctl;

	@Before
	public void setUp() {
		g = TestSupport.game();
		PlatformServer.reset();
		s = new ClientInfo(g);
		s.gameId = "1001";
		TalriNex.getInstance().init(g, s, g);
		// A name from nanoTime, so repeated registrations don't collide.
		acc = TestSupport.login(s, "uc" + System.nanoTime() % 1000000, "123456");
	}

	AccountManagerActivity open(int flag) {
		AccountManagerActivity.startWithFlag(g, flag, s);
		return start();
	}

	AccountManagerActivity start() {
		// startWithFlag only records the intent, so setup() here runs create, start and resume,
		// and the controller is kept for recreate and destroy.
		ctl = Robolectric.buildActivity(AccountManagerActivity.class, shadowOf(g).getNextStartedActivity()).setup();
		idle();
		return ctl.get();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	int id(String name) {
		return g.getResources().getIdentifier(name, "id", g.getPackageName());
	}

	static Fragment frag(AccountManagerActivity a) {
		// currentTag names the fragment on top, so this follows each tab or screen change.
		return a.getSupportFragmentManager().findFragmentByTag(a.currentTag);
	}

	static void click(View root, int id) {
		root.findViewById(id).performClick();
		idle();
	}

	static void type(View root, int id, String text) {
		((TextView) root.findViewById(id)).setText(text);
	}

	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	String loading(View root) {
		// The message child inside gx_loading shows the load state and the retry text.
		return text(root.findViewById(id("gx_loading")), android.R.id.message);
	}

	static void toast(String text) {
		// Polls because the toast appears only after a worker's answer reaches the main looper.
		TestSupport.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()), 5000);
	}

	/**
	 * onFailure records nothing, so a request that fails makes waitFor time out after 5 s.
	 */
	static Result call(Consumer<CallBack> request) {
		Result[] r = new Result[1];
		request.accept(new CallBack() {
			public void onParsed(int what, Result result) {
			}

			public void onFailure(int what) {
			}

			public void onSuccess(int what, Result result) {
				r[0] = result;
			}
		});
		TestSupport.waitFor(() -> r[0] != null, 5000);
		return r[0];
	}

	@Test
	public void opensOnTheFlaggedScreen() {
		// Both arrays are indexed by flag; flag 2 is not exercised, and flag 4 opens reset_pwd2
		// with no tab selected.
		String[] tags = { "home", "socre", null, "recome_game", "reset_pwd2", "home" };
		String[] tabs = { "gx_tab_home", "gx_tab_score", null, "gx_tab_game", null, "gx_tab_home" };
		for (int f : new int[] { 0, 1, 3, 4, 5 }) {
			AccountManagerActivity a = open(f);
			assertEquals(tags[f], a.currentTag);
			assertTrue(frag(a).isVisible());
			if (tabs[f] != null)
				assertTrue(a.findViewById(id(tabs[f])).isSelected());
		}
		AccountManagerActivity a = open(5);
		// Flag 5 opens home on its second flipper page, not its first.
		assertEquals(1, ((BackHandlingFragment) frag(a)).contentFlipper.getDisplayedChild());
		a.findViewById(id("gx_close")).performClick();
		assertTrue(a.isFinishing());

		AccountManagerActivity.startWithGame(g, new Gson().fromJson("{id:'g1',packageName:'com.g1'}", GameInfo.class), s);
		a = start();
		assertTrue(a.getSupportFragmentManager().findFragmentByTag("game_detial").isVisible());
		// The game detail opened this way has nothing beneath it, so back finishes the activity.
		a.onBackPressed();
		assertTrue(a.isFinishing());
	}

	@Test
	public void tabsBackAndRecreation() {
		// The balance line on home shows the value stored under key 7.
		s.put(7, 475);
		AccountManagerActivity a = open(0);
		Fragment home = frag(a);
		a.findViewById(id("gx_tab_game")).performClick();
		idle();
		assertEquals("recome_game", a.currentTag);
		click(a.getWindow().getDecorView(), id("gx_tab_score"));
		assertEquals("socre", a.currentTag);
		assertTrue(a.findViewById(id("gx_tab_score")).isSelected());
		assertFalse(a.findViewById(id("gx_tab_game")).isSelected());
		assertTrue(home.isHidden() && frag(a).isVisible());

		// Recreation keeps both currentTag and the selected tab.
		a = ctl.recreate().get();
		idle();
		assertEquals("socre", a.currentTag);
		assertTrue(a.findViewById(id("gx_tab_score")).isSelected());

		click(a.getWindow().getDecorView(), id("gx_tab_home"));
		ViewFlipper f = ((BackHandlingFragment) frag(a)).contentFlipper;
		assertEquals("余额: 475", text(f.getChildAt(0), android.R.id.text2));
		click(f.getChildAt(0), android.R.id.button2);
		assertEquals(1, f.getDisplayedChild());
		// Back first returns home's flipper to page 0 and only then finishes the activity.
		a.onBackPressed();
		assertEquals(0, f.getDisplayedChild());
		assertFalse(a.isFinishing());
		a.onBackPressed();
		assertTrue(a.isFinishing());
	}

	@Test
	public void homeShowsAccountChargesAndOpensPasswordChange() {
		s.put(7, 25);
		AccountManagerActivity a = open(0);
		View p = ((BackHandlingFragment) frag(a)).contentFlipper.getChildAt(0);
		assertEquals(acc.getName(), text(p, android.R.id.title));
		assertEquals("未绑定手机", text(p, android.R.id.text1));
		assertEquals("余额: 25", text(p, android.R.id.text2));

		// button3 opens the charge dialog; dismissing it rereads key 7, so the balance updates
		// from 25 to 40.
		click(p, android.R.id.button3);
		Dialog charge = ShadowDialog.getLatestDialog();
		assertTrue(charge.isShowing());
		s.put(7, 40);
		charge.dismiss();
		idle();
		assertEquals("余额: 40", text(p, android.R.id.text2));

		// button1 opens reset_pwd, and back returns to home.
		click(p, android.R.id.button1);
		assertEquals("reset_pwd", a.currentTag);
		assertEquals("修改密码", text(frag(a).getView(), id("gx_title")));
		a.onBackPressed();
		idle();
		assertEquals("home", a.currentTag);
	}

	@Test
	public void bindsPhone() {
		String phone = "13800001234";
		AccountManagerActivity a = open(0);
		ViewFlipper f = ((BackHandlingFragment) frag(a)).contentFlipper;
		// Home's flipper pages: 0 the account, 1 phone entry, 2 code entry.
		View p1 = f.getChildAt(1), p2 = f.getChildAt(2);
		click(f.getChildAt(0), android.R.id.button2);
		click(p1, android.R.id.button1);
		toast("请输入手机号码");
		type(p1, android.R.id.edit, phone);
		// With the server unreachable the send fails with the no-network toast and the page stays
		// on phone entry.
		System.setProperty("talrinex.base_url", DEAD);
		click(p1, android.R.id.button1);
		toast(NO_NET);
		TestSupport.server();
		click(p1, android.R.id.button1);
		TestSupport.waitFor(() -> f.getDisplayedChild() == 2, 5000);
		// On the code page, button2 starts disabled once a code has been sent.
		assertFalse(p2.findViewById(android.R.id.button2).isEnabled());
		click(p2, android.R.id.button1);
		toast("请输入验证码");
		type(p2, android.R.id.edit, "000000");
		click(p2, android.R.id.button1);
		toast("验证码错误");
		type(p2, android.R.id.edit, PlatformServer.codeFor(phone));
		click(p2, android.R.id.button1);
		toast("绑定成功");
		assertEquals(0, f.getDisplayedChild());
		assertEquals(phone, text(f.getChildAt(0), android.R.id.text1));
		// acc is the session's active account, so the bind updates its phone in place, and home
		// hides the bind button.
		assertEquals(View.GONE, f.getChildAt(0).findViewById(android.R.id.button2).getVisibility());
		assertEquals(phone, acc.getPhone());
	}

	@Test
	public void changesPassword() throws Exception {
		// Saved first, so the change has a stored copy to rewrite.
		new AccountLoader().save(acc, g);
		AccountManagerActivity a = open(0);
		click(((BackHandlingFragment) frag(a)).contentFlipper.getChildAt(0), android.R.id.button1);
		View p = frag(a).getView();
		click(p, android.R.id.button1);
		assertEquals("请输入您的旧登录密码", ShadowToast.getTextOfLatestToast());
		type(p, id("gx_password"), "12345");
		// More than 500 ms between taps, the spacing both password tests use.
		Thread.sleep(510);
		click(p, android.R.id.button1);
		assertEquals("密码长度至少6位", ShadowToast.getTextOfLatestToast());
		type(p, id("gx_password"), "123456");
		type(p, id("gx_password_confirm"), "abcdef");
		Thread.sleep(510);
		click(p, android.R.id.button1);
		toast("修改密码成功,请重新登录");
		assertTrue(a.isFinishing());
		assertNull(s.getActive());
		// The stored password is Base64 of the doubly Base64-encoded new password followed by the
		// user id; for id 7 it is Base64(pw + "7").
		String pw = Base64Util.encode(Base64Util.encode("abcdef".getBytes()).getBytes());
		assertEquals(Base64Util.encode((pw + acc.getUserId()).getBytes()), ((Account) new ClientInfo(g).load(2)).password);
	}

	@Test
	public void resetsForgottenPassword() {
		String phone = "13900005678";
		// Flag 4 opens the forgotten-password page; button2 asks for a code and button1 submits.
		View p = frag(open(4)).getView();
		assertEquals("找回密码", text(p, id("gx_title")));
		click(p, android.R.id.button2);
		toast("请输入手机号码");
		type(p, id("gx_phone"), phone);
		click(p, android.R.id.button1);
		toast("请输入验证码");
		click(p, android.R.id.button2);
		// Asking for a code for a phone bound to no account is refused.
		toast("该手机号未绑定账号");
		// The phone is bound through AccountApi directly, with a code from sendPhoneCode, so the
		// page can then send its own code.
		call(cb -> new AccountApi(s).sendPhoneCode(phone, 2, cb, 2));
		assertTrue(call(cb -> new AccountApi(s).bindPhone(phone, PlatformServer.codeFor(phone), cb, 3)).isSuccess());
		click(p, android.R.id.button2);
		toast("验证码已发送");
		type(p, id("gx_code"), PlatformServer.codeFor(phone));
		type(p, id("gx_password"), "12345");
		click(p, android.R.id.button1);
		toast("密码长度至少6位");
		type(p, id("gx_password"), "654321");
		click(p, android.R.id.button1);
		toast("密码重置成功,请重新登录");
		assertTrue(ctl.get().isFinishing());
		String pw = Base64Util.encode("654321".getBytes());
		// loginAccount takes the Base64 form of the new password.
		assertTrue(call(cb -> new AccountApi(s).loginAccount(phone, pw, cb, 2, "10")).isSuccess());
	}

	@Test
	public void achievementsFailRetryListAndDetail() {
		PlatformServer.addAchievement(acc.getUserId(), "首胜", "赢下第一局", 10);
		PlatformServer.addAchievement(acc.getUserId(), "连胜", "连赢三局", 30);
		// The first load runs against DEAD and fails, leaving the retry text; tapping gx_loading
		// after the server is back reloads.
		System.setProperty("talrinex.base_url", DEAD);
		AccountManagerActivity a = open(1);
		View p = frag(a).getView();
		TestSupport.waitFor(() -> "获取数据失败,点击重试".equals(loading(p)), 5000);
		TestSupport.server();
		click(p, id("gx_loading"));
		ListView list = (ListView) p.findViewById(android.R.id.list);
		TestSupport.waitFor(() -> list.getAdapter() != null, 5000);
		assertEquals(2, list.getAdapter().getCount());
		assertEquals(View.GONE, p.findViewById(id("gx_loading")).getVisibility());
		for (int i = 0; i < 2; i++) {
			// Each row opens socre_detial with the title, points and description, and back returns
			// to socre.
			list.performItemClick(null, i, i);
			idle();
			assertEquals("socre_detial", a.currentTag);
			View d = frag(a).getView();
			assertEquals(i == 0 ? "首胜" : "连胜", text(d, android.R.id.title));
			assertEquals(i == 0 ? "10" : "30", text(d, android.R.id.summary));
			assertEquals(i == 0 ? "赢下第一局" : "连赢三局", text(d, android.R.id.message));
			a.onBackPressed();
			idle();
			assertEquals("socre", a.currentTag);
		}
	}

	@Test
	public void gameListEmptyThenRestoresCancelsAndCompletes() throws Exception {
		GameListFragment empty = (GameListFragment) frag(open(3));
		View p = empty.getView();
		TestSupport.waitFor(() -> "暂无数据".equals(loading(p)), 5000);
		// Waits until the load's answer, message 1, is queued, then destroys the activity and
		// idles so that answer reaches a closed screen; the loop gives up after 500 × 10 ms.
		empty.loadData(); // a load that ends after the screen closed changes nothing
		for (int i = 0; i < 500 && !empty.handler.hasMessages(1); i++)
			Thread.sleep(10);
		ctl.pause().stop().destroy();
		idle();

		// Mounted storage is needed for downloads; without it the detail page refuses with a
		// toast.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The true entry is the single banner in gx2_flipper; g2 uses this app's own package, so
		// it counts as installed and the list keeps the other three.
		PlatformServer.addGame(true, "b1", "旗舰", "com.b1", DEAD, "d");
		PlatformServer.addGame(false, "g1", "游戏一", "com.g1", DEAD, "d1");
		PlatformServer.addGame(false, "g2", "本机", g.getPackageName(), DEAD, "d2");
		PlatformServer.addGame(false, "g3", "游戏三", "com.g3", DEAD, "d3");
		PlatformServer.addGame(false, "g4", "游戏四", "com.g4", DEAD, "d4");
		DownloadManager dm = (DownloadManager) g.getSystemService(Context.DOWNLOAD_SERVICE);
		dm.enqueue(new DownloadManager.Request(Uri.parse(DEAD))); // ids start at 1, as on a device
		List<DownloadTask> saved = new ArrayList<DownloadTask>();
		for (String game : new String[] { "g1", "g3", "g4" }) // finished, running, removed while closed
			saved.add(new DownloadTask(game, dm.enqueue(new DownloadManager.Request(Uri.parse(DEAD))), DownloadStatus.STATE_DOWNLOADING));
		shadowOf(shadowOf(dm).getRequest(saved.get(0).downloadId)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
		dm.remove(saved.get(2).downloadId);
		// Persisted before opening, so the list must restore the three tasks and check each
		// against DownloadManager.
		GameDetailFragment.saveDownloads(saved);
		AccountManagerActivity a = open(3);
		GameListFragment f = (GameListFragment) frag(a);
		View v = f.getView();
		TestSupport.waitFor(() -> f.adapter.getCount() == 3, 5000);
		assertEquals("已安装的游戏(1)", text(v, android.R.id.text1));
		assertEquals("未安装的游戏(3)", text(v, android.R.id.text2));
		assertEquals(1, ((ViewGroup) v.findViewById(id("gx2_flipper"))).getChildCount());
		ListView list = (ListView) v.findViewById(android.R.id.list);
		// List position 0 is a header, so clicks and long clicks there do nothing, and list
		// position n is adapter row n - 1.
		list.performItemClick(null, 0, 0); // the header row is no game
		assertFalse(list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0));
		assertEquals("recome_game", a.currentTag);
		list.setSelection(1); // scrolled past the header: the first row shows its loaded icon
		TestSupport.waitFor(() -> ((ImageView) list.getChildAt(0).findViewById(android.R.id.icon)).getDrawable() instanceof BitmapDrawable, 5000);
		// Rows follow the saved tasks: g1's finished download offers install, and g4's removed
		// download hides the button.
		assertEquals("安装", text(f.adapter.getView(0, null, list), android.R.id.button1));
		assertEquals(View.GONE, f.adapter.getView(2, null, list).findViewById(android.R.id.button1).getVisibility());
		View row = f.adapter.getView(1, null, list);
		assertEquals("游戏三", text(row, android.R.id.message));
		assertEquals("取消", text(row, android.R.id.button1));
		// Cancelling g3 drops it from the saved downloads, leaving only g1.
		click(row, android.R.id.button1);
		assertEquals("g1", PushUtils.loadDownloads(a).get(0).id);
		assertEquals(1, PushUtils.loadDownloads(a).size());
		assertEquals(View.GONE, f.adapter.getView(1, row, list).findViewById(android.R.id.button1).getVisibility());

		((ViewGroup) ((ViewGroup) v.findViewById(id("gx2_hor"))).getChildAt(0)).getChildAt(0).performClick();
		assertEquals(g.getPackageName(), shadowOf(a).getNextStartedActivity().getComponent().getPackageName());
		for (String after : new String[] { "取消", "GONE" }) { // download, then cancel, each followed on the list row
			// List position 2 is adapter row 1, g3: a first tap on the detail button starts a
			// download, a second cancels it, and the list row follows each time.
			list.performItemClick(null, 2, 2);
			idle();
			assertEquals("game_detial", a.currentTag);
			click(frag(a).getView(), android.R.id.button1);
			a.onBackPressed();
			idle();
			View r = f.adapter.getView(1, null, list).findViewById(android.R.id.button1);
			assertEquals(after, r.getVisibility() == View.GONE ? "GONE" : ((TextView) r).getText().toString());
		}
		list.performItemClick(null, 2, 2);
		idle();
		View d = frag(a).getView();
		click(d, android.R.id.button1);
		long id = DownloadTask.find(a.downloads, "g3").downloadId;
		// A completion for an unrelated id (id + 9) leaves the label alone; only g3's own id
		// switches it to install.
		for (long i : new long[] { id + 9, id }) {
			a.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, i));
			idle();
			assertEquals(i == id ? "安装" : "取消", text(d, android.R.id.button1));
		}
		shadowOf(shadowOf(dm).getRequest(id)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
		// Once DownloadManager reports success, the saved task for g3 reads STATE_DOWNLOADED.
		assertEquals(DownloadStatus.STATE_DOWNLOADED, DownloadTask.find(PushUtils.loadDownloads(a), "g3").state);
		click(d, android.R.id.button1);
		// Install starts a view intent with the APK MIME type.
		assertEquals("application/vnd.android.package-archive", shadowOf(a).getNextStartedActivity().getType());
		a.onBackPressed();
		idle();
		assertEquals("recome_game", a.currentTag);
		assertEquals("安装", text(f.adapter.getView(1, null, list), android.R.id.button1));
	}

	@Test
	public void gameDetailDownloadsCancelsAndOpens() {
		Gson gson = new Gson();
		AccountManagerActivity.startWithGame(g, gson.fromJson(
				"{id:'g1',name:'游戏一',packageName:'com.g1',downloadUrl:'" + DEAD + "/g1.apk',desc:'好玩'}", GameInfo.class), s);
		AccountManagerActivity a = start();
		View p = a.getSupportFragmentManager().findFragmentByTag("game_detial").getView();
		assertEquals("游戏一", text(p, android.R.id.title));
		assertEquals("好玩", text(p, android.R.id.message));
		assertEquals("下载", text(p, android.R.id.button1));
		click(p, android.R.id.button1);
		// Without mounted storage the download is refused with a toast.
		toast("请插入SD卡");
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		click(p, android.R.id.button1);
		assertEquals("取消", text(p, android.R.id.button1));
		// Starting a download saves one task, and cancelling removes it again.
		assertEquals(1, PushUtils.loadDownloads(a).size());
		click(p, android.R.id.button1);
		assertEquals("下载", text(p, android.R.id.button1));
		assertTrue(PushUtils.loadDownloads(a).isEmpty());
		click(p, android.R.id.button1);
		ctl.pause().stop().restart().resume(); // left and came back: a finished download still shows
		// downloads.get(0) is the task started by the third tap, while the activity was still in
		// front.
		a.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, a.downloads.get(0).downloadId));
		idle();
		assertEquals("安装", text(p, android.R.id.button1));
		// Switching tabs hides the detail fragment rather than removing it, and back from the
		// score tab finishes the activity.
		click(a.getWindow().getDecorView(), id("gx_tab_score"));
		assertTrue(a.getSupportFragmentManager().findFragmentByTag("game_detial").isHidden());
		a.onBackPressed();
		assertTrue(a.isFinishing());

		AccountManagerActivity.startWithGame(g, gson.fromJson("{id:'g2',packageName:'" + g.getPackageName() + "'}", GameInfo.class), s);
		a = start();
		p = a.getSupportFragmentManager().findFragmentByTag("game_detial").getView();
		// For a game whose package is this app's own, the button offers open and launches that
		// package.
		assertEquals("打开", text(p, android.R.id.button1));
		click(p, android.R.id.button1);
		assertEquals(g.getPackageName(), shadowOf(a).getNextStartedActivity().getComponent().getPackageName());
	}

	@Test
	public void waitingDialogShowsMessageWithoutClose() {
		AccountManagerActivity a = open(0);
		// showDialog adds a DialogFragment tagged "dialog" that can't be cancelled and has no
		// close button; dismissDialog hides it.
		a.showDialog("请稍候");
		idle();
		Dialog d = ((DialogFragment) a.getSupportFragmentManager().findFragmentByTag("dialog")).getDialog();
		assertTrue(d.isShowing());
		assertEquals("请稍候", text(d.getWindow().getDecorView(), android.R.id.message));
		assertEquals(View.GONE, d.findViewById(android.R.id.closeButton).getVisibility());
		assertFalse(shadowOf(d).isCancelable());
		a.dismissDialog();
		idle();
		assertFalse(d.isShowing());
	}
}
