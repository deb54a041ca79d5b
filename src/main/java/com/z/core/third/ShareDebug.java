package com.z.core.third;

import android.util.Log;

import talrinex.android.sdk.Config;

final class ShareDebug {
	static final boolean ENABLED = Log.isLoggable(Config.getLogTag(), Log.DEBUG);
}
