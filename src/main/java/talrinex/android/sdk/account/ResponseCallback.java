package talrinex.android.sdk.account;

public interface ResponseCallback {

	/** body: the response text for HTTP 200/206, null on any failure. */
	void onResponse(HttpTask task, Object body);
}
