package com.dev.app.abdelbasset.hamouda;

import android.os.Binder;

import java.lang.ref.WeakReference;

// hands a bound client its (local) service; weak so a leaked binder does not hold the service
public class ServiceBinder<T> extends Binder {
	public final WeakReference<T> serviceRef;

	public ServiceBinder(T service) {
		// get() returns null once the service has been collected, so callers check it.
		serviceRef = new WeakReference<>(service);
	}
}
