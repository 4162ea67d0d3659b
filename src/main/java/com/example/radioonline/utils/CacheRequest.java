package com.example.radioonline.utils;

import com.android.volley.Cache;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.util.concurrent.TimeUnit;

/**
 * Delivers the raw response, and keeps it in Volley's cache for a few minutes whatever the
 * server's cache headers say, so that the lists are not fetched again on every visit.
 */
public class CacheRequest extends Request<NetworkResponse> {

    private static final long CACHE_TIME = TimeUnit.MINUTES.toMillis(3);

    private final Response.Listener<NetworkResponse> mListener;

    public CacheRequest(int method, String url, Response.Listener<NetworkResponse> listener,
                        Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        mListener = listener;
    }

    @Override
    protected Response<NetworkResponse> parseNetworkResponse(NetworkResponse response) {
        Cache.Entry cacheEntry = HttpHeaderParser.parseCacheHeaders(response);
        if (cacheEntry == null) {
            cacheEntry = new Cache.Entry();
            cacheEntry.data = response.data;
            cacheEntry.responseHeaders = response.headers;
        }
        cacheEntry.softTtl = System.currentTimeMillis() + CACHE_TIME;
        cacheEntry.ttl = cacheEntry.softTtl;
        return Response.success(response, cacheEntry);
    }

    @Override
    protected void deliverResponse(NetworkResponse response) {
        mListener.onResponse(response);
    }
}
