// Netroid stand-in (no registry serves Netroid): why a request failed.
package com.duowan.mobile.netroid;

public class NetroidError extends Exception {

    public NetroidError(Throwable cause) {
        super(cause.getMessage(), cause);
    }
}
