/*
 * Keeps flash counts and timings as constants on one eagerly created instance, and decides whether
 * the battery is charged enough by comparing the current level with a threshold saved in the
 * SpeakCallerName preferences.
 */
package com.beldenix.caller.sms.name.announcer;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.BatteryManager;

public class AppDefaultValues {

    private static AppDefaultValues ourInstance = new AppDefaultValues();

    public final int FLASH_CALL_COUNT = 350;

    public final int FLASH_SMS_COUNT = 3;

    public final int FLASH_TEST_COUNT = 3;

    public final int FLASH_SLEEP=50;

    public final int FLASH_PERCENT=15;

    public final int FLASH_ON_TIME=1550;

    public final int FLASH_OFF_TIME=250;

    private SharedPreferences sharedPref;
    public static AppDefaultValues getInstance() {
        return ourInstance;
    }

    private AppDefaultValues() {
    }

    /**
     * Reads the sticky battery broadcast, since registering a null receiver just returns the last
     * ACTION_BATTERY_CHANGED intent; gives the raw EXTRA_LEVEL value, -1 if that extra is absent,
     * and 50 when no intent comes back or the call throws.
     */
    public  int getBatteryPercentage(Context context) {

        int percentage=50;
        try {
            IntentFilter iFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            Intent batteryStatus = context.registerReceiver(null, iFilter);

            percentage = batteryStatus != null ? batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) : 50;
        } catch (Exception e) {

            return percentage;
        }

        return percentage;
    }


    public boolean isBatteryAvailable(Context context){

        sharedPref =context.getSharedPreferences("SpeakCallerName", Context.MODE_PRIVATE);
        // The threshold defaults to FLASH_PERCENT (15) and the check below is strict, so a level
        // of 15 gives false and 16 gives true.
        int batteryPercentage = sharedPref.getInt("battry_precent_pref", FLASH_PERCENT);

        return getBatteryPercentage(context) > batteryPercentage;

    }

}
