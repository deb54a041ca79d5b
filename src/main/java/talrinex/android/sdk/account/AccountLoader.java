package talrinex.android.sdk.account;

import android.content.Context;

import com.google.gson.Gson;
import com.z.core.Base64Util;
import com.z.core.third.ThirdPartyAccount;

import java.io.File;

/** Reads the account records: one file per user id, Base64 of the AES-encrypted JSON; prefs "cetting" "last" = last user id. */
public final class AccountLoader {

	static File record(long userId) {
		return new File(ByteCipher.getStorageDir("account"), String.valueOf(userId));
	}

	private static Account read(long userId) {
		File file = record(userId);
		if (!file.exists())
			return null;
		try {
			byte[] data = ByteCipher.decrypt(Base64Util.decode(new String(Base64Util.readBytes(file))),
					Base64Util.decode(ApiUrls.CIPHER_KEY), Base64Util.decode(ApiUrls.CIPHER_IV));
			return new Gson().fromJson(new String(data, "UTF-8"), Account.class);
		} catch (Exception e) {
			return null;
		}
	}

	public void save(Account account, Context context) {
		AccountStorage storage = new AccountStorage();
		storage.setUserId(account.userId);
		storage.save(account, context);
	}

	/** The last saved account; else, withThird, the newest third-party sign-in. */
	public Account load(Context context, boolean withThird) {
		long last = context.getSharedPreferences("cetting", Context.MODE_PRIVATE).getLong("last", 0);
		if (last != 0)
			return read(last);
		ThirdPartyAccount[] all = withThird ? ThirdPartyAccount.loadAll(context) : null;
		if (all == null)
			return null;
		Account account = new Account();
		account.thirdParty = all[0];
		return account;
	}

	/** {remembered ? 1 : 0, timestamp} of the saved record, {0, 0} if none. */
	public long[] loadTimestamps(long userId) {
		Account a = read(userId);
		return a == null ? new long[2] : new long[] { a.remembered ? 1 : 0, a.timestamp };
	}
}
