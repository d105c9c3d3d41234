/*
 * Builds a URL with a query string by appending name=value pairs to a base text; each add method
 * returns the same builder so calls chain, and toString gives the text built so far.
 */
package com.belrozo.android.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Map;

public class URLBuilder {
    private final StringBuilder url;
    private boolean hasParam;

    public URLBuilder(String url) {
        // String.valueOf turns a null base into the text "null" instead of failing.
        this.url = new StringBuilder(String.valueOf(url));
    }

    /**
     * "?" goes before the first parameter and "&" between the others. The value is URL-encoded
     * as UTF-8, and a null value goes out empty.
     */
    public URLBuilder addParam(String name, String value) {
        // Only the value is encoded below; the name is appended exactly as given.
        url.append(hasParam ? '&' : '?').append(name).append('=');
        hasParam = true;
        if (value != null) {
            try {
                url.append(URLEncoder.encode(value, "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                // Java requires every platform to support UTF-8, so this branch is not expected to
                // run.
                throw new IllegalStateException(e);
            }
        }
        return this;
    }

    public URLBuilder addParams(Map params) {
        for (Iterator it = params.entrySet().iterator(); it.hasNext();) {
            Map.Entry entry = (Map.Entry) it.next();
            // Keys and values are cast to String, so a map holding other types throws
            // ClassCastException; pairs go out in the map's iteration order.
            addParam((String) entry.getKey(), (String) entry.getValue());
        }
        return this;
    }

    @Override
    public String toString() {
        return url.toString();
    }
}
