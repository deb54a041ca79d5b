/*
 * Binder returned to bound clients; it exposes the GxService instance directly.
 */
package talrinex.android.sdk.push;

import android.os.Binder;

public class GxBinder extends Binder {
	public final GxService service;

	public GxBinder(GxService service) {
		this.service = service;
	}
}
