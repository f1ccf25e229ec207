package com.mellazo.qsas.s3rawy;

import java.lang.ref.WeakReference;

/**
 * Binder handed to clients of a local service; it holds the service weakly, so a client that
 * keeps the binder does not keep a destroyed service alive.
 */
public class ServiceBinder<T> extends android.os.Binder {
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        this.serviceReference = new WeakReference<>(service);
    }
}
