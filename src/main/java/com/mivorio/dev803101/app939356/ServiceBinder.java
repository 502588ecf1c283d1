/*
 * Lets a bound client reach a service object directly: the service passes itself in and clients
 * cast the binder back to get it.
 */
package com.mivorio.dev803101.app939356;

import android.os.Binder;

/**
 * The binder a service returns from onBind; it hands out the service itself.
 */
public class ServiceBinder<T> extends Binder
{
	private final T service;

	public ServiceBinder(T service)
	{
		this.service = service;
	}

	public T getService()
	{
		return service;
	}
}
