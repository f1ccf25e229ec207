package com.mellazo.qsas.s3rawy;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a local service returns from onBind. The client gets the service itself from
 * serviceReference; the weak reference lets a destroyed service be collected even while a client
 * still holds the binder.
 */
public class ServiceBinder<T> extends Binder {

    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        this.serviceReference = new WeakReference<T>(service);
    }
}
