// Netroid stand-in (no registry serves Netroid): GETs a URL and answers its body as text.
package com.duowan.mobile.netroid.request;

import com.duowan.mobile.netroid.Listener;
import com.duowan.mobile.netroid.Request;
import com.duowan.mobile.netroid.toolbox.BasicNetwork;

import java.io.IOException;
import java.io.InputStream;

public class StringRequest extends Request<String> {

    public StringRequest(String url, Listener<String> listener) {
        super(url, listener);
    }

    @Override
    protected String perform(BasicNetwork network) throws IOException {
        try (InputStream in = network.open(mUrl).getInputStream()) {
            return new String(in.readAllBytes(), network.getCharset());
        }
    }
}
