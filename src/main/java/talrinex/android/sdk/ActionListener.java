package talrinex.android.sdk;

import talrinex.android.sdk.account.UiCallback;

public interface ActionListener extends TalriNexCallback, UiCallback {

	void onCommand(int command, int action, String data, String payload);
}
