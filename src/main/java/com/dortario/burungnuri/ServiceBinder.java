package com.dortario.burungnuri;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder for local (same-process) binding: clients reach the service through serviceReference.
 * The reference is weak so a bound client does not keep a destroyed service alive.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<T>(service);
    }
}
