/*
 * Shows the settings screen built from R.xml.preferences and copies up to three chosen sounds into
 * the device defaults. On both resume and pause it reads the keys ringtone, notification and alarm
 * from the default shared preferences and, for each key that exists, sets that string as the
 * default ringtone, notification sound or alarm sound through RingtoneManager.
 */
package com.beldenix.caller.sms.name.announcer.preferences;

import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import com.beldenix.caller.sms.name.announcer.R;

public class EditPreferences extends PreferenceActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Preferences inflated this way store their values in the default shared preferences,
        // which is where onResume and onPause read the three sound keys.
        addPreferencesFromResource(R.xml.preferences);
    }
    @Override protected void onResume() {
        super.onResume();
        try{

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            // A sound not chosen yet leaves its system default as it is; any failure in the three
            // writes is swallowed and stops the remaining writes.
            Uri uri1 = Uri.parse(prefs.getString("ringtone","<unset>"));
            if (prefs.contains("ringtone"))
                RingtoneManager.setActualDefaultRingtoneUri(getApplicationContext(),RingtoneManager.TYPE_RINGTONE,uri1);
            Uri uri2 = Uri.parse(prefs.getString("notification","<unset>"));
            if (prefs.contains("notification"))
                RingtoneManager.setActualDefaultRingtoneUri(getApplicationContext(),RingtoneManager.TYPE_NOTIFICATION,uri2);
            Uri uri3 = Uri.parse(prefs.getString("alarm","<unset>"));
            if (prefs.contains("alarm"))
                RingtoneManager.setActualDefaultRingtoneUri(getApplicationContext(),RingtoneManager.TYPE_ALARM,uri3);
        }catch (Exception ignored){

        }
    }
    @Override protected void onPause() {
        super.onPause();
        try{
            // Repeats the writes from onResume; run on pause, it also picks up sounds the user
            // chose while the screen was open.
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            Uri uri1 = Uri.parse(prefs.getString("ringtone","<unset>"));
            if (prefs.contains("ringtone"))
                RingtoneManager.setActualDefaultRingtoneUri(getApplicationContext(),RingtoneManager.TYPE_RINGTONE,uri1);
            Uri uri2 = Uri.parse(prefs.getString("notification","<unset>"));
            if (prefs.contains("notification"))
                RingtoneManager.setActualDefaultRingtoneUri(getApplicationContext(),RingtoneManager.TYPE_NOTIFICATION,uri2);
            Uri uri3 = Uri.parse(prefs.getString("alarm","<unset>"));
            if (prefs.contains("alarm"))
                RingtoneManager.setActualDefaultRingtoneUri(getApplicationContext(),RingtoneManager.TYPE_ALARM,uri3);
        }catch (Exception ignored){

        }
    }
}
