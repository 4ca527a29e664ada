/*
 * Holds one article as parsed from server JSON. It is Serializable so it can travel in Intent
 * extras and in the on-disk list cache. Both parsing constructors go through initFromJSON, which
 * fills fields in order and stops at the first missing required key, leaving the later fields at
 * their defaults. The no-argument and empty-string paths stamp createdAt with the current time.
 */
package com.welmetro.model;

import android.util.Log;

import com.welmetro.utils.Misc;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Article implements Serializable {
    private static final long serialVersionUID = -737335825413118317L;

    public int id = 0;
    public String content = null;
    public String picture = null;
    public String thumbnail = null;
    public User user = null;
    public int createdAt = 0;
    public int pos = 0;
    public int neg = 0;
    public int comment = 0;
    public String tags = null;
    public String status = null;

    /* create new article */
    public Article() {
        // Whole seconds cast to int: 1,500,000 ms becomes 1500.
        this.createdAt = (int) (System.currentTimeMillis() / 1000);
    }

    public Article(String jsonStr) {
        if (Misc.isNullString(jsonStr)) {
            this.createdAt = (int) (System.currentTimeMillis() / 1000);
        } else {
            try {
                JSONObject obj = new JSONObject(jsonStr);
                this.initFromJSON(obj);

            } catch (JSONException e) {
                // Only the JSONObject constructor can throw here, since initFromJSON catches its
                // own errors; createdAt then stays 0, unlike the empty-string case.
                Log.e("MODEL", String.format("construct article fails: %s", e.toString()));
            }
        }

    }

    /* from article list get */
    public Article(JSONObject jsonObj) {
        this.initFromJSON(jsonObj);
    }

    private void initFromJSON(JSONObject obj) {
        try {
            // id, content, picture and thumbnail are required, because getInt and getString throw
            // on a missing key. A missing id leaves it at 0, which pullBestArticle treats as a
            // failed parse.
            this.id = obj.getInt("id");
            this.content = obj.getString("content");
            this.picture = obj.getString("picture");
            this.thumbnail = obj.getString("thumbnail");

            // Optional keys: optInt gives 0 and optString an empty string when a key is absent. So
            // JSON without created_at yields createdAt 0, not the current time.
            this.createdAt = obj.optInt("created_at");
            this.pos = obj.optInt("pos");
            this.neg = obj.optInt("neg");
            this.comment = obj.optInt("comment");
            this.tags = obj.optString("tags");
            this.status = obj.optString("status");

            JSONObject jsonUser = obj.optJSONObject("user");
            if (jsonUser != null) {
                this.user = new User(jsonUser);
            }
        } catch (JSONException e) {
            Log.e("MODEL", String.format("construct article fails: %s", e.toString()));
        }
    }
}
