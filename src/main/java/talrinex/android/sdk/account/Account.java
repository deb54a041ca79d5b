/*
 * Holds one user account read from a server JSON reply. parser reads "code" and "msg", and fills
 * the user fields from the nested "result" object only when code equals SUCCESS_CODE. getSession
 * and getToken both return the Base64 form of the raw token bytes. getName falls back from phone
 * to username to the numeric id.
 */
package talrinex.android.sdk.account;

import android.text.TextUtils;

import com.z.core.Base64Util;
import com.z.core.third.ThirdPartyAccount;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户实体，用此对象保存用户数据
 */
public class Account implements Result {

	String username;

	String password;

	String picture;

	String message;

	long userId;

	String session;

	protected Object attachment;

	String phone;

	String nickName;

	String lastLoginTime;

	ThirdPartyAccount thirdParty;

	String channelId;

	int accountType;

	String rawToken;

	long timestamp;

	boolean remembered;

	boolean flag;

	String avatarUrl;

	public String getChannid() {
		return channelId;
	}

	public int getCode() {
		return code;
	}

	public String getLastLoginTime() {
		return lastLoginTime;
	}

	@Override
	public String getMsg() {
		return message;
	}

	// 展示用的name
	public String getName() {
		// Example: phone "  " and username null fall through both checks, so a userId of 42 is
		// shown as "42".
		String name = phone;
		if (name == null || name.trim().length() == 0)
			name = username;
		if (name == null || name.trim().length() == 0)
			return String.valueOf(userId);
		return name;
	}

	public String getNickName() {
		return nickName;
	}

	public String getPhone() {
		return phone;
	}

	public String getPicture() {
		return picture;
	}

	public String getSession() {
		return session;
	}

	public ThirdPartyAccount getThird() {
		return thirdParty;
	}

	public String getToken() {
		return session;
	}

	public long getUserId() {
		return userId;
	}

	public boolean isSuccess() {
		return code == SUCCESS_CODE;
	}

	@Override
	public void parser(JSONObject jsonObject) throws JSONException {
		// getInt throws JSONException when "code" is absent, so parsing stops before message is
		// set.
		code = jsonObject.getInt("code");
		message = HttpCallback.optFirstString(jsonObject, new String[] { "msg" });
		if (code == SUCCESS_CODE) {
			JSONObject result = jsonObject.getJSONObject("result");
			rawToken = HttpCallback.optFirstString(result, new String[] { "token" });
			// session keeps the Base64 text of the token bytes, encoded with the platform default
			// charset; clearToken later clears only rawToken, so session and getToken keep their
			// value.
			session = Base64Util.encode(rawToken.getBytes());
			username = HttpCallback.optFirstString(result, new String[] { "username" });
			// getInt and getLong throw JSONException when "accounttype" or "userid" is absent, and
			// fields assigned before that point keep their new values.
			accountType = result.getInt("accounttype");
			phone = HttpCallback.optFirstString(result, new String[] { "phone" });
			nickName = HttpCallback.optFirstString(result, new String[] { "nickname" });
			lastLoginTime = DateUtil.format(HttpCallback.optFirstString(
					result, new String[] { "lastlogindate" }));
			avatarUrl = HttpCallback.optFirstString(result, new String[] { "head" });

			userId = result.getLong("userid");
			channelId = HttpCallback.optFirstString(result, new String[] { "channelid" });
		}
	}

	public boolean phoneIsBind() {
		return !TextUtils.isEmpty(phone);
	}

	@Override
	public void setAttch(Object attch) {
		this.attachment = attch;
	}

	public void setThird(ThirdPartyAccount account) {
		this.thirdParty = account;
	}

	/**
	 * Only rawToken is cleared; session is left as it was.
	 */
	public void clearToken() {
		this.rawToken = null;
	}

	@Override
	public String toString() {
		// Null username, picture, phone, nickname and channelId are written as empty strings;
		// session goes through %s as it is, so a null session prints as null.
		return String
				.format("{name:\"%s\",id:%d,picture:\"%s\",session:\"%s\",phone:\"%s\",nickname:\"%s\",channelid:\"%s\"}",
						username == null ? "" : username,
						userId, picture == null ? "" : picture,
						session, phone == null ? "" : phone,
						nickName == null ? "" : nickName,
						channelId == null ? "" : channelId);
	}

	/**
	 * Starts at 0, so isSuccess is false until parser reads a code of 1.
	 */
	int code = 0;
}
