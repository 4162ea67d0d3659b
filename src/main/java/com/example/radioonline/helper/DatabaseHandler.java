/*
 * Stores favourite stations in a SQLite table keyed by station id, each row holding the whole
 * station as Gson JSON. Every method opens the database, runs one query or write and closes it
 * again, so callers keep no handle. Adding a station already present replaces its row, and reading
 * turns each JSON back into a Station.
 */
package com.example.radioonline.helper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.example.radioonline.model.Station;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

/**
 * The favourite stations, one row each: the station's id and the station as JSON.
 */
public class DatabaseHandler extends SQLiteOpenHelper {

    private static final int DATABASE_VERSION = 1;
    private static final String DATABASE_NAME = "radio_online.db";
    private static final String TABLE_FAVORITE = "favorite_station";
    private static final String KEY_ID = "id";
    private static final String KEY_STATION = "station";

    public DatabaseHandler(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE_FAVORITE + " (" + KEY_ID + " INTEGER PRIMARY KEY, "
                + KEY_STATION + " TEXT NOT NULL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version change drops the table, so stored favourites are lost rather than migrated.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_FAVORITE);
        onCreate(db);
    }

    public List<Station> getAllFavoriteStations() {
        List<Station> stations = new ArrayList<Station>();
        Gson gson = new Gson();
        SQLiteDatabase db = getReadableDatabase();
        // No ORDER BY is given, so the list comes in whatever order SQLite returns.
        Cursor cursor = db.query(TABLE_FAVORITE, new String[]{KEY_STATION}, null, null, null, null, null);
        while (cursor.moveToNext()) {
            stations.add(gson.fromJson(cursor.getString(0), Station.class));
        }
        cursor.close();
        db.close();
        return stations;
    }

    public boolean isStationFavorite(int id) {
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.query(TABLE_FAVORITE, new String[]{KEY_ID}, KEY_ID + " = ?",
                new String[]{String.valueOf(id)}, null, null, null);
        // The id is the primary key, so the count is 0 or 1.
        boolean favorite = cursor.getCount() > 0;
        cursor.close();
        db.close();
        return favorite;
    }

    public void addFavoriteStation(Station station) {
        ContentValues values = new ContentValues();
        values.put(KEY_ID, station.getId());
        values.put(KEY_STATION, new Gson().toJson(station));
        SQLiteDatabase db = getWritableDatabase();
        // CONFLICT_REPLACE makes re-adding an id overwrite its JSON instead of failing, for
        // example a station renamed since it was saved.
        db.insertWithOnConflict(TABLE_FAVORITE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        db.close();
    }

    public void deleteFavoriteStation(Station station) {
        SQLiteDatabase db = getWritableDatabase();
        // Only the id matters here; the rest of the station is ignored.
        db.delete(TABLE_FAVORITE, KEY_ID + " = ?", new String[]{String.valueOf(station.getId())});
        db.close();
    }
}
