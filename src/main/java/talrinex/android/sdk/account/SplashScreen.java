/*
 * Shows a full-screen, non-cancelable white dialog in which the host app's gx_launcher drawable
 * fades in over 1.5 seconds. When the fade ends, AnimationEndListener waits 1.5 seconds more, then
 * DismissHandler closes the dialog and reports status 4 to the callback, about 3 seconds in all.
 */
package talrinex.android.sdk.account;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;

import talrinex.android.sdk.TalriNexCallback;

public final class SplashScreen {

    public static void show(Activity activity, TalriNexCallback callback) {
        Dialog dialog = new Dialog(activity, android.R.style.Theme_NoTitleBar_Fullscreen);
        dialog.setCancelable(false);
        LinearLayout layout = new LinearLayout(activity);
        layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        layout.setGravity(Gravity.CENTER);
        layout.setBackgroundColor(Color.WHITE);
        layout.setClickable(true);
        ImageView imageView = new ImageView(activity);
        imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Color.alpha(255) takes the top byte of 0x000000FF, which is 0, so the image background
        // is fully transparent.
        imageView.setBackgroundColor(Color.alpha(255));
        // The drawable is looked up by name in the host package; if none exists, getIdentifier
        // returns 0 and the image is left empty.
        int resId = activity.getResources().getIdentifier("gx_launcher", "drawable", activity.getPackageName());
        imageView.setImageResource(resId);
        layout.addView(imageView);
        DismissHandler handler = new DismissHandler(dialog, callback);
        Animation animation = new AlphaAnimation(0.0f, 1.0f);
        animation.setDuration(1500L);
        AnimationEndListener animationListener = new AnimationEndListener(handler);
        animation.setAnimationListener(animationListener);
        imageView.startAnimation(animation);
        dialog.setContentView(layout);
        // When the activity is finishing, the dialog is not shown, so the image is never drawn and
        // the fade never reaches the end that would trigger the callback.
        if (!activity.isFinishing()) {
            try {
                dialog.show();
            } catch (Exception e) {
                // not shown: the caller still hears that the splash is done
                handler.handleMessage(null);
            }
        }
    }
}
