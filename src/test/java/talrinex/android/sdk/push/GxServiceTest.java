/*
 * Robolectric tests run the push service GxService through its query, notifications, saved state
 * and wake-up alarm. setUp resets the server and pins the local hour to noon, and tearDown
 * destroys any service controller and restores the default time zone. The config helper clears the
 * saved prefs, starts the service the way a fresh install does, and advances 3 s so the query and
 * its replies finish. Tests then check the notification manager, the alarm manager and the holder,
 * either as saved with PushHolder.load or read live from the service's private field.
 */
package talrinex.android.sdk.push;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;

import java.time.Duration;
import java.util.Calendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import talrinex.android.sdk.account.ByteCipher;
import talrinex.android.sdk.account.TestSupport;
import talrinex.android.sdk.data.model.PushHolder;
import talrinex.stub.PlatformServer;

@RunWith(RobolectricTestRunner.class)
public class GxServiceTest {
	/**
	 * Captured when the test object is built, before at() changes the JVM-wide default, so
	 * tearDown can restore the real zone for later tests.
	 */
	final TimeZone zone = TimeZone.getDefault();
	Application app;
	ServiceController<GxService> sc;

	@Before
	public void setUp() {
		TestSupport.server();
		PlatformServer.reset();
		app = RuntimeEnvironment.getApplication();
		// Noon keeps every query outside the 22:00-07:59 quiet hours that queryRules checks.
		at(12);
	}

	@After
	public void tearDown() {
		if (sc != null)
			sc.destroy();
		TimeZone.setDefault(zone);
		TestSupport.server();
	}

	/** Sets the default time zone so that the local hour now is h. */
	static void at(int h) {
		// UTC first, so Calendar reads the UTC hour. The offset is then (h - utcHour) hours: at
		// 09:xx UTC with h = 12 it is +3 h (10800000 ms), giving 12:xx local. Minutes are
		// unchanged.
		TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
		TimeZone.setDefault(new SimpleTimeZone((h - Calendar.getInstance().get(Calendar.HOUR_OF_DAY)) * 3600000, "T"));
	}

	/** Advances the clock by ms, then lets the main and worker queues finish what is due. */
	static void settle(long ms) {
		// idleFor moves Robolectric's shared clock. The three passes over live loopers let worker
		// replies posted to main, and main posts back to workers, run to the end.
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms));
		for (int i = 0; i < 3; i++)
			for (Looper l : ShadowLooper.getAllLoopers())
				if (l.getThread().isAlive())
					shadowOf(l).idle();
	}

	/** A fresh install's init: GxService.startWithConfig, started by Robolectric, 3 s on. */
	GxService config(String appId, String appKey) {
		if (sc != null)
			sc.destroy();
		// With the saved holder gone, each call acts as a first start.
		app.getSharedPreferences("gx_push", 0).edit().clear().commit();
		GxService.startWithConfig(appId, appKey, false, app);
		// startWithConfig only records a start intent on the shadow application. Building the
		// service from that intent and calling create and startCommand actually runs it.
		sc = Robolectric.buildService(GxService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
		settle(3000);
		return sc.get();
	}

	int notified() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size();
	}

	static PushHolder<?> holder(GxService s) {
		// The holder may not be saved yet, for example while pending, so it is read by reflection
		// from the private field.
		return ReflectionHelpers.getField(s, "mHolder");
	}

	@Test
	public void configQueriesNotifiesAndWakesByAlarm() throws Exception {
		// Mounted storage lets the run write the game list file that is checked further down.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		PlatformServer.addGame(false, "g1", "游戏", "com.g1", "http://x/g1.apk", "d");
		// Message 5 carries a link without a scheme and message 7 an empty link. Notification ids
		// match message ids.
		PlatformServer.addPush("p1", 5, 1, "a.test/x", "t", "2027-01-02 10:00:00");
		PlatformServer.addPush("p1", 7, 0, "", "u", "");
		PlatformServer.setPushVersion("p1", 3);
		GxService s = config("p1", "k1");
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(2, notified());
		Notification n = shadowOf(nm).getNotification(5);
		assertEquals("t", shadowOf(n).getContentText());
		assertEquals("示例游戏", shadowOf(n).getContentTitle());
		assertEquals("http://a.test/x", shadowOf(n.contentIntent).getSavedIntent().getDataString());
		// An empty link opens the host game's activity.
		assertEquals("com.example.game.GameActivity", shadowOf(shadowOf(nm).getNotification(7).contentIntent).getSavedIntent().getComponent().getClassName());
		PushHolder<?> h = PushHolder.load(app);
		assertEquals(7, h.lastMessageId);
		assertEquals(3, h.version);
		AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(am).getNextScheduledAlarm();
		// The alarm fires at exactly the saved next query time.
		assertEquals(h.nextQueryTime, alarm.triggerAtTime);
		assertTrue(ByteCipher.getFile("gameslist").length() > 0);
		assertSame(s, ((GxBinder) s.onBind(new Intent())).service);
		// The service counts 3 + 116 s of running and is still alive. Two seconds later it has
		// stopped itself.
		settle(116000);
		assertFalse(shadowOf(s).isStoppedBySelf());
		settle(2000);
		assertTrue(shadowOf(s).isStoppedBySelf());
		sc.destroy();

		// the alarm's intent starts a new service: before the saved time no query, after it one
		PlatformServer.addPush("p1", 8, 0, "", "v", "");
		Intent wake = shadowOf(alarm.operation).getSavedIntent();
		sc = Robolectric.buildService(GxService.class, wake).create().startCommand(0, 1);
		// The saved next query time is still ahead, so this start only marks the holder pending
		// and posts nothing.
		settle(0);
		assertEquals(2, notified());
		assertTrue(holder(sc.get()).pending);
		sc.destroy();
		// Moving the saved time into the past makes the next wake query and notify message 8.
		h.nextQueryTime = System.currentTimeMillis() - 1;
		h.save(app);
		sc = Robolectric.buildService(GxService.class, wake).create().startCommand(0, 1);
		settle(0);
		assertEquals(3, notified());
		assertEquals(8, PushHolder.load(app).lastMessageId);
	}

	@Test
	public void queryRules() {
		PlatformServer.addPush("p1", 5, 0, "", "t", "");
		// no network: no query, marked pending; GxService.start runs it once the network is back
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Kept so the network can be restored after the offline part.
		NetworkInfo net = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		GxService s = config("p1", "k1");
		assertEquals(0, notified());
		// The query is deferred, not dropped.
		assertTrue(holder(s).pending);
		shadowOf(cm).setActiveNetworkInfo(net);
		ApplicationInfo ai = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo;
		// With labelRes 0, the notification title falls back to nonLocalizedLabel.
		ai.labelRes = 0; // a host whose label is text in the manifest
		ai.nonLocalizedLabel = "文字游戏";
		GxService.start(app);
		// The queued intent goes to the existing controller as start id 2.
		sc.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
		settle(900);
		assertEquals(1, notified());
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals("文字游戏", shadowOf(shadowOf(nm).getNotification(5)).getContentTitle());

		// 22:00-07:59: no query, only the next time moves, saved and set as the alarm
		at(23);
		PlatformServer.addPush("p1", 6, 0, "", "t", "");
		s = config("p1", "k1");
		// Nothing is queried. The time is positive, equals the saved value and is the alarm's
		// trigger.
		assertTrue(holder(s).nextQueryTime > 0);
		assertEquals(holder(s).nextQueryTime, PushHolder.load(app).nextQueryTime);
		AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		assertEquals(holder(s).nextQueryTime, shadowOf(am).getNextScheduledAlarm().triggerAtTime);
		at(12);
		// no app key: no query
		s = config("p1", "");
		// An empty key leaves the holder invalid and nothing saved, and the notification count
		// stays at 1.
		assertFalse(holder(s).isValid());
		assertNull(PushHolder.load(app));
		assertEquals(1, notified());

		// 204 (nothing new): the normal hour; a failed query: retry after 5 minutes
		config("p0", "k0");
		assertEquals(3600000, PushHolder.load(app).nextQueryTime - System.currentTimeMillis(), 10000);
		// Port 1 on localhost refuses the connection, so the query fails and the retry is about
		// 300000 ms away.
		System.setProperty("talrinex.base_url", "http://127.0.0.1:1");
		config("p1", "k1");
		assertEquals(300000, PushHolder.load(app).nextQueryTime - System.currentTimeMillis(), 10000);
		assertEquals(1, notified());
	}
}
