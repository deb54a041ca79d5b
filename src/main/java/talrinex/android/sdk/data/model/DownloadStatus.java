package talrinex.android.sdk.data.model;

import java.util.List;

// the game lists of one query, split by banner / installed / not installed
public class DownloadStatus<T> {
	public static final int STATE_DOWNLOADING = 2, STATE_DOWNLOADED = 8, DOWNLOADED = 8;
	public List<T> bannerGames, installedGames, notInstalledGames;
	public boolean changed;

	public boolean isEmpty() {
		return empty(bannerGames) && empty(installedGames) && empty(notInstalledGames);
	}

	private static boolean empty(List<?> l) {
		return l == null || l.isEmpty();
	}
}
