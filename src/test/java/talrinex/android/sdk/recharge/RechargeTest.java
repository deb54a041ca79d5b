/*
 * Robolectric tests of buying and recharging through the facade's RechargeController and its
 * dialogs. setUp opens the game activity and lets its splash pass, resets the server and the SMS
 * SDK's next result, and inits the facade with a callback. It then logs in a new user and takes
 * the controller. Tests click views found by key through RechargeController.getResourceId, and
 * they wait with until, which advances the main looper's clock while background replies arrive.
 * Each test checks the states appended to results and the balance on both the server and
 * ClientInfo.
 */
package talrinex.android.sdk.recharge;

import static android.os.Looper.getMainLooper;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.example.game.GameActivity;
import com.upay.pay.upay_sms.UpaySms;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import talrinex.android.sdk.ClientInfo;
import talrinex.android.sdk.Order;
import talrinex.android.sdk.TalriNex;
import talrinex.android.sdk.account.TestSupport;
import talrinex.stub.PlatformServer;

/** Recharge and payment through the facade's RechargeController and its dialogs. */
@RunWith(RobolectricTestRunner.class)
public class RechargeTest {
	/**
	 * The order totals 60: a balance of 100 drops to 40, and a balance of 60 drops to 0.
	 */
	static final Order ORDER = new Order("金币", 2, 60, "s1", "gold", "sn1");
	static final String OK = "恭喜您已经成功充值!", POLL = "正在获取充值结果";
	final List<Integer> results = new ArrayList<>(); // state reported to the game, 0 = no session
	GameActivity g;
	ClientInfo s;
	long uid;
	RechargeController c;

	@Before
	public void setUp() {
		g = TestSupport.game();
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(4)); // the splash ends first
		PlatformServer.reset();
		UpaySms.setNextSuccess(false);
		s = new ClientInfo(g);
		s.gameId = "1001";
		// Each report appends 0 when cfg is null, otherwise the state held under ClientInfo key 5.
		TalriNex.getInstance().init(g, s, (st, cfg) -> results.add(cfg == null ? 0 : (Integer) s.get(5)));
		// A name derived from nanoTime registers a different user in each test.
		uid = TestSupport.login(s, "pay" + System.nanoTime() % 1000000, "123456").getUserId();
		c = TalriNex.getInstance().getmPay();
	}

	/** Idles the main looper in 100 ms steps of its clock while the stand-in answers. */
	static void until(BooleanSupplier cond) {
		// The limit is 600 rounds of 100 ms, or 60 s of looper time. The 10 ms real sleep lets
		// background threads answer between rounds.
		for (int i = 0; !cond.getAsBoolean(); i++) {
			assertTrue("timed out", i < 600);
			shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	static View view(Dialog d, int key) {
		// Dialog views are looked up by integer key, not by R ids.
		return d.findViewById(RechargeController.getResourceId(key));
	}

	static String text(Dialog d, int key) {
		return ((TextView) view(d, key)).getText().toString();
	}

	static int color(Dialog d, int key) {
		return ((TextView) view(d, key)).getCurrentTextColor();
	}

	RechargeDialog open() {
		c.showChargeDialogAt(g, 0L);
		RechargeDialog d = c.chargeDialog;
		// View 1 becomes visible once the dialog has loaded.
		until(() -> view(d, 1).getVisibility() == View.VISIBLE);
		return d;
	}

	static void charge(RechargeDialog d, int method, String amount) {
		((ViewGroup) view(d, 14)).findViewWithTag(method).performClick();
		((EditText) view(d, 9)).setText(amount);
		d.findViewById(android.R.id.button1).performClick();
	}

	@Test
	public void buysFromBalance() {
		// A null order is ignored and opens no dialog.
		c.startOrder(null);
		assertNull(c.waitDialog);
		PlatformServer.setBalance(uid, 100);
		c.startOrder(ORDER);
		PayProgressDialog d = c.waitDialog;
		assertTrue(d.isShowing());
		assertEquals("跳转中", text(d, 21));
		assertEquals("请稍候...", text(d, 22));
		until(() -> !results.isEmpty());
		// State 7 marks a purchase from the balance. Afterwards ClientInfo key 7 holds the new
		// balance and key 3 the order.
		assertEquals(asList(7), results);
		assertFalse(d.isShowing());
		assertEquals(40, PlatformServer.balanceOf(uid));
		assertEquals(40, s.getValue(7));
		assertEquals(ORDER, s.get(3));
	}

	@Test
	public void confirmsThenBuysOrShowsOrderWhenTooLow() {
		PlatformServer.setBalance(uid, 60);
		// With confirmation on, button 25 buys from the balance and button 26 buys by SMS.
		c.startPay(ORDER, true);
		PayProgressDialog d = c.waitDialog;
		assertEquals("商品购买", text(d, 21));
		assertTrue(text(d, 22).startsWith("金币 X2"));
		assertEquals("确认购买", text(d, 25));
		assertEquals("短信购买", text(d, 26));
		view(d, 25).performClick();
		until(() -> text(d, 22).equals("购买成功"));
		assertEquals(c.blueColor, color(d, 22));
		until(() -> !d.isShowing());
		assertEquals(asList(7), results);
		c.startPay(ORDER, true);
		PayProgressDialog d2 = c.waitDialog;
		view(d2, 25).performClick();
		// A balance of 0 cannot cover 60, so button 25 turns into a recharge button. Closing with
		// button 28 reports 8.
		until(() -> text(d2, 25).equals("充值"));
		assertTrue(text(d2, 22).contains("余额: 0"));
		view(d2, 28).performClick();
		assertEquals(asList(7, 8), results);
	}

	@Test
	public void smsPurchaseClosedByPayMode0() {
		PlatformServer.setPayMode(0);
		c.startPay(ORDER, true);
		// Wait until the server's pay mode 0 has reached the controller before choosing SMS.
		until(() -> c.payMode == 0);
		PayProgressDialog d = c.waitDialog;
		view(d, 26).performClick();
		assertEquals("购买失败,该游戏的短信购买功能目前已经关闭.", text(d, 22));
		assertEquals(c.redColor, color(d, 22));
		until(() -> !d.isShowing());
		// Both the disabled SMS path and a failed SMS payment report 12.
		assertEquals(asList(12), results);
	}

	@Test
	public void buysBySmsOnlyWhenTheSdkSaysSo() {
		c.startPay(ORDER, true);
		PayProgressDialog d = c.waitDialog;
		view(d, 26).performClick();
		until(() -> text(d, 22).equals("短信支付失败"));
		assertEquals(c.redColor, color(d, 22));
		until(() -> !results.isEmpty());
		assertEquals(asList(12), results);
		UpaySms.setNextSuccess(true);
		c.startPay(ORDER, true);
		PayProgressDialog d2 = c.waitDialog;
		view(d2, 26).performClick();
		until(() -> results.size() == 2);
		// A successful SMS payment reports 13 and closes the dialog.
		assertEquals(asList(12, 13), results);
		assertFalse(d2.isShowing());
		assertEquals("金币 X2", UpaySms.lastParams.get("productName"));
		assertEquals("6", UpaySms.lastParams.get("point"));
		// extraInfo is uid, game id, an empty field, then the order's fields, with its name
		// percent-encoded as UTF-8.
		assertEquals(uid + ",1001,,s1,gold,%E9%87%91%E5%B8%81,2,sn1", UpaySms.lastParams.get("extraInfo"));
	}

	@Test
	public void rechargesThenPaysThePendingOrder() {
		PlatformServer.setBalance(uid, 20);
		PlatformServer.setChargeOutcome(1);
		c.startOrder(ORDER);
		// A balance of 20 is below 60, so startOrder opens the recharge dialog instead of buying.
		until(() -> c.chargeDialog != null && view(c.chargeDialog, 1).getVisibility() == View.VISIBLE);
		RechargeDialog d = c.chargeDialog;
		assertEquals("20", text(d, 24));
		// The shortfall, 60 - 20 = 40, shows as the need and fills the amount field.
		assertEquals("40", text(d, 8));
		assertEquals("40", text(d, 9));
		assertEquals(6, ((ViewGroup) view(d, 14)).getChildCount());
		d.findViewById(android.R.id.button1).performClick();
		assertEquals("充值中", text(d, 21));
		assertEquals("正在为您充值,请耐心等待", text(d, 22));
		until(() -> text(d, 22).equals(POLL));
		until(() -> text(d, 22).equals(OK));
		assertEquals(c.blueColor, color(d, 22));
		until(() -> !results.isEmpty());
		assertFalse(d.isShowing());
		assertEquals(asList(7), results);
		// After the recharge succeeds, the pending order is paid from the new 60, leaving 0.
		assertEquals(0, PlatformServer.balanceOf(uid));
		assertEquals(0, s.getValue(7));
	}

	@Test
	public void rechargeNeedsAmountAndCardNumberAndPassword() {
		RechargeDialog d = open();
		((EditText) view(d, 9)).setText("");
		d.findViewById(android.R.id.button1).performClick();
		assertEquals("请输入充值金额", ShadowToast.getTextOfLatestToast());
		// An amount of "0" is rejected by a second toast.
		charge(d, 65536, "0");
		assertEquals(2, ShadowToast.shownToastCount());
		((EditText) view(d, 12)).setText("1234");
		charge(d, 524288, "30");
		// The card method shows the card fields in view 17 and requires both the number and the
		// password.
		assertEquals(View.VISIBLE, view(d, 17).getVisibility());
		assertEquals("请输入卡号和密码", ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, view(d, 30).getVisibility());
	}

	@Test
	public void methodsChargeWhenPaid() {
		PlatformServer.setChargeOutcome(1);
		UpaySms.setNextSuccess(true);
		RechargeDialog d = open();
		// The SMS method sends the recharge amount as point and the order number as extraInfo.
		charge(d, 262144, "30");
		until(() -> text(d, 22).equals(OK));
		assertEquals("盛米", UpaySms.lastParams.get("productName"));
		assertEquals("30", UpaySms.lastParams.get("point"));
		assertEquals(c.payCallback.orderNumber, UpaySms.lastParams.get("extraInfo"));
		until(() -> !d.isShowing());
		RechargeDialog d2 = open();
		// Method 1048576 shows a PayMessageDialog titled with the order number, and its button
		// continues the recharge.
		charge(d2, 1048576, "30");
		until(() -> ShadowDialog.getLatestDialog() instanceof PayMessageDialog);
		Dialog m = ShadowDialog.getLatestDialog();
		assertEquals(c.payCallback.orderNumber, shadowOf(m).getTitle().toString());
		m.findViewById(android.R.id.button1).performClick();
		until(() -> text(d2, 22).equals(OK));
		until(() -> !d2.isShowing());
		RechargeDialog d3 = open();
		((EditText) view(d3, 11)).setText("0001");
		((EditText) view(d3, 12)).setText("1234");
		charge(d3, 524288, "30");
		until(() -> text(d3, 22).equals(OK));
		until(() -> !d3.isShowing());
		// Three recharges of 30 give 90.
		assertEquals(90, PlatformServer.balanceOf(uid));
		assertEquals(90, s.getValue(7));
		// Each recharge-only dialog reports 0 when it closes.
		assertEquals(asList(0, 0, 0), results);
		RechargeDialog d4 = open();
		charge(d4, 1048576, "30");
		until(() -> ShadowDialog.getLatestDialog() instanceof PayMessageDialog);
		Dialog m2 = ShadowDialog.getLatestDialog();
		d4.dismiss(); // closed under the message: the result shows in a new recharge dialog
		shadowOf(getMainLooper()).idle();
		m2.findViewById(android.R.id.button1).performClick();
		until(() -> c.chargeDialog != null && text(c.chargeDialog, 22).equals(OK));
	}

	@Test
	public void methodsFailByDefault() {
		RechargeDialog d = open();
		// With no charge outcome set, each method fails and the dialog stays open for another try.
		charge(d, 65536, "30");
		until(() -> text(d, 22).equals("充值失败"));
		assertEquals(c.redColor, color(d, 22));
		charge(d, 262144, "30");
		until(() -> text(d, 22).equals("短信支付失败"));
		assertTrue(d.isShowing());
		assertEquals(0, PlatformServer.balanceOf(uid));
	}

	@Test
	public void outsideResults() {
		RechargeDialog d = open();
		charge(d, 2097152, "30");
		// An outside result with arg1 -1 means cancelled, and arg1 0 means paid and starts
		// polling.
		until(() -> text(d, 22).equals("充值失败,支付失败."));
		c.getUiHandler().obtainMessage(2097152, -1, 0).sendToTarget();
		until(() -> text(d, 22).equals("充值失败,您取消了支付."));
		// Message 65536 opens an ACTION_VIEW intent for the downloaded temp.apk.
		c.getUiHandler().obtainMessage(65536).sendToTarget();
		until(() -> shadowOf(g).peekNextStartedActivity() != null);
		Intent i = shadowOf(g).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, i.getAction());
		assertTrue(i.getData().getPath().endsWith("/temp.apk"));
		c.getUiHandler().obtainMessage(2097152, 0, 0).sendToTarget();
		until(() -> text(d, 22).equals(POLL));
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(3100));
		// -10001 is the queued poll, which is only answered once the server marks the order paid.
		until(() -> c.getUiHandler().hasMessages(-10001));
		assertEquals(POLL, text(d, 22)); // unpaid order: still polling
		PlatformServer.setOrderStatus(c.payCallback.orderNumber, 1);
		until(() -> text(d, 22).equals(OK));
		assertEquals(30, PlatformServer.balanceOf(uid));
	}

	@Test
	public void closeReportsTheCurrentStage() throws Exception {
		c.showChargeDialogAt(g, 0L);
		RechargeDialog d = c.chargeDialog;
		assertEquals("请稍候...", text(d, 22));
		// Closing while the dialog is still loading reports 0, and closing the confirm dialog
		// reports 1.
		view(d, 28).performClick();
		until(() -> c.chargeDialog == null);
		assertEquals(asList(0), results);
		c.startPay(ORDER, true);
		view(c.waitDialog, 28).performClick();
		assertEquals(asList(0, 1), results);
		PlatformServer.setBalance(uid, 100);
		// Forces a balance request, so closing the wait dialog happens before its reply arrives.
		c.invalidateBalance();
		c.startOrder(ORDER); // "跳转中" closed before the balance reply: no purchase follows
		view(c.waitDialog, 28).performClick();
		for (int i = 0; i < 2; i++) { // the balance reply, then any purchase
			Thread.sleep(500);
			shadowOf(getMainLooper()).idle();
		}
		// The cached balance updates, but no purchase runs, so the server still holds 100.
		assertEquals(100, s.getValue(7));
		assertEquals(asList(0, 1, 1), results);
		assertEquals(100, PlatformServer.balanceOf(uid));
	}

	@Test
	public void keepsPollReplyWhileClosedAndIgnoresRepliesAfterRelease() {
		RechargeDialog d = open();
		charge(d, 131072, "30");
		until(() -> text(d, 22).equals(POLL));
		// Close stays disabled and back is ignored while polling, until about 18 s have passed.
		assertFalse(view(d, 28).isEnabled());
		d.onBackPressed();
		assertTrue(d.isShowing());
		until(() -> view(d, 28).isEnabled()); // after ~18 s of polling
		d.dismiss();
		PlatformServer.setOrderStatus(c.payCallback.orderNumber, 1);
		// A reply that arrives with the dialog closed is kept as pendingResult, and polling stops.
		until(() -> c.payCallback.pendingResult != null);
		assertFalse(c.getUiHandler().hasMessages(-10001));
		RechargeDialog d2 = open();
		// Replays the kept result into the new dialog.
		c.rerunCallback();
		assertEquals(OK, text(d2, 22));
		until(() -> !d2.isShowing());
		PlatformServer.setBalance(uid, 200);
		c.invalidateBalance(); // the cached 30 would open the recharge dialog
		c.startOrder(ORDER);
		assertTrue(c.waitDialog.isShowing());
		until(() -> results.size() == 3);
		c.startOrder(ORDER);
		// The balance is cached, so the purchase runs at once with no wait dialog.
		assertNull(c.waitDialog); // balance known: no balance request, no dialog
		until(() -> results.size() == 4);
		c.invalidateBalance();
		c.startOrder(ORDER);
		PayProgressDialog w = c.waitDialog;
		// After release, the pending balance reply changes nothing. The dialog text stays and the
		// balance is 200 - 60 - 60 = 80.
		c.release();
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertEquals(asList(0, 0, 7, 7), results);
		assertEquals("请稍候...", text(w, 22));
		assertEquals(80, PlatformServer.balanceOf(uid));
	}
}
