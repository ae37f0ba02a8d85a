/*
 * Wraps a service in a Binder so that local clients can reach the service from the bound
 * connection.
 */
package com.evronor.lautaru;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** The binder that a local service hands to its clients: it leads back to the service. */
public class ServiceBinder<T> extends Binder {
    /**
     * Held weakly, so the binder does not keep the service alive; get() returns null once the
     * service is collected.
     */
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
