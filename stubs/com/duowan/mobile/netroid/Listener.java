// Netroid stand-in (no registry serves Netroid): a request's callbacks, all delivered on the main looper.
package com.duowan.mobile.netroid;

public abstract class Listener<T> {

    public void onPreExecute() {
    }

    public abstract void onSuccess(T response);

    public void onError(NetroidError error) {
    }

    /** As a download's bytes arrive; fileSize is -1 when the server gives no length. */
    public void onProgressChange(long fileSize, long downloadedSize) {
    }
}
