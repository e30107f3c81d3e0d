/*
 * Hands any bound client the service instance given at construction, typed as T.
 */
package com.welvivan.litllebig;

import android.os.Binder;

/**
 * Binder that hands a bound client the service itself.
 */
public class ServiceBinder<T> extends Binder {
	private final T service;

	public ServiceBinder(T service) {
		this.service = service;
	}

	public T getService() {
		return service;
	}
}
