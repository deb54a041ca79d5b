/*
 * Turns a config reply into a SparseArray of Entity records keyed by method id, with keys 1 to 4
 * holding id, name, state and type. Each parsed array is cached under the reply's own id, so forId
 * can return it later without parsing again.
 */
package talrinex.android.sdk.config;

import android.util.SparseArray;

import com.z.core.Entity;

import org.json.JSONArray;
import org.json.JSONObject;

/** Parses the pay-method configs (pay/configs result) into entries keyed by method id. */
public final class ConfigParser {
	/**
	 * Shared by all callers and never cleared; a later parse with the same reply id replaces the
	 * earlier entry.
	 */
	private static final SparseArray<SparseArray<Entity>> cache = new SparseArray<SparseArray<Entity>>();

	public static SparseArray<Entity> parse(JSONObject j) {
		SparseArray<Entity> configs = new SparseArray<Entity>();
		JSONArray list = j.optJSONArray("list");
		for (int i = 0; i < list.length(); i++) {
			JSONObject o = list.optJSONObject(i);
			Entity e = new Entity();
			e.put(1, Integer.valueOf(o.optInt("id")));
			e.put(2, o.optString("name"));
			e.put(3, Integer.valueOf(o.optInt("state")));
			e.put(4, o.optString("type"));
			// When a method id repeats, the later entry overwrites the earlier one.
			configs.put(o.optInt("id"), e);
		}
		cache.put(j.optInt("id"), configs);
		return configs;
	}

	public static SparseArray<Entity> forId(int id) {
		return cache.get(id);
	}

	public static Entity find(SparseArray<Entity> configs, int id) {
		return configs.get(id);
	}
}
