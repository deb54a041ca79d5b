package com.z.core.third;

public interface ShareResultCallback {
	void onShareComplete(int type, boolean success, String msg);
}
