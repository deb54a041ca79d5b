/*
 * Hosts a user-center screen that switches between tagged fragments in one container, creating a
 * fragment on first use and hiding the previously shown one. Callers start it through
 * startWithFlag or startWithGame, which pass the ClientInfo in the static pendingSdkSession slot;
 * onCreate takes it and clears it, or restores it from saved state. One args Bundle is handed to
 * the fragments it creates and is changed by the show helpers before each switch. onBackPressed
 * steps back from detail screens to their list, then lets the current fragment handle it, then
 * falls back to the default. A download-complete receiver, registered in onCreate and onRestart
 * and removed in onStop, marks matching download tasks done and tells the current fragment.
 */
package talrinex.android.sdk.account;

import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.google.gson.Gson;

import talrinex.android.sdk.ClientInfo;
import talrinex.android.sdk.data.model.Achievement;
import talrinex.android.sdk.data.model.DownloadStatus;
import talrinex.android.sdk.data.model.DownloadTask;
import talrinex.android.sdk.data.model.GameInfo;
import talrinex.android.sdk.account.ui.TabController;
import talrinex.android.sdk.push.PushUtils;
import talrinex.android.sdk.recharge.ResourceUtil;

import java.util.HashMap;
import java.util.List;

/**
 * 用户中心
 */
@SuppressLint("NewApi")
public class AccountManagerActivity extends FragmentActivity implements
		View.OnClickListener {
	static final String KEY_ID = "id";

	static final String TAG_HOME = "home";

	static final String TAG_SCORE = "socre";

	static final String TAG_RECOMMEND_GAME = "recome_game";

	static final String TAG_RESET_PWD = "reset_pwd";

	static final String TAG_SCORE_DETAIL = "socre_detial";

	static final String TAG_GAME_DETAIL = "game_detial";

	static final String TAG_RESET_PWD2 = "reset_pwd2";

	static final String KEY_FLAG = "flag";

	static final String KEY_MESSAGE = "message";

	static final String KEY_GAME = "key_game";

	static final String KEY_HOT = "key_hot";

	/**
	 * Launch flags read from the KEY_FLAG extra in onCreate; a value with no case in its switch,
	 * such as FLAG_CODE_2, shows no fragment at start.
	 */
	public static final int FLAG_HOME = 0;
	public static final int FLAG_SCORE = 1;

	public static final int FLAG_CODE_2 = 2;
	public static final int FLAG_RECOMMEND = 3;
	public static final int FLAG_RESET_PWD = 4;
	public static final int FLAG_BIND_PHONE = 5;
	protected static final int FLAG_PWD_EDIT = 6;
	protected static final int FLAG_GAME_DETAIL = 7;

	List<DownloadTask> downloads;

	/**
	 * Tag of the fragment on screen; showFragment hides it when another tag is shown, and
	 * onSaveInstanceState stores it under "tag".
	 */
	String currentTag = null;// hint for current tag

	/**
	 * Tag to fragment class; a class is instantiated through its no-argument constructor only when
	 * no fragment with that tag exists yet.
	 */
	private HashMap<String, Class<? extends Fragment>> fragmentMap;

	private AccountApi authHelper;

	private boolean resetPwdActive;
	private ClientInfo sdkSession;

	/**
	 * Either the saved-state bundle or, on a launch through a start method, a fresh one; for
	 * FLAG_GAME_DETAIL it becomes the "game" bundle.
	 */
	private Bundle args;

	protected int animRightIn;
	protected int animRightOut;
	protected int animLeftIn;
	protected int animLeftOut;

	private ResourceIds resourceIds;
	private TabController tabController;

	public static void startWithFlag(Context context, int flag,
			ClientInfo sdkSession) {
		// Static hand-off: the next onCreate of this activity takes this session and sets the slot
		// back to null.
		pendingSdkSession = sdkSession;
		Intent intent = new Intent();
		intent.setClass(context, AccountManagerActivity.class);
		intent.putExtra(KEY_FLAG, flag);
		context.startActivity(intent);
	}

	public static void startWithGame(Context context, GameInfo game,
			ClientInfo sdkSession) {
		pendingSdkSession = sdkSession;
		Intent intent = new Intent();
		intent.setClass(context, AccountManagerActivity.class);
		intent.putExtra(KEY_FLAG, FLAG_GAME_DETAIL);
		Bundle bundle = new Bundle();
		// Stored under the "game" extra, which onCreate uses as args for FLAG_GAME_DETAIL.
		game.writeTo(bundle);
		intent.putExtra("game", bundle);

		context.startActivity(intent);
	}

	/**
	 * Reuses the fragment found by tag and shows it, or creates one from fragmentMap and adds it
	 * to the container with bundle as its arguments; an existing fragment keeps the arguments it
	 * was created with. Passing 0 for both animations sets no custom animation.
	 */
	private void showFragment(String tag, Bundle bundle, int animIn, int animOut) {
		// No transaction is begun once the activity is finishing.
		if (isFinishing()) {
			return;
		}

		try {
			FragmentManager fm = getSupportFragmentManager();
			Fragment fragment = fm.findFragmentByTag(tag);
			FragmentTransaction ft = fm.beginTransaction();
			if (animIn != 0 || animOut != 0) {
				ft.setCustomAnimations(animIn, animOut);
			}
			// A tag missing from fragmentMap makes newInstance fail inside the inner try, so
			// nothing is added, yet the previous fragment is still hidden and the tag still
			// becomes currentTag.
			if (fragment == null) {
				Class<? extends Fragment> fragMentClazz = fragmentMap.get(tag);
				try {
					fragment = fragMentClazz.newInstance();
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (fragment != null) {
					fragment.setArguments(bundle);
					ft.add(resourceIds.getId(9), fragment, tag);
				}
			} else {
				ft.show(fragment);
			}

			// The tags are compared ignoring case, so a tag that differs from currentTag only in
			// case does not hide it.
			if (currentTag != null && !currentTag.equalsIgnoreCase(tag)) {
				Fragment f = fm.findFragmentByTag(currentTag);
				if (f != null) {
					ft.hide(f);
				}
			}

			currentTag = tag;
			// commitAllowingStateLoss lets this run after the state has been saved, for example
			// from onRestoreInstanceState, without the IllegalStateException that commit throws.
			ft.commitAllowingStateLoss();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void dismissDialogByTag(String tag) {
		FragmentManager fm = getSupportFragmentManager();
		Fragment fragment = fm.findFragmentByTag(tag);
		if (fragment != null && DialogFragment.class.isInstance(fragment)) {
			((DialogFragment) fragment).dismiss();
		}
	}

	private static void noop() {
	}

	/**
	 * Returns true only when the current fragment is a BackHandlingFragment and its handleBack
	 * consumed the press.
	 */
	private boolean handleBackInFragment() {
		boolean handled = false;

		FragmentManager fm = getSupportFragmentManager();

		Fragment fragment = fm.findFragmentByTag(currentTag);
		if (fragment != null
				&& BackHandlingFragment.class.isInstance(fragment)) {
			handled = ((BackHandlingFragment) fragment).handleBack();
		}
		return handled;
	}

	/**
	 * Needs an active account, since the phone is read from it. The flag set here is what lets
	 * onBackPressed return from TAG_RESET_PWD to home.
	 */
	protected final void showResetPassword() {
		resetPwdActive = true;
		args.putString(AccountManagerActivity.KEY_MESSAGE,
				getActiveAccount().getPhone());
		args.putInt(KEY_FLAG, FLAG_PWD_EDIT);

		showFragment(TAG_RESET_PWD, args, animRightIn, animRightOut);
	}

	protected final void showAchievementDetail(Achievement achievement) {
		// The achievement is stored as Gson JSON under "GxAchievement".
		String json = new Gson().toJson(achievement);
		args.putString("GxAchievement", json);

		showFragment(TAG_SCORE_DETAIL, args, animRightIn, animRightOut);
	}

	protected final void showGameDetail(GameInfo gameInfo) {
		gameInfo.writeTo(args);
		showFragment(TAG_GAME_DETAIL, args, animRightIn, animRightOut);
	}

	/**
	 * A WaitingDialogFragment is created under "dialog" only when none exists. An existing one
	 * only gets setShowsDialog(true), so a new message in args does not reach it.
	 */
	protected final void showDialog(String message) {
		args.putString(KEY_MESSAGE, message);

		FragmentManager fm = getSupportFragmentManager();
		Fragment fragment = fm.findFragmentByTag("dialog");
		if (fragment == null) {
			DialogFragment df;
			try {
				df = WaitingDialogFragment.class.newInstance();
				df.setArguments(args);
				df.show(fm, "dialog");
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			((DialogFragment) fragment).setShowsDialog(true);
		}
	}

	protected final Account getActiveAccount() {
		return sdkSession != null ? sdkSession.getActive() : null;
	}

	protected final ClientInfo getSdkSession() {
		return sdkSession;
	}

	/**
	 * Created on first use with whatever sdkSession holds at that moment.
	 */
	protected final AccountApi getAuthHelper() {
		if (authHelper == null)
			authHelper = new AccountApi(sdkSession);
		return authHelper;
	}

	// CallBack.onError runs on the request's worker thread
	void postDismissDialog() {
		// Fragment changes belong on the main thread, so the dismissal is posted there.
		runOnUiThread(new Runnable() {
			public void run() {
				dismissDialog();
			}
		});
	}

	protected final void dismissDialog() {
		FragmentManager fm = getSupportFragmentManager();
		Fragment fragment = fm.findFragmentByTag("dialog");
		if (fragment != null && DialogFragment.class.isInstance(fragment)) {
			((DialogFragment) fragment).dismiss();
		}
	}

	@Override
	public void onBackPressed() {
		boolean handle = false;
		// Back order: score detail goes to the score list; reset password goes home only when
		// opened through showResetPassword; game detail goes to the recommend list only if that
		// fragment was added. Anything else is offered to the current fragment, then to the
		// default handling.
		if (TAG_SCORE_DETAIL.equals(currentTag)) {
			showFragment(TAG_SCORE, args, animLeftIn, animLeftOut);
			handle = true;
		} else if (TAG_RESET_PWD.equals(currentTag) && resetPwdActive) {
			resetPwdActive = false;
			showFragment(TAG_HOME, args, animLeftIn, animLeftOut);
			handle = true;
		} else if (TAG_GAME_DETAIL.equals(currentTag)
				&& getSupportFragmentManager().findFragmentByTag(TAG_RECOMMEND_GAME) != null) {
			showFragment(TAG_RECOMMEND_GAME, args, animLeftIn, animLeftOut);
			handle = true;
		} else
			handle = handleBackInFragment();
		if (!handle) {
			super.onBackPressed();
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();

		// The close view finishes the activity. Any other view's tag names the fragment to show;
		// String.valueOf turns a missing tag into "null".
		if (id == resourceIds.getId(8)) {
			finish();
		} else {
			Object tag = v.getTag();
			String fragmentTag = String.valueOf(tag);
			int animIn = animRightIn;
			int animOut = animRightOut;
			// The home tab, or the score tab pressed while the recommend list is current, slides
			// in from the left; every other switch uses the right-side animations.
			if (id == resourceIds.getId(5)
					|| (id == resourceIds.getId(6) && currentTag != null && currentTag
							.equals(TAG_RECOMMEND_GAME))) {
				animIn = animLeftIn;
				animOut = animLeftOut;
			}
			showFragment(fragmentTag, args, animIn, animOut);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Stays true when the activity is recreated from saved state; onRestoreInstanceState then
		// restores the saved tag instead of routing by launch flag.
		boolean skipFlagRouting = true;

		// Replaced by a fresh bundle below when a start method supplied a session.
		args = savedInstanceState;

		if (pendingSdkSession != null) {
			args = new Bundle();
			sdkSession = pendingSdkSession;
			pendingSdkSession = null;
			skipFlagRouting = false;
		} else if (savedInstanceState != null) {
			sdkSession = ClientInfo.restore(this, savedInstanceState);
		}
		// Ids are looked up by index: 1 is the layout, 9 the fragment container, 5, 6 and 7 the
		// home, score and recommend tabs, and 8 the close button.
		resourceIds = new ResourceIds();
		resourceIds.load(this);

		setContentView(resourceIds.getId(1));

		fragmentMap = new HashMap<String, Class<? extends Fragment>>(5);
		fragmentMap.put(TAG_SCORE, ScoreFragment.class);
		fragmentMap.put(TAG_RECOMMEND_GAME, GameListFragment.class);
		fragmentMap.put(TAG_HOME, BackHandlingFragment.class);
		fragmentMap.put(TAG_RESET_PWD, PasswordChangeFragment.class);
		fragmentMap.put(TAG_SCORE_DETAIL, ScoreDetailFragment.class);
		fragmentMap.put(TAG_GAME_DETAIL, GameDetailFragment.class);
		fragmentMap.put(TAG_RESET_PWD2, ResetPwd2Fragment.class);

		// Resolved by name at runtime and passed to setCustomAnimations.
		animRightIn = ResourceUtil.getResourceId(this, "gx_an_push_right_in",
				"anim");
		animRightOut = ResourceUtil.getResourceId(this, "gx_an_push_right_out",
				"anim");
		animLeftIn = ResourceUtil.getResourceId(this, "gx_an_push_left_in",
				"anim");
		animLeftOut = ResourceUtil.getResourceId(this, "gx_an_push_left_out",
				"anim");

		// The start screen is reached through tabController for tabbed screens, or through
		// showFragment directly for screens without a tab.
		tabController = new TabController(this);
		View home = findViewById(resourceIds.getId(5));
		tabController.addTab(home, TAG_HOME);
		tabController.addTab(findViewById(resourceIds.getId(6)), TAG_SCORE);
		tabController.addTab(findViewById(resourceIds.getId(7)), TAG_RECOMMEND_GAME);
		tabController.addButton(findViewById(resourceIds.getId(8)));

		if (!skipFlagRouting) {
			// A missing extra defaults to FLAG_HOME.
			int flag = getIntent().getIntExtra(KEY_FLAG, FLAG_HOME);
			switch (flag) {
			case FLAG_HOME:
				tabController.onClick(home);
				break;
			case FLAG_SCORE:
				tabController.onClick(findViewById(resourceIds.getId(6)));
				break;
			case FLAG_RESET_PWD:
				// The flag goes into args before the screen is created, so the new fragment gets
				// it in its arguments.
				args.putInt(KEY_FLAG, flag);
				showFragment(TAG_RESET_PWD2, args, 0, 0);
				break;
			case FLAG_BIND_PHONE:
				args.putInt(KEY_FLAG, flag);
				tabController.onClick(home);
				break;
			case FLAG_RECOMMEND:
				tabController.onClick(findViewById(resourceIds.getId(7)));
				break;
			case FLAG_GAME_DETAIL:
				// args becomes the bundle written by startWithGame; later screens share it.
				args = getIntent().getBundleExtra("game");
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
					// The receiver matches finished downloads against this list.
					downloads = PushUtils.loadDownloads(this);
				}
				// With no recommend list added, back here finishes the activity.
				showFragment(TAG_GAME_DETAIL, args, 0, 0);
				break;
			}
		}

		// Registered once per creation, again in onRestart; onStop unregisters it and nulls the field.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {

			downloadReceiver = new DownloadReceiver(this);
			IntentFilter filter = new IntentFilter(
					DownloadManager.ACTION_DOWNLOAD_COMPLETE);
			registerReceiver(downloadReceiver, filter);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Drops the session reference when the activity is destroyed.
		sdkSession = null;
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Id of the selected tab view, saved by onSaveInstanceState; 0 skips tab restoration.
		int lastClicked = savedInstanceState.getInt("current");
		if (lastClicked != 0) {
			View view = findViewById(lastClicked);
			tabController.select(view);
		}
		try {
			// The saved tag is shown again without animation.
			currentTag = savedInstanceState.getString("tag", null);
			showFragment(currentTag, args, 0, 0);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("tag", currentTag);
		outState.putInt("current", tabController.getSelectedId());
		// ClientInfo.restore reads this back in onCreate when no pending session is waiting.
		sdkSession.save(outState);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Registers a new receiver, because onStop unregistered the previous one and set the field
		// to null.
		downloadReceiver = new DownloadReceiver(this);
		registerReceiver(downloadReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (downloadReceiver != null) {
			unregisterReceiver(downloadReceiver);
			downloadReceiver = null;
		}
	}

	private DownloadReceiver downloadReceiver;

	/**
	 * Holds the session from a start method until the next onCreate of this activity.
	 */
	static ClientInfo pendingSdkSession;

	// marks a tracked download as finished and notifies the current fragment
	static class DownloadReceiver extends BroadcastReceiver
	{
		final AccountManagerActivity activity;
	
		protected DownloadReceiver(AccountManagerActivity activity)
		{
			super();
			this.activity = activity;
		}
	
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(intent.getAction()))
			{
				// 0 when the extra is missing. Only ids present in downloads match, and that list is
				// filled only for a game-detail launch on API 9+.
				long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L);
				if (activity.downloads != null)
				{
					// The task is matched by download id and marked DOWNLOADED in the shared list.
					// Only a current fragment that is a DownloadFragment is notified.
					DownloadTask task = DownloadTask.find(activity.downloads, Long.valueOf(downloadId));
					if (task != null)
					{
						task.state = DownloadStatus.DOWNLOADED;
						Fragment f = activity.getSupportFragmentManager().findFragmentByTag(activity.currentTag);
						if ((f != null) && ((f instanceof DownloadFragment)))
							((DownloadFragment)f).onDownloadComplete(downloadId);
					}
				}
			}
		}
	}

}
