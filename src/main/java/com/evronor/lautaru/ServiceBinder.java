package com.evronor.lautaru;

import android.os.Binder;

import java.lang.ref.WeakReference;

public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;
    public ServiceBinder(T service) { serviceRef = new WeakReference<>(service); }
}
