/*
 * Reads an HTTP response body for an HttpTask into a growing ByteBuffer and records the status
 * code on the task. It reports percent progress and passes the flipped buffer, with its charset,
 * to task.decodeResponse. Bodies are read only for 200 and 206; other statuses consume the entity
 * and return null. Cancellation is checked before each read, and a cancelled read returns null.
 * The task reference is cleared after one response, so each handler serves a single call.
 */
package talrinex.android.sdk.account;

import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ResponseHandler;
import org.apache.http.util.EntityUtils;

/**
 * 处理byte返回通用消息
 */
final class ByteResponseHandler implements ResponseHandler<Object> {

	private HttpTask task;

	ByteResponseHandler(HttpTask task) {
		this.task = task;
	}

	@SuppressWarnings("deprecation")
	@Override
	public final Object handleResponse(HttpResponse response) throws IOException {

		Object obj = null;
		task.statusCode = response.getStatusLine().getStatusCode();
		HttpEntity entity = response.getEntity();
		if (task.statusCode == HttpStatus.SC_OK || task.statusCode == HttpStatus.SC_PARTIAL_CONTENT) {
			long contentLength = entity.getContentLength();
			byte[] readBuffer = new byte[7168];
			InputStream content = entity.getContent();
			int totalReadAmount = 0;
			// UTF-8 is used when the entity declares no charset or the lookup throws.
			String charset = "UTF-8";
			try {
				charset = EntityUtils.getContentCharSet(entity);
			} catch (Exception e) {
			}
			if (charset == null)
				charset = "UTF-8";
			// Starts at 512 KiB (524288 bytes) and grows through ensureCapacity.
			int buffLen = 1024 * 512;
			ByteBuffer byteBuffer = ByteBuffer.allocate(buffLen);
			while (true) {
				if (task.isCancelled())
					break;
				int readAmount = content.read(readBuffer);
				if (readAmount == -1)
					break;
				totalReadAmount += readAmount;
				byteBuffer = ensureCapacity(byteBuffer, readAmount);
				byteBuffer.put(readBuffer, 0, readAmount);
				// Example: 3584 of 7168 bytes read gives 50. No progress without a known length.
				if (contentLength > 0) {
					Integer percent = (int) (totalReadAmount * 100 / contentLength);
					task.publishProgress(percent);
				}
			}
			((Buffer) byteBuffer).flip();
			if (!task.isCancelled())
				obj = task.decodeResponse(byteBuffer, charset);
			else
				obj = null;

		} else {
			if (entity != null) {
				entity.consumeContent();
			}
		}
		task = null;
		return obj;
	}

	/**
	 * Returns the same buffer when it has room; otherwise it copies the written bytes into a
	 * buffer of double the capacity or the exact need, whichever is larger, positioned after the
	 * copy. Example: a full 524288-byte buffer needing 7168 more grows to 1048576.
	 */
	private static ByteBuffer ensureCapacity(ByteBuffer buffer, int needed) {
		if (buffer.remaining() >= needed)
			return buffer;
		int required = buffer.position() + needed;
		int newCapacity = Math.max(buffer.capacity() * 2, required);
		ByteBuffer grown = ByteBuffer.allocate(newCapacity);
		((Buffer) buffer).flip();
		grown.put(buffer);
		return grown;
	}
}
