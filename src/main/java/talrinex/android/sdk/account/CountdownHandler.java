package talrinex.android.sdk.account;

import android.os.Handler;
import android.os.Message;
import android.widget.TextView;

final class CountdownHandler implements Handler.Callback {
	final BackHandlingFragment panel;

	CountdownHandler(BackHandlingFragment fragment) {
		this.panel = fragment;
	}

	@Override
	public final boolean handleMessage(Message message) {
		if ((panel.contentFlipper != null)
				&& (panel.contentFlipper
						.getDisplayedChild() == 2)) {
			long l = panel.deadline - System.currentTimeMillis();
			if (l <= 0L) {
				panel.countdownText.setText(panel.buttonLabel);
				panel.contentFlipper.getChildAt(2)
						.findViewById(android.R.id.button2).setEnabled(true);
			} else {
				TextView countdownView = panel.countdownText;
				Object[] formatArgs = new Object[] { panel.buttonLabel,
						Long.valueOf(l / 1000L) };
				String str = String.format("", formatArgs);
				countdownView.setText(str);
				panel.handler.sendEmptyMessageDelayed(0, 1000L);
			}
		}
		return true;
	}
}
