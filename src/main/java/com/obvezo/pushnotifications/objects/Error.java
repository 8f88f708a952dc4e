package com.obvezo.pushnotifications.objects;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An error answer of the back end: {"detail": "..."}
 */
public class Error {

    private final String detail;

    public Error(JSONObject json) throws JSONException {
        detail = json.getString("detail");
    }

    /**
     * The cause of the error, as the back end gives it
     */
    public String getDetail() {
        return detail;
    }
}
