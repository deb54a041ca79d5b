// Stand-in for the weibo-like social SDK: share types 2 and 8, sign-in of third id 2; answers at once.
package stub.social;

import android.app.Activity;
import android.graphics.Bitmap;

import java.util.HashMap;
import java.util.UUID;

import org.json.JSONObject;

public final class SocialSdk {
	public static boolean shareOk = true;
	public static String shareError = "分享失败";
	public static int lastType;
	public static String lastText;
	public static String lastImagePath;

	public interface Listener {
		void onResult(boolean ok, String msg);
	}

	public static void share(Activity a, int type, String key, String text, String imagePath, Bitmap image, Listener l) {
		lastType = type;
		lastText = text;
		lastImagePath = imagePath;
		l.onResult(shareOk, shareOk ? null : shareError);
	}

	public static JSONObject signIn(Activity a, String appKey) {
		HashMap<String, Object> m = new HashMap<String, Object>();
		m.put("uid", "uid-" + appKey);
		m.put("access_token", UUID.randomUUID().toString());
		m.put("expires_in", 7200);
		m.put("name", "user-" + appKey);
		return new JSONObject(m);
	}
}
