/*
 * Runs a background push-message poller as a started Android service. Callers start it with an
 * action code in the intent, onStartCommand hands that code to a shared TimedHandler, and
 * doingBackground does the network and file work. A PushHolder loaded from storage carries the app
 * credentials, the last seen message id, the version and the next query time; each query updates
 * it, saves it and sets an AlarmManager alarm that restarts the service with the MSG_ALARM code.
 * Queries are skipped at night and when there is no network, and a pending flag lets a later start
 * retry. An idle timeout message stops the service once no query is running.
 */
package talrinex.android.sdk.push;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.z.core.Base64Util;
import com.z.core.MessageCallback;
import com.z.core.TimedHandler;

import talrinex.android.sdk.Config;
import talrinex.android.sdk.ClientInfo;
import talrinex.android.sdk.data.model.DownloadStatus;
import talrinex.android.sdk.data.model.GameLockRecord;
import talrinex.android.sdk.data.model.PushHolder;
import talrinex.android.sdk.data.model.PushItem;
import talrinex.android.sdk.account.Account;
import talrinex.android.sdk.account.AccountLoader;
import talrinex.android.sdk.account.ApiUrls;
import talrinex.android.sdk.account.ByteCipher;

import java.io.File;
import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;

public class GxService extends Service implements MessageCallback {
	/**
	 * Action and message codes share one number space because both travel as Message.what through
	 * the same handler; MSG_ALARM is also sent as the intent action by alarms.
	 */
	public static final int ACTION_QUERY = 4;
	public static final int ACTION_CONFIG = 6;
	private static final int ACTION_TEST = 7;
	private static final int MSG_QUERY = 1;
	private static final int MSG_ALARM = 3;
	private static final int MSG_TIMEOUT = 5;
	private static final String EXTRA_ACTION = "kaction";
	/**
	 * Default idle timeout and the reposting interval while busy; DELAY_MS spaces notifications
	 * and, times four, is the timeout after a config start.
	 */
	private static final int DELAY_LONG_MS = 60 * 1000;
	private static final int DELAY_MS = 30 * 1000;
	/**
	 * Static, so it outlives one service instance; onDestroy releases and clears it and onCreate
	 * makes a new one.
	 */
	private static TimedHandler mHandler;
	/**
	 * Set while a query runs, so the timeout reposts itself instead of stopping the service
	 * mid-query.
	 */
	private boolean mBusy;

	/**
	 * Persistent poll state; null until the MSG_QUERY background step loads or creates it.
	 */
	private PushHolder<PushItem> mHolder;
	// Config
	boolean mTest;
	/**
	 * Taken from the last ACTION_CONFIG intent and only copied into the holder when no valid
	 * holder exists.
	 */
	String mAppId;
	String mAppKey;

	/**
	 * The hh pattern is a 12-hour clock with no AM/PM marker, so 13:05 and 01:05 print alike.
	 */
	private static String formatTime(long t) {
		String p = "yyyy-MM-dd hh:mm:ss";
		return new SimpleDateFormat(p).format(new Date(t));
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new GxBinder(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		if (Log.isLoggable(Config.getLogTag(), Log.DEBUG)) {
			Log.d(Config.getLogTag(), "GxService----onCreate");
		}

		// Android calls onCreate before any onStartCommand, so the handler exists by the time a
		// start intent is dispatched.
		if (mHandler == null) {
			mHandler = new TimedHandler(this);
		}
		// Loads the saved holder in the background before any queued action needs it.
		mHandler.execute(MSG_QUERY);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		int delay = DELAY_LONG_MS;
		if (intent != null) {
			// A missing extra gives 0, which dispatches nothing but still resets the timeout
			// below.
			int action = intent.getIntExtra(EXTRA_ACTION, 0);
			// 6 has param
			if (action > 0) {
				if (ACTION_QUERY == action) {
					// Cancelling first collapses repeated start() calls into one pending query.
					mHandler.cancel(action);
					// Random 800–899 ms delay; the timeout grows by the same amount, e.g. t = 850
					// gives 60,850 ms.
					int t = 800 + new Random().nextInt(100);
					mHandler.executeDelayed(action, t);
					delay += t;
				} else if (ACTION_CONFIG == action) {
					mAppId = intent.getStringExtra("appId");
					mAppKey = intent.getStringExtra("appKey");
					mTest = intent.getBooleanExtra("test", false);
					// Runs the config step after 3,000 ms (60,000 / 20) and allows a 120,000 ms
					// timeout.
					mHandler.executeDelayed(action, DELAY_LONG_MS / 20);
					delay = DELAY_MS * 4;
				} else {
					// ACTION_TEST and MSG_ALARM from an alarm intent run at once.
					mHandler.execute(action);
				}
			}
			if (Log.isLoggable(Config.getLogTag(), Log.DEBUG)) {
				Log.d(Config.getLogTag(), "onStartCommand--" + action);
			}
		}
		// Only one timeout is kept pending, so each start pushes the stop time later.
		if (mHandler.hasMessages(MSG_TIMEOUT)) {
			mHandler.removeMessages(MSG_TIMEOUT);
		}
		mHandler.sendEmptyMessageDelayed(MSG_TIMEOUT, delay);

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.i("jdoe", "GxService----onDestroy");

		if (mHandler != null) {
			// Releasing the static handler means a later instance starts from a fresh one in
			// onCreate.
			mHandler.release();
			mHandler = null;
		}
		if(mHolder != null)
		{
			mHolder = null;
		}
	}

	/**
	 * Returns whether a network is connected; if forWifi is set, only a Wi-Fi
	 * connection counts.
	 */
	private boolean isNetworkUsable(boolean forWifi) {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		// A non-null active network counts as connected; NetworkInfo.isConnected is not consulted.
		boolean isConnected = ni != null;
		isConnected = isConnected
				&& (forWifi ? (ConnectivityManager.TYPE_WIFI == ni.getType())
						: true);
		return isConnected;
	}

	// Only for test.
	public static void startTest(String appId, String appKey, Context context) {
		// Sends ACTION_TEST, which onStartCommand runs at once without the delay used for other
		// query starts.
		Intent intent = new Intent();
		intent.setClass(context, GxService.class);
		intent.putExtra("appId", appId);
		intent.putExtra("appKey", appKey);
		intent.putExtra("test", true);
		intent.putExtra(EXTRA_ACTION, ACTION_TEST);
		context.startService(intent);
	}
	public static void startWithConfig(String appId, String appKey,
			boolean test, Context context) {
		// Sends ACTION_CONFIG; onStartCommand stores the extras in the fields before the delayed
		// config step reads them.
		Intent intent = new Intent();
		intent.setClass(context, GxService.class);
		intent.putExtra("appId", appId);
		intent.putExtra("appKey", appKey);
		intent.putExtra("test", test);
		intent.putExtra(EXTRA_ACTION, ACTION_CONFIG);
		context.startService(intent);
	}
	public static void start(Context context) {
		// Sends ACTION_QUERY, which only leads to a query if the holder was left pending and
		// valid.
		Intent intent = new Intent();
		intent.setClass(context, GxService.class);
		intent.putExtra(EXTRA_ACTION, ACTION_QUERY);
		context.startService(intent);
	}
	private static void doNothing() {
		// Do nothing.
	}
	@SuppressWarnings({ "rawtypes", "unchecked" })
	@Override
	public final Message doingBackground(Message msg) {
		switch (msg.what) {
		case MSG_QUERY:
			// Falls back to an empty holder when nothing is saved, so later steps find it
			// non-null.
			mHolder = PushHolder.load(this);
			if (mHolder == null) {
				mHolder = new PushHolder<PushItem>();
			}
			if (mHolder != null) {
				Log.i("jdoe", "time " + mHolder.nextQueryTime);
			} else {
				Log.i("jdoe", "null???????????????");
			}
			return null;
		case ACTION_QUERY:
			// Without a pending flag there is nothing to retry, so a plain start() does not
			// trigger a query.
			if (mHolder == null || !mHolder.pending || !mHolder.isValid()) {
				return null;
			}
			// A pending query is handled like the alarm.
		case MSG_ALARM:
			if (mHolder != null) {
				// HOUR_OF_DAY runs 0–23, so no query is made from 22:00 to 07:59; the holder is
				// just rescheduled, saved and woken again by the alarm.
				int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
				// 21---8不查询
				if (hour > 21 || hour < 8) {
					mHolder.scheduleNext(false);
					mHolder.save(this);
					Intent alarm = new Intent(this, GxService.class).putExtra(EXTRA_ACTION, MSG_ALARM);
					((AlarmManager) getSystemService(ALARM_SERVICE)).set(AlarmManager.RTC, mHolder.nextQueryTime,
							PendingIntent.getService(this, 1, alarm, PendingIntent.FLAG_UPDATE_CURRENT));
				} else if (!mHolder.isValid()) {
					// An invalid holder has no credentials to query with, so the retry flag is
					// dropped.
					mHolder.pending = false;
				}
				// 如果下次查询时间小于当前时间，需要查询
				else if (mHolder.nextQueryTime <= System.currentTimeMillis()
						&& isNetworkConnected()) {
					// if network is connected, query to server.
					mBusy = true;
					// Cleared before querying; the next attempt then comes from the alarm that
					// queryAndNotify sets.
					mHolder.pending = false;
					queryAndNotify();
					try {
						// The game-list refresh runs inside this try, so any failure in it is
						// printed and mBusy is still cleared afterwards.
						Account account = new AccountLoader().load(this, false);
						GameQuery gamePush = new GameQuery(mHolder.appId,
								mHolder.appKey, this, mHolder.test);
						if (account != null) {
							gamePush.setUserId(account.getUserId());
						}
						ClientInfo info = gamePush.clientInfo;
						if (Base64Util.isStorageReady(false)) {
							// Let's check "gamelock".
							File lockFile = ByteCipher.getFile("gamelock");
							// listDue becomes true only for a new lock file or an expired record.
							boolean listDue = false;
							if (!lockFile.exists()) {
								Base64Util.writeObject(lockFile, new GameLockRecord(System.currentTimeMillis(),
												info.getClientId()));
								listDue = true;
							} else {
								try {
									GameLockRecord lockRecord = Base64Util.readObject(lockFile,
											GameLockRecord.class);
									// One hour in test mode and one day otherwise: 3,600,000 or
									// 86,400,000 ms.
									int interval = info.isTestMode() ? 60 * 60 * 1000 : 24 * 60 * 60 * 1000;
									if (System.currentTimeMillis() - lockRecord.time > interval) {
										listDue = true;
										lockRecord.time = System.currentTimeMillis();
										lockRecord.clientId = info.getClientId();
										Base64Util.writeObject(lockFile, lockRecord);
									}
								} catch (Exception e) {
									// An unreadable record is replaced with a fresh one but
									// listDue stays false, so the list waits a full interval.
									Base64Util.writeObject(lockFile, new GameLockRecord(System.currentTimeMillis(),
													info.getClientId()));
								}
							}
							if (listDue) {
								Object games = PushUtils.queryGames(info);
								if (games != null && games instanceof DownloadStatus) {
									DownloadStatus status = (DownloadStatus) games;
									if (!status.isEmpty()) {
										Gson gson = new Gson();
										// The type token keeps the generic type for Gson when
										// serializing the status.
										Type t = new GameListTypeToken().getType();
										String json = gson.toJson(status, t);
										// The JSON is encrypted with the stored key and IV before
										// it is written to the list file.
										byte[] key = Base64Util.decode(ApiUrls.CIPHER_KEY);
										byte[] iv = Base64Util.decode(ApiUrls.CIPHER_IV);
										byte[] encrypted = ByteCipher.encrypt(json.getBytes(),
												key, iv);
										File listFile = ByteCipher.getFile("gameslist");
										Base64Util.writeBytes(listFile, encrypted,false);
									}
								}
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					// done...
					mBusy = false;
				}
				else {
					// Mark the query as pending.
					mHolder.pending = true;
				}
			}
			return null;
		case ACTION_CONFIG:
			// A valid saved holder keeps its stored appId and appKey; only the test flag follows
			// the new config.
			if (mHolder != null && mHolder.isValid()) {
				// if is changed, reset status.
				if (mHolder.test != mTest) {
					mHolder.test = mTest;
				}
			} else {
				// With nextQueryTime 0 the condition below always holds, so a fresh config
				// triggers a query.
				mHolder = new PushHolder<PushItem>();
				mHolder.appId = mAppId;
				mHolder.appKey = mAppKey;
				mHolder.nextQueryTime = 0;
				mHolder.test = mTest;
			}
			// && binds tighter than ||, so this reads as (test and one specific app id) or (no
			// time set or time already past).
			if (mHolder.test && "YOUR_TEST_APP_ID".equals(mHolder.appId)
					|| (0 == mHolder.nextQueryTime
							|| mHolder.nextQueryTime < System.currentTimeMillis())) {
				// In handleMessage a MSG_QUERY message schedules a MSG_ALARM run, which then
				// applies the quiet-hours, network and due-time checks.
				return mHandler.obtainMessage(MSG_QUERY);
			}
			return null;
		case ACTION_TEST:
			// Skips the due-time and quiet-hour checks; needs mHolder already loaded by the
			// onCreate step.
			if (isNetworkConnected()) {
				mBusy = true;
				mHolder.pending = false;
				queryAndNotify();
				mBusy = false;
			} else {
				mHolder.pending = true;
			}
			return null;
		default:
			return null;
		}
	}

	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		case MSG_QUERY: {
			// Here MSG_QUERY is a follow-up: the background MSG_ALARM step decides whether to
			// query.
			mHandler.execute(MSG_ALARM);
			break;
		}
		case MSG_TIMEOUT:
			// A running query postpones the stop by another minute each time.
			if (mBusy) {
				mHandler.sendEmptyMessageDelayed(MSG_TIMEOUT, DELAY_LONG_MS);
			} else {
				stopSelf();
			}
			break;
		default:
			break;
		}
		return false;
	}

	@SuppressWarnings("rawtypes")
	private void queryAndNotify() {
		Account account = new AccountLoader().load(this, false);
		long userId = account != null ? account.getUserId() : 0L;
		Object result = new GameQuery(mHolder.appId, mHolder.appKey, this,
				mHolder.test).queryPush(ByteCipher.getDeviceId(this),
				mHolder.lastMessageId, (int) mHolder.version, userId);
		if (result != null) {
			if (result instanceof PushHolder) {
				PushHolder holder = (PushHolder) result;
				showNotifications(holder);
				// Only the id of the last item is kept as the cursor for the next query.
				PushItem item = (PushItem) (holder.items != null
						? holder.getItem(holder.items.size() - 1) : null);
				if (null != item) {
					mHolder.lastMessageId = item.id;
				}
				mHolder.version = holder.version;
				// update mHolder for next use.
				mHolder.scheduleNext(false);
			} else if (!(result instanceof Integer)) {
				mHolder.scheduleNext(true);
			} else if (((Integer) result).intValue() != 204) {
				mHolder.scheduleNext(true);
			} else {
				// 204 is not treated as an error.
				mHolder.scheduleNext(false);
			}
		} else {
			mHolder.scheduleNext(false);
		}
		// Saved before the alarm is set, so the alarm's service run loads the updated time.
		mHolder.save(this);
		if (mHolder.nextQueryTime > 0L) {
			// wake the service again at the next query time
			AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
			Intent intent = new Intent(this, GxService.class);
			intent.putExtra(EXTRA_ACTION, MSG_ALARM);
			// Request code 1 with FLAG_UPDATE_CURRENT matches the quiet-hours alarm, so setting
			// either one replaces any earlier alarm.
			PendingIntent service = PendingIntent.getService(this, 1, intent,
					PendingIntent.FLAG_UPDATE_CURRENT);
			alarmManager.set(AlarmManager.RTC, mHolder.nextQueryTime, service);
		}
	}

	private boolean isNetworkConnected() {
		// forWifi is fixed to false, so any active network type counts.
		boolean forWifi = false;
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		boolean isConnected = ni != null;
		isConnected = isConnected
				&& (forWifi ? (ConnectivityManager.TYPE_WIFI == ni.getType())
						: true);
		return isConnected;
	}

	/**
	 * Same reset as in onStartCommand; static, so it needs mHandler to be non-null.
	 */
	private static void rescheduleTimeout(int delay) {
		if (mHandler.hasMessages(MSG_TIMEOUT)) {
			mHandler.removeMessages(MSG_TIMEOUT);
		}
		mHandler.sendEmptyMessageDelayed(MSG_TIMEOUT, delay);
	}

	/**
	 * Does the same lock-file check and encrypted list write as the MSG_ALARM branch, using
	 * mHolder's credentials; exceptions are printed and swallowed.
	 */
	private void updateGameList() {
		try {
			Account account = new AccountLoader().load(this, false);
			GameQuery gamePush = new GameQuery(mHolder.appId, mHolder.appKey,
					this, mHolder.test);
			if (account != null) {
				gamePush.setUserId(account.getUserId());
			}
			ClientInfo info = gamePush.clientInfo;
			if (Base64Util.isStorageReady(false)) {
				// Let's check "gamelock".
				File lockFile = ByteCipher.getFile("gamelock");
				boolean listDue = false;
				if (!lockFile.exists()) {
					Base64Util.writeObject(lockFile, new GameLockRecord(System.currentTimeMillis(),
									info.getClientId()));
					listDue = true;
				} else {
					try {
						GameLockRecord lockRecord = Base64Util.readObject(lockFile,
								GameLockRecord.class);
						int interval = info.isTestMode() ? 60 * 60 * 1000 : 24 * 60 * 60 * 1000;
						if (System.currentTimeMillis() - lockRecord.time > interval) {
							listDue = true;
							lockRecord.time = System.currentTimeMillis();
							lockRecord.clientId = info.getClientId();
							Base64Util.writeObject(lockFile, lockRecord);
						}
					} catch (Exception e) {
						Base64Util.writeObject(lockFile, new GameLockRecord(System.currentTimeMillis(),
										info.getClientId()));
					}
				}
				if (listDue) {
					Object games = PushUtils.queryGames(info);
					if (games != null && games instanceof DownloadStatus) {
						DownloadStatus status = (DownloadStatus) games;
						if (!status.isEmpty()) {
							Gson gson = new Gson();
							Type t = new GameListTypeToken().getType();
							String json = gson.toJson(status, t);
							byte[] key = Base64Util.decode(ApiUrls.CIPHER_KEY);
							byte[] iv = Base64Util.decode(ApiUrls.CIPHER_IV);
							byte[] encrypted = ByteCipher.encrypt(json.getBytes(),
									key, iv);
							File listFile = ByteCipher.getFile("gameslist");
							Base64Util.writeBytes(listFile, encrypted, false);
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void showNotifications(PushHolder<?> holder) {
		// An empty holder posts nothing.
		if (holder != null && !holder.isEmpty()) {
			NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			int msgSize = holder.items == null ? 0 : holder.items.size();
			long now = System.currentTimeMillis();
			PackageManager pm = getPackageManager();
			String packageName = getPackageName();
			// If the package lookup fails, title stays empty rather than null, so the fallback
			// below does not apply and icon stays 0.
			String title = "";
			int icon = 0;
			try {
				ApplicationInfo applicationInfo = pm
						.getApplicationInfo(packageName, 0);
				icon = applicationInfo.icon;
				// a label written in the manifest as text has no resource id
				title = applicationInfo.labelRes != 0 ? getResources().getString(applicationInfo.labelRes)
						: applicationInfo.nonLocalizedLabel != null ? applicationInfo.nonLocalizedLabel.toString() : null;
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			if (null == title) {
				// Fallback used when the app label has neither a resource nor a text value.
				title = "示例应用";
			}
			long last = now;
			for (int i = 0; i < msgSize; i++) {
				PushItem pi = (PushItem) holder.getItem(i);
				pi.prepare();
				long when;
				// A zero or past showTime falls back to spacing: with none set, three items at now
				// get now+30 s, now+60 s and now+90 s; items with their own future time leave that
				// chain unchanged.
				if (0 != pi.showTime && pi.showTime >= now) {
					when = pi.showTime;
				} else {
					// items without their own time are spaced out
					when = last + DELAY_MS;
					last = when;
				}
				PendingIntent contentIntent = null;
				if (0 != pi.linkType && !TextUtils.isEmpty(pi.getUrl())) {
					int id = pi.id;
					String remoteUrl = pi.getUrl();
					if (!remoteUrl.startsWith("http")) {
						remoteUrl = new StringBuilder("http://")
								.append(remoteUrl).toString();
					}
					Intent intent = new Intent(Intent.ACTION_VIEW,
							Uri.parse(remoteUrl));
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
							| Intent.FLAG_ACTIVITY_CLEAR_TOP);
					// The request code is the item id, so items with distinct ids get distinct
					// one-shot PendingIntents.
					contentIntent = PendingIntent.getActivity(
							this, id, intent,
							PendingIntent.FLAG_ONE_SHOT);
				} else {
					// Items without a link open the app's launcher activity.
					Intent goto_launcher_intent = pm
							.getLaunchIntentForPackage(packageName);
					contentIntent = PendingIntent.getActivity(
							this, pi.id,
							goto_launcher_intent,
							PendingIntent.FLAG_ONE_SHOT);
				}
				Notification notification = new Notification(icon, title, when);
				notification.setLatestEventInfo(this, title,
						pi.getContent(), contentIntent);
				notification.flags |= Notification.FLAG_AUTO_CANCEL;
				notification.defaults |= Notification.DEFAULT_ALL;
				// Notifying with the item id replaces any earlier notification that has the same
				// id.
				nm.notify(pi.id, notification);
			}
		}
	}
}
