package talrinex.android.sdk;

import android.content.Context;
import android.os.Bundle;

import com.google.gson.Gson;

import java.util.HashMap;

import talrinex.android.sdk.account.Account;
import talrinex.android.sdk.account.AccountLoader;
import talrinex.android.sdk.account.ByteCipher;

/** The game's settings and the SDK's session values (keys as the callers use them). */
public class ClientInfo extends Config {

	Context context;
	private final HashMap<Integer, Object> values = new HashMap<Integer, Object>();
	private Account active;
	private boolean cancelled;

	public String gameId, appKey;
	public boolean testMode, autoRegister, bindPhone;
	public String[] thirdKeys = new String[3];
	public long userId;

	public ClientInfo(Context context) {
		this.context = context;
	}

	public synchronized void put(int key, Object value) {
		values.put(key, value);
	}

	public synchronized Object get(int key) {
		return values.get(key);
	}

	public synchronized void remove(int key) {
		values.remove(key);
	}

	public void putValue(int key, Object value) {
		put(key, value);
	}

	public Object getValue(int key) {
		return get(key);
	}

	public boolean getBoolean(int key) {
		return Boolean.TRUE.equals(get(key));
	}

	public Account getActive() {
		return active;
	}

	public void setActive(Account account) {
		active = account;
	}

	public boolean isCancelled() {
		return cancelled;
	}

	public void setCancelled(boolean cancelled) {
		this.cancelled = cancelled;
	}

	public boolean isAutoRegister() {
		return autoRegister;
	}

	public boolean showBindPhone() {
		return bindPhone;
	}

	public String getThirdKey(int thirdId) {
		return thirdKeys[thirdId];
	}

	public String getGameId() {
		return gameId;
	}

	public boolean isTestMode() {
		return testMode;
	}

	public String getClientId() {
		return ByteCipher.getDeviceId(context);
	}

	public int getCachedBalance() {
		Object balance = get(7);
		return balance instanceof Integer ? (Integer) balance : 0;
	}

	public void setResult(Order order, String method, int state) {
		put(3, order);
		put(4, method);
		put(5, state);
	}

	/** Key 2: the last saved account, read again from the local store. */
	public Object load(int key) {
		if (key == 2)
			put(2, new AccountLoader().load(context, true));
		return get(key);
	}

	public void save(Bundle out) {
		out.putString("gameId", gameId);
		out.putString("appKey", appKey);
		out.putBooleanArray("flags", new boolean[] { testMode, autoRegister, bindPhone });
		out.putStringArray("thirdKeys", thirdKeys);
		out.putString("token", (String) get(1));
		out.putInt("balance", getCachedBalance());
		out.putString("active", new Gson().toJson(active));
	}

	public static ClientInfo restore(Context context, Bundle in) {
		ClientInfo s = new ClientInfo(context);
		s.gameId = in.getString("gameId");
		s.appKey = in.getString("appKey");
		boolean[] flags = in.getBooleanArray("flags");
		s.testMode = flags[0];
		s.autoRegister = flags[1];
		s.bindPhone = flags[2];
		s.thirdKeys = in.getStringArray("thirdKeys");
		s.put(1, in.getString("token"));
		s.put(7, in.getInt("balance"));
		s.active = new Gson().fromJson(in.getString("active"), Account.class);
		return s;
	}
}
