/*
 * Lets a client that binds get the service object itself through getService, with its type kept by
 * T.
 */
package com.privinor.backgroundmusic;

import android.app.Service;
import android.os.Binder;

/**
 * Binder that gives a bound client the service itself.
 */
public class ServiceBinder<T extends Service> extends Binder {

    private final T service;

    public ServiceBinder(T service) {

        this.service = service;
    }

    public T getService() {

        return service;
    }
}
