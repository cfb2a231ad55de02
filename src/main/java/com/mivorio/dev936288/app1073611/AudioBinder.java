package com.mivorio.dev936288.app1073611;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** Hands a bound caller the service itself. */
public class AudioBinder<T> extends Binder {
    public final WeakReference<T> serviceReference;

    public AudioBinder(T service) {
        serviceReference = new WeakReference<>(service);
    }
}
