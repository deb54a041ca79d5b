/*
 * Handler callback that closes a dialog, then reports status 4 with no config to an optional
 * TalriNexCallback. It ignores the message, so SplashScreen can also call it directly with null.
 */
package talrinex.android.sdk.account;

import android.app.Dialog;
import android.os.Handler;
import android.os.Message;

import talrinex.android.sdk.TalriNexCallback;

final class DismissHandler implements Handler.Callback {
    private final Dialog dialog;
    private final TalriNexCallback callback;

    DismissHandler(Dialog dialog, TalriNexCallback callback) {
        this.dialog = dialog;
        this.callback = callback;
    }

    @Override
    public final boolean handleMessage(Message msg) {
        dialog.dismiss();
        if (callback != null) {
            callback.onResult(4, null);
        }
        return true;
    }
}
