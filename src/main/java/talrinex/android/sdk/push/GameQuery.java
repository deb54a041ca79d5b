package talrinex.android.sdk.push;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.HashMap;

import org.json.JSONObject;

import talrinex.android.sdk.ClientInfo;
import talrinex.android.sdk.account.HttpTask;
import talrinex.android.sdk.account.RequestSender;
import talrinex.android.sdk.account.ResponseCallback;
import talrinex.android.sdk.data.model.PushHolder;
import talrinex.android.sdk.data.model.PushItem;

/** The push query of GxService, run synchronously on its worker thread. */
public class GameQuery {
	public final ClientInfo clientInfo;

	public GameQuery(String appId, String appKey, Context context, boolean test) {
		clientInfo = new ClientInfo(context);
		clientInfo.gameId = appId;
		clientInfo.appKey = appKey;
		clientInfo.testMode = test;
	}

	public void setUserId(long id) {
		clientInfo.userId = id;
	}

	// A status other than 200 comes back as an Integer (204 = nothing new), a reply with code 1
	// as a PushHolder, another code as null, an unreadable reply as the exception.
	public Object queryPush(String deviceId, int lastMessageId, int version, long userId) {
		HashMap<String, String> f = new HashMap<String, String>();
		f.put("appid", clientInfo.gameId);
		f.put("appkey", clientInfo.appKey);
		f.put("deviceid", deviceId);
		f.put("lastid", String.valueOf(lastMessageId));
		f.put("version", String.valueOf(version));
		f.put("userid", String.valueOf(userId));
		final Object[] body = new Object[1];
		HttpTask task = new HttpTask(RequestSender.post("push", f), new ResponseCallback() {
			public void onResponse(HttpTask t, Object b) {
				body[0] = b;
			}
		});
		task.run();
		if (task.getStatusCode() != 200)
			return Integer.valueOf(task.getStatusCode());
		try {
			JSONObject o = new JSONObject((String) body[0]);
			return o.optInt("code") != 1 ? null
					: new Gson().fromJson(o.getString("result"), new TypeToken<PushHolder<PushItem>>() {
					}.getType());
		} catch (Exception e) {
			return e;
		}
	}
}
