package com.z.core.third;

/** Share type 8: the same social service as type 2, to the friends' broadcast. */
public class TqqShareChannel extends SinaShareChannel {

	public TqqShareChannel() {
		socialType = 8;
	}

	public String getName() {
		return "好友广播";
	}
}
