/*
 * A Binder that carries only a weak reference to a local service, so holding the binder does not
 * keep the service alive; clients must check get() for null.
 */
package com.ixlerel.dev470543.app678250;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** The binder a local service returns from onBind: it hands its clients the service itself. */
public class LocalBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public LocalBinder(T service) {
        serviceRef = new WeakReference<T>(service);
    }
}
