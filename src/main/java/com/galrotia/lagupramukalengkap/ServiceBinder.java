/*
 * Wraps a service in a WeakReference, so a client holding this binder does not keep the service
 * alive; serviceReference.get() returns null once the service is collected.
 */
package com.galrotia.lagupramukalengkap;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder of a local service: hands the bound client a weak reference to the service.
 */
public class ServiceBinder<S> extends Binder {
    public final WeakReference<S> serviceReference;

    public ServiceBinder(S service) {
        serviceReference = new WeakReference<>(service);
    }
}
