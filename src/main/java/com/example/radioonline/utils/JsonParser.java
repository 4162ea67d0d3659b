/*
 * Turns the directory's JSON arrays into model objects: stations through Gson field mapping, and
 * genres by hand with org.json, recursing into each genre's nested list.
 */
package com.example.radioonline.utils;

import com.example.radioonline.model.Category;
import com.example.radioonline.model.Station;
import com.google.gson.Gson;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Reads the directory's JSON arrays of stations and of genres.
 */
public class JsonParser {

    public static List<Station> getStationList(JSONArray stationArray) {
        // Wrapped in an ArrayList so callers get a list they can add to, which Arrays.asList alone
        // does not allow.
        return new ArrayList<Station>(Arrays.asList(new Gson().fromJson(stationArray.toString(), Station[].class)));
    }

    /**
     * The genres, each with its sub-genres (its nested "genrelist") as children.
     */
    public static List<Category> getCategoryList(JSONArray categoryArray) throws JSONException {
        List<Category> categories = new ArrayList<Category>();
        for (int i = 0; i < categoryArray.length(); i++) {
            JSONObject object = categoryArray.getJSONObject(i);
            JSONObject children = object.optJSONObject("genrelist");
            // id and name are required and throw JSONException when absent, while count falls back
            // to 0 and haschildren to false. A genre with genrelist {genre:[...]} recurses into
            // that array, and one without genrelist gets an empty list.
            categories.add(new Category(object.getInt("id"), object.getString("name"),
                    object.optInt("count"), object.optBoolean("haschildren"),
                    children == null ? new ArrayList<Category>() : getCategoryList(children.getJSONArray("genre"))));
        }
        return categories;
    }
}
