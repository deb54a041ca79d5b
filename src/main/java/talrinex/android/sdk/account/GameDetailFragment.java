/*
 * Shows one game from the fragment arguments with one action button whose label holds the state.
 * The label is open when the package is installed, download when there is no task or its state is
 * 0, install once downloaded, and cancel otherwise. Download tasks live in the activity's
 * downloads list. Every change is written to downloads.json in the download cache folder. onClick
 * refreshes the label and then branches on its text.
 */
package talrinex.android.sdk.account;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.z.core.Base64Util;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import talrinex.android.sdk.ApkInstaller;
import talrinex.android.sdk.data.model.DownloadStatus;
import talrinex.android.sdk.data.model.DownloadTask;
import talrinex.android.sdk.data.model.GameInfo;
import talrinex.android.sdk.recharge.ResourceUtil;

// one game: name, description and its open / install / cancel / download action
public class GameDetailFragment extends Fragment implements DownloadFragment, View.OnClickListener {
	private View root;
	private Button action;
	private GameInfo game;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		root = inflater.inflate(ResourceUtil.getResourceId(getActivity(), "gx2_f_game_detail", "layout"), container, false);
		action = (Button) root.findViewById(android.R.id.button1);
		action.setOnClickListener(this);
		bind();
		return root;
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		// Rebinds when shown again, so changed arguments and download progress made while the
		// fragment was hidden appear.
		if (!hidden)
			bind();
	}

	private void bind() {
		game = GameInfo.readFrom(getArguments());
		((TextView) root.findViewById(android.R.id.title)).setText(game.getName());
		((TextView) root.findViewById(android.R.id.message)).setText(game.getDesc());
		refresh();
	}

	private List<DownloadTask> tasks() {
		return ((AccountManagerActivity) getActivity()).downloads;
	}

	private Intent launchIntent() {
		return getActivity().getPackageManager().getLaunchIntentForPackage(game.getPackageName());
	}

	private void refresh() {
		DownloadTask t = DownloadTask.find(tasks(), game.getId());
		// For example, a task in STATE_DOWNLOADING with the package not installed gives the cancel
		// label; after remove sets its state to 0 it gives download again.
		action.setText(launchIntent() != null ? "打开" : t == null || t.state == 0 ? "下载" : t.state == DownloadStatus.STATE_DOWNLOADED ? "安装" : "取消");
	}

	@Override
	public void onClick(View v) {
		// Refreshing first makes the label match the current install and download state, so the
		// branch below acts on that state and not on what was last drawn.
		refresh();
		AccountManagerActivity a = (AccountManagerActivity) getActivity();
		DownloadTask t = DownloadTask.find(a.downloads, game.getId());
		DownloadManager dm = (DownloadManager) a.getSystemService(Context.DOWNLOAD_SERVICE);
		String label = action.getText().toString();
		if ("打开".equals(label)) {
			startActivity(launchIntent());
		} else if ("安装".equals(label)) {
			install(a, game.getPackageName());
		} else if ("取消".equals(label)) {
			// The cancel label appears only when a task exists, so t is non-null here.
			dm.remove(t.downloadId);
			// Setting the state to 0 makes refresh show download again.
			t.state = 0; // left in downloads so that the list row follows on back
			saveDownloads(a.downloads);
		} else if (!Base64Util.checkSdCard(true)) {
			Toast.makeText(a, "请插入SD卡", Toast.LENGTH_SHORT).show();
		} else {
			long id = dm.enqueue(new DownloadManager.Request(Uri.parse(game.getDownloadUrl())).setTitle(game.getName())
					.setDestinationUri(Uri.fromFile(apkFile(game.getPackageName()))));
			if (a.downloads == null)
				a.downloads = new ArrayList<DownloadTask>();
			// Drops this game's earlier task, if any, so find returns the new one.
			a.downloads.remove(t);
			a.downloads.add(new DownloadTask(game.getId(), id, DownloadStatus.STATE_DOWNLOADING));
			saveDownloads(a.downloads);
		}
		refresh();
	}

	@Override
	public void onDownloadComplete(long id) {
		DownloadTask t = DownloadTask.find(tasks(), game.getId());
		// Only the completion of this game's current download id refreshes the label and saves the
		// list; other ids are ignored.
		if (t != null && t.downloadId == id) {
			refresh();
			saveDownloads(tasks());
		}
	}

	public static void install(Context c, String pkg) {
		ApkInstaller.install(c, apkFile(pkg).getPath());
	}

	public static void saveDownloads(List<DownloadTask> list) {
		try {
			// On IOException the trace is printed and the list stays only in memory.
			Base64Util.writeObject(new File(ResourceUtil.getCacheDir("download"), "downloads.json"), list);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private static File apkFile(String pkg) {
		// The APK path is built from the package name, so install finds the file the download was
		// written to.
		return new File(ResourceUtil.getCacheDir("download"), pkg + ".apk");
	}
}
