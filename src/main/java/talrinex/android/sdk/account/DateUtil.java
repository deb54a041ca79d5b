package talrinex.android.sdk.account;

import java.text.SimpleDateFormat;
import java.util.Date;

final class DateUtil {

	/** Epoch milliseconds as local date and time; other text unchanged. */
	static String format(String ms) {
		if (ms == null || !ms.matches("\\d+"))
			return ms;
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(Long.parseLong(ms)));
	}
}
