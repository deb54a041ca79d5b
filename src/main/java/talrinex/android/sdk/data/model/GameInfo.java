/*
 * One game entry as Gson deserializes it, plus runtime fields: state and downloadId track a
 * download, and launchIntent is transient so Gson skips it. writeTo and readFrom round-trip the
 * object as a JSON string under "key_game", so a restored instance has a null launchIntent.
 */
package talrinex.android.sdk.data.model;

import android.content.Intent;
import android.os.Bundle;

import com.google.gson.Gson;

// a game of the recommend list, as the server sends it
public class GameInfo {
	String id, name, iconUrl, bannerUrl, packageName, downloadUrl, desc;
	public int state;
	public long downloadId;
	public transient Intent launchIntent;

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getIconUrl() {
		return iconUrl;
	}

	public String getBannerUrl() {
		return bannerUrl;
	}

	public String getPackageName() {
		return packageName;
	}

	public String getDownloadUrl() {
		return downloadUrl;
	}

	public String getDesc() {
		return desc;
	}

	public void writeTo(Bundle b) {
		b.putString("key_game", new Gson().toJson(this));
	}

	public static GameInfo readFrom(Bundle b) {
		return new Gson().fromJson(b.getString("key_game"), GameInfo.class);
	}
}
