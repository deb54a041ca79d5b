package talrinex.android.sdk;

public class Config {

	public static final String WX_APP_ID = "YOUR_WX_APP_ID";

	public static String getLogTag() {
		return "TalriNex";
	}
}
