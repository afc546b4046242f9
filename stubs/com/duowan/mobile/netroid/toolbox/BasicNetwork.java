// Netroid stand-in (no registry serves Netroid): sends a GET through the stack and checks the status.
package com.duowan.mobile.netroid.toolbox;

import com.duowan.mobile.netroid.stack.HurlStack;

import java.io.IOException;
import java.net.HttpURLConnection;

public class BasicNetwork {

    private final HurlStack mStack;
    private final String mCharset;

    public BasicNetwork(HurlStack stack, String charset) {
        mStack = stack;
        mCharset = charset;
    }

    /** An answered connection; a status outside 2xx is an IOException. */
    public HttpURLConnection open(String url) throws IOException {
        HttpURLConnection connection = mStack.open(url);
        int status = connection.getResponseCode();
        if (status < 200 || status > 299) {
            throw new IOException("HTTP " + status + " for " + url);
        }
        return connection;
    }

    public String getCharset() {
        return mCharset;
    }
}
