package talrinex.android.sdk.account;

public interface UiCallback {

	void onDialogClosed(boolean cancelled);

	void showToast(String msg);
}
