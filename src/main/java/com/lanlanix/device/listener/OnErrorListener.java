/*
 * Callback for failures, such as NTRIP login or connection errors from NtripWorker.
 */
package com.lanlanix.device.listener;

public interface OnErrorListener {

    void onError(Exception e);
}
