/*
 * Static helpers for the recharge code: resolve a resource id by name and type in the context's
 * own package, make a named folder under external storage, and build a ProgressHelper bound to a
 * retry listener.
 */
package talrinex.android.sdk.recharge;

import android.content.Context;
import android.os.Environment;
import android.view.View;

import com.z.core.ProgressHelper;

import java.io.File;

public final class ResourceUtil {
	public static int getResourceId(Context c, String name, String type) {
		// getIdentifier answers 0 when the package has no resource of that name and type.
		return c.getResources().getIdentifier(name, type, c.getPackageName());
	}

	// <external storage>/talrinex/<name>, created when missing
	public static File getCacheDir(String name) {
		File dir = new File(Environment.getExternalStorageDirectory(), "talrinex/" + name);
		dir.mkdirs();
		return dir;
	}

	public static ProgressHelper createProgressHelper(Context c, View root, View.OnClickListener retry) {
		return new ProgressHelper(c, root, retry);
	}
}
