/*
 * Gives every subclass a toString that serializes its fields to JSON with Gson.
 */
package com.beldenix.caller.sms.name.announcer;

import com.google.gson.Gson;

public class Base {

    @Override
    public String toString() {

        Gson gson = new Gson();
        return gson.toJson(this);
    }
}
