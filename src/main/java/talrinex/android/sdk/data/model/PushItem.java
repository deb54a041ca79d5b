/*
 * One push message as Gson fills it. Call prepare after deserialization to turn the text time into
 * showTime in epoch millis.
 */
package talrinex.android.sdk.data.model;

import java.text.SimpleDateFormat;

public class PushItem {
	public int id;
	public int linkType;
	public long showTime;
	private String url;
	private String content;
	private String time;

	public String getUrl() {
		return url;
	}

	public String getContent() {
		return content;
	}

	// showTime = time in local time, 0 when missing or unreadable.
	public void prepare() {
		try {
			showTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(time).getTime();
		} catch (Exception e) {
			showTime = 0;
		}
	}
}
