/*
 * Inflated from a layout resolved through RechargeController.getResourceId. Page 2 lists one
 * clickable entry for each enabled pay method in the controller's configs. Tapping an entry
 * selects it and shows the card fields only for the card method. The confirm button,
 * android.R.id.button1, checks the amount and calls the controller method for the selected id. Any
 * dismissal notifies the controller through onChargeDialogClosed.
 */
package talrinex.android.sdk.recharge;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.z.core.Entity;

/** The recharge dialog: page 1/3 status only, page 2 balance, amount and pay methods. */
final class RechargeDialog extends Dialog implements View.OnClickListener, DialogInterface.OnDismissListener {
	/**
	 * Static, so it is loaded once and shared; releaseResources drops it.
	 */
	private static Drawable selectedBg;
	private final RechargeController controller;
	private final TextView header, status, balance, required;
	private final View close, content, statusFrame, progress, cardFrame;
	private final EditText amount, cardNo, cardPwd;
	private final LinearLayout methods;
	/**
	 * Method id taken from the selected entry's tag; 0 until an entry is selected.
	 */
	private int selected;

	RechargeDialog(Context context, RechargeController controller, int theme) {
		super(context, theme);
		this.controller = controller;
		setContentView(RechargeController.getResourceId(34));
		header = view(21);
		close = view(28);
		content = view(1);
		statusFrame = view(30);
		progress = view(23);
		status = view(22);
		balance = view(24);
		required = view(8);
		amount = view(9);
		methods = view(14);
		cardFrame = view(17);
		cardNo = view(11);
		cardPwd = view(12);
		close.setOnClickListener(this);
		findViewById(android.R.id.button1).setOnClickListener(this);
		setOnDismissListener(this);
	}

	private <T extends View> T view(int key) {
		return findViewById(RechargeController.getResourceId(key));
	}

	void showPage(int page) {
		content.setVisibility(page == 2 ? View.VISIBLE : View.GONE);
		statusFrame.setVisibility(page == 2 ? View.GONE : View.VISIBLE);
		if (page == 2) {
			balance.setText(String.valueOf(controller.getBalance()));
			// Rebuilt on every showPage(2), so the list follows the latest configs.
			methods.removeAllViews();
			for (int i = 0; i < controller.configs.size(); i++) {
				Entity e = controller.configs.valueAt(i);
				// Only methods with state 1 get an entry; the tag holds the method id that select
				// and onClick act on.
				if ((Integer) e.get(3) != 1)
					continue;
				TextView item = (TextView) getLayoutInflater().inflate(RechargeController.getResourceId(40), methods, false);
				item.setText((String) e.get(2));
				item.setTag(e.get(1));
				item.setOnClickListener(this);
				methods.addView(item);
			}
			// Preselects the first method so that selected is set before the user can confirm.
			if (methods.getChildCount() > 0)
				select(methods.getChildAt(0));
		} else {
			progress.setVisibility(View.VISIBLE);
			// Page 1 shows the wait text, and any other page except 2 clears it.
			status.setText(page == 1 ? "请稍候..." : "");
		}
		if (!isShowing())
			show();
	}

	@SuppressWarnings("deprecation")
	private void select(View item) {
		if (selectedBg == null)
			selectedBg = getContext().getResources().getDrawable(RechargeController.getResourceId(43));
		for (int i = 0; i < methods.getChildCount(); i++)
			methods.getChildAt(i).setBackgroundDrawable(null);
		item.setBackgroundDrawable(selectedBg);
		selected = (Integer) item.getTag();
		// The card number and password fields appear only for the card method.
		cardFrame.setVisibility(selected == PayRequester.CODE_CARD ? View.VISIBLE : View.GONE);
	}

	void setRequiredAmount(int a) {
		required.setText(String.valueOf(a));
		// Only a positive amount fills the input. Example: price 50 and balance 30 give 20, while
		// a shortfall of 0 or less leaves the typed amount alone.
		if (a > 0)
			amount.setText(String.valueOf(a));
	}

	void setStatusColor(int color) {
		status.setTextColor(color);
	}

	void setHeader(String s) {
		header.setText(s);
	}

	void setStatusText(CharSequence s) {
		status.setText(s);
	}

	void showStatus(CharSequence message, boolean busy) {
		status.setText(message);
		progress.setVisibility(busy ? View.VISIBLE : View.GONE);
		// While busy, neither the close view nor the back key can close the dialog.
		setCloseEnabled(!busy);
	}

	void setStatusVisible(boolean visible) {
		statusFrame.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	void setCloseEnabled(boolean enabled) {
		close.setEnabled(enabled);
		// setCancelable also governs the back key, so both ways out follow the same flag.
		setCancelable(enabled);
	}

	static void releaseResources() {
		selectedBg = null;
	}

	public void onDismiss(DialogInterface dialog) {
		controller.onChargeDialogClosed();
	}

	public void onClick(View v) {
		if (v == close) {
			dismiss();
			return;
		}
		// Only method entries carry a tag, and close was handled above, so a view without a tag
		// here is the confirm button.
		if (v.getTag() != null) {
			select(v);
			return;
		}
		int a;
		try {
			// The input is trimmed first, so " 20 " gives 20; empty or non-numeric input gives 0
			// and is rejected below.
			a = Integer.parseInt(amount.getText().toString().trim());
		} catch (NumberFormatException e) {
			a = 0;
		}
		if (a <= 0) {
			controller.showToast("请输入充值金额");
			return;
		}
		// Calls the controller method for the selected id; an id with no case does nothing.
		switch (selected) {
		case 65536:
			controller.chargeByAmount(a);
			break;
		case 2097152:
			controller.chargeByCard(a);
			break;
		case 262144:
			controller.fetchSmsOrder(a);
			break;
		case 131072:
			controller.chargeByMobile(a);
			break;
		case 1048576:
			controller.fetchOrderNumber(a);
			break;
		case PayRequester.CODE_CARD:
			String no = cardNo.getText().toString(), pwd = cardPwd.getText().toString();
			// Needs both a card number and a password; the card type comes from field 4 of the
			// card method's config.
			if (no.length() == 0 || pwd.length() == 0)
				controller.showToast("请输入卡号和密码");
			else
				controller.chargeWithCard(no, pwd, (String) controller.getConfig(PayRequester.CODE_CARD).get(4), a);
		}
	}
}
