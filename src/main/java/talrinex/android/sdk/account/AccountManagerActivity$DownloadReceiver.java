package talrinex.android.sdk.account;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;

import talrinex.android.sdk.data.model.DownloadStatus;
import talrinex.android.sdk.data.model.DownloadTask;

// marks a tracked download as finished and notifies the current fragment
public class AccountManagerActivity$DownloadReceiver extends BroadcastReceiver
{
	final AccountManagerActivity activity;
	
	protected AccountManagerActivity$DownloadReceiver(AccountManagerActivity activity)
	{
		super();
		this.activity = activity;
	}
	
	@Override
	public void onReceive(Context context, Intent intent)
	{
		if ("android.intent.action.DOWNLOAD_COMPLETE".equals(intent.getAction()))
		{
			// 0 when the extra is missing. Only ids present in pushList match, and that list is
			// filled only for a game-detail launch on API 9+.
			long downloadId = intent.getLongExtra("extra_download_id", 0L);
			if (activity.pushList != null)
			{
				DownloadTask task = DownloadTask.find(activity.pushList, Long.valueOf(downloadId));
				if (task != null)
				{
					task.state = DownloadStatus.DOWNLOADED;
					// Only the fragment currently shown is told, and only if it implements
					// DownloadFragment.
					Fragment f = activity.getSupportFragmentManager().findFragmentByTag(activity.currentTag);
					if ((f != null) && ((f instanceof DownloadFragment)))
						((DownloadFragment)f).onDownloadComplete(downloadId);
				}
			}
		}
	}
}
