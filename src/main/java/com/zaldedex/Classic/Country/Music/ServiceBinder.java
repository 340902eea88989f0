package com.zaldedex.Classic.Country.Music;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder that a local service hands to the components bound to it; they read the service
 * from serviceReference. The reference is weak, so a binder kept by a client does not keep a
 * destroyed service alive.
 */
public class ServiceBinder<S extends Service> extends Binder {
	public final WeakReference<S> serviceReference;

	public ServiceBinder(S service)
	{
		// Clients must null-check get(), because the reference is cleared once the service is
		// collected.
		serviceReference = new WeakReference<S>(service);
	}
}
