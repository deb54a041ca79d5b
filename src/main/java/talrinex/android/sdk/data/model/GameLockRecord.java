package talrinex.android.sdk.data.model;

/** When GxService last fetched the game list ("gamelock" file). */
public class GameLockRecord {
	public long time;
	public String clientId;

	public GameLockRecord(long time, String clientId) {
		this.time = time;
		this.clientId = clientId;
	}
}
