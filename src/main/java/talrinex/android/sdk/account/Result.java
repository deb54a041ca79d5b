/*
 * Contract for server replies parsed from JSON: a result code, where SUCCESS_CODE (1) marks
 * success, a message, and an attachable object.
 */
package talrinex.android.sdk.account;

import org.json.JSONException;
import org.json.JSONObject;

public abstract interface Result
{
	public static final int SUCCESS_CODE = 1;

	int getCode();

	String getMsg();


	boolean isSuccess();

	void parser(JSONObject jsonObject) throws JSONException;

	void setAttch(Object attachment);

}
