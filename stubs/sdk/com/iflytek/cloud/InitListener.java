/*
 * Stand-in for the iFlytek speech SDK's InitListener: the recognizer is ready (code SUCCESS).
 */
package com.iflytek.cloud;

public interface InitListener {
    void onInit(int code);
}
