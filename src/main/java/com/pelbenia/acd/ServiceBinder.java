package com.pelbenia.acd;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound client its service. The reference is weak, so get() returns null once the service
 * is gone.
 */
public class ServiceBinder<S> extends Binder {
  public final WeakReference<S> serviceRef;

  public ServiceBinder(S service) {
    serviceRef = new WeakReference<S>(service);
  }
}
