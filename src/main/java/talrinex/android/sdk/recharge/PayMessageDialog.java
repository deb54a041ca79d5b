/*
 * The layout is built in code, and the message and button use the framework ids
 * android.R.id.message and android.R.id.button1, so lookups by those ids find them. onClick calls
 * the listener directly, so setResultListener must run before the dialog is shown.
 */
package talrinex.android.sdk.recharge;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/** A titled message with one OK button; OK runs the result listener, then closes. */
final class PayMessageDialog extends Dialog implements View.OnClickListener {
	private final TextView message;
	private DialogResultListener listener;

	PayMessageDialog(Context context, String title) {
		super(context);
		setTitle(title);
		LinearLayout l = new LinearLayout(context);
		l.setOrientation(LinearLayout.VERTICAL);
		message = new TextView(context);
		message.setId(android.R.id.message);
		Button ok = new Button(context);
		ok.setId(android.R.id.button1);
		ok.setText("确定");
		ok.setOnClickListener(this);
		l.addView(message);
		l.addView(ok);
		setContentView(l);
	}

	void setMessage(String s) {
		message.setText(s);
	}

	void setResultListener(DialogResultListener listener) {
		this.listener = listener;
	}

	public void onClick(View v) {
		listener.onClick(v);
		dismiss();
	}
}
