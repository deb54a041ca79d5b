/*
 * Non-cancelable dialog inflated from a layout resolved through RechargeController.getResourceId.
 * It switches between a loading look (progress shown, buttons hidden) and an offer look (text plus
 * two buttons). offer records the flag the first button sends; the second button always sends 3,
 * and the close view dismisses and then sends 131072. A button press returns the dialog to the
 * loading look before the controller acts, so the buttons are gone while it works.
 */
package talrinex.android.sdk.recharge;

import android.app.Dialog;
import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import talrinex.android.sdk.Order;

/** The wait / order dialog of a purchase; its buttons hand their flag to the controller. */
final class PayProgressDialog extends Dialog implements View.OnClickListener {
	private final RechargeController controller;
	private final TextView title, text;
	private final View progress;
	private final Button one, two;
	/**
	 * Flag sent by the first button: 2 from showOrderConfirm, 1 from showOrder.
	 */
	private int flagOne;

	PayProgressDialog(Context context, RechargeController controller) {
		super(context);
		this.controller = controller;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(RechargeController.getResourceId(38));
		title = view(21);
		text = view(22);
		progress = view(23);
		one = view(25);
		two = view(26);
		one.setOnClickListener(this);
		two.setOnClickListener(this);
		view(28).setOnClickListener(this);
		setCancelable(false);
	}

	/**
	 * The key is resolved through RechargeController.getResourceId; it is not a view id.
	 */
	private <T extends View> T view(int key) {
		return findViewById(RechargeController.getResourceId(key));
	}

	void setColor(int color) {
		text.setTextColor(color);
	}

	void setText(String s) {
		text.setText(s);
	}

	void setTitleAndText(String t, String s) {
		title.setText(t);
		text.setText(s);
	}

	void stopProgress() {
		progress.setVisibility(View.GONE);
	}

	private void setButtons(int visibility) {
		one.setVisibility(visibility);
		two.setVisibility(visibility);
	}

	void showLoading(String t, String s) {
		setTitleAndText(t, s);
		progress.setVisibility(View.VISIBLE);
		setButtons(View.GONE);
		// Shows only when not already showing, so repeated loading updates reuse the visible
		// dialog.
		if (!isShowing())
			show();
	}

	void showOrderConfirm(Order order, int priceColor) {
		SpannableStringBuilder b = new SpannableStringBuilder(order.getName()
				+ (order.getCount() > 1 ? " X" + order.getCount() : "") + "\n价格: ");
		// Marks where the price starts so that only the price gets the colour. Example: name Gem,
		// count 3, price 60 gives "Gem X3" and colours only "60"; a count of 1 leaves out the X
		// suffix.
		int start = b.length();
		b.append(String.valueOf(order.getSellPrice()));
		b.setSpan(new ForegroundColorSpan(priceColor), start, b.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		offer("商品购买", b, "确认购买", 2);
	}

	void showOrder(Order order) {
		offer(order.getName(), "价格: " + order.getSellPrice() + "\n余额: " + controller.getBalance(), "充值", 1);
	}

	private void offer(String t, CharSequence s, String first, int flag) {
		title.setText(t);
		text.setText(s);
		progress.setVisibility(View.GONE);
		one.setText(first);
		flagOne = flag;
		two.setText("短信购买");
		setButtons(View.VISIBLE);
		show();
	}

	public void onClick(View v) {
		if (v == one || v == two) {
			setButtons(View.GONE);
			progress.setVisibility(View.VISIBLE);
			controller.handleStatusFlags(v == one ? flagOne : 3);
		} else {
			dismiss();
			controller.handleStatusFlags(131072);
		}
	}
}
