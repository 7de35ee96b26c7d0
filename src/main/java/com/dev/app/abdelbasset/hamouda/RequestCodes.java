package com.dev.app.abdelbasset.hamouda;

import java.util.concurrent.atomic.AtomicInteger;

// distinct request codes keep PendingIntents that differ only in extras from replacing each other
public final class RequestCodes {
	private static final AtomicInteger last = new AtomicInteger();

	public static int next() {
		// Starts at 1 and rises with every call, atomically across threads.
		return last.incrementAndGet();
	}
}
