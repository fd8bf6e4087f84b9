/*
 * One shared instance that reads and writes booleans in the SpeakCallerName preferences, the store
 * the rest of the app uses.
 */
package com.beldenix.caller.sms.name.announcer;

import android.content.Context;

public class Shared {

    private static final Shared ourInstance = new Shared();

    public static Shared getInstance() {
        return ourInstance;
    }

    private Shared() {
    }

    public boolean getBooleanValueFromPreference(String key, boolean defaultValue, Context context) {
        return context.getSharedPreferences("SpeakCallerName", Context.MODE_PRIVATE).getBoolean(key, defaultValue);
    }

    public void saveBooleanToPreferences(String key, boolean value, Context context) {
        context.getSharedPreferences("SpeakCallerName", Context.MODE_PRIVATE).edit().putBoolean(key, value).apply();
    }
}
