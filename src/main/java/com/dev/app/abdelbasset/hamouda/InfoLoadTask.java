package com.dev.app.abdelbasset.hamouda;

/** A running track-info lookup, kept by the screens so they can cancel it. */
public interface InfoLoadTask {
	/**
	 * AsyncTask's own cancel satisfies this, so ReadTask needs no code of its own for it.
	 */
	boolean cancel(boolean mayInterruptIfRunning);
}
