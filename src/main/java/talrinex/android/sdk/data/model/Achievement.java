/*
 * Plain data holder for one achievement, filled by Gson through its package-private fields.
 */
package talrinex.android.sdk.data.model;

public class Achievement {
	String name, desc;
	int score;

	public String getName() {
		return name;
	}

	public String getDesc() {
		return desc;
	}

	public int getScore() {
		return score;
	}
}
