/*
 * Turns an account into its stored record: stamps the current time if it has none, serializes it
 * to JSON, encrypts it with ByteCipher and writes the Base64 text to the record file. Then it
 * stores the id as the last account. setUserId must come first, because save writes to the file of
 * the held id.
 */
package talrinex.android.sdk.account;

import android.content.Context;

import com.google.gson.Gson;
import com.z.core.Base64Util;

/** Writes the record of one user id (format in AccountLoader) and marks it the last account. */
final class AccountStorage {

	private long userId;

	void setUserId(long userId) {
		this.userId = userId;
	}

	void save(Account account, Context context) {
		if (account.timestamp == 0)
			account.timestamp = System.currentTimeMillis();
		try {
			byte[] data = ByteCipher.encrypt(new Gson().toJson(account).getBytes("UTF-8"),
					Base64Util.decode(ApiUrls.CIPHER_KEY), Base64Util.decode(ApiUrls.CIPHER_IV));
			Base64Util.writeBytes(AccountLoader.record(userId), Base64Util.encode(data).getBytes(), false);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The id is stored even when the write above threw, so a later load can name a record that
		// does not exist.
		context.getSharedPreferences("cetting", Context.MODE_PRIVATE).edit().putLong("last", userId).commit();
	}
}
