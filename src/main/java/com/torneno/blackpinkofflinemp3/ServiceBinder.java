package com.torneno.blackpinkofflinemp3;

import android.os.Binder;

/**
 * The Binder a bound service hands its clients; getService() gives them the service itself.
 */
public class ServiceBinder<T> extends Binder {
    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    /**
     * Clients cast the IBinder from onBind to ServiceBinder, then call this.
     */
    public T getService() {
        return service;
    }
}
