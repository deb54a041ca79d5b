/*
 * A share screen with two modes. launchWeixinShare starts the app's wxapi.WXEntryActivity with a
 * method code and builder extras; onCreate then creates the matching ShareChannel, fills the text
 * and image views, and wires the back, delete and send buttons. share hands the edited text to the
 * channel, and the result returns through onShareComplete, which shows a toast, notifies any
 * pending callback and finishes. When the Intent carries no builder, the WeChat API parses it
 * instead and onResp forwards the result to the pay UI handler.
 */
package com.z.core.third;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.z.core.Base64Util;
import com.z.core.ShareImageView;

import talrinex.android.sdk.Config;
import talrinex.android.sdk.TalriNex;
import talrinex.android.sdk.GxShareBuilder;
import talrinex.android.sdk.account.ByteCipher;
import talrinex.android.sdk.recharge.ResourceUtil;

public class GxShareActivity extends Activity implements TextWatcher, IWXAPIEventHandler, ShareResultCallback {
    
    private EditText messageInput;
    private TextView countText;
    private IWXAPI wxApi;
    private long lastClickTime;
    private ShareResultCallback callback;
    /**
     * Set in onCreate and used directly by the listeners in this package; it stays null in
     * WeChat-response mode.
     */
    ShareChannel channel;
    /**
     * Carries a callback from launchWeixinShareWithCallback to the next onCreate, which takes it
     * and clears the field. A static field is used because only the method and the builder are put
     * in the Intent.
     */
    private static ShareResultCallback sPendingCallback;

    /**
     * The target class is looked up by name in the caller's package, so a missing
     * wxapi.WXEntryActivity throws ClassNotFoundException, which ShareDialog turns into a toast.
     */
    public static void launchWeixinShare(Context context, GxShareBuilder builder, int method) throws ClassNotFoundException {
        Intent intent = new Intent();
        String className = context.getPackageName() + ".wxapi.WXEntryActivity";
        if(Log.isLoggable(Config.getLogTag(), Log.DEBUG)){
            Log.i(Config.getLogTag(), "微信分享 activity" + className);
        }
        intent.setClass(context, Class.forName(className));
        intent.putExtra("method", method);
        builder.writeTo(intent);
        context.startActivity(intent);
    }

    private static void launchWeixinShareWithCallback(Context context, GxShareBuilder builder, int method, ShareResultCallback callback) throws ClassNotFoundException {
        Intent intent = new Intent();
        String className = context.getPackageName() + ".wxapi.WXEntryActivity";
        if(Log.isLoggable(Config.getLogTag(), Log.DEBUG)){
            Log.i(Config.getLogTag(), "微信分享 activity" + className);
        }
        intent.setClass(context, Class.forName(className));
        intent.putExtra("method", method);
        builder.writeTo(intent);
        // Set just before the activity starts so that its onCreate picks it up; a second launch
        // before then overwrites it.
        sPendingCallback = callback;
        context.startActivity(intent);
    }
    


    private void confirmDeleteImage() {
        ByteCipher.showConfirmDialog(this, "你确定删除图片?", "否", "是", new DeleteConfirmListener(this));
    }





    private static void getMaxLength() {
    }



    private void close() {
        finish();
    }

    @Override
    public void afterTextChanged(Editable editable) {
        // Shows how many characters remain of 140; typing 40 leaves "100". The LengthFilter set in
        // onCreate keeps the count from going below zero.
        countText.setText((140 - editable.length()) + "");
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(ResourceUtil.getResourceId(this, "gx2_activity_share", "layout"));
        GxShareBuilder builder = GxShareBuilder.readFromIntent(getIntent());
        // 自己处理回调
        if (builder == null) {
            // No share data means this launch carries a WeChat response, so the share UI is never
            // built.
            wxApi = WXAPIFactory.createWXAPI(this, Config.WX_APP_ID);
            wxApi.handleIntent(getIntent(), this);
            return;
        }
        // The callback belongs to this launch only; clearing it stops a later launch from reusing
        // it.
        callback = sPendingCallback;
        sPendingCallback = null;

        SparseArray<Class<?>> classes = new SparseArray<Class<?>>(4);
        classes.put(2, SinaShareChannel.class);
        classes.put(1, QqShareChannel.class);
        classes.put(8, TqqShareChannel.class);
        classes.put(4, WeixinShareChannel.class);

        // The direct type passed to init for each method: method 8 gets 1, and an unknown method
        // gets the SparseIntArray default of 0.
        SparseIntArray directs = new SparseIntArray();
        directs.put(2, 2);
        directs.put(1, 1);
        directs.put(8, 1);
        directs.put(4, 3);

        int method = getIntent().getIntExtra("method", 0);
        int type = directs.get(method);
        try {
            // An unknown method gives a null class, so this throws and the catch below finishes
            // the activity.
            channel = (ShareChannel) classes.get(method).newInstance();
            channel.init(builder.getThirdKey(), builder.getThirdSecret(), type, this);

            // The share content is copied into the channel before buildUIShow fills the views.
            builder.writeToShare(channel);
            messageInput = (EditText) findViewById(Base64Util.getViewId(this, "gx_share_message"));
            countText = (TextView) findViewById(android.R.id.text1);

            ShareImageView shareImageView = (ShareImageView) findViewById(Base64Util.getViewId(this, "gx_share_image"));

            final int max_length = 140;
            messageInput.addTextChangedListener(this);
            messageInput.setFilters(new InputFilter[] { new InputFilter.LengthFilter(max_length) });

            builder.buildUIShow(messageInput, shareImageView);
            // 点击图片
            shareImageView.setOnClickListener(new DeleteImageClickListener(this));

        } catch (Exception e) {
            e.printStackTrace();
            // no channel for this method: nothing to share through
            if (channel == null) {
                finish();
                return;
            }
        }
        ((TextView) findViewById(ResourceUtil.getResourceId(this, "gx_title", "id"))).append("到" + channel.getName());

        // 返回按钮
        findViewById(ResourceUtil.getResourceId(this, "gx_back", "id")).setOnClickListener(new FinishClickListener(this));

        findViewById(android.R.id.button2).setOnClickListener(new ShareClickListener(this));
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // In share mode the channel receives new intents; otherwise the Intent is stored and
        // parsed again by the WeChat API.
        if (channel != null) {
            channel.handleIntent(intent);
        } else {
            setIntent(intent);
            wxApi.handleIntent(intent, this);
        }
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
    }

    public final void share() {
        // Ignores clicks that come within 400 ms of the last accepted one: clicks at 1000 and 1300
        // send once, and a third at 1450 sends again.
        if ((System.currentTimeMillis() - lastClickTime) >= 400L) {
            lastClickTime = System.currentTimeMillis();
            channel.setTitle(messageInput.getText().toString());
            // This activity is the listener, so the result comes back through onShareComplete
            // along with the share type 1.
            channel.share(this, 1);
        }
    }

    @Override
    public void onShareComplete(int type, boolean success, String msg) {
        // The message is always shown as a toast and the activity always finishes; the caller's
        // callback, if there is one, runs once and is then cleared.
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        if (callback != null) {
            callback.onShareComplete(type, success, msg);
            callback = null;
        }
        finish();
    }

    // 微信分享相关方法开始

    @Override
    public void onReq(BaseReq baseReq) {
    }

    @Override
    public void onResp(BaseResp resp) {
        Log.d("", "onPayFinish, content = " + resp.toString());
        // Wraps the response's error code and error string in a Message for the pay UI handler,
        // then finishes.
        Message rsp = new Message();
        rsp.what = 2097152;
        rsp.arg1 = resp.errCode;
        rsp.obj = resp.errStr;
        TalriNex.getInstance().getmPay().getUiHandler().sendMessage(rsp);
        finish();
    }
    

    
}
