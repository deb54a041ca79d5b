/*
 * Runs the account login flow behind a step-based dialog. start opens the entry step, startWithUi
 * logs in a saved account or quick-registers one, and onCommand turns dialog actions into
 * AccountApi calls for registration, login, phone codes, cancellation and third-party
 * authorization. Replies come back through onParsed, which saves the account, and through
 * onSuccess and onFailure, which write the message and outcome into the shared ClientInfo session
 * and move the dialog to its result step; success reaches the TalriNexCallback as status 2.
 * Requests tagged with the 0x10000 bit are automatic logins that can be cancelled and are held
 * until a deadline. start or startWithUi must run first, because they create the dialog and API
 * client that every other path uses.
 */
package talrinex.android.sdk.account;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.z.core.StringUtil;
import com.z.core.third.OpenIdAuth;
import com.z.core.third.ShareCallback;
import com.z.core.third.ShareLauncher;
import com.z.core.third.SocialAuth;
import com.z.core.third.ThirdPartyAccount;

import talrinex.android.sdk.ActionListener;
import talrinex.android.sdk.ClientInfo;
import talrinex.android.sdk.Config;
import talrinex.android.sdk.TalriNexCallback;
import talrinex.android.sdk.account.ui.LoginDialog;

import java.security.SecureRandom;

public final class LoginController implements ShareCallback, CallBack, UiCallback, ActionListener {

    /**
     * Non-zero after a cancel; the next tagged reply, success or failure, is then dropped and this
     * is reset to zero.
     */
    private int              cancelledRequestId;
    /**
     * Earliest time at which onParsed lets a tagged reply through, set to now plus TIMEOUT_MS when
     * an automatic login starts.
     */
    private long              deadline;
    /**
     * Id of the in-flight tagged automatic login, kept so command 4 can cancel it; zero when
     * nothing can be cancelled.
     */
    private int          requestId;
    private ClientInfo            session;
    private Context                context;
    /**
     * Encoded password waiting to be stored once a registration or login is parsed; null when a
     * saved credential is being reused.
     */
    private String            password;
    private AccountApi apiClient;
    private DialogController      loginView;
    private TalriNexCallback        callback;
    private int          textColor;

    private ThirdPartyAccount        thirdPartyUser;
    private ShareLauncher       thirdPartyAuth;
    /**
     * Minimum time the progress step stays up for an automatic login: if the server answers after
     * 800 ms, onParsed sleeps about 2200 ms more.
     */
    private static final int TIMEOUT_MS = 3000;
    // a generated account gets its own random password; the saved record logs it in again
    private static final SecureRandom RANDOM = new SecureRandom();
    /**
     * The single %s placeholder receives the account name, display name or open id, which is then
     * highlighted in textColor.
     */
    private static final String LOGIN_MESSAGE_FORMAT = "正在为您登录%s,请稍候";

    public LoginController(TalriNexCallback callback, ClientInfo session) {
        this.callback = callback;
        this.session = session;
        textColor = Color.rgb(236, 128, 96);
    }

    private static void noop() {
    }

    /**
     * Repeats the saved-account branch of startWithUi for a given account: clears the password,
     * resets cancellation, sets the deadline and sends a tagged request.
     */
    private void login(boolean displayDialog, Account account) {
        password = null;
        String loginMessage;
        if (account.thirdParty == null) {
            session.put(516, Boolean.FALSE);
            if (displayDialog) {
                loginMessage = String.format(LOGIN_MESSAGE_FORMAT, account.getName());
                session.put(514, StringUtil.highlight(loginMessage, textColor, new String[]{account.getName()}));
                loginView.showStep(3);
            }
            deadline = System.currentTimeMillis() + TIMEOUT_MS;
            cancelledRequestId = 0;
            // 65538 is 0x10000 | 2, so once the tag is stripped the reply takes the what 2
            // branches; the third-party call's 65542 likewise becomes 6.
            requestId = apiClient.loginAccount(String.valueOf(account.userId), account.password, this, 65538, "3");
        } else {
            session.put(516, Boolean.TRUE);
            thirdPartyUser = account.thirdParty;
            if (displayDialog) {
                loginMessage = String.format(LOGIN_MESSAGE_FORMAT, thirdPartyUser.getDisplayName());
                session.put(514, StringUtil.highlight(loginMessage, textColor, new String[]{thirdPartyUser.getDisplayName()}));
                loginView.showStep(3);
            }
            deadline = System.currentTimeMillis() + TIMEOUT_MS;
            cancelledRequestId = 0;
            requestId = apiClient.loginThirdParty(thirdPartyUser.thirdId, thirdPartyUser.openId, this, 65542);
        }
    }

    /**
     * Sends the same status 2 report that onSuccess sends after a successful login.
     */
    private void notifySuccess() {
        TalriNexCallback cb = callback;
        if (cb != null) {
            cb.onResult(2, session);
        }
    }

    private void autoLogin(Context ctx) {
        startWithUi(ctx, true);
    }

    private void autoRegister(boolean displayDialog) {
        if (displayDialog) {
            session.put(514, "正在全力为您生成账号中...");
            loginView.showStep(2);
        }
        // ORing with Long.MIN_VALUE sets the top bit, so the hex string always has 16 digits: a
        // nextLong() of 5 gives 8000000000000005, which is then encoded.
        password = StringUtil.encode(Long.toHexString(RANDOM.nextLong() | Long.MIN_VALUE).getBytes());
        apiClient.quickRegister(" ", password, this);
    }

    /**
     * Tears the flow down: the view is moved to step 7 before it is dropped, and session keys 512
     * to 514 set during the flow are removed. Afterwards showToast does nothing because context is
     * null.
     */
    private void release() {
        if (callback != null) {
            callback = null;
        }
        if (apiClient != null) {
            apiClient.clear();
            apiClient = null;
        }
        if (loginView != null) {
            loginView.showStep(7);
            loginView = null;
        }
        if (session != null) {
            session.remove(512);
            session.remove(513);
            session.remove(514);
            session = null;
        }
        if (context != null) {
            context = null;
        }
    }

    @Override
    public final void onFailure(int what) {
        // A tagged failure that arrives after a cancel is swallowed once, so no error step appears
        // for an abandoned request.
        if ((0x10000 & what) != 0) {
            what = what & ~0x10000;
            if (cancelledRequestId != 0) {
                cancelledRequestId = 0;
                return;
            }
        }
        // What 3 is the phone-code request from command 3; its failures show no error step.
        if (what != 3) {
            session.put(514, "登录失败,没网络是万万不行的");
            session.put(515, Boolean.FALSE);
            // Errors from the view are printed, not passed on.
            try {
                loginView.showStep(5);
            } catch (Exception e) {
                e.printStackTrace();

            }
        }
    }

    @Override
    public final void onCommand(int command, int action, String data, String payload) {
        switch (command) {
            case 1:
                session.put(514, "正在全力为您生成账号中...");
                loginView.showStep(2);
                // Action 2 quick-registers with a random password, in the same way as
                // autoRegister.
                if (action == 2) {
                    password = StringUtil.encode(Long.toHexString(RANDOM.nextLong() | Long.MIN_VALUE).getBytes());
                    apiClient.quickRegister(" ", password, this);
                    break;
                }
                if (action == 3) {
                    // password keeps the encoded form so onParsed can store it; the same encoding
                    // is sent to the server.
                    password = StringUtil.encode(payload.getBytes());
                    apiClient.registerByUsername(data, StringUtil.encode(payload.getBytes()), this);
                    break;
                }
                if (action == 1) {
                    // data carries the phone and the password separated by a space, and payload
                    // carries the verification code. For example, data "555 secret" sends phone
                    // 555 and stores encode("secret"); data without a space throws here.
                    String[] parts = data.split(" ");
                    password = StringUtil.encode(parts[1].getBytes());
                    apiClient.registerByPhone(parts[0], payload, password, this);
                }
                break;
            case 2:
                if (cancelledRequestId != 0) {
                    cancelledRequestId = 0;
                }
                session.put(516, Boolean.FALSE);
                Account activeAccount = (Account) session.get(2);
                String loginMessage;
                // Payload sentinels choose the source: nine asterisks log in again with the saved
                // account in key 2 and its stored password, six hashes log in again with its
                // third-party identity, and anything else is a typed password. These requests
                // carry no 0x10000 tag, so onParsed does not delay them and requestId is not
                // updated.
                if (payload.equals("*********")) {
                    loginMessage = String.format(LOGIN_MESSAGE_FORMAT, data);
                    session.put(514, StringUtil.highlight(loginMessage, Color.rgb(236, 128, 96), new String[]{data}));
                    loginView.showStep(3);
                    // A null password makes onParsed keep the saved account's stored password.
                    password = null;
                    apiClient.loginAccount(String.valueOf(activeAccount.userId), activeAccount.password, this, 2, "3");
                } else if (payload.equals("######")) {
                    data = activeAccount.thirdParty.getDisplayName();
                    loginMessage = String.format(LOGIN_MESSAGE_FORMAT, data);
                    session.put(514, StringUtil.highlight(loginMessage, Color.rgb(236, 128, 96), new String[]{data}));
                    loginView.showStep(3);
                    session.put(516, Boolean.TRUE);
                    thirdPartyUser = activeAccount.thirdParty;
                    apiClient.loginThirdParty(thirdPartyUser.thirdId, thirdPartyUser.openId, this, 6);
                } else {
                    loginMessage = String.format(LOGIN_MESSAGE_FORMAT, data);
                    session.put(514, StringUtil.highlight(loginMessage, Color.rgb(236, 128, 96), new String[]{data}));
                    loginView.showStep(3);
                    password = StringUtil.encode(payload.getBytes());
                    // what is the command value 2, so onParsed stores the newly encoded password
                    // with this account.
                    apiClient.loginAccount(data, password, this, command, "10");
                }
                break;
            case 5:
                // Clears the remembered flag on the active account and writes it back through
                // AccountLoader.
                Account accountToRemove = session.getActive();
                accountToRemove.remembered = false;
                new AccountLoader().save(accountToRemove, context);
                break;
            case 4:
                // Cancels the tracked automatic login and records its id, so its late reply is
                // ignored in onSuccess or onFailure.
                if (requestId != 0) {
                    RequestSender.cancel(requestId, true);
                    cancelledRequestId = requestId;
                    requestId = 0;
                }
                break;
            case 3:
                // Replies come back with what 3, which onSuccess, onFailure and onParsed all skip.
                apiClient.sendPhoneCode(data, 1, this, 3);
                break;
            case 6:
                // Action 2 builds SocialAuth and action 1 builds OpenIdAuth; any other action
                // reuses the previous authorizer. context must be an Activity for the cast below.
                if (action == 2) {
                    thirdPartyAuth = new SocialAuth(session.getThirdKey(2), 2);
                } else if (action == 1) {
                    thirdPartyAuth = new OpenIdAuth(session.getThirdKey(1), 1);
                }
                thirdPartyAuth.authorize((Activity) context, this);
                session.put(6, thirdPartyAuth);
                break;
            default:
                break;
        }
    }

    @Override
    public final void onResult(int configId, Config config) {
    }

    @Override
    public final void onSuccess(int what, Result result) {
        // Nothing is updated once the session reports cancellation.
        if (!session.isCancelled()) {
            if ((0x10000 & what) != 0) {
                what = what & ~0x10000;
                if (cancelledRequestId != 0) {
                    cancelledRequestId = 0;
                    return;
                }
            }
            // What 7 also shows step 11 before the normal result handling.
            if (what == 7) {
                loginView.showStep(11);
            }
            if (what != 3) {
                if (result.isSuccess()) {
                    Account account = (Account) result;
                    // The raw token moves into session key 1 and is cleared from the account
                    // before the account becomes active and is stored under key 2.
                    session.put(1, account.rawToken);
                    account.clearToken();
                    session.setActive(account);
                    Log.i("", String.format("", String.valueOf(session.getActive() == null), Integer.valueOf(session.getActive().hashCode())));
                    Log.i("", "config ---hasecode--" + session.hashCode());
                    session.put(2, result);
                    String displayName = account.getNickName();
                    // The display name falls back from the nickname to the third-party display
                    // name for what 6, which includes a tagged 65542 after stripping, and
                    // otherwise to the account name.
                    if (TextUtils.isEmpty(displayName)) {
                        if (what == 6 && thirdPartyUser != null) {
                            displayName = thirdPartyUser.getDisplayName();
                        } else {
                            displayName = account.getName();
                        }
                    }
                    // Key 513 holds the remembered flag that onParsed writes for what 2; when it
                    // is set, step 6 is shown before the result step.
                    if (session.getBoolean(513)) {
                        loginView.showStep(6);
                    }
                    SpannableString loginMessage = StringUtil.highlight(new StringBuilder(String.valueOf(displayName)).append("").toString(),
                            textColor, new String[]{displayName});
                    session.put(514, loginMessage);
                    session.put(515, Boolean.TRUE);
                    loginView.showStep(5);
                    TalriNexCallback cb = callback;
                    if (cb != null) {
                        cb.onResult(2, session);
                    }
                } else {
                    // On failure the server message, or an empty one, is shown on step 5, and the
                    // dialog then moves to step 10.
                    String errorMsg = !TextUtils.isEmpty(result.getMsg()) ? result.getMsg() : "";
                    session.put(514, errorMsg);
                    session.put(515, Boolean.FALSE);
                    loginView.showStep(5);
                    loginView.showStep(10);
                }
            }
        }
    }

    /**
     * Opens the dialog at step 1 with key 512 set to true; no login is attempted until a command
     * arrives.
     */
    public final void start(Context ctx) {
        context = ctx;
        cancelledRequestId = 0;
        loginView = new LoginDialog(ctx, session, this);
        apiClient = new AccountApi(session);
        session.put(512, Boolean.TRUE);
        session.put(513, Boolean.FALSE);
        loginView.showStep(1);
    }

    /**
     * Without a saved account in key 2, it auto-registers if the session allows that and otherwise
     * shows step 9. With a saved account, it sends the same tagged request as login(), so the
     * reply can be cancelled and is held until the deadline. showProgress sets key 512 and decides
     * whether step 3 is shown.
     */
    public final void startWithUi(Context ctx, boolean showProgress) {
        context = ctx;
        cancelledRequestId = 0;
        loginView = new LoginDialog(ctx, session, this);
        apiClient = new AccountApi(session);
        session.put(512, Boolean.valueOf(showProgress));
        session.put(513, Boolean.FALSE);
        Account savedAccount = (Account) session.get(2);
        if (savedAccount == null) {
            if (session.isAutoRegister()) {
                autoRegister(true);
            } else {
                loginView.showStep(9);
            }
        } else {
            // A null password tells onParsed to keep the saved credential.
            password = null;
            if (savedAccount.thirdParty == null) {
                session.put(516, Boolean.FALSE);
                if (showProgress) {
                    String loginMsg = String.format(LOGIN_MESSAGE_FORMAT, savedAccount.getName());
                    session.put(514, StringUtil.highlight(loginMsg, textColor, new String[]{savedAccount.getName()}));
                    loginView.showStep(3);
                }
                deadline = System.currentTimeMillis() + TIMEOUT_MS;
                cancelledRequestId = 0;
                requestId = apiClient.loginAccount(String.valueOf(savedAccount.userId), savedAccount.password, this, 65538, "3");
            } else {
                session.put(516, Boolean.TRUE);
                thirdPartyUser = savedAccount.thirdParty;
                if (showProgress) {
                    String loginMsg = String.format(LOGIN_MESSAGE_FORMAT, thirdPartyUser.getDisplayName());
                    session.put(514, StringUtil.highlight(loginMsg, textColor, new String[]{thirdPartyUser.getDisplayName()}));
                    loginView.showStep(3);
                }
                deadline = System.currentTimeMillis() + TIMEOUT_MS;
                cancelledRequestId = 0;
                requestId = apiClient.loginThirdParty(thirdPartyUser.thirdId, thirdPartyUser.openId, this, 65542);
            }
        }
    }

    @Override
    public final void onParsed(int what, Result result) {
        // For tagged replies this blocks the calling thread until the deadline, so a fast
        // automatic login still keeps the progress step up for TIMEOUT_MS; interruptions are
        // ignored.
        if ((65536 & what) != 0) {
            what = what & ~0x10000;
            if (System.currentTimeMillis() < deadline) {
                try {
                    Thread.sleep(deadline - System.currentTimeMillis());
                } catch (Exception e) {
                    // ignore
                }
            }
        }
        // Only successful replies other than the phone-code request are saved, and the result is
        // cast to Account.
        if ( what != 3 && result != null && result.isSuccess()) {
            Account account = (Account) result;
            session.put(513, Boolean.FALSE);

            boolean remembered;
            AccountLoader accountLoader = null;
            switch (what) {
                case 1:
                case 7:
                    // What 7 marks the account as remembered; what 1 does not.
                    account.remembered = what == 7;
                    String encodedPassword = StringUtil.encode(password.getBytes());
                    // The stored password is encode(encode(password) + userId), which ties the
                    // saved record to the user id.
                    account.password = StringUtil.encode((encodedPassword + String.valueOf(account.userId)).getBytes());
                    new AccountLoader().save(account, context);
                    break;
                case 2:
                    accountLoader = new AccountLoader();
                    long[] timestamps = accountLoader.loadTimestamps(account.userId);
                    Log.i("", "phone " + account.phone);
                    // The non-short-circuit & evaluates both sides. remembered starts true only
                    // for an account with no phone when showBindPhone is set. In that case a
                    // stored record with a non-zero second timestamp copies that timestamp, and
                    // the flag stays true only if the first entry is 1.
                    remembered = TextUtils.isEmpty(account.phone) & session.showBindPhone();
                    account.remembered = remembered;
                    if (remembered) {
                        if (timestamps[1] != 0) {
                            account.timestamp = timestamps[1];
                            if (account.remembered) {
                                remembered = timestamps[0] == 1;
                            } else {
                                remembered = true;
                            }
                            account.remembered = remembered;
                        }
                    }
                    // A typed password is re-encoded with the user id; an empty one keeps the
                    // saved account's password, which is how automatic logins keep their
                    // credential.
                    if (!TextUtils.isEmpty(password)) {
                        String encoded = StringUtil.encode(password.getBytes());
                        account.password = StringUtil.encode((encoded + String.valueOf(account.userId)).getBytes());
                    } else {
                        Account savedAccount = (Account) session.get(2);
                        if (savedAccount != null) {
                            account.password = savedAccount.password;
                        }
                    }
                    // onSuccess reads this to decide whether to show step 6.
                    session.put(513, Boolean.valueOf(account.remembered));
                    accountLoader.save(account, context);
                    break;
                case 6:
                    account.remembered = false;
                    // Third-party accounts store the encoded user id in place of a password.
                    account.password = StringUtil.encode(String.valueOf(account.userId).getBytes());
                    account.thirdParty = thirdPartyUser;
                    try{
                        // A missing nickname is fetched from the provider; a failure is only
                        // logged at debug level, so the identity is still persisted.
                        if (thirdPartyAuth != null && TextUtils.isEmpty(thirdPartyUser.nickname)) {
                            thirdPartyAuth.loadAccount(thirdPartyUser, context);
                        }
                    } catch (Exception ex) {
                        if(Log.isLoggable(Config.getLogTag(), Log.DEBUG)){
                            Log.d(Config.getLogTag(), "" + ex.getMessage());
                        }
                    }
                    thirdPartyUser.persist(context);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public final void onAccountReady(ThirdPartyAccount thirdParty) {
        // Receives an authorized third-party identity and stores a placeholder Account holding it
        // in key 2. It then logs in with an untagged what 6, so the reply is neither delayed nor
        // cancellable; the message shows the open id.
        thirdPartyUser = thirdParty;
        String loginMsg = String.format(LOGIN_MESSAGE_FORMAT, thirdParty.openId);
        session.put(516, Boolean.TRUE);
        session.put(514, StringUtil.highlight(loginMsg, Color.rgb(236, 128, 96), new String[]{thirdParty.openId}));
        Account account = new Account();
        account.thirdParty = thirdParty;
        session.put(2, account);
        loginView.showStep(3);
        apiClient.loginThirdParty(thirdParty.thirdId, thirdParty.openId, this, 6);
    }

    @Override
    public final void onError(String msg) {
        showToast(msg);
    }

    @Override
    public final void onDialogClosed(boolean loggedIn) {
        TalriNexCallback cb;
        // Reports -2 only when the dialog closes without a login and a callback is still set.
        if (!loggedIn && callback != null) {
            cb = callback;
            cb.onResult(-2, null);
        }
    }

    @Override
    public final void showToast(String errorMsg) {
        // Does nothing before start or after release, when context is null.
        if (context != null) {
            Toast.makeText(context, errorMsg, Toast.LENGTH_SHORT).show();
        }
    }
}
