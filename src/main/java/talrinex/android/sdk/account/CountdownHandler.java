/*
 * Drives a once-per-second countdown on the fragment's third flipper child. Each message compares
 * the fragment's deadline with the clock and re-posts itself through the fragment's handler while
 * time remains. On expiry it restores the button label and enables the button.
 */
package talrinex.android.sdk.account;

import android.os.Handler;
import android.os.Message;

final class CountdownHandler implements Handler.Callback {
	final BackHandlingFragment panel;

	CountdownHandler(BackHandlingFragment fragment) {
		this.panel = fragment;
	}

	@Override
	public final boolean handleMessage(Message message) {
		// The check runs only while child index 2 is showing, so switching to another child ends
		// the loop, because no further message is posted.
		if ((panel.contentFlipper != null)
				&& (panel.contentFlipper
						.getDisplayedChild() == 2)) {
			long remaining = panel.deadline - System.currentTimeMillis();
			if (remaining <= 0L) {
				panel.countdownText.setText(panel.buttonLabel);
				panel.contentFlipper.getChildAt(2)
						.findViewById(android.R.id.button2).setEnabled(true);
			} else {
				panel.countdownText.setText(String.format("", panel.buttonLabel, remaining / 1000L));
				panel.handler.sendEmptyMessageDelayed(0, 1000L);
			}
		}
		return true;
	}
}
