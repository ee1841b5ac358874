/*
 * Holds only a weak reference to the service, so a client must check get() for null before using
 * it.
 */
package com.meldetec.teloletbusmajulancar;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder that hands the bound service itself to clients in this process.
 */
public class ServiceBinder<T> extends Binder {

	public final WeakReference<T> serviceRef;

	public ServiceBinder(T service) {
		serviceRef = new WeakReference<T>(service);
	}
}
