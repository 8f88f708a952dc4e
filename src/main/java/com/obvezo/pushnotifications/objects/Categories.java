/*
 * Parses the back end's category array into Category entries in array order and hands them out as
 * an unmodifiable view. A missing or mistyped id, name or exclude in any entry makes the
 * constructor throw JSONException, so no object is returned.
 */
package com.obvezo.pushnotifications.objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The categories: {"categories": [{"id": 1, "name": "...", "exclude": false}, ...]}
 */
public class Categories {

    private final List<Category> categories = new ArrayList<>();

    public Categories(JSONObject json) throws JSONException {
        JSONArray array = json.getJSONArray("categories");
        for (int i = 0; i < array.length(); i++) {
            categories.add(new Category(array.getJSONObject(i)));
        }
    }

    public List<Category> getCategories() {
        // A read-only view over the field; callers can't add or remove entries.
        return Collections.unmodifiableList(categories);
    }

    public static class Category {

        private final int id;
        private final String name;
        private final boolean exclude;

        Category(JSONObject json) throws JSONException {
            id = json.getInt("id");
            name = json.getString("name");
            // exclude is required: an entry without it throws rather than defaulting to false.
            exclude = json.getBoolean("exclude");
        }

        public int getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        /**
         * Whether this token excludes the category, as set with updateCategory
         */
        public boolean isExclude() {
            return exclude;
        }
    }
}
