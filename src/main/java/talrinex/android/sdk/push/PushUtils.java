/*
 * Blocking helpers for game lists, achievements and saved downloads. loadDownloads reads the saved
 * task array and checks it against DownloadManager. requestGames and requestAchievements each run
 * a GET through call, parse the JSON envelope and post the outcome to a Handler as what 1, so
 * results reach whichever thread owns that Handler. Callers tell the outcomes apart by type: a
 * parsed object on code 1, otherwise a boxed Integer code.
 */
package talrinex.android.sdk.push;

import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.os.Handler;

import com.google.gson.Gson;
import com.z.core.Base64Util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import talrinex.android.sdk.ClientInfo;
import talrinex.android.sdk.account.HttpTask;
import talrinex.android.sdk.account.RequestSender;
import talrinex.android.sdk.account.ResponseCallback;
import talrinex.android.sdk.data.model.Achievement;
import talrinex.android.sdk.data.model.DownloadStatus;
import talrinex.android.sdk.data.model.DownloadTask;
import talrinex.android.sdk.data.model.GameInfo;
import talrinex.android.sdk.recharge.ResourceUtil;

// game list / achievement queries and the saved download states; run on the caller's worker thread
public final class PushUtils {
	// the saved tasks with their states as DownloadManager has them now; failed or removed ones are dropped
	public static List<DownloadTask> loadDownloads(Context c) {
		// Returned empty, never null, when the saved file is missing or any step throws.
		List<DownloadTask> l = new ArrayList<DownloadTask>();
		try {
			List<DownloadTask> saved = Arrays.asList(Base64Util.readObject(
					new File(ResourceUtil.getCacheDir("download"), "downloads.json"), DownloadTask[].class));
			// Collects every saved download id so that one query returns all their rows.
			long[] ids = new long[saved.size()];
			for (int i = 0; i < ids.length; i++)
				ids[i] = saved.get(i).downloadId;
			Cursor cur = ((DownloadManager) c.getSystemService(Context.DOWNLOAD_SERVICE))
					.query(new DownloadManager.Query().setFilterById(ids));
			while (cur.moveToNext()) {
				int s = cur.getInt(cur.getColumnIndex(DownloadManager.COLUMN_STATUS));
				DownloadTask t = DownloadTask.find(saved, cur.getLong(cur.getColumnIndex(DownloadManager.COLUMN_ID)));
				if (t != null && s != DownloadManager.STATUS_FAILED) {
					// Every status other than successful, such as pending, running or paused,
					// becomes STATE_DOWNLOADING (2); successful becomes STATE_DOWNLOADED (8).
					t.state = s == DownloadManager.STATUS_SUCCESSFUL ? DownloadStatus.STATE_DOWNLOADED : DownloadStatus.STATE_DOWNLOADING;
					l.add(t);
				}
			}
			cur.close();
		} catch (Exception e) { // none saved yet
		}
		return l;
	}

	// DownloadStatus<GameInfo> on code 1, else the code (-1 on IO/parse error)
	public static Object queryGames(ClientInfo s) {
		Map<String, String> f = new HashMap<String, String>();
		f.put("gameid", s.getGameId());
		// The userid field is left out when userId is 0.
		if (s.userId != 0)
			f.put("userid", String.valueOf(s.userId));
		try {
			JSONObject r = call("games", f);
			// A code other than 1 is returned as a boxed Integer, which requestGames tells apart
			// from the DownloadStatus with instanceof.
			if (r.getInt("code") != 1)
				return r.getInt("code");
			JSONObject res = r.getJSONObject("result");
			DownloadStatus<GameInfo> d = new DownloadStatus<GameInfo>();
			d.bannerGames = list(res.optJSONArray("banner"), GameInfo.class);
			d.notInstalledGames = list(res.optJSONArray("games"), GameInfo.class);
			// Starts empty; requestGames moves launchable games into it from notInstalledGames.
			d.installedGames = new ArrayList<GameInfo>();
			return d;
		} catch (Exception e) {
			// Any failure, whether a missing body, bad JSON or missing keys, becomes -1.
			return -1;
		}
	}

	public static void requestGames(Context c, ClientInfo s, List<DownloadTask> localInfo, Handler h) {
		Object r = queryGames(s);
		if (r instanceof DownloadStatus) {
			DownloadStatus<GameInfo> d = (DownloadStatus<GameInfo>) r;
			for (Iterator<GameInfo> it = d.notInstalledGames.iterator(); it.hasNext();) {
				GameInfo g = it.next();
				// A non-null launch intent marks the package as installed; the intent is kept on
				// the GameInfo.
				g.launchIntent = c.getPackageManager().getLaunchIntentForPackage(g.getPackageName());
				if (g.launchIntent != null) {
					d.installedGames.add(g);
					// Removing through the iterator lets the loop drop entries from the list it is
					// walking without a ConcurrentModificationException.
					it.remove();
				}
			}
		}
		h.obtainMessage(1, r).sendToTarget();
	}

	// what 1 with List<Achievement> on code 1, else the code
	public static void requestAchievements(ClientInfo s, Handler h) {
		Map<String, String> f = new HashMap<String, String>();
		f.put("token", (String) s.get(1));
		f.put("userid", String.valueOf(s.getActive().getUserId()));
		f.put("gameid", s.getGameId());
		Object r;
		try {
			JSONObject e = call("achievements", f);
			r = e.getInt("code") == 1 ? list(e.getJSONArray("result"), Achievement.class) : (Object) e.getInt("code");
		} catch (Exception e) {
			r = -1;
		}
		h.obtainMessage(1, r).sendToTarget();
	}

	/**
	 * HttpTask.run is called directly on the current thread, and the body it handed to the
	 * callback is then parsed. Callers wrap this call in a catch-all that turns any failure into
	 * -1.
	 */
	private static JSONObject call(String path, Map<String, String> f) throws JSONException {
		final Object[] body = new Object[1];
		new HttpTask(RequestSender.get(path, f), new ResponseCallback() {
			public void onResponse(HttpTask task, Object b) {
				body[0] = b;
			}
		}).run();
		return new JSONObject((String) body[0]);
	}

	/**
	 * Each element is parsed by Gson from its string form. A null array yields an empty list.
	 */
	private static <T> List<T> list(JSONArray a, Class<T> c) throws JSONException {
		List<T> l = new ArrayList<T>();
		for (int i = 0; a != null && i < a.length(); i++)
			l.add(new Gson().fromJson(a.getString(i), c));
		return l;
	}
}
