/*
 * Holds a user's id, name and avatar URL, either given directly or parsed from server JSON, and is
 * nested inside Article and Comment.
 */
package com.welmetro.model;

import android.util.Log;

import com.welmetro.utils.Misc;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class User implements Serializable {
        private static final long serialVersionUID = -8145822500153832434L;
        public int id = 0;
        public String name = "noname";
        public String avatar = null;

        /**
         * @param uid : user id
         * @param name : user name
         * @param avatar : avatar url
         */
        public User(int uid, String name, String avatar) {
            this.id = uid;
            this.name = name;
            this.avatar = avatar;
        }

        /**
         * An empty or unparsable string leaves id 0, name "noname" and a null avatar.
         */
        public User(String jsonStr) {
            if (!Misc.isNullString(jsonStr)) {
                try {
                    JSONObject obj = new JSONObject(jsonStr);
                    this.initFromJSON(obj);
                } catch (JSONException e) {
                    Log.e("MODEL", String.format("construct user %d fails: %s", this.id, e.toString()));
                }
            }
        }

        public User(JSONObject jsonObj) {
            this.initFromJSON(jsonObj);
        }

        private void initFromJSON(JSONObject obj) {
            try {
                // All three keys are required. On any JSONException, id is reset to 0 so a partly
                // parsed user reads as invalid, though name may already hold the parsed value.
                this.id = obj.getInt("id");
                this.name = obj.getString("name");
                this.avatar = obj.getString("avatar");
                // org.json's getString returns a JSON null as the text "null", so that text is
                // mapped back to a real null avatar.
                if ("null".equals(this.avatar)) {
                    this.avatar = null;
                }
            } catch (JSONException e) {
                this.id = 0;
                Log.e("MODEL", String.format("construct user %d fails: %s", this.id, e.toString()));
            }
        }
    }
