/*
 * Runs one HTTP request synchronously in run(), on whatever thread calls it, with a new plain-http
 * Apache client that is closed afterwards. The body comes from a ByteResponseHandler given this
 * task. When execute throws an IOException, body stays null. cancel sets a volatile flag that is
 * checked before the callback, and can abort the request while it runs.
 */
package talrinex.android.sdk.account;

import java.io.IOException;
import java.nio.ByteBuffer;

import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.BasicHttpClientConnectionManager;

/** One server call: executes the request and reports on the calling thread. */
public final class HttpTask implements Runnable {

	int statusCode;
	int progress;
	final ResponseCallback callback;
	private final HttpUriRequest request;
	/**
	 * Volatile because cancel is called from a different thread than the one running run().
	 */
	private volatile boolean cancelled;

	public HttpTask(HttpUriRequest request, ResponseCallback callback) {
		this.request = request;
		this.callback = callback;
	}

	public boolean isCancelled() {
		return cancelled;
	}

	public void cancel(boolean mayInterrupt) {
		cancelled = true;
		// abort makes the blocked execute fail, so run ends with no body and, with the flag set,
		// makes no callback.
		if (mayInterrupt)
			request.abort();
	}

	public int getStatusCode() {
		return statusCode;
	}

	void publishProgress(Integer percent) {
		progress = percent;
	}

	Object decodeResponse(ByteBuffer buffer, String charset) throws IOException {
		// Decodes bytes 0 to limit of the backing array, so the buffer must be array-backed with
		// its content starting at index 0.
		return new String(buffer.array(), 0, buffer.limit(), charset);
	}

	public void run() {
		// plain http only: the default client's SSL setup does not load under Robolectric
		Object body = null;
		try (CloseableHttpClient client = HttpClients.custom().setConnectionManager(new BasicHttpClientConnectionManager(
				RegistryBuilder.<ConnectionSocketFactory> create().register("http", PlainConnectionSocketFactory.getSocketFactory()).build())).build()) {
			body = client.execute(request, new ByteResponseHandler(this));
		} catch (IOException e) {
			// no response: body stays null
		}
		// A task cancelled during the request gets no callback here; HttpCallback checks the flag
		// again on the main thread.
		if (!cancelled)
			callback.onResponse(this, body);
	}
}
