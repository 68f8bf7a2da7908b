/*
 * A client that receives this binder casts it to ServiceBinder of the service's type and calls
 * getService.
 */
package com.dalnetor.tumi;

import android.os.Binder;

/**
 * Hands a bound client the service itself, so it can call the service's public methods.
 */
public class ServiceBinder<T> extends Binder {
	private final T service;

	public ServiceBinder(T service) {
		this.service = service;
	}

	public T getService() {
		return this.service;
	}
}
