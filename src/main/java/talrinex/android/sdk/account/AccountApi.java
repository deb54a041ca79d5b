package talrinex.android.sdk.account;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import talrinex.android.sdk.ClientInfo;

/** The account calls to the platform server. */
public class AccountApi {

	private final ClientInfo session;
	private final List<Integer> ids = new ArrayList<Integer>();

	public AccountApi(ClientInfo session) {
		this.session = session;
	}

	private int send(String path, Result result, CallBack cb, int what, String... fields) {
		HashMap<String, String> map = new HashMap<String, String>();
		for (int i = 0; i < fields.length; i += 2)
			map.put(fields[i], fields[i + 1]);
		int id = RequestSender.send(path, map, result, cb, what);
		ids.add(id);
		return id;
	}

	/** type "10": typed name/phone and password; "3": user id and saved password. */
	public int loginAccount(String name, String password, CallBack cb, int what, String type) {
		return send("login", new Account(), cb, what, "username", name, "password", password, "type", type);
	}

	public int loginThirdParty(int thirdId, String openId, CallBack cb, int what) {
		return send("login_third", new Account(), cb, what, "third", String.valueOf(thirdId), "openid", openId);
	}

	public int quickRegister(String name, String password, CallBack cb) {
		return registerByUsername(name, password, cb);
	}

	public int registerByUsername(String name, String password, CallBack cb) {
		return send("register", new Account(), cb, 7, "username", name, "password", password);
	}

	public int registerByPhone(String phone, String code, String password, CallBack cb) {
		return send("register_phone", new Account(), cb, 1, "phone", phone, "smscode", code, "password", password);
	}

	public int sendPhoneCode(String phone, int type, CallBack cb, int what) {
		return send("send_code", new Reply(), cb, what, "phone", phone, "type", String.valueOf(type));
	}

	public int changePassword(String oldB64, String newB64, CallBack cb) {
		return send("change_password", new Reply(), cb, 8, "token", (String) session.get(1), "old", oldB64, "new", newB64);
	}

	public int bindPhone(String phone, String code, CallBack cb, int what) {
		return send("bindphone", new Reply(), cb, what, "token", (String) session.get(1), "userid",
				String.valueOf(session.getActive().getUserId()), "phone", phone, "code", code);
	}

	public int resetPassword(String phone, String code, String newB64, CallBack cb, int what) {
		return send("resetpwd", new Reply(), cb, what, "phone", phone, "code", code, "newpwd", newB64);
	}

	public void clear() {
		for (int id : ids)
			RequestSender.cancel(id, true);
		ids.clear();
	}

	/** A reply without an account: the envelope's code and msg. */
	public static final class Reply implements Result {

		int code;
		String msg;
		Object attachment;

		public int getCode() {
			return code;
		}

		public String getMsg() {
			return msg;
		}

		public boolean isSuccess() {
			return code == SUCCESS_CODE;
		}

		public void parser(JSONObject json) throws JSONException {
			code = json.getInt("code");
			msg = HttpCallback.optFirstString(json, new String[] { "msg" });
		}

		public void setAttch(Object attachment) {
			this.attachment = attachment;
		}
	}
}
