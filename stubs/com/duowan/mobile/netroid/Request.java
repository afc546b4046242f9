// Netroid stand-in (no registry serves Netroid): one HTTP request and its listener.
package com.duowan.mobile.netroid;

import android.os.Handler;
import android.os.Looper;

import com.duowan.mobile.netroid.toolbox.BasicNetwork;

import java.io.IOException;

public abstract class Request<T> {

    protected final String mUrl;
    protected final Listener<T> mListener;

    protected Request(String url, Listener<T> listener) {
        mUrl = url;
        mListener = listener;
    }

    /** The work, on the queue's thread. */
    protected abstract T perform(BasicNetwork network) throws IOException;

    /** Runs the request, delivering each callback on the main looper. */
    void execute(BasicNetwork network) {
        deliver(mListener::onPreExecute);
        try {
            final T response = perform(network);
            deliver(() -> mListener.onSuccess(response));
        } catch (IOException e) {
            final NetroidError error = new NetroidError(e);
            deliver(() -> mListener.onError(error));
        }
    }

    protected void deliver(Runnable callback) {
        new Handler(Looper.getMainLooper()).post(callback);
    }
}
