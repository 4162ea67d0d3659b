package com.example.radioonline.model;

/**
 * A station of the directory, as its JSON names the fields. A new Station has id -1 and an empty
 * name, which stand for no station.
 */
public class Station {

    private int id = -1;
    private String name = "";
    private String genre;
    private String genre2;
    private String genre3;
    private String genre4;
    private String genre5;
    private String logo;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getLogo() {
        return logo;
    }

    public String[] getGenres() {
        return new String[]{genre, genre2, genre3, genre4, genre5};
    }
}
