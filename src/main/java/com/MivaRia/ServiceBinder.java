/*
 * Lets a bound client reach its service without the binder keeping the service alive.
 */
package com.MivaRia;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed out by the app's bound services. It holds the service weakly, so a client that
 * outlives the service reads null from {@link #service}.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> service;

    public ServiceBinder(T service) {
        // Only a weak reference is kept, so clients must check get() for null on every use.
        this.service = new WeakReference<>(service);
    }
}
