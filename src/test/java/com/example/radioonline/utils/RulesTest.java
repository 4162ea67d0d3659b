/*
 * Checks the rules that the screens rest on: JsonParser's station and genre parsing, AppFunction's
 * paging, URL, text and error helpers, DatabaseHandler's favourites, and CacheRequest on
 * AppController's queue. Each test builds its input inline and asserts on exact outputs.
 * Robolectric supplies the Context, resources and SQLite. Only the last test uses the network,
 * through a local directory it starts and stops itself.
 */
package com.example.radioonline.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.util.SparseArray;

import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.example.radioonline.AppController;
import com.example.radioonline.R;
import com.example.radioonline.StartApp;
import com.example.radioonline.Ui;
import com.example.radioonline.helper.DatabaseHandler;
import com.example.radioonline.model.Category;
import com.example.radioonline.model.Station;
import com.example.stubs.DirectoryServer;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * The rules that the station lists and favourites rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private static List<Station> stations(String json) throws Exception {
        return JsonParser.getStationList(new JSONArray(json));
    }

    @Test
    public void stationsAreParsedWithTheirGenresAndAMissingLogo() throws Exception {
        // Station 1001 has an empty genre2, which must be skipped when genres are joined with ",
        // "; station 1002 has no logo at all.
        List<Station> list = stations("[{\"id\":1001,\"name\":\"Harbour FM\",\"br\":128,\"genre\":\"Jazz\",\"genre2\":\"\","
                + "\"genre3\":\"Smooth Jazz\",\"logo\":\"http://x/1.png\"},{\"id\":1002,\"name\":\"Cellar\",\"genre\":\"Bebop\"}]");
        assertEquals(2, list.size());
        assertEquals(1001, list.get(0).getId());
        assertEquals("Harbour FM", list.get(0).getName());
        assertEquals("http://x/1.png", list.get(0).getLogo());
        assertEquals("Jazz, Smooth Jazz", AppFunction.getGenresStation(list.get(0)));
        assertEquals("Bebop", AppFunction.getGenresStation(list.get(1)));
        assertTrue(AppFunction.isEmptyString(list.get(1).getLogo()));
    }

    @Test
    public void genresAreParsedWithTheirNestedSubGenresAsChildren() throws Exception {
        // Sub-genres arrive nested under genrelist.genre and become the parent's children; a genre
        // without children gets an empty list.
        List<Category> genres = JsonParser.getCategoryList(new JSONArray("[{\"id\":10,\"name\":\"Jazz\",\"count\":3,\"haschildren\":true,"
                + "\"genrelist\":{\"genre\":[{\"id\":11,\"name\":\"Smooth Jazz\",\"count\":1,\"haschildren\":false}]}},"
                + "{\"id\":20,\"name\":\"Rock\",\"count\":0,\"haschildren\":false}]"));
        assertEquals(2, genres.size());
        assertEquals(10, genres.get(0).getId());
        assertEquals(3, genres.get(0).getCount());
        assertTrue(genres.get(0).isHaschildren());
        assertEquals(1, genres.get(0).getChildren().size());
        assertEquals("Smooth Jazz", genres.get(0).getChildren().get(0).getName());
        assertEquals(11, genres.get(0).getChildren().get(0).getId());
        assertFalse(genres.get(1).isHaschildren());
        assertTrue(genres.get(1).getChildren().isEmpty());

        // The SparseArray is keyed by list position (0 and 1), not by genre id (10 and 20).
        SparseArray<Category> keyed = AppFunction.getCategoryListSparseArray(genres);
        assertEquals(2, keyed.size());
        assertEquals(genres.get(0), keyed.get(0));
        assertEquals(genres.get(1), keyed.get(1));
    }

    @Test
    public void pagesGiveOffsetsAndTheQueryIsEncoded() {
        // Offsets are (page - 1) * 50, so page 3 gives 100.
        assertEquals(0, AppFunction.getOffset(1));
        assertEquals(50, AppFunction.getOffset(2));
        assertEquals(100, AppFunction.getOffset(3));
        // A LinkedHashMap keeps the parameter order fixed, so the expected URL can be compared
        // exactly; values are form-encoded, with "/" as %2F, "," as %2C, a space as + and "&" as
        // %26.
        HashMap<String, String> params = new LinkedHashMap<String, String>();
        params.put("mt", "audio/mpeg");
        params.put("limit", "50,50");
        params.put("k", "a b&c");
        assertEquals("http://h/p?mt=audio%2Fmpeg&limit=50%2C50&k=a+b%26c", AppFunction.getUrlGET("http://h/p", params));
        // With no parameters the URL comes back without a "?".
        assertEquals("http://h/p", AppFunction.getUrlGET("http://h/p", new HashMap<String, String>()));
    }

    @Test
    public void textsAreCapitalisedAndErrorsToldByKind() {
        // Only the first character is upper-cased; an empty string stays empty and null passes
        // through.
        assertEquals("Rock & pop", AppFunction.capsFirst("rock & pop"));
        assertEquals("", AppFunction.capsFirst(""));
        assertNull(AppFunction.capsFirst(null));
        // Each Volley error subclass maps to its own message, and a plain VolleyError falls back
        // to the unknown-error text.
        assertEquals(context.getString(R.string.error_timeout), AppFunction.getErrorRequest(new TimeoutError(), context));
        assertEquals(context.getString(R.string.error_no_connection), AppFunction.getErrorRequest(new NoConnectionError(), context));
        assertEquals(context.getString(R.string.error_server), AppFunction.getErrorRequest(new ServerError(), context));
        assertEquals(context.getString(R.string.error_unknown), AppFunction.getErrorRequest(new VolleyError(), context));
    }

    @Test
    public void favoritesAreKeptOncePerStationAndDeletedById() throws Exception {
        DatabaseHandler db = new DatabaseHandler(context);
        List<Station> list = stations("[{\"id\":7,\"name\":\"Seven\",\"genre\":\"Jazz\",\"logo\":\"http://x/7.png\"},{\"id\":8,\"name\":\"Eight\"}]");
        // Adding station 7 twice must still leave a single row for it, so the total after three
        // adds is 2.
        db.addFavoriteStation(list.get(0));
        db.addFavoriteStation(list.get(0));
        db.addFavoriteStation(list.get(1));
        assertEquals(2, db.getAllFavoriteStations().size());
        assertTrue(db.isStationFavorite(7));
        assertFalse(db.isStationFavorite(9));
        // After a delete, the remaining favourite must read back with its name, logo and genre
        // intact.
        db.deleteFavoriteStation(list.get(1));
        List<Station> kept = db.getAllFavoriteStations();
        assertEquals(1, kept.size());
        assertEquals("Seven", kept.get(0).getName());
        assertEquals("http://x/7.png", kept.get(0).getLogo());
        assertEquals("Jazz", AppFunction.getGenresStation(kept.get(0)));
        assertFalse(db.isStationFavorite(8));
    }

    @Test
    public void aCachedResponseIsServedAgainWithoutTheNetwork() throws Exception {
        DirectoryServer directory = Ui.directory();
        StartApp.useDirectory(directory.start());
        List<NetworkResponse> responses = new ArrayList<NetworkResponse>();
        // The same URL is requested twice, one after the other; the second answer must come from
        // the cache.
        String url = "http://api.shoutcast.com/genre/secondary?parentid=0";
        for (int i = 1; i <= 2; i++) {
            AppController.getInstance().addToRequestQueue(new CacheRequest(Request.Method.GET, url, responses::add, null));
            // A fresh copy per pass, because the lambda needs an effectively final value.
            int answers = i;
            StartApp.idleUntil(() -> responses.size() == answers);
        }
        directory.stop();
        assertEquals(2, responses.size());
        assertEquals(new String(responses.get(0).data), new String(responses.get(1).data));
        // Both responses carry the same bytes, yet the server saw only one request.
        assertEquals(1, directory.requests.size());
    }
}
