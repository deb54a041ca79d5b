/*
 * Waits for an animation to finish, then posts one empty message to a Handler.Callback on the main
 * thread 1.5 seconds later; start and repeat events are ignored.
 */
package talrinex.android.sdk.account;

import android.os.Handler;
import android.os.Looper;
import android.view.animation.Animation;

final class AnimationEndListener implements Animation.AnimationListener {
    private final Handler.Callback callback;

    AnimationEndListener(Handler.Callback callback) {
        this.callback = callback;
    }

    @Override
    public final void onAnimationStart(Animation animation) {
    }

    @Override
    public final void onAnimationRepeat(Animation animation) {
    }

    @Override
    public final void onAnimationEnd(Animation animation) {
        // Binding the handler to the main looper makes the callback run on the UI thread.
        Handler handler = new Handler(Looper.getMainLooper(), callback);
        handler.sendEmptyMessageDelayed(0, 1500L);
    }
}
