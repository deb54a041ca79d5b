/*
 * Moves a dialog to a numbered step; LoginDialog implements it.
 */
package talrinex.android.sdk.account;

public interface DialogController {

	void showStep(int step);
}
