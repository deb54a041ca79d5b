package talrinex.android.sdk.account;

public final class ApiUrls {

	/** AES key and IV (Base64) for the records kept on the device. */
	public static final String CIPHER_KEY = "ZbT0vB3X0ri9UQUpU13uRQ==";
	public static final String CIPHER_IV = "uCWkVi0oTbtmmP8ec4oYFQ==";

	/** The server base is the system property talrinex.base_url. */
	public static String url(String path) {
		return System.getProperty("talrinex.base_url") + "/" + path;
	}
}
