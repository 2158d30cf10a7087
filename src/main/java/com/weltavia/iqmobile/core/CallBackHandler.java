/*
 * Abstract callback pair: onSuccess receives a typed result and onFailed receives the error.
 */
package com.weltavia.iqmobile.core;

public abstract class CallBackHandler<T> {
    public abstract void onSuccess(T message);

    public abstract void onFailed(Throwable error);
}
