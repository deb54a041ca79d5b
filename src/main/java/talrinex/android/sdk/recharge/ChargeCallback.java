package talrinex.android.sdk.recharge;

import android.os.Handler;

/** Receives PayRequester replies on the main looper. */
public interface ChargeCallback extends Handler.Callback {
}
