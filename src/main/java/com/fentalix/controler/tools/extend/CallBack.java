/*
 * A generic single-method callback that delivers a result of type T.
 */
package com.fentalix.controler.tools.extend;

/**
 * A callback interface to be used on methods that do not return any value directly.
 */
public interface CallBack<T> {
        void onResult(T result);
    }
