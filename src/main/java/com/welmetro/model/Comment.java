/*
 * Holds one comment of an article, parsed from server JSON with an optional nested User, and is
 * Serializable so comment lists can be cached; both constructors go through initFromJSON.
 */
package com.welmetro.model;

import android.util.Log;

import com.welmetro.utils.Misc;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Comment implements Serializable {
    private static final long serialVersionUID = 7553369692600820047L;
    public int id = 0;
    public int floor = 0;
    public String content = "no content";
    public User user = null;

    /**
     * An empty or unparsable string leaves the defaults: id 0, floor 0, content "no content" and
     * no user.
     */
    public Comment(String jsonStr) {
        if (!Misc.isNullString(jsonStr)){
            try {
                JSONObject obj = new JSONObject(jsonStr);
                this.initFromJSON(obj);
            } catch (JSONException e) {
                Log.e("MODEL", String.format("construct comment %d fails: %s", this.id, e.toString()));
            }
        }
    }

    public Comment(JSONObject jsonObj) {
        this.initFromJSON(jsonObj);
    }

    private void initFromJSON(JSONObject obj) {
        try {
            // id and content are required; if content is missing, id keeps its parsed value while
            // floor and user stay at their defaults.
            this.id = obj.getInt("id");
            this.content = obj.getString("content");
            this.floor = obj.optInt("floor");
            JSONObject jsonUser = obj.optJSONObject("user");
            if (jsonUser != null) {
                this.user = new User(jsonUser);
            }
        } catch (JSONException e) {
            Log.e("MODEL", String.format("construct comment %d fails: %s", this.id, e.toString()));
        }
    }
}
