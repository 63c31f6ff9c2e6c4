/*
 * Both callbacks take any number of arguments.
 */
package com.quicksdk;

/**
 * Stand-in for QuickSDK's callback type, which the SDK answers with success or failure.
 */
public interface BaseCallBack {
    void onSuccess(Object... args);

    void onFailed(Object... args);
}
