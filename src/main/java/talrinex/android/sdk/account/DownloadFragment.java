package talrinex.android.sdk.account;

// a screen told when a tracked download finishes
public interface DownloadFragment {
	void onDownloadComplete(long downloadId);
}
