package com.example.radioonline;

import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.example.stubs.DirectoryServer;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * What the user's finger does in the tests, and the data the directory stand-in serves them.
 */
public class Ui {

    /** Drags the list back a little, then up until its last row shows, as a user scrolls to the end. */
    public static void scrollToLastRow(ListView list) throws InterruptedException {
        drag(list, 0.4f, 0.6f);
        for (int drags = 0; drags < 40 && list.getLastVisiblePosition() < list.getCount() - 1 - list.getFooterViewsCount(); drags++) {
            drag(list, 0.9f, 0.1f);
            StartApp.idleUntil(() -> true);
        }
    }

    /**
     * Pulls the layout down from its top, as a user does to refresh. The layout tells its listener
     * at the end of its spinner's view animation, which Robolectric does not draw: that call is
     * made here, once the pull has set the layout refreshing.
     */
    public static void pullToRefresh(SwipeRefreshLayout layout) throws Exception {
        drag(layout, 0.05f, 0.95f);
        if (layout.isRefreshing()) {
            Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
            listener.setAccessible(true);
            ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
        }
    }

    /** Whether the list's load-more footer shows its progress. */
    public static boolean loadingMore(ListView list) {
        return ((ViewGroup) list.getAdapter().getView(list.getCount() - 1, null, list)).getChildAt(0).getVisibility() == View.VISIBLE;
    }

    /** Sends the app's requests to a server that answers each with this body, until it stops. */
    public static HttpServer answering(String body) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        StartApp.useDirectory(server.getAddress().getPort());
        return server;
    }

    private static void drag(View view, float fromY, float toY) {
        long time = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, view.getHeight() * fromY, 0));
        for (int step = 1; step <= 10; step++) {
            float y = view.getHeight() * (fromY + (toY - fromY) * step / 10);
            view.dispatchTouchEvent(MotionEvent.obtain(time, time + step * 500, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 5500, MotionEvent.ACTION_UP, x, view.getHeight() * toY, 0));
    }

    /**
     * A directory of Jazz (id 10, with sub-genre Bebop, id 11) and Rock (id 20): stations 1 to 52
     * are Jazz, 53 to 55 Bebop, 56 to 60 Rock; each has two streams but station 3, which has none.
     */
    public static DirectoryServer directory() {
        StringBuilder stations = new StringBuilder();
        for (int id = 1; id <= 60; id++) {
            stations.append(id > 1 ? "," : "").append("{\"id\":").append(id).append(",\"name\":\"Station ").append(id)
                    .append("\",\"mt\":\"audio/mpeg\",\"genre\":\"").append(id <= 52 ? "Jazz" : id <= 55 ? "Bebop" : "Rock")
                    .append("\",\"streams\":[").append(id == 3 ? "" : "\"http://s" + id + ".example/a\",\"http://s" + id + ".example/b\"").append("]}");
        }
        return new DirectoryServer("{\"genres\":[{\"id\":10,\"name\":\"Jazz\",\"children\":[{\"id\":11,\"name\":\"Bebop\"}]},"
                + "{\"id\":20,\"name\":\"Rock\"}],\"stations\":[" + stations + "]}");
    }
}
