package com.bririlin.bibicargo.model;

/**
 * One item of the news list, filled by JsonUtil from the reply's fields of the same names.
 */
public class News {
    private int id;
    private String title;

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }
}
