/*
 * Single-method callback for being told that something was dismissed.
 */
package talrinex.android.sdk.account;

public interface DismissCallback {
	public abstract void onDismissed();
}
