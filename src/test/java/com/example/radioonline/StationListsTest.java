/*
 * Checks the All, Styles and Favorites tabs of MainActivity against the local directory from
 * Ui.directory, which is restarted for each test. Tests launch the app with StartApp, drive the
 * lists with Ui's scroll and pull-to-refresh gestures, and count URIs in directory.requests to
 * prove which pages were fetched. Bad or absent answers are simulated by pointing the app at a
 * temporary server or socket. The app then has to be pointed back with
 * useDirectory(directoryPort), as failNextPage does, before later steps expect directory answers.
 */
package com.example.radioonline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.example.radioonline.activities.MainActivity;
import com.example.radioonline.helper.DatabaseHandler;
import com.example.radioonline.model.Station;
import com.example.radioonline.utils.JsonParser;
import com.example.stubs.DirectoryServer;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;
import java.net.ServerSocket;

/**
 * The All, Styles and Favorites tabs, through the app as it joins itself, against the directory
 * stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class StationListsTest {

    /** What the directory answers when it refuses a request. */
    private static final String REFUSED = "{\"response\":{\"statusCode\":400,\"statusText\":\"Bad Request\"}}";

    private DirectoryServer directory = Ui.directory();
    /**
     * Kept so the app can be pointed back at the directory after a test redirects it.
     */
    private int directoryPort;

    @Before
    public void startDirectory() throws Exception {
        directoryPort = directory.start();
        StartApp.useDirectory(directoryPort);
    }

    @After
    public void stopDirectory() {
        directory.stop();
    }

    private static int rows(ListView list) {
        // The adapter count includes the load-more footer, so with 50 stations and one footer the
        // adapter reports 51 and this returns 50.
        return list.getAdapter().getCount() - list.getFooterViewsCount();
    }

    private long requestsFor(String part) {
        // The app URL-encodes its queries, so callers match encoded text; for example, the second
        // page shows up as limit=50%2C50.
        return directory.requests.stream().filter(uri -> uri.contains(part)).count();
    }

    @Test
    public void allTabPagesAppendsStopsOnAnEmptyPageAndRefreshesPageOne() throws Exception {
        MainActivity activity = StartApp.launch();
        ListView all = (ListView) StartApp.tab(activity, 0).findViewById(R.id.listView_station);
        StartApp.idleUntil(() -> rows(all) > 0);
        assertEquals(50, rows(all));
        assertEquals("Station 1 | Jazz", StartApp.rowText(all.getChildAt(0)));
        assertEquals(1, requestsFor("genre_id=0"));
        assertEquals(1, requestsFor("limit=0%2C50"));

        // A first attempt at page two fails against a closed port; the footer must end and the
        // following scroll must still load the page.
        failNextPage(all, null);
        Ui.scrollToLastRow(all);
        StartApp.idleUntil(() -> rows(all) > 50);
        assertEquals(60, rows(all));
        assertEquals(1, requestsFor("limit=50%2C50"));

        Ui.scrollToLastRow(all);
        StartApp.idleUntil(() -> requestsFor("limit=100%2C50") > 0);
        assertEquals(1, requestsFor("limit=100%2C50"));
        Ui.scrollToLastRow(all);
        Ui.scrollToLastRow(all);
        // Gives any request sent off the main thread time to reach the server before the counts
        // are checked: exactly three directory searches, and no fourth page after the empty one.
        Thread.sleep(1000);
        StartApp.idleUntil(() -> true);
        assertEquals(60, rows(all));
        assertEquals(3, requestsFor("advancedsearch"));

        all.setSelection(0);
        StartApp.idleUntil(() -> true);
        Ui.pullToRefresh((SwipeRefreshLayout) StartApp.tab(activity, 0).findViewById(R.id.station_swipe_refresh));
        // A refresh drops back to page one, so the list shrinks from 60 to 50 rows.
        StartApp.idleUntil(() -> rows(all) == 50);
        assertEquals(50, rows(all));
    }

    /**
     * Scrolls to the last row while the next page's answer can't be read (body), or can't be had
     * (null); the footer ends, and the directory answers again.
     */
    private void failNextPage(ListView list, String body) throws Exception {
        // With a null body the server is stopped straight away, leaving the app pointed at a port
        // that refuses connections; otherwise every request gets the given body.
        HttpServer failing = Ui.answering(body == null ? "" : body);
        if (body == null) {
            failing.stop(0);
        }
        Ui.scrollToLastRow(list);
        // The footer's progress must disappear after the failure, or the list would look as if it
        // were still loading.
        StartApp.idleUntil(() -> !Ui.loadingMore(list));
        assertFalse(Ui.loadingMore(list));
        failing.stop(0);
        StartApp.useDirectory(directoryPort);
    }

    @Test
    public void aLaterPageThatCannotBeReadEndsTheFooter() throws Exception {
        ListView all = (ListView) StartApp.tab(StartApp.launch(), 0).findViewById(R.id.listView_station);
        StartApp.idleUntil(() -> rows(all) > 0);
        // Truncated JSON, so the page arrives but cannot be parsed.
        failNextPage(all, "{\"response\":");
    }

    @Test
    public void aRefusedRequestEndsTheProgressBarAndTheSpinner() throws Exception {
        // The refusal comes inside an HTTP 200 answer, so only the body tells the app the request
        // failed.
        HttpServer refusing = Ui.answering(REFUSED);
        View allTab = StartApp.tab(StartApp.launch(), 0);
        StartApp.idleUntil(() -> allTab.findViewById(R.id.ln_empty_list).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, allTab.findViewById(R.id.progressBar_station).getVisibility());
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) allTab.findViewById(R.id.station_swipe_refresh);
        Ui.pullToRefresh(swipe);
        // The spinner is on right after the pull and must go off once the refused answer arrives.
        assertTrue(swipe.isRefreshing());
        StartApp.idleUntil(() -> !swipe.isRefreshing());
        assertFalse(swipe.isRefreshing());
        refusing.stop(0);
    }

    @Test
    public void aFailedRequestShowsAToastAndTheEmptyLayout() throws Exception {
        // Stopped before launch, so the first request cannot connect.
        directory.stop();
        MainActivity activity = StartApp.launch();
        View allTab = StartApp.tab(activity, 0);
        StartApp.idleUntil(() -> allTab.findViewById(R.id.ln_empty_list).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, allTab.findViewById(R.id.ln_empty_list).getVisibility());
        assertEquals(View.GONE, allTab.findViewById(R.id.progressBar_station).getVisibility());
        assertEquals(activity.getString(R.string.error_no_connection), ShadowToast.getTextOfLatestToast());

        // The user leaves before the requests fail: the server takes them, then closes.
        try (ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            StartApp.useDirectory(server.getLocalPort());
            Robolectric.buildActivity(MainActivity.class).setup().pause().stop().destroy();
        }
        // Lets those late failures arrive and be handled before the directory restarts.
        Thread.sleep(1000);
        StartApp.idleUntil(() -> true);
        directory.start();
    }

    @Test
    public void stylesTabListsGenresThenTheStationsOfATappedGenreAndBackReturns() throws Exception {
        MainActivity activity = StartApp.launch();
        ((TabLayout) activity.findViewById(R.id.result_tabs)).getTabAt(1).select();
        View stylesTab = StartApp.tab(activity, 1);
        ExpandableListView genres = (ExpandableListView) stylesTab.findViewById(R.id.expandableListView_category);
        ViewFlipper flipper = (ViewFlipper) stylesTab.findViewById(R.id.viewFlipper);
        ListView stations = (ListView) stylesTab.findViewById(R.id.listView_station);
        StartApp.idleUntil(() -> genres.getExpandableListAdapter() != null);
        ExpandableListAdapter adapter = genres.getExpandableListAdapter();
        assertEquals(2, adapter.getGroupCount());
        assertEquals("Jazz (55)", ((TextView) genres.getChildAt(0).findViewById(R.id.tv_category_name)).getText());
        assertEquals("Rock (5)", ((TextView) genres.getChildAt(1).findViewById(R.id.tv_category_name)).getText());

        genres.expandGroup(0);
        // Expanding Jazz adds its one child, so the list shows Jazz, Bebop and Rock.
        StartApp.idleUntil(() -> genres.getChildCount() == 3);
        TextView bebop = (TextView) genres.getChildAt(1);
        assertEquals("Bebop (3)", bebop.getText());
        // A child genre opens the station list (flipper child 1) with its 3 stations, fetched with
        // genre_id=11.
        bebop.performClick();
        StartApp.idleUntil(() -> rows(stations) > 0);
        assertEquals(1, flipper.getDisplayedChild());
        assertEquals(3, rows(stations));
        assertEquals(1, requestsFor("genre_id=11"));

        // Back returns to the genre list and must empty the station list.
        back(activity);
        assertEquals(0, flipper.getDisplayedChild());
        assertEquals(0, rows(stations));

        // Tapping Jazz loads 50 stations, and a scroll adds the remaining 5 with a second page
        // request.
        genres.getChildAt(0).findViewById(R.id.tv_category_name).performClick();
        StartApp.idleUntil(() -> rows(stations) > 0);
        assertEquals(50, rows(stations));
        Ui.scrollToLastRow(stations);
        StartApp.idleUntil(() -> rows(stations) > 50);
        assertEquals(55, rows(stations));
        assertEquals(1, requestsFor("limit=50%2C50"));
        failNextPage(stations, "{\"response\":");

        // Opening a station shows the player; the first back closes only the player and stays on
        // the station list, and the second back returns to the genres.
        stations.getChildAt(0).performClick();
        assertTrue(activity.checkPlayerStatus());
        back(activity);
        assertFalse(activity.checkPlayerStatus());
        assertEquals(1, flipper.getDisplayedChild());
        back(activity);
        assertEquals(0, flipper.getDisplayedChild());

        // Row 2 is Rock; a refused answer must end its progress bar and show the empty layout.
        HttpServer refusing = Ui.answering(REFUSED);
        genres.getChildAt(2).findViewById(R.id.tv_category_name).performClick();
        StartApp.idleUntil(() -> stylesTab.findViewById(R.id.progressBar_category).getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, stylesTab.findViewById(R.id.ln_empty_list).getVisibility());
        refusing.stop(0);
    }

    private static void back(MainActivity activity) throws InterruptedException {
        // Sends only the key-down event, which is enough for the activity's back handling.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        StartApp.idleUntil(() -> true);
    }

    @Test
    public void favoritesTabListsTheDatabaseAndReloadsOnBroadcastAndSwipe() throws Exception {
        DatabaseHandler db = new DatabaseHandler(RuntimeEnvironment.getApplication());
        // The stations are parsed by the app's own parser, so the database gets the same Station
        // objects the lists use.
        JSONArray stations = new JSONArray("[{\"id\":7,\"name\":\"Seven\",\"genre\":\"Jazz\"},{\"id\":8,\"name\":\"Eight\",\"genre\":\"Rock\"}]");
        Station seven = JsonParser.getStationList(stations).get(0);
        Station eight = JsonParser.getStationList(stations).get(1);
        db.addFavoriteStation(seven);
        MainActivity activity = StartApp.launch();
        View favoritesTab = StartApp.tab(activity, 2);
        ListView favorites = (ListView) favoritesTab.findViewById(R.id.listView_station);
        StartApp.idleUntil(() -> true);
        assertEquals(1, rows(favorites));
        assertEquals("Seven | Jazz", StartApp.rowText(favorites.getChildAt(0)));

        db.addFavoriteStation(eight);
        // The FAVORITE_STATION broadcast makes the tab reload from the database.
        activity.sendBroadcast(new Intent("FAVORITE_STATION"));
        StartApp.idleUntil(() -> rows(favorites) == 2);
        assertEquals(2, rows(favorites));

        db.deleteFavoriteStation(seven);
        db.deleteFavoriteStation(eight);
        // Deleting both rows and pulling to refresh must leave an empty list and show the empty
        // layout.
        Ui.pullToRefresh((SwipeRefreshLayout) favoritesTab.findViewById(R.id.station_swipe_refresh));
        StartApp.idleUntil(() -> rows(favorites) == 0);
        assertEquals(0, rows(favorites));
        assertEquals(View.VISIBLE, favoritesTab.findViewById(R.id.ln_empty_list).getVisibility());
    }
}
