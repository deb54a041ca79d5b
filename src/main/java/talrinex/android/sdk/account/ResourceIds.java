/*
 * Looks up the user centre's layout and view ids by resource name once in load and serves them by
 * key; getId gives 0 for a key before load or a key not in the table.
 */
package talrinex.android.sdk.account;

import android.content.Context;
import android.util.SparseIntArray;

import talrinex.android.sdk.recharge.ResourceUtil;

// the user centre's resource ids by key: 1 layout, 5-7 tabs, 8 close, 9 content
final class ResourceIds {
	private final SparseIntArray ids = new SparseIntArray(6);

	void load(Context c) {
		String[] names = { "gx2_activity_user", "gx_tab_home", "gx_tab_score", "gx_tab_game", "gx_close", "gx_content" };
		int[] keys = { 1, 5, 6, 7, 8, 9 };
		for (int i = 0; i < keys.length; i++)
			ids.put(keys[i], ResourceUtil.getResourceId(c, names[i], i == 0 ? "layout" : "id"));
	}

	int getId(int key) {
		return ids.get(key);
	}
}
