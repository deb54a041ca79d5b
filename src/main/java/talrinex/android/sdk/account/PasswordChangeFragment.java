/*
 * Lets a signed-in user change their password. onClick drops repeated taps and checks that both
 * fields are non-empty and at least six characters long. It then shows a wait dialog and sends
 * both passwords, trimmed and encoded with Base64Util.encode, to the activity's auth helper, with
 * this fragment as callback. When the server reports success with the message "true", onSuccess
 * stores the new password in the locally saved account, finishes the activity and calls
 * TalriNex.changeUser; any other reply is shown as a toast. Callbacks with what == 1 are ignored.
 */
package talrinex.android.sdk.account;

import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.z.core.Base64Util;

import talrinex.android.sdk.ClientInfo;
import talrinex.android.sdk.TalriNex;

public class PasswordChangeFragment extends Fragment implements View.OnClickListener, CallBack {
    
    private EditText    oldPasswordInput;
    private EditText    newPasswordInput;
    private int         unusedCode;
    private AccountManagerActivity activity;
    /**
     * Time of the last accepted tap. It starts at 0, so the first tap always passes the 500 ms
     * check.
     */
    private long        lastClickTime;
    private TextView    titleView;
    /**
     * Raw field text at submit time; onSuccess reuses newPassword to update the stored account.
     */
    private String      oldPassword;
    private String      newPassword;
    
    private int getIdResource(Resources resources, String name) {
        return getResourceId(resources, name, "id");
    }
    
    private int getResourceId(Resources resources, String name, String defType) {
        return resources.getIdentifier(name, defType, getActivity().getPackageName());
    }
    
    /**
     * Unchecked cast: the caller's target type decides the cast, so a mismatched view type fails
     * with ClassCastException at the assignment.
     */
    private <E> E findViewByName(View reference, String name) {
        return (E) reference.findViewById(getIdResource(getResources(), name));
    }
    
    private void setTitleText() {
        titleView.setText("修改密码");
    }
    
    private void showToast(CharSequence msg) {
        Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
    }
    
    @Override
    public final void onFailure(int what) {
        // Requires the fragment to be visible and activity to have been set by onCreateView;
        // otherwise the dialog stays and no toast is shown.
        if ((what != 1) && (!isHidden()) && (this.activity != null)) {
            this.activity.dismissDialog();
            showToast("真要命,怎么突然就没有了网络");
        }
    }
    
    @Override
    public final void onSuccess(int what, Result result) {
        if ((!isHidden()) && (what != 1)) {
            activity.dismissDialog();
            // Success needs both the success code and a message of exactly "true"; any other
            // message becomes the toast text.
            if ((result.getCode() == Result.SUCCESS_CODE) && (result.getMsg().equals("true"))) {
                showToast("修改密码成功,请重新登录");
                // 要更改本地账户数据库里面的密码
                Account account = (Account) new ClientInfo(getActivity()).load(2);
                AccountStorage accountStorage = new AccountStorage();
                accountStorage.setUserId(account.userId);
                String phone = account.phone;
                Log.i("gx_debug", "phone " + phone);
                if (!TextUtils.isEmpty(newPassword)) {
                    // The stored form encodes the trimmed new password, encodes that again,
                    // appends the user id and encodes once more. Each getBytes call uses the
                    // platform default charset.
                    String password = Base64Util.encode(newPassword.trim().getBytes());
                    password = Base64Util.encode(password.getBytes());
                    password += account.userId;
                    // 后面这个是唯一表示
                    password = Base64Util.encode(password.getBytes());
                    account.password = password;
                    accountStorage.save(account, getActivity());
                }
                getActivity().finish();
                // 要重新登录
                TalriNex.changeUser();
            } else {
                showToast(result.getMsg());
            }
        }
    }
    
    @Override
    public final void onParsed(int what, Result result) {
        // Dismisses the wait dialog through the activity's post variant, for any what value,
        // unlike the other two callbacks.
        this.activity.postDismissDialog();
    }
    
    @Override
    public void onClick(View v) {
        // Taps within 500 ms of the last accepted one are dropped, so a double tap sends one
        // request.
        if (System.currentTimeMillis() - lastClickTime < 500L)
            return;
        lastClickTime = System.currentTimeMillis();
        switch (v.getId()) {
            case android.R.id.button1:
                oldPassword = oldPasswordInput.getText().toString();
                if (TextUtils.isEmpty(oldPassword)) {
                    showToast("请输入您的旧登录密码");
                    oldPasswordInput.requestFocus();
                    return;
                }
                // Length is counted before trimming, while the request sends the trimmed value: "
                // abcd  " passes with 8 characters but sends "abcd".
                if (oldPassword.length() < 6) {
                    showToast("密码长度至少6位");
                    oldPasswordInput.requestFocus();
                    return;
                }
                newPassword = newPasswordInput.getText().toString();
                if (TextUtils.isEmpty(newPassword)) {
                    showToast("请输入您的新登录密码");
                    newPasswordInput.requestFocus();
                    return;
                }
                if (newPassword.length() < 6) {
                    showToast("密码长度至少6位");
                    newPasswordInput.requestFocus();
                    return;
                }
                activity.showDialog("正在为您处理，请稍候");
                // Both passwords are trimmed and then encoded; the outcome comes back through this
                // fragment's CallBack methods.
                activity.getAuthHelper().changePassword(Base64Util.encode(oldPassword.trim().getBytes()),
                        Base64Util.encode(newPassword.trim().getBytes()), this);
                break;
            // Every other view registered here, which is the gx_back view, goes back.
            default:
                // 回退
                getActivity().onBackPressed();
        }
        
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        activity = (AccountManagerActivity) getActivity();
        Resources resources = getResources();
        View view = inflater.inflate(getResourceId(resources, "gx2_f_reset_pwd", "layout"), container, false);
        this.titleView = findViewByName(view, "gx_title");
        view.findViewById(android.R.id.button1).setOnClickListener(this);
        view.findViewById(getIdResource(resources, "gx_back")).setOnClickListener(this);
        oldPasswordInput = findViewByName(view, "gx_password");
        newPasswordInput = findViewByName(view, "gx_password_confirm");
        setTitleText();
        return view;
    }
    
}
