package com.example.radioonline.utils;

import android.content.Context;
import android.util.SparseArray;
import android.view.View;
import android.widget.LinearLayout;

import com.android.volley.AuthFailureError;
import com.android.volley.NoConnectionError;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.example.radioonline.R;
import com.example.radioonline.model.Category;
import com.example.radioonline.model.Station;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppFunction {

    /**
     * Stations are asked for in pages of this many.
     */
    private static final int PAGE_SIZE = 50;

    /**
     * The text with its first letter in upper case.
     */
    public static String capsFirst(String text) {
        if (isEmptyString(text)) {
            return text;
        }
        return text.substring(0, 1).toUpperCase() + text.substring(1);
    }

    /**
     * The station's genres that are set, joined by commas.
     */
    public static String getGenresStation(Station station) {
        StringBuilder genres = new StringBuilder();
        for (String genre : station.getGenres()) {
            if (!isEmptyString(genre)) {
                genres.append(genres.length() > 0 ? ", " : "").append(genre);
            }
        }
        return genres.toString();
    }

    /**
     * The offset of the first station of a 1-based page.
     */
    public static int getOffset(int page) {
        return (page - 1) * PAGE_SIZE;
    }

    /**
     * The url followed by its query string, each value URL-encoded.
     */
    public static String getUrlGET(String url, HashMap<String, String> params) {
        StringBuilder query = new StringBuilder(url);
        try {
            for (Map.Entry<String, String> param : params.entrySet()) {
                query.append(query.length() == url.length() ? "?" : "&")
                        .append(URLEncoder.encode(param.getKey(), "UTF-8")).append("=")
                        .append(URLEncoder.encode(param.getValue(), "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        return query.toString();
    }

    /**
     * Shows the list when it has rows, else the empty layout in its place.
     */
    public static void showEmptyLayout(int size, View listView, LinearLayout emptyLayout) {
        listView.setVisibility(size > 0 ? View.VISIBLE : View.GONE);
        emptyLayout.setVisibility(size > 0 ? View.GONE : View.VISIBLE);
    }

    /**
     * A message for the user that tells what kind of error the request met.
     */
    public static String getErrorRequest(VolleyError error, Context context) {
        if (error instanceof TimeoutError) {
            return context.getString(R.string.error_timeout);
        } else if (error instanceof NoConnectionError) {
            return context.getString(R.string.error_no_connection);
        } else if (error instanceof ServerError || error instanceof AuthFailureError) {
            return context.getString(R.string.error_server);
        }
        return context.getString(R.string.error_unknown);
    }

    /**
     * The categories keyed by their position, 0 to size - 1.
     */
    public static SparseArray<Category> getCategoryListSparseArray(List<Category> categories) {
        SparseArray<Category> array = new SparseArray<Category>();
        for (int i = 0; i < categories.size(); i++) {
            array.put(i, categories.get(i));
        }
        return array;
    }

    public static boolean isEmptyString(String text) {
        return text == null || text.trim().length() == 0;
    }
}
