package talrinex.android.sdk.account;

/**
 * The same listener may serve several requests, told apart by the what value passed to each call.
 */
public abstract interface CallBack
{

	void onError(int what, Result result);

	void onStart(int what);

	void onSuccess(int what, Result result);

}
