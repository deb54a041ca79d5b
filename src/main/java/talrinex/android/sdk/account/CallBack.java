/*
 * Receives parse, success and failure notifications, each carrying the caller's int what value.
 */
package talrinex.android.sdk.account;

public abstract interface CallBack
{

	void onParsed(int what, Result result);

	void onFailure(int what);

	void onSuccess(int what, Result result);

}
