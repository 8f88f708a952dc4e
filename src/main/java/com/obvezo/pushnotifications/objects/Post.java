/*
 * Holds a post's id and title; the constructor throws JSONException if either key is missing or
 * mistyped.
 */
package com.obvezo.pushnotifications.objects;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A post: {"id": 7, "title": "..."}
 */
public class Post {

    private final int id;
    private final String title;

    public Post(JSONObject json) throws JSONException {
        id = json.getInt("id");
        title = json.getString("title");
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }
}
