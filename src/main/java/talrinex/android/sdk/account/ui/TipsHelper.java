/*
 * Builds a row of indicator dots and keeps selected the dot whose index matches the flipper's
 * displayed child. It checks again every 500 ms by reposting itself on the flipper. createTips
 * must run before attach, because run only walks the dots already added. Polling stops once the
 * flipper has no window token.
 */
package talrinex.android.sdk.account.ui;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ViewFlipper;

// a row of dots under a banner flipper, the dot of the shown child selected
public final class TipsHelper implements Runnable {
	private final LinearLayout tips;
	private ViewFlipper flipper;

	public TipsHelper(Context context) {
		tips = new LinearLayout(context);
	}

	public View createTips(int count, Context c, int w, int h, int bgRes) {
		for (int i = 0; i < count; i++) {
			View tip = new View(c);
			tip.setBackgroundResource(bgRes);
			LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(w, h);
			// Uses the dot height as the gap before each dot.
			p.leftMargin = h;
			tips.addView(tip, p);
		}
		return tips;
	}

	public void attach(ViewFlipper f) {
		flipper = f;
		run();
	}

	@Override
	public void run() {
		for (int i = 0; i < tips.getChildCount(); i++)
			tips.getChildAt(i).setSelected(i == flipper.getDisplayedChild());
		if (flipper.getWindowToken() != null)
			flipper.postDelayed(this, 500);
	}
}
