/*
 * Stand-in for the Shoutcast radio directory (api.shoutcast.com and yp.shoutcast.com), which can't
 * be reached from here. A small HTTP server on 127.0.0.1 that the app reaches through the JVM's
 * http.proxyHost / http.proxyPort: it answers by path, whatever the host, and computes every answer
 * from its data file (genres with sub-genres, stations with their stream URLs) and the request.
 */
package com.example.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

/**
 * Dispatches each request in handle by its path, recording the URI first: advancedsearch finds the
 * stations whose genre fields name the requested genre or any genre below it (genre_id 0 takes
 * all), keeps those matching mt if given, and returns the slice that limit gives as
 * "offset,count", with the streams field removed; genre/secondary returns the children of
 * parentid, each with its parent id, its station count and, recursively, its own children;
 * tunein-station.pls builds a PLS playlist with one entry per stream of the station named by id;
 * any logo path gets the same plain blue 48-by-48 PNG, and anything else, including an unknown
 * station id, gets a 404. JSON replies are wrapped in a response object with statusCode 200. The
 * genres and stations arrays are read once in the constructor and never changed, and start must
 * run before stop, since stop uses the server that start creates.
 */
public class DirectoryServer {

    /** The request URIs in the order they came, for a run or a test to read. */
    public final List<String> requests = new CopyOnWriteArrayList<String>();

    private final JsonArray genres;
    private final JsonArray stations;
    private HttpServer server;

    /** dataJson: {"genres": [{"id", "name", "children": [...]}], "stations": [{..., "streams": [...]}]} */
    public DirectoryServer(String dataJson) {
        JsonObject data = JsonParser.parseString(dataJson).getAsJsonObject();
        genres = data.getAsJsonArray("genres");
        stations = data.getAsJsonArray("stations");
    }

    /** Starts on 127.0.0.1 at a free port and returns that port. */
    public int start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        requests.add(exchange.getRequestURI().toString());
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        if (path.equals("/station/advancedsearch")) {
            JsonObject stationList = new JsonObject();
            JsonObject tunein = new JsonObject();
            tunein.addProperty("base", "/sbin/tunein-station.pls");
            stationList.add("tunein", tunein);
            stationList.add("station", searchStations(query));
            JsonObject data = new JsonObject();
            data.add("stationlist", stationList);
            send(exchange, 200, "application/json;charset=utf-8", ok(data));
        } else if (path.equals("/genre/secondary")) {
            JsonObject genreList = new JsonObject();
            genreList.add("genre", genreList(childrenOf(Integer.parseInt(query.get("parentid")), genres)));
            JsonObject data = new JsonObject();
            data.add("genrelist", genreList);
            send(exchange, 200, "application/json;charset=utf-8", ok(data));
        } else if (path.equals("/sbin/tunein-station.pls") && station(query.get("id")) != null) {
            JsonArray streams = station(query.get("id")).getAsJsonArray("streams");
            StringBuilder playlist = new StringBuilder("[playlist]\nnumberofentries=" + streams.size() + "\n");
            for (int i = 0; i < streams.size(); i++) {
                playlist.append("File").append(i + 1).append('=').append(streams.get(i).getAsString())
                        .append("\nTitle").append(i + 1).append('=').append(station(query.get("id")).get("name").getAsString())
                        .append("\nLength").append(i + 1).append("=-1\n");
            }
            send(exchange, 200, "audio/x-scpls", playlist.append("Version=2\n").toString().getBytes(StandardCharsets.UTF_8));
        } else if (path.startsWith("/logo/")) {
            BufferedImage logo = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
            Graphics graphics = logo.getGraphics();
            graphics.setColor(new Color(0x1E88E5));
            graphics.fillRect(0, 0, 48, 48);
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(logo, "png", png);
            send(exchange, 200, "image/png", png.toByteArray());
        } else {
            send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    /** The stations of genre_id (0: all; a genre takes its sub-genres' too) and mt, sliced by limit. */
    private JsonArray searchStations(Map<String, String> query) {
        List<JsonObject> found = stationsOf(Integer.parseInt(query.get("genre_id")));
        String mt = query.get("mt");
        JsonArray result = new JsonArray();
        String[] limit = query.get("limit").split(",");
        int offset = Integer.parseInt(limit[0].trim());
        int count = Integer.parseInt(limit[1].trim());
        int matched = 0;
        for (JsonObject station : found) {
            if (mt != null && !mt.equals(station.get("mt").getAsString())) {
                continue;
            }
            if (matched >= offset && matched < offset + count) {
                JsonObject shown = station.deepCopy();
                shown.remove("streams");
                result.add(shown);
            }
            matched++;
        }
        return result;
    }

    private List<JsonObject> stationsOf(int genreId) {
        Set<String> names = new HashSet<String>();
        JsonObject genre = genreId == 0 ? null : findGenre(genreId, genres);
        if (genre != null) {
            collectNames(genre, names);
        }
        List<JsonObject> found = new ArrayList<JsonObject>();
        for (JsonElement element : stations) {
            JsonObject station = element.getAsJsonObject();
            boolean matches = genreId == 0;
            for (Map.Entry<String, JsonElement> field : station.entrySet()) {
                matches |= field.getKey().startsWith("genre") && names.contains(field.getValue().getAsString());
            }
            if (matches) {
                found.add(station);
            }
        }
        return found;
    }

    private JsonArray genreList(JsonArray list) {
        JsonArray result = new JsonArray();
        for (JsonElement element : list) {
            JsonObject genre = element.getAsJsonObject();
            JsonObject shown = new JsonObject();
            shown.add("id", genre.get("id"));
            shown.add("name", genre.get("name"));
            shown.addProperty("parentid", parentOf(genre.get("id").getAsInt(), genres, 0));
            shown.addProperty("count", stationsOf(genre.get("id").getAsInt()).size());
            JsonArray children = childrenOf(genre.get("id").getAsInt(), genres);
            shown.addProperty("haschildren", children.size() > 0);
            if (children.size() > 0) {
                JsonObject genreList = new JsonObject();
                genreList.add("genre", genreList(children));
                shown.add("genrelist", genreList);
            }
            result.add(shown);
        }
        return result;
    }

    private JsonArray childrenOf(int parentId, JsonArray list) {
        if (parentId == 0) {
            return list;
        }
        JsonObject parent = findGenre(parentId, list);
        return parent == null || !parent.has("children") ? new JsonArray() : parent.getAsJsonArray("children");
    }

    private JsonObject findGenre(int id, JsonArray list) {
        for (JsonElement element : list) {
            JsonObject genre = element.getAsJsonObject();
            if (genre.get("id").getAsInt() == id) {
                return genre;
            }
            JsonObject child = genre.has("children") ? findGenre(id, genre.getAsJsonArray("children")) : null;
            if (child != null) {
                return child;
            }
        }
        return null;
    }

    private int parentOf(int id, JsonArray list, int parentId) {
        for (JsonElement element : list) {
            JsonObject genre = element.getAsJsonObject();
            if (genre.get("id").getAsInt() == id) {
                return parentId;
            }
            int found = genre.has("children") ? parentOf(id, genre.getAsJsonArray("children"), genre.get("id").getAsInt()) : -1;
            if (found != -1) {
                return found;
            }
        }
        return -1;
    }

    private void collectNames(JsonObject genre, Set<String> names) {
        names.add(genre.get("name").getAsString());
        if (genre.has("children")) {
            for (JsonElement child : genre.getAsJsonArray("children")) {
                collectNames(child.getAsJsonObject(), names);
            }
        }
    }

    private JsonObject station(String id) {
        for (JsonElement element : stations) {
            if (element.getAsJsonObject().get("id").getAsString().equals(id)) {
                return element.getAsJsonObject();
            }
        }
        return null;
    }

    private static byte[] ok(JsonObject data) {
        JsonObject response = new JsonObject();
        response.addProperty("statusCode", 200);
        response.addProperty("statusText", "Ok");
        response.add("data", data);
        JsonObject body = new JsonObject();
        body.add("response", response);
        return body.toString().getBytes(StandardCharsets.UTF_8);
    }

    private static Map<String, String> parseQuery(String rawQuery) throws UnsupportedEncodingException {
        Map<String, String> query = new HashMap<String, String>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int equals = pair.indexOf('=');
                query.put(URLDecoder.decode(pair.substring(0, Math.max(equals, 0)), "UTF-8"),
                        URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
            }
        }
        return query;
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
