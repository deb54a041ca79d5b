/*
 * Robolectric tests of sharing. TalriNex.share shows a picker dialog whose buttons follow the
 * builder's type bits. Tapping a button starts WXEntryActivity with a "method" extra, and the
 * editor reads that extra to pick a channel. Its send button then calls the SDK class for that
 * type, whose static fields record what arrived and decide the outcome. setUp resets those fields
 * and writes a small PNG, so every test starts from the same state.
 */
package com.z.core.third;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.game.GameActivity;
import com.example.game.wxapi.WXEntryActivity;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.tauth.Tencent;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stub.social.SocialSdk;
import talrinex.android.sdk.GxShareBuilder;
import talrinex.android.sdk.TalriNex;
import talrinex.android.sdk.account.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {
	/**
	 * Indexed by the type bit value, so only slots 1, 2, 4 and 8 hold entries; NAME follows the
	 * same indexing for the editor's title.
	 */
	static final String[] BUTTON = { null, "gx2_share_qq", "gx2_share_sina", null, "gx2_share_weixin", null, null, null, "gx2_share_tqq" };
	static final String[] NAME = { null, "QQ好友", "社区动态", null, "好友会话", null, null, null, "好友广播" };
	GameActivity game;
	String png;

	@Before
	public void setUp() throws Exception {
		game = TestSupport.game();
		// These are static fields that outlive a test in the same JVM, so each one is put back to
		// a successful, empty state here.
		Tencent.shareResult = 0;
		Tencent.lastShareParams = null;
		SocialSdk.shareOk = true;
		SocialSdk.lastText = SocialSdk.lastImagePath = null;
		IWXAPI.shareErrCode = 0;
		IWXAPI.lastText = IWXAPI.lastImagePath = null;
		File f = new File(game.getCacheDir(), "p.png");
		FileOutputStream out = new FileOutputStream(f);
		// A real encoded PNG, so the editor can decode it into gx_share_image; the tests check
		// getDrawable against this.
		Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		png = f.getPath();
	}

	View view(android.app.Activity a, String name) {
		return a.findViewById(a.getResources().getIdentifier(name, "id", a.getPackageName()));
	}

	/** Opens the picker for a builder of this one type, taps it and starts the editor from the intent. */
	GxShareActivity editor(int type, String text) {
		TalriNex.getInstance().share(new GxShareBuilder(type, text, png));
		Dialog d = ShadowDialog.getLatestDialog();
		d.findViewById(game.getResources().getIdentifier(BUTTON[type], "id", game.getPackageName())).performClick();
		// Robolectric only records the started intent, so the test builds the editor activity from
		// it itself.
		return Robolectric.buildActivity(WXEntryActivity.class, shadowOf(game).getNextStartedActivity()).setup().get();
	}

	/** What the type's stand-in received: {message, picture path}. */
	String[] sent(int type) {
		// Types 1 and 4 have their own SDK classes; types 2 and 8 both go through SocialSdk, so
		// lastType is asserted to tell those two apart.
		if (type == 1)
			return new String[] { Tencent.lastShareParams.getString("title"), Tencent.lastShareParams.getString("imageLocalUrl") };
		if (type == 4)
			return new String[] { IWXAPI.lastText, IWXAPI.lastImagePath };
		assertEquals(type, SocialSdk.lastType);
		return new String[] { SocialSdk.lastText, SocialSdk.lastImagePath };
	}

	@Test
	public void pickerShowsBuilderTypesAndStartsHostEntry() {
		// The type is 1|4 = 5, so only the QQ and WeChat buttons should show; the zero slots in
		// expected are never read.
		TalriNex.getInstance().share(new GxShareBuilder(1 | 4, "hi", null));
		Dialog d = ShadowDialog.getLatestDialog();
		int[] expected = { 0, View.VISIBLE, View.GONE, 0, View.VISIBLE, 0, 0, 0, View.GONE };
		for (int t : new int[] { 1, 2, 4, 8 })
			assertEquals(expected[t], d.findViewById(game.getResources().getIdentifier(BUTTON[t], "id", game.getPackageName())).getVisibility());
		d.findViewById(game.getResources().getIdentifier("gx2_share_weixin", "id", game.getPackageName())).performClick();
		assertFalse(d.isShowing());
		Intent i = shadowOf(game).getNextStartedActivity();
		assertEquals(WXEntryActivity.class.getName(), i.getComponent().getClassName());
		assertEquals(4, i.getIntExtra("method", 0));
		// The intent carries the whole builder, so type bit 1 is still present even though method
		// is 4.
		assertTrue(GxShareBuilder.readFromIntent(i).has(1));

		TalriNex.getInstance().share(new GxShareBuilder(1, "hi", null));
		d = ShadowDialog.getLatestDialog();
		// android.R.id.empty acts as cancel: the picker closes and no activity starts.
		d.findViewById(android.R.id.empty).performClick();
		assertFalse(d.isShowing());
		assertNull(shadowOf(game).getNextStartedActivity());
	}

	@Test
	public void editorSharesThroughEachChannel() {
		for (int t : new int[] { 1, 2, 4, 8 }) {
			GxShareActivity a = editor(t, "hi");
			assertEquals("分享到" + NAME[t], ((TextView) view(a, "gx_title")).getText().toString());
			assertEquals("hi", ((TextView) view(a, "gx_share_message")).getText().toString());
			// The counter shows the characters left of 140: "hi" is 2 long, so 140 - 2 = 138.
			assertEquals("138", ((TextView) a.findViewById(android.R.id.text1)).getText().toString());
			assertNotNull(((ImageView) view(a, "gx_share_image")).getDrawable());
			((TextView) view(a, "gx_share_message")).setText("hello");
			// button2 is send; on success the editor toasts and finishes.
			a.findViewById(android.R.id.button2).performClick();
			assertArrayEquals(new String[] { "hello", png }, sent(t));
			assertEquals("分享成功", ShadowToast.getTextOfLatestToast());
			assertTrue(a.isFinishing());
		}
	}

	@Test
	public void removePictureThroughConfirmDialogAndBack() {
		GxShareActivity a = editor(1, "hi");
		ImageView image = (ImageView) view(a, "gx_share_image");
		image.performClick();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("你确定删除图片?", shadowOf(d).getMessage().toString());
		// On this dialog the positive button keeps the picture and the negative one removes it, as
		// the checks after each idle show.
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // 否
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(image.getDrawable());
		// Declining leaves the channel's image path unchanged, not only the ImageView.
		assertEquals(png, ((BaseShareChannel) a.channel).getImagePath());
		image.performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick(); // 是
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(image.getDrawable());
		a.findViewById(android.R.id.button2).performClick();
		// After the picture is removed, the send passes a null image path along with the unchanged
		// message.
		assertArrayEquals(new String[] { "hi", null }, sent(1));

		a = editor(1, "hi");
		view(a, "gx_back").performClick();
		assertTrue(a.isFinishing());
	}

	@Test
	public void outsideAppResultReachesPayController() {
		Handler pay = TalriNex.getInstance().getmPay().getUiHandler();
		// Started with no extras, the editor stays open and waits for an answer through
		// onNewIntent.
		GxShareActivity a = Robolectric.buildActivity(WXEntryActivity.class, new Intent(game, WXEntryActivity.class)).setup().get();
		assertFalse(a.isFinishing());
		assertFalse(pay.hasMessages(2097152));
		// The errCode/errStr answer is forwarded to the pay controller's UI handler with what
		// 2097152 and the errStr as obj, and then the editor closes.
		a.onNewIntent(new Intent().putExtra("errCode", 5).putExtra("errStr", "x"));
		assertTrue(pay.hasMessages(2097152, "x"));
		assertTrue(a.isFinishing());
	}

	@Test
	public void errorPaths() {
		TalriNex.getInstance().share(new GxShareBuilder(1, "hi", png));
		ShadowDialog.getLatestDialog().findViewById(game.getResources().getIdentifier(BUTTON[1], "id", game.getPackageName())).performClick();
		// Method 3 matches no channel, so the editor finishes as soon as it is set up.
		Intent unknown = shadowOf(game).getNextStartedActivity().putExtra("method", 3); // no channel: the editor just closes
		assertTrue(Robolectric.buildActivity(WXEntryActivity.class, unknown).setup().get().isFinishing());
		// Each SDK class's outcome field is switched in turn: a cancel, a plain failure, and an
		// error whose errStr is itself shown as the toast.
		Tencent.shareResult = 1;
		editor(1, "hi").findViewById(android.R.id.button2).performClick();
		assertEquals("用户取消分享", ShadowToast.getTextOfLatestToast());
		SocialSdk.shareOk = false;
		editor(2, "hi").findViewById(android.R.id.button2).performClick();
		assertEquals("分享失败", ShadowToast.getTextOfLatestToast());
		IWXAPI.shareErrCode = -2;
		IWXAPI.shareErrStr = "发送失败";
		editor(4, "hi").findViewById(android.R.id.button2).performClick();
		assertEquals("发送失败", ShadowToast.getTextOfLatestToast());

		Tencent.shareResult = 0;
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < 150; i++)
			text.append('字');
		GxShareActivity a = editor(1, text.toString());
		// 150 characters are cut to the 140 limit, so the counter reads 140 - 140 = 0.
		assertEquals(140, ((TextView) view(a, "gx_share_message")).getText().length());
		assertEquals("0", ((TextView) a.findViewById(android.R.id.text1)).getText().toString());
		a.findViewById(android.R.id.button2).performClick();
		// After the first send succeeds, the record is cleared; a second tap on send must not
		// reach Tencent again.
		Tencent.lastShareParams = null;
		a.findViewById(android.R.id.button2).performClick();
		assertNull(Tencent.lastShareParams);
	}
}
