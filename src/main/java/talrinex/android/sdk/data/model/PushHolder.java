/*
 * Push settings and messages are persisted as one Gson JSON string under "holder". load returns
 * null when nothing was saved, and it always reads items as PushItem. isValid needs both app id
 * and key. scheduleNext sets the next query time relative to the current clock.
 */
package talrinex.android.sdk.data.model;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.List;

/** The push state GxService keeps (SharedPreferences "gx_push"), also the shape of a push reply. */
public class PushHolder<T> {
	public String appId;
	public String appKey;
	public boolean test;
	public boolean pending;
	public long nextQueryTime;
	public long version;
	public int lastMessageId;
	public List<T> items;

	public static PushHolder<PushItem> load(Context context) {
		String s = context.getSharedPreferences("gx_push", Context.MODE_PRIVATE).getString("holder", null);
		return s == null ? null : new Gson().<PushHolder<PushItem>>fromJson(s, new TypeToken<PushHolder<PushItem>>() {
		}.getType());
	}

	public void save(Context context) {
		// commit writes synchronously, so save blocks the calling thread until the preferences
		// file is written.
		context.getSharedPreferences("gx_push", Context.MODE_PRIVATE).edit().putString("holder", new Gson().toJson(this)).commit();
	}

	// One hour after a query, five minutes after a failed one.
	public void scheduleNext(boolean failed) {
		nextQueryTime = System.currentTimeMillis() + (failed ? 300000 : 3600000);
	}

	public boolean isValid() {
		return !TextUtils.isEmpty(appId) && !TextUtils.isEmpty(appKey);
	}

	public boolean isEmpty() {
		return items == null || items.isEmpty();
	}

	/**
	 * Throws when items is null or i is out of range; check isEmpty first.
	 */
	public T getItem(int i) {
		return items.get(i);
	}
}
