/*
 * Links a game id to its DownloadManager download id and a state. Two linear lookups over a list
 * return the first match, or null when the list is null or holds no match.
 */
package talrinex.android.sdk.data.model;

import java.util.List;

// a game's DownloadManager id and state, saved across runs
public class DownloadTask {
	public String id;
	public long downloadId;
	public int state;

	public DownloadTask(String id, long downloadId, int state) {
		this.id = id;
		this.downloadId = downloadId;
		this.state = state;
	}

	public static DownloadTask find(List<DownloadTask> list, String gameId) {
		if (list != null)
			for (DownloadTask t : list)
				if (gameId.equals(t.id))
					return t;
		return null;
	}

	public static DownloadTask find(List<DownloadTask> list, Long downloadId) {
		if (list != null)
			for (DownloadTask t : list)
				if (t.downloadId == downloadId)
					return t;
		return null;
	}
}
