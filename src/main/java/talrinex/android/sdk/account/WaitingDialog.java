/*
 * Full-screen dialog with a dimmed backdrop that shows a title, a message, a progress indicator
 * and a close button, using a layout resolved by name. Cancelability and the close button are
 * linked: setCancelable also shows or hides the button. The constructor ends with
 * setCancelable(false), so a new dialog starts with the button hidden and back-press disabled. The
 * close button dismisses the dialog through DialogCancelListener.
 */
package talrinex.android.sdk.account;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import talrinex.android.sdk.recharge.ResourceUtil;

public final class WaitingDialog extends Dialog {

    private DismissCallback listener;
    private View closeButton;
    private View progressView;
    private TextView titleView;
    private TextView messageView;

    public WaitingDialog(Context context) {
        super(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        Window dialogWindow = getWindow();
        WindowManager.LayoutParams attrs = dialogWindow.getAttributes();
        attrs.dimAmount = 0.4f;
        // dimAmount only takes effect together with FLAG_DIM_BEHIND; 0.4 gives a partial dim.
        dialogWindow.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        dialogWindow.setAttributes(attrs);
        // Color.alpha(255) evaluates to 0, so the window background drawable is fully transparent.
        dialogWindow.setBackgroundDrawable(new ColorDrawable(Color.alpha(255)));
        setContentView(ResourceUtil.getResourceId(context, "gx2_view_waitting", "layout"));
        // Views are found by framework ids, so the layout must use android:id/title, message,
        // progress and closeButton; without closeButton the listener line below throws.
        titleView = (TextView) findViewById(android.R.id.title);
        messageView = (TextView) findViewById(android.R.id.message);
        progressView = findViewById(android.R.id.progress);
        closeButton = findViewById(android.R.id.closeButton);
        closeButton.setOnClickListener(new DialogCancelListener(this));
        // This must come after closeButton is assigned, because the override changes the button's
        // visibility.
        setCancelable(false);
    }

    private void setListener(DismissCallback listener) {
        this.listener = listener;
    }

    private static DismissCallback getListener(WaitingDialog dialog) {
        return dialog.listener;
    }

    private void updateMessage(CharSequence message) {
        if (message != null) {
            messageView.setText(message);
        }
    }

    private void setProgressVisible(boolean visible) {
        progressView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * A null message keeps the current text, while the progress indicator's visibility is updated
     * on every call.
     */
    public final void setMessage(CharSequence message, boolean showProgress) {
        if (message != null) {
            messageView.setText(message);
        }
        progressView.setVisibility(showProgress ? View.VISIBLE : View.GONE);
    }

    public final void setTitleText(String text) {
        titleView.setText(text);
    }

    public final void setCloseVisible(boolean visible) {
        closeButton.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public final void setCancelable(boolean cancelable) {
        super.setCancelable(cancelable);
        setCloseVisible(cancelable);
    }

    private void styleFrame() {
        findViewById(ResourceUtil.getResourceId(getContext(), "gx2_waitting_frame", "")).setBackgroundColor(0xFF55C1E7);
    }
}
