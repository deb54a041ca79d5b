/*
 * A full-width picker anchored at the bottom of the screen that lists the share targets the
 * builder supports. The constructor shows and tags a button only for each type the builder has,
 * and hooks up the close button. A tap dismisses the dialog, records the tapped type in the
 * builder and launches the share screen through launchWeixinShare.
 */
package com.z.core.third;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.SparseIntArray;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import talrinex.android.sdk.GxShareBuilder;

public final class ShareDialog extends Dialog implements View.OnClickListener {
    
    private GxShareBuilder shareBuilder;

    public ShareDialog(Context context, GxShareBuilder shareBuilder) {
        super(context, android.R.style.Theme_NoTitleBar);
        Resources res = context.getResources();
        String pkg = context.getPackageName();
        // The layout and view ids are looked up by name at run time, so the host app must include
        // gx2_d_share and the gx2_share_* ids.
        int layoutId = res.getIdentifier("gx2_d_share", "layout", pkg);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.alpha(204)));
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        WindowManager.LayoutParams windowParams = getWindow().getAttributes();
        windowParams.gravity = Gravity.BOTTOM;
        windowParams.width = context.getResources().getDisplayMetrics().widthPixels;
        windowParams.horizontalMargin = 0.0F;
        windowParams.dimAmount = 0.0F;
        getWindow().setAttributes(windowParams);
        setContentView(layoutId);

        SparseIntArray supportedShareTypes = new SparseIntArray(3);
        supportedShareTypes.put(2, res.getIdentifier("gx2_share_sina", "id", pkg));
        supportedShareTypes.put(16, res.getIdentifier("gx2_share_sms", "id", pkg));
        supportedShareTypes.put(4, res.getIdentifier("gx2_share_weixin", "id", pkg));
        supportedShareTypes.put(1, res.getIdentifier("gx2_share_qq", "id", pkg));
        supportedShareTypes.put(8, res.getIdentifier("gx2_share_tqq", "id", pkg));
        // Only these four types are checked, in this order; buttons for other types keep the
        // visibility the layout gives them.
        final int[] types = new int[] {
            2, 
            4, 
            1, 
            8, 
        };
        this.shareBuilder = shareBuilder;
        for (int i = 0, size = types.length; i < size; i++) {
            int appType = types[i];
            if (this.shareBuilder.has(appType)) {
                View shareButton = findViewById(supportedShareTypes.get(appType));
                // The type code is stored on the view tag so that the shared onClick knows which
                // target was tapped.
                shareButton.setTag(Integer.valueOf(appType));
                shareButton.setOnClickListener(this);
                shareButton.setVisibility(View.VISIBLE);
            }
        }
        View closeButton = findViewById(android.R.id.empty);
        // The close button is optional; if the layout has no android.R.id.empty view, no close
        // listener is added.
        if (closeButton != null) {
            closeButton.setOnClickListener(new DismissClickListener(this));
        }
    }
    
    /**
     * 分享按钮点击
     */
    public final void onClick(View view) {
        dismiss();
        Context context = getContext();
        try {
            int method = 0;
            // A view with no tag gives method 0.
            if (view.getTag() != null) {
                method = (Integer) view.getTag();
            }
            shareBuilder.setSelected(method);
            GxShareActivity.launchWeixinShare(context, shareBuilder, method);
        } catch (ClassNotFoundException e) {
            Toast.makeText(context,
                    String.format("使用微信分享必须申明%1$s且必须继承gamexun.android.sdk.account.GxShareActivity",
                            context.getPackageName() + ".wxapi.WXEntryActivity"), Toast.LENGTH_SHORT).show();
        }
    }
}
