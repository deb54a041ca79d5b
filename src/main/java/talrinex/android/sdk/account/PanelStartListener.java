/*
 * Callback that shows the fragment's first flipper child as its panel on any result, ignoring the
 * status and the config.
 */
package talrinex.android.sdk.account;

import talrinex.android.sdk.Config;
import talrinex.android.sdk.TalriNexCallback;

final class PanelStartListener implements TalriNexCallback {
	final BackHandlingFragment panel;

	PanelStartListener(BackHandlingFragment fragment) {
		this.panel = fragment;
	}

	@Override
	public final void onResult(int status, Config config) {
		this.panel.showPanel(this.panel.contentFlipper.getChildAt(0));
	}
}
