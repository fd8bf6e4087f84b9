/*
 * Reacts to phone-state broadcasts and decides whether to start or stop CallServices, which
 * announces the caller. On a ringing state it looks up the caller's contact name into the static
 * callerName. It then starts the service according to ringer mode, the user's switches, battery
 * level and whether a call is already in progress. Idle and off-hook states stop the service and
 * record the call status. All state lives in the "SpeakCallerName" preferences: CALL_STATUS, the
 * sound_off flag, the announce switches and the battery threshold. mContext must be set in
 * onReceive before getContactName runs, because the lookup reads it.
 */
package com.beldenix.caller.sms.name.announcer.broadcast;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ReceiverCallNotAllowedException;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;

import com.beldenix.caller.sms.name.announcer.services.CallServices;
import com.beldenix.caller.sms.name.announcer.services.SMSServices;

import java.util.List;

public class CallReceiver extends BroadcastReceiver {

    /**
     * Holds the contact name, or "Unknown", from the latest ringing broadcast, and is set to ""
     * for unrecognised states; being static it outlives this receiver instance.
     */
    public static String callerName;
    private AudioManager audioManager;
    private SharedPreferences sharedPref;
    private SharedPreferences.Editor prefEditor;
    Context mContext;
    Intent service_intent;
    Intent smsServices;
    private List<ActivityManager.RunningServiceInfo> serviceInfos;
    static int countRepeatSpeakingName = 1;

    @Override
    public void onReceive(Context ctx, Intent intent) {
        // Assigned first because getContactName and the preference reads below depend on it.
        mContext = ctx;
        sharedPref = mContext.getSharedPreferences("SpeakCallerName", Context.MODE_PRIVATE);
        service_intent = new Intent(mContext, CallServices.class);
        smsServices = new Intent(mContext, SMSServices.class);
        int ringingMode = 3;
        countRepeatSpeakingName = 1;
        String state = intent.getExtras().getString("state");
        String incomingNumber = intent.getExtras().getString("incoming_number");

        if (state.equals(TelephonyManager.EXTRA_STATE_RINGING)) {

            audioManager = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
            callerName = getContactName(incomingNumber);
            // The normal announce path needs no call in progress (CALL_STATUS false) and a battery
            // level strictly above the threshold; with the default threshold 15, a level of 15
            // skips the announcement and 16 allows it.
            if (!getCallStatus(ctx) && isBatteryAvailable(ctx)) {
                ringingMode = audioManager.getRingerMode();
                switch (ringingMode) {
                    case AudioManager.RINGER_MODE_SILENT:
                        // Silent and vibrate modes announce only when their opt-in switch is on,
                        // and they write sound_off true first; normal mode always announces and
                        // writes sound_off false.
                        if (sharedPref.getBoolean("AnnouncewhileSilentMode", false)) {
                            prefEditor = ctx.getSharedPreferences("SpeakCallerName", Context.MODE_PRIVATE).edit();
                            prefEditor.putBoolean("sound_off", true);
                            prefEditor.commit();
                            startCallService(ctx);
                        }
                        break;
                    case AudioManager.RINGER_MODE_VIBRATE:
                        if (sharedPref.getBoolean("AnnouncewhileVibrationMode", false)) {
                            prefEditor = ctx.getSharedPreferences("SpeakCallerName", Context.MODE_PRIVATE).edit();
                            prefEditor.putBoolean("sound_off", true);
                            prefEditor.commit();
                            startCallService(ctx);
                        }
                        break;
                    case AudioManager.RINGER_MODE_NORMAL:

                        prefEditor = ctx.getSharedPreferences("SpeakCallerName", Context.MODE_PRIVATE).edit();
                        prefEditor.putBoolean("sound_off", false);
                        prefEditor.commit();
                        startCallService(ctx);
                        break;
                }
            } else if (getCallStatus(ctx)) {
                if (sharedPref.getBoolean("announceWhenCallReceived", false))
                    startCallService(ctx);
            }

        } else if (state.equals(TelephonyManager.EXTRA_STATE_IDLE)) {
            // The call ended, so CALL_STATUS is cleared and the next ringing broadcast takes the
            // normal announce path again.
            stopCallService(mContext);
            setCallStatus(false, ctx);
            prefEditor = ctx.getSharedPreferences("SpeakCallerName", Context.MODE_PRIVATE).edit();
            prefEditor.putBoolean("sound_off", true);
            prefEditor.commit();

        } else if (state.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
            // Off-hook marks a call as active, so a later ringing broadcast goes through the
            // announceWhenCallReceived branch instead.
            stopCallService(mContext);
            setCallStatus(true, ctx);
            prefEditor = ctx.getSharedPreferences("SpeakCallerName", Context.MODE_PRIVATE).edit();
            prefEditor.putBoolean("sound_off", true);
            prefEditor.commit();

        } else {
            callerName = "";
            stopCallService(mContext);
        }
    }

    /**
     * Reads false when the key has never been written, so a fresh install behaves as if no call is
     * active.
     */
    private boolean getCallStatus(Context mContext) {
        SharedPreferences pref = mContext.getSharedPreferences("SpeakCallerName", Context.MODE_PRIVATE);
        return pref.getBoolean("CALL_STATUS", false);
    }

    private void setCallStatus(boolean callStatus, Context mContext) {
        prefEditor = mContext.getSharedPreferences("SpeakCallerName", Context.MODE_PRIVATE).edit();
        prefEditor.putBoolean("CALL_STATUS", callStatus);
        prefEditor.commit();
    }

    /**
     * Scans the running services for CallServices' class name; any exception is logged and
     * reported as not running.
     */
    public boolean isCallServiceRunning(Context mContext) {
        try {
            int i = 0;
            ActivityManager manager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
            if (manager != null) {
                serviceInfos = manager.getRunningServices(Integer.MAX_VALUE);
            }
            while (i < serviceInfos.size()) {
                if (CallServices.class.getName().equals(serviceInfos.get(i).service.getClassName()))
                    return true;
                i++;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;

    }

    /**
     * The running check keeps repeated ringing broadcasts from starting the service twice. Android
     * O and later need startForegroundService, while older versions use startService and silently
     * ignore IllegalArgumentException.
     */
    public void startCallService(Context mContext) {
        if (!isCallServiceRunning(mContext)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Intent serviceIntent = new Intent(mContext, CallServices.class);
                mContext.startForegroundService(serviceIntent);
            } else {
                try {
                    mContext.startService(new Intent(mContext, CallServices.class));
                } catch (IllegalArgumentException ex) {

                }
            }
        }
    }

    /**
     * Stops only when the scan finds CallServices, so idle or off-hook states with no announcement
     * in progress do nothing.
     */
    public void stopCallService(Context mContext) {
        if (isCallServiceRunning(mContext)) {
            mContext.stopService(new Intent(mContext, CallServices.class));
        }
    }

    /**
     * Matches the number through ContactsContract.PhoneLookup and takes the first row's display
     * name. No match, or any RuntimeException from the query (for example a missing permission or
     * a null cursor), leaves "Unknown".
     */
    public String getContactName(String phoneNumber) {
        String cName = "Unknown";
        try {
            Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));
            Cursor cursor = mContext.getContentResolver().query(uri, new String[]{"display_name"}, null, null, null);
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                cName = cursor.getString(cursor.getColumnIndex("display_name"));
            }
            cursor.close();
        } catch (RuntimeException e) {
        }
        return cName;
    }

    /**
     * Registering a null receiver for ACTION_BATTERY_CHANGED returns the sticky battery intent
     * without registering anything. EXTRA_LEVEL is the raw level, or -1 if absent. A null intent
     * falls back to the stored threshold, and exceptions return 15.
     */
    public int getBatteryPercentage(Context context) {
        try {
            IntentFilter iFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            Intent batteryStatus = context.registerReceiver(null, iFilter);
            return batteryStatus != null ? batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) : sharedPref.getInt("battry_precent_pref", 15);
        } catch (NullPointerException e) {
            return 15;
        } catch (ReceiverCallNotAllowedException e) {
            return 15;
        } catch (RuntimeException ex) {
            return 15;
        }
    }

    /**
     * Comparison is strict, so a fallback value equal to the threshold blocks the announcement;
     * for example, the default threshold of 15 against a fallback of 15 gives false.
     */
    public boolean isBatteryAvailable(Context context) {
        int percentage = sharedPref.getInt("battry_precent_pref", 15);
        return getBatteryPercentage(context) > percentage;
    }
}
