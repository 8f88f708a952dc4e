/*
 * Parses the userCategories array into entries of id and name, in array order, and exposes them as
 * an unmodifiable list. An entry lacking either key makes the constructor throw JSONException, so
 * no object is returned.
 */
package com.obvezo.pushnotifications.objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The user categories: {"userCategories": [{"id": 1, "name": "..."}, ...]}
 */
public class UserCategories {

    private final List<UserCategory> userCategories = new ArrayList<>();

    public UserCategories(JSONObject json) throws JSONException {
        JSONArray array = json.getJSONArray("userCategories");
        for (int i = 0; i < array.length(); i++) {
            userCategories.add(new UserCategory(array.getJSONObject(i)));
        }
    }

    public List<UserCategory> getUserCategories() {
        return Collections.unmodifiableList(userCategories);
    }

    public static class UserCategory {

        private final int id;
        private final String name;

        /**
         * Package-private: entries are made only by UserCategories from its array.
         */
        UserCategory(JSONObject json) throws JSONException {
            id = json.getInt("id");
            name = json.getString("name");
        }

        public int getId() {
            return id;
        }

        public String getName() {
            return name;
        }
    }
}
