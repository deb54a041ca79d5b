/*
 * Builds form-encoded POST and query-string GET requests against ApiUrls. send runs each POST on
 * its own new thread and keeps the running task in a static map under an increasing id. The thread
 * removes its id when the task finishes, so a cancel after that finds nothing and does nothing.
 */
package talrinex.android.sdk.account;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.Consts;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

public final class RequestSender {

	private static final AtomicInteger IDS = new AtomicInteger();
	private static final ConcurrentHashMap<Integer, HttpTask> TASKS = new ConcurrentHashMap<Integer, HttpTask>();

	private static List<NameValuePair> pairs(Map<String, String> fields) {
		List<NameValuePair> list = new ArrayList<NameValuePair>();
		for (Map.Entry<String, String> e : fields.entrySet())
			list.add(new BasicNameValuePair(e.getKey(), e.getValue() == null ? "" : e.getValue()));
		return list;
	}

	public static HttpPost post(String path, Map<String, String> fields) {
		HttpPost post = new HttpPost(ApiUrls.url(path));
		post.setEntity(new UrlEncodedFormEntity(pairs(fields), Consts.UTF_8));
		return post;
	}

	public static HttpGet get(String path, Map<String, String> fields) {
		// The ? is always appended, so an empty map gives a URL ending in ?.
		return new HttpGet(ApiUrls.url(path) + "?" + URLEncodedUtils.format(pairs(fields), Consts.UTF_8));
	}

	/** Posts the fields on a new thread; returns the request id (from 1) for cancel. */
	public static int send(String path, Map<String, String> fields, Result result, CallBack cb, int what) {
		final Integer id = IDS.incrementAndGet();
		final HttpTask task = new HttpTask(post(path, fields), new HttpCallback(cb, what, result));
		// The task is registered before its thread starts, so a cancel right after send finds it.
		TASKS.put(id, task);
		new Thread() {
			public void run() {
				task.run();
				TASKS.remove(id);
			}
		}.start();
		return id;
	}

	public static void cancel(int id, boolean mayInterrupt) {
		// remove makes a second cancel for the same id a no-op.
		HttpTask task = TASKS.remove(id);
		if (task != null)
			task.cancel(mayInterrupt);
	}
}
