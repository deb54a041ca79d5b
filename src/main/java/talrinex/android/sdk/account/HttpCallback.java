package talrinex.android.sdk.account;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

/** Parses the reply into the result: onParsed on the worker, then onSuccess on the main thread; onFailure on failure. */
final class HttpCallback implements ResponseCallback {

	private final CallBack cb;
	private final int what;
	private final Result result;

	HttpCallback(CallBack cb, int what, Result result) {
		this.cb = cb;
		this.what = what;
		this.result = result;
	}

	public void onResponse(final HttpTask task, Object body) {
		boolean parsed = body != null;
		if (parsed) {
			try {
				result.parser(new JSONObject((String) body));
			} catch (Exception e) {
				parsed = false;
			}
		}
		if (parsed)
			cb.onParsed(what, result);
		final boolean ok = parsed;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (task.isCancelled())
					return;
				if (ok)
					cb.onSuccess(what, result);
				else
					cb.onFailure(what);
			}
		});
	}

	/** The first of the names present with a non-null value, as a String; else null. */
	static String optFirstString(JSONObject json, String[] names) {
		for (String name : names)
			if (json.has(name) && !json.isNull(name))
				return json.optString(name);
		return null;
	}
}
