/*
 * Builds Post objects from the posts array in order, each through Post's constructor, and exposes
 * them read-only. Any bad entry makes the whole constructor throw.
 */
package com.obvezo.pushnotifications.objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The posts: {"posts": [post, ...]}
 */
public class Posts {

    private final List<Post> posts = new ArrayList<>();

    public Posts(JSONObject json) throws JSONException {
        JSONArray array = json.getJSONArray("posts");
        for (int i = 0; i < array.length(); i++) {
            posts.add(new Post(array.getJSONObject(i)));
        }
    }

    public List<Post> getPosts() {
        return Collections.unmodifiableList(posts);
    }
}
