package com.z.core;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

/** A main-thread handler with a worker queue: a message the worker hands back goes to the main queue. */
public class TimedHandler extends Handler {
	private final HandlerThread thread = new HandlerThread("TimedHandler");
	private final Handler worker;

	public TimedHandler(final MessageCallback cb) {
		super(Looper.getMainLooper(), cb);
		thread.start();
		worker = new Handler(thread.getLooper(), new Handler.Callback() {
			public boolean handleMessage(Message m) {
				Message r = cb.doingBackground(m);
				if (r != null)
					sendMessage(r);
				return true;
			}
		});
	}

	public void execute(int what) {
		worker.sendEmptyMessage(what);
	}

	public void executeDelayed(int what, long ms) {
		worker.sendEmptyMessageDelayed(what, ms);
	}

	public void cancel(int what) {
		worker.removeMessages(what);
	}

	public void release() {
		removeCallbacksAndMessages(null);
		worker.removeCallbacksAndMessages(null);
		thread.quit();
	}
}
