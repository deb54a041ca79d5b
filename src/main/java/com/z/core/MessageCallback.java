package com.z.core;

import android.os.Handler;
import android.os.Message;

/** handleMessage runs on the main thread, doingBackground on TimedHandler's worker thread. */
public interface MessageCallback extends Handler.Callback {
	Message doingBackground(Message msg);
}
