// Netroid stand-in (no registry serves Netroid): runs requests one at a time on a worker thread.
package com.duowan.mobile.netroid;

import com.duowan.mobile.netroid.toolbox.BasicNetwork;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class RequestQueue {

    private final BasicNetwork mNetwork;
    private ExecutorService mWorker;

    public RequestQueue(BasicNetwork network) {
        mNetwork = network;
    }

    public void start() {
        mWorker = Executors.newSingleThreadExecutor();
    }

    public <R extends Request<?>> R add(R request) {
        mWorker.execute(() -> request.execute(mNetwork));
        return request;
    }
}
