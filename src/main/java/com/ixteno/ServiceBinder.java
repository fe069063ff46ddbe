package com.ixteno;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder that hands a service to the clients bound to it. The service is held weakly, so a client
 * that outlives it gets null.
 */
class ServiceBinder<T> extends Binder {
    /**
     * The service may already be collected, so a client must check get() for null on every use.
     */
    final WeakReference<T> serviceRef;

    ServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
