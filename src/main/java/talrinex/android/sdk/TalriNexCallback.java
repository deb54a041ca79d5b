package talrinex.android.sdk;

public interface TalriNexCallback {

	void onResult(int status, Config config);
}
