/*
 * Tells the UI that a dialog closed, with the login outcome, and shows toasts.
 */
package talrinex.android.sdk.account;

public interface UiCallback {

	void onDialogClosed(boolean loggedIn);

	void showToast(String msg);
}
