/*
 * Shows a game catalogue. A list header holds a flipping banner and a horizontal strip of
 * installed games, and the list below holds games not yet installed, whose rows can install a game
 * or cancel its download. onCreateView builds the views, the adapter and a main-looper Handler;
 * onViewCreated then calls loadData, whose DataLoader thread fetches the catalogue and posts it
 * back to handleMessage on the UI thread. handleMessage merges locally recorded download state
 * into the fetched games, fills the adapter and draws the installed strip and the banner.
 * onDownloadComplete and onHiddenChanged update rows later, sharing the task list held in
 * activity.downloads.
 */
package talrinex.android.sdk.account;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.z.core.Base64Util;
import com.z.core.ProgressHelper;
import com.z.core.ViewHolderAdapter;

import talrinex.android.sdk.account.ui.TipsHelper;
import talrinex.android.sdk.data.model.DownloadStatus;
import talrinex.android.sdk.data.model.DownloadTask;
import talrinex.android.sdk.data.model.GameInfo;
import talrinex.android.sdk.recharge.ResourceUtil;

import java.util.ArrayList;
import java.util.List;

public class GameListFragment extends Fragment implements Handler.Callback, View.OnClickListener,
		AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, DownloadFragment {
	private ProgressHelper progressHelper;
	/**
	 * Last catalogue shown. Its notInstalledGames is nulled once the adapter takes those games,
	 * while bannerGames and installedGames stay indexed by the banner and strip click handlers.
	 */
	private DownloadStatus<GameInfo> gameList;
	/**
	 * Holds the not-installed games; an adapter index is the list position minus one because of
	 * the header view.
	 */
	ViewHolderAdapter<GameInfo> adapter;
	private View.OnClickListener itemClickListener;
	private ViewFlipper bannerFlipper;
	private HorizontalScrollView bannerScroll;
	private TextView installedTitle;
	private TextView notInstalledTitle;
	private TipsHelper tipsHelper;
	/**
	 * Resource id of the banner flipper, resolved by name at runtime; onClick compares view ids
	 * against it to detect banner taps.
	 */
	private int flipperId;
	AccountManagerActivity activity;
	/**
	 * Bound to the main looper with this fragment as callback, so results posted from the loader
	 * thread run handleMessage on the UI thread.
	 */
	Handler handler;
	/**
	 * Download tasks read on the loader thread, then merged into the fetched games and cleared by
	 * handleMessage.
	 */
	List<DownloadTask> pendingLocalInfo;
	/**
	 * True from API 9 (Gingerbread) on, where DownloadManager exists; it gates both long-press
	 * cancel and the loading of local download records.
	 */
	boolean longClickSupported;

	/**
	 * Full-width image of the given pixel height, center-cropped so a banner of any aspect ratio
	 * fills the flipper.
	 */
	private ImageView createBannerImage(int height) {
		ImageView imageView = new ImageView(getActivity());
		imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
		imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		return imageView;
	}

	/**
	 * Fetches off the UI thread. onCreateView must already have set activity, handler and
	 * longClickSupported, because DataLoader reads all three.
	 */
	final void loadData() {
		new Thread(new DataLoader(this)).start();
	}

	/**
	 * Adds one indicator dot per banner game, bottom-centred in the flipper's RelativeLayout
	 * parent, and links the dots to the flipper.
	 */
	private void showBannerTips() {
		Resources resources = getResources();
		int tipSizeId = resources.getIdentifier("gx2_8", "dimen", getActivity().getPackageName());
		int bgRes = resources.getIdentifier("gx_view_tips", "drawable", getActivity().getPackageName());
		int tipSize = resources.getDimensionPixelSize(tipSizeId);
		// 添加下方的点
		View tipsView = tipsHelper.createTips(this.gameList.bannerGames.size(), getActivity(), tipSize << 2, tipSize, bgRes);
		ViewGroup parent = (ViewGroup) bannerFlipper.getParent();
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		params.addRule(RelativeLayout.CENTER_HORIZONTAL);
		// The margin is in raw pixels, not scaled by screen density.
		params.bottomMargin = 10;
		parent.addView(tipsView, params);
		this.tipsHelper.attach(bannerFlipper);
	}

	/**
	 * Rebuilds the installed strip from scratch: an existing row container is emptied and
	 * detached, then refilled and added back. Each item's tag is its index in installList, and
	 * onClick reads that index against gameList.installedGames.
	 */
	private void showInstalledGames(List<GameInfo> installList) {
		LinearLayout itemsLayout;
		if (bannerScroll.getChildCount() > 0) {
			itemsLayout = (LinearLayout) bannerScroll.getChildAt(0);
			itemsLayout.removeAllViews();
			bannerScroll.removeAllViews();
		} else {
			itemsLayout = new LinearLayout(getActivity());
		}
		itemsLayout.setOrientation(LinearLayout.HORIZONTAL);
		itemsLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		LayoutInflater layoutInflater = getActivity().getLayoutInflater();
		int itemLayout = getResources().getIdentifier("gx2_item2_recome_game", "layout", getActivity().getPackageName());
		int size = installList.size();
		for (int i = 0; i < size; i++) {
			GameInfo gameInfo = installList.get(i);
			// Inflating against the parent without attaching gives the item LinearLayout params;
			// addView below does the attaching.
			View itemView = layoutInflater.inflate(itemLayout, itemsLayout, false); // item View
			TextView textView = (TextView) itemView.findViewById(android.R.id.title);
			textView.setText(gameInfo.getName());
			itemView.setTag(i);
			ImageView logo = (ImageView) itemView.findViewById(android.R.id.icon); // view的iconId
			itemsLayout.addView(itemView);
			// A failed icon load is logged and the item still shows its name.
			try {
				this.adapter.loadImage(logo, gameInfo.getIconUrl(), true);
			} catch (Exception e) {
				e.printStackTrace();
			}
			itemView.setOnClickListener(this);

		}
		installedTitle.setText(String.format("已安装的游戏(%d)", installList.size()));
		bannerScroll.addView(itemsLayout);
	}

	/**
	 * A null or empty list leaves the flipper empty and adds no dots. Images are added in list
	 * order, so the flipper's displayed child index equals the game's index in bannerGames.
	 */
	private void showBanner(List<GameInfo> banner) {
		if (banner == null || banner.isEmpty()) {
			return;
		}
		int bannerImageHeight;
		int heightId = getResources().getIdentifier("gx2_220", "dimen", getActivity().getPackageName());
		bannerImageHeight = getResources().getDimensionPixelSize(heightId);
		for (GameInfo g : banner) {
			ImageView image = createBannerImage(bannerImageHeight);
			bannerFlipper.addView(image);
			adapter.loadImage(image, g.getBannerUrl(), true);
		}
		bannerFlipper.startFlipping();
		showBannerTips();
	}

	private void initItemClickListener() {
		itemClickListener = new ItemClickListener(this);
	}

	/**
	 * position is an adapter index with no header offset. An installed game is launched.
	 * Otherwise, if the storage check passes, a running download is cancelled and a finished one
	 * installed; other states do nothing.
	 */
	void handleItemAction(int position) {
		GameInfo gameInfo = adapter.getItem(position);
		Intent it = getActivity().getPackageManager().getLaunchIntentForPackage(gameInfo.getPackageName());
		if (it != null) {
			startActivity(it);
		} else {
			if (Base64Util.checkSdCard(true)) {
				switch (gameInfo.state) {
				case DownloadManager.STATUS_RUNNING: // 正在下载
					cancelDownload(gameInfo);
					break;
				case DownloadManager.STATUS_SUCCESSFUL: // 下载完成,安装
					GameDetailFragment.install(getActivity(), gameInfo.getPackageName());
					break;
				}
			}
		}
	}

	/**
	 * Undoes a download in three places: the system DownloadManager, the shared activity.downloads
	 * record (which is then persisted) and the game itself, reset to id 0 and state 0.
	 */
	private void cancelDownload(GameInfo game) {
		DownloadManager dm = (DownloadManager) getActivity().getSystemService(Context.DOWNLOAD_SERVICE);
		dm.remove(game.downloadId);
		Base64Util.removeDownload(activity.downloads, game.downloadId);
		game.downloadId = 0;
		game.state = 0;
		GameDetailFragment.saveDownloads(activity.downloads);
		adapter.notifyDataSetChanged();
	}

	@Override
	public final void onDownloadComplete(long downloadId) {
		Log.i("gx_debug", "onComple");
		if (isDetached() || null == adapter)
			return;

		int len = adapter.getCount();
		for (int i = 0; i < len; i++) {
			GameInfo game = adapter.getItem(i);
			if (game.downloadId == downloadId) {
				game.state = DownloadStatus.STATE_DOWNLOADED;
				adapter.notifyDataSetChanged();
				break;
			}
		}
	}

	@Override
	public boolean handleMessage(Message msg) {
		// progressHelper is null once onDestroy ran: a load that ends after it changes nothing.
		if (!isDetached() && progressHelper != null) {
			progressHelper.dismiss();
			// Only what == 1 carries results; any other code just hides the progress view.
			if (msg.what == 1) {
				Object o = msg.obj;
				if (o != null) {
					if (o instanceof DownloadStatus) {
						DownloadStatus<GameInfo> d = (DownloadStatus<GameInfo>) o;
						// An empty catalogue shows error 2 and leaves the current list untouched.
						if (d.isEmpty()) {
							progressHelper.showError(2); // 没有数据
							return false;
						}
						// Copies state and download id from the local task with the same game id
						// onto each not-installed and banner game. A game with no matching task
						// keeps its own values, and installed games are not matched.
						if (pendingLocalInfo != null) {
							for (GameInfo g : d.notInstalledGames) {
								int index = pendingLocalInfo.indexOf(DownloadTask.find(pendingLocalInfo, g.getId()));
								if (index >= 0) {
									DownloadTask task = pendingLocalInfo.get(index);
									g.state = task.state;
									g.downloadId = task.downloadId;
								}
							}
							for (GameInfo g : d.bannerGames) {
								int index = pendingLocalInfo.indexOf(DownloadTask.find(pendingLocalInfo, g.getId()));
								if (index >= 0) {
									DownloadTask task = pendingLocalInfo.get(index);
									g.state = task.state;
									g.downloadId = task.downloadId;
								}
							}
							// The merged tasks become the activity-wide download record, which
							// onHiddenChanged and cancelDownload read later.
							activity.downloads = pendingLocalInfo;
							pendingLocalInfo = null;
						}
						adapter.clear();
						adapter.addAll(d.notInstalledGames);
						// The adapter now owns these games, so gameList keeps only the banner and
						// installed lists.
						d.notInstalledGames = null;
						gameList = d;
						notInstalledTitle.setText(String.format("未安装的游戏(%d)", adapter.getCount()));
						showInstalledGames(d.installedGames);
						showBanner(gameList.bannerGames);
						return false;
					} else {
						// A non-null payload of any other type shows error 3.
						progressHelper.showError(3);
					}
				}

			}

		}
		// Returning false lets Handler fall through to its own handleMessage, which does nothing
		// for a plain Handler.
		return false;
	}

	@Override
	public void onClick(View v) {

		if (this.flipperId == v.getId()) { // Banner
			// The displayed child index maps straight into bannerGames because showBanner added
			// the images in that order.
			activity.showGameDetail(this.gameList.bannerGames.get(bannerFlipper.getDisplayedChild()));
		} else if (v.getId() == android.R.id.button1) { // 主列表上的按钮
			// Requires mounted external storage. A running download is removed from
			// DownloadManager and reset, and gameList is flagged changed.
			if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
				Object object = v.getTag();
				if (object != null) {
					int pos = (Integer) object;
					GameInfo gameInfo = gameList.notInstalledGames.get(pos);
					switch (gameInfo.state) {
					case DownloadManager.STATUS_RUNNING: // 正在下载
						DownloadManager dm = (DownloadManager) getActivity().getSystemService(Context.DOWNLOAD_SERVICE);
						dm.remove(gameInfo.downloadId);
						gameInfo.state = 0;
						gameInfo.downloadId = 0;
						gameList.changed = true;
						break;
					case DownloadManager.STATUS_SUCCESSFUL: // 下载完成,安装
						GameDetailFragment.install(getActivity(), gameInfo.getPackageName());
						break;
					}
				}
			}
		} else { // 上方已安装的点击事件
			Object object = v.getTag();
			if (object != null) {
				int pos = (Integer) object;
				// Any failure to start the launch intent is logged and ignored.
				try {
					Intent intent = gameList.installedGames.get(pos).launchIntent;
					startActivity(intent);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		int id;
		Resources res = getResources();
		activity = (AccountManagerActivity) getActivity();
		String packageName = getActivity().getPackageName();
		View v = inflater.inflate(res.getIdentifier("gx2_f_recom_game", "layout", packageName), container, false);
		int adapterRes = res.getIdentifier("gx2_item_recome_game", "layout", packageName); // 获取item的布局
		// Rows use GameViewHolder, and each row's action button reports to itemClickListener.
		adapter = new ViewHolderAdapter<GameInfo>(GameViewHolder.class);
		adapter.setItemLayout(adapterRes);
		initItemClickListener();
		adapter.setOnButtonClickListener(itemClickListener);
		adapter.setCacheDir(ResourceUtil.getCacheDir("imageCache").getAbsolutePath());
		ListView listView = (ListView) v.findViewById(android.R.id.list);
		View headerView = inflater.inflate(res.getIdentifier("gx2_recome_game_head", "layout", packageName), listView, false); // 获取头部布局
		// The header shifts list positions by one, which onItemClick and onItemLongClick subtract.
		listView.addHeaderView(headerView);
		flipperId = res.getIdentifier("gx2_flipper", "id", packageName);
		bannerFlipper = (ViewFlipper) headerView.findViewById(flipperId); // 得到ViewFlipper控件对象
		bannerFlipper.setOnClickListener(this); // 设置为flipper 这个id的点击事件
		id = res.getIdentifier("gx2_hor", "id", packageName);
		bannerScroll = (HorizontalScrollView) headerView.findViewById(id); // 获取水平轨道的ViewGroup对象
		installedTitle = (TextView) headerView.findViewById(android.R.id.text1); // 获取HeadView上已安装的显示内容的textView1
		notInstalledTitle = (TextView) headerView.findViewById(android.R.id.text2);// 获取HeadView上未安装的显示内容的textView2
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);	// Item的点击事件
		longClickSupported = Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD;
		if (longClickSupported) {
			listView.setOnItemLongClickListener(this);
		}
		// The retry action of the progress view reruns loadData through BannerRetryListener.
		progressHelper = ResourceUtil.createProgressHelper(getActivity(), v, new BannerRetryListener(this));
		progressHelper.showLoading("正在获取数据");
		tipsHelper = new TipsHelper(getActivity()); // 获取小点的辅助类
		// Created here because onViewCreated starts the loader next, and DataLoader passes this
		// handler to the request.
		handler = new Handler(Looper.getMainLooper(), this);
		return v;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Nulling progressHelper is what makes handleMessage drop results that arrive later.
		if (progressHelper != null) {
			progressHelper.release();
			progressHelper = null;
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		if (hidden || adapter == null) {
			return;
		}
		int len = adapter.getCount();
		List<DownloadTask> downloads = activity.downloads;
		if (len > 0 && downloads != null) {
			PackageManager pm = getActivity().getPackageManager();
			List<GameInfo> installed = new ArrayList<GameInfo>();
			for (int i = 0; i < len; i++) {
				GameInfo gameInfo = adapter.getItem(i);
				DownloadTask downloadedGame = DownloadTask.find(downloads, gameInfo.getId());
				if (downloadedGame != null) {
					Intent it = pm.getLaunchIntentForPackage(gameInfo.getPackageName());
					if (it != null) {
						gameInfo.launchIntent = it;
						installed.add(gameInfo);
					} else {
						gameInfo.downloadId = downloadedGame.downloadId;
						gameInfo.state = downloadedGame.state;
					}
				}
			}
			if (!installed.isEmpty()) {
				adapter.removeAll(installed);
				// Appending to gameList.installedGames keeps strip tags aligned with the list
				// onClick reads; with no catalogue, only the newly installed games are shown.
				List<GameInfo> all = installed;
				if (gameList != null && gameList.installedGames != null) {
					gameList.installedGames.addAll(installed);
					all = gameList.installedGames;
				}
				showInstalledGames(all);
			} else {
				adapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Example: the first game row arrives as position 1 and opens adapter item 0.
		position = position - 1;
		// position 0 is the list header, no game
		if (position < 0)
			return;
		((AccountManagerActivity) getActivity()).showGameDetail(adapter.getItem(position));
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		if (position < 1)
			return false;
		GameInfo game = adapter.getItem(position - 1);
		if (game.downloadId > 0) {
			cancelDownload(game);
		}
		return true;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		loadData();
	}
}
