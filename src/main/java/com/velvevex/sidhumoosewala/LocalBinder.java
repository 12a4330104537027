/*
 * Lets a bound client in the same process reach the service object directly; callers must check
 * serviceRef.get() for null before using it.
 */
package com.velvevex.sidhumoosewala;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed out by the app's local services. A client in the same process reads the service
 * through serviceRef; the reference is weak, so a held binder never keeps a destroyed service alive.
 */
public class LocalBinder<T extends Service> extends Binder {
    public final WeakReference<T> serviceRef;

    public LocalBinder(T service) {
        this.serviceRef = new WeakReference<T>(service);
    }
}
