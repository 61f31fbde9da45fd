/*
 * Wraps a service in a Binder so a client bound in the same process can get the service object
 * back through serviceReference; get() yields null once it has been collected.
 */
package com.zalmeno.didikempot.offline;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to clients in the same process; it gives them the service object itself.
 */
public class LocalBinder<T> extends Binder {
	// Weak, so a client holding the binder does not keep a destroyed service alive.
	public final WeakReference<T> serviceReference;

	public LocalBinder(T service) {
		serviceReference = new WeakReference<T>(service);
	}
}
