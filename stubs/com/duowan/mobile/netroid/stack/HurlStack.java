// Netroid stand-in (no registry serves Netroid): opens connections with java.net.HttpURLConnection.
package com.duowan.mobile.netroid.stack;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sets only the User-Agent header, with no timeouts or other request settings.
 */
public class HurlStack {

    private final String mUserAgent;

    public HurlStack(String userAgent) {
        mUserAgent = userAgent;
    }

    public HttpURLConnection open(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestProperty("User-Agent", mUserAgent);
        return connection;
    }
}
