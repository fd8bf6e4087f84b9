/*
 * Listens to posted status bar notifications and passes new SMS from the default SMS app to
 * SMSServices to be read aloud. For each notification it reads the app's on/off switches, then
 * drops notifications older than three seconds and any from this app. If the sender is the default
 * SMS app, the power and SMS switches are on, the ringer mode allows it and AppDefaultValues
 * reports the battery available, the ticker text is split into sender and message. The parsed
 * values go into static fields of SMSServices before that service is restarted, unless the call
 * announcer is running. The parse state lives in instance fields and is reset after each SMS.
 */
package com.beldenix.caller.sms.name.announcer.services;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Build;
import android.provider.Telephony;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.support.annotation.RequiresApi;
import android.util.Log;

import com.beldenix.caller.sms.name.announcer.AppDefaultValues;
import com.beldenix.caller.sms.name.announcer.R;
import com.beldenix.caller.sms.name.announcer.Shared;

import java.util.List;

@RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
public class NotificationService extends NotificationListenerService {
    public static NotificationManager mNotificationManager;
    public int mId = 111;
    String ticker = "";
    String text = "";
    public String mtitle = "";
    public String message = "";
    Context context;
    private List<ActivityManager.RunningServiceInfo> serviceInfos;
    Boolean Announce_unknow_pref_switch_sms;
    String applicationName;
    String before_announcement_pref ;
    String after_announcement_pref ;
    String specific_name_4_unknow;
    String title;
    public Boolean now_text = false;
    public Boolean un_known = false;
    private SharedPreferences sharedPreferences;

    @Override
    public void onCreate() {
        super.onCreate();
        sharedPreferences = getSharedPreferences("SpeakCallerName", MODE_PRIVATE);

        specific_name_4_unknow =			sharedPreferences.getString("Specific_name_4_unknown_sms", "an unknown ");

        Announce_unknow_pref_switch_sms =			sharedPreferences.getBoolean("Announce_unknow_pref_switch_sms", true);
        before_announcement_pref = sharedPreferences.getString("Before_announcment_pref_sms", "You have a message from !");
        after_announcement_pref = sharedPreferences.getString("After_announcment_pref_sms", "! and the message is ");
        specific_name_4_unknow = sharedPreferences.getString("Specific_name_4_unknown_sms", "an unknown ");
        Announce_unknow_pref_switch_sms = sharedPreferences.getBoolean("Announce_unknow_pref_switch_sms", true);
        context = this;
    }

    @SuppressLint("NewApi")
    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {

        String packageName = sbn.getPackageName();
        String current_package = "";
        Boolean mBoolean = Shared.getInstance().getBooleanValueFromPreference(packageName, false, getApplicationContext());
        // The power and SMS switches default to true, so SMS are announced until the user turns
        // them off.
        Boolean pref_power_status = Shared.getInstance().getBooleanValueFromPreference(getString(R.string.pref_power_key), true, getApplicationContext());
        Boolean pref_sms_status = Shared.getInstance().getBooleanValueFromPreference(getString(R.string.pref_sms_key), true, getApplicationContext());
        Boolean pref_notification_apps_status = Shared.getInstance().getBooleanValueFromPreference(getString(R.string.pref_notification_apps_status), true, getApplicationContext());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
            // Telephony.Sms.getDefaultSmsPackage exists only from KitKat; on older versions
            // current_package stays empty, and no package name matches it.
            current_package = Telephony.Sms.getDefaultSmsPackage(getApplicationContext());
        }

        // when is the notification's own timestamp, so anything posted more than 3000 ms ago is
        // skipped.
        if (System.currentTimeMillis() - sbn.getNotification().when > 3000) {
            // Ignore the notification
            return;
        }

        // ticker stays empty when this notification has none.
        ticker = "";
        if (sbn.getNotification().tickerText != null ){
            ticker = sbn.getNotification().tickerText.toString();
        }

        // This app's own notifications are never announced.
        if (packageName.equalsIgnoreCase(getPackageName())) {
            return;
        }

        if (packageName.equalsIgnoreCase(current_package) && pref_power_status && pref_sms_status &&
                isAudioEnable_sms(getApplicationContext()) && AppDefaultValues.getInstance().isBatteryAvailable(getApplicationContext())) {
            // Split the ticker at the first ':' into sender and message text
            try {
                // Characters before the first ':' build mtitle, and from the ':' on they build
                // message, so a ticker of "Ann: hi" gives mtitle "Ann" and message ": hi". Any '+'
                // or '0' before the colon, as in "+4412: hi", marks the sender unknown.
                for (int i = 0; i <= ticker.length(); i++) {
                    String s = String.valueOf(ticker.charAt(i));
                    if (s.equalsIgnoreCase(":")) {
                        now_text = true;
                    }
                    if (now_text) {
                        message = message + s;
                    } else {
                        mtitle = mtitle + s;
                        if (s.equalsIgnoreCase("+") || s.equalsIgnoreCase("0")){
                            un_known = true;
                        }
                    }
                }
            } catch (Exception e) {
            }

            if (un_known){
                mtitle = "Unknown";
            }

            // Clears the other-apps notification flag before this SMS is handed on.
            Shared.getInstance().saveBooleanToPreferences(getResources().getString(R.string.pref_other_apps_notifcation_key),false,getApplicationContext());

            // SMS are not announced while CallServices runs. Any running SMSServices is stopped
            // first, and its static fields are filled before startService is called.
            if (!isCallServiceRunning(getApplicationContext())){
                context.stopService(new Intent(context, SMSServices.class));
                SMSServices.mtitle = mtitle;
                SMSServices.message = message;
                Intent i1 = new Intent(context, SMSServices.class);
                context.startService(i1);

            }

            // The parse state is cleared only inside the SMS branch; other notifications leave it
            // untouched.
            now_text = false;
            message = "";
            un_known = false;
            mtitle = "";

        }
    }


    /**
     * Maps the ringer mode to a preference: silent and vibrate default to off, normal defaults to
     * on, and any other mode allows speech.
     */
    private boolean isAudioEnable_sms(Context context) {

        AudioManager am =(AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        switch (am.getRingerMode()) {
            case AudioManager.RINGER_MODE_SILENT:
                return Shared.getInstance().getBooleanValueFromPreference(context.getString(R.string.pref_silent_key), false, context);

            case AudioManager.RINGER_MODE_VIBRATE:
                return Shared.getInstance().getBooleanValueFromPreference(context.getString(R.string.pref_vibrate_key),false, context);


            case AudioManager.RINGER_MODE_NORMAL:

                return Shared.getInstance().getBooleanValueFromPreference(context.getString(R.string.pref_normal_mode_key), true, context);

            default:
                return true;
        }
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
        Log.i("Msg", "Notification Removed");
    }

    /**
     * Looks for CallServices by comparing its canonical class name with each running service's
     * class name; any exception is printed and the result is false.
     */
    public boolean isCallServiceRunning(Context context) {
        try {
            serviceInfos = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).
                    getRunningServices(Integer.MAX_VALUE);
            for (ActivityManager.RunningServiceInfo serviceInfo : serviceInfos) {
                if (CallServices.class.getCanonicalName().equals(serviceInfo.service.getClassName())) {
                    return true;
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return false;
    }
};
