/*
 * Handles incoming SMS broadcasts by joining the message parts into one text and resolving the
 * sender to a contact name. It passes both to SMSServices through static fields. When the battery
 * is above the threshold and the ringer mode and switches allow, it restarts SMSServices.
 * Afterwards it always replaces a static PhoneStateListener that, on off-hook, starts or stops
 * SMSServices according to announceWhenCallReceived. It reads the same "SpeakCallerName"
 * preferences as the call receiver.
 */
package com.beldenix.caller.sms.name.announcer.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.telephony.PhoneStateListener;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;
import android.telephony.TelephonyManager;

import com.beldenix.caller.sms.name.announcer.services.CallServices;
import com.beldenix.caller.sms.name.announcer.services.SMSServices;

public class SMSReceiver extends BroadcastReceiver {
    final SmsManager sms = SmsManager.getDefault();
    /**
     * Kept here and handed to SMSServices, which speaks them; message is reset on each SMS.
     */
    public static String senderNum;
    public static String message = "";
    Intent callServices;
    Intent smsServices;
    AudioManager am;
    Context mContext;
    private SharedPreferences sharedPref;
    /**
     * The call-state listener registered for the last SMS; the next SMS replaces it.
     */
    static PhoneStateListener callStateListener;

    @Override
    public void onReceive(final Context context, Intent intent) {
        callServices = new Intent(context, CallServices.class);
        smsServices = new Intent(context, SMSServices.class);
        mContext = context;
        final Bundle bundle = intent.getExtras();
        sharedPref = context.getSharedPreferences("SpeakCallerName", Context.MODE_PRIVATE);
        am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        intent.getExtras().getString("state");
        intent.getExtras().getString("incoming_number");
        if (bundle != null) {
            try {
                // Each entry in "pdus" is one raw segment, so a long multipart SMS arrives as
                // several, and they are decoded in order.
                final Object[] pduArray = (Object[]) bundle.get("pdus");
                final SmsMessage[] messages = new SmsMessage[pduArray.length];
                message = "";

                for (int i = 0; i < messages.length; i++) {
                    // From Android M, createFromPdu needs the "format" extra (3gpp or 3gpp2) that
                    // comes with the broadcast.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        String format = bundle.getString("format");
                        messages[i] = SmsMessage.createFromPdu((byte[]) pduArray[i], format);
                    } else {
                        messages[i] = SmsMessage.createFromPdu((byte[]) pduArray[i]);
                    }
                    // The sender is taken only from the first segment, because all segments of one
                    // message share an originating address.
                    if (i == 0)
                        senderNum = getContactName(messages[i].getDisplayOriginatingAddress());
                    // Each segment is trimmed before joining, so whitespace at a boundary is lost:
                    // "Hello " and "world" become "Helloworld".
                    message = message + messages[i].getDisplayMessageBody().trim();
                }
                // Set before any start, so the service sees this SMS's sender and text.
                SMSServices.mtitle = senderNum;
                SMSServices.message = message;
                // Uses the same ringer rules as for calls, but writes no sound_off flag and does
                // not check for an active call. Stopping before starting gives each SMS a fresh
                // service start.
                if (isBatteryAvailable(context)) {
                    switch (am.getRingerMode()) {
                        case AudioManager.RINGER_MODE_SILENT:
                            if (sharedPref.getBoolean("AnnouncewhileSilentMode", false)) {
                                context.stopService(new Intent(context, SMSServices.class));
                                context.startService(new Intent(context, SMSServices.class));
                            }
                            break;
                        case AudioManager.RINGER_MODE_VIBRATE:
                            if (sharedPref.getBoolean("AnnouncewhileVibrationMode", false)) {
                                context.stopService(new Intent(context, SMSServices.class));
                                context.startService(new Intent(context, SMSServices.class));
                            }
                            break;
                        case AudioManager.RINGER_MODE_NORMAL:
                            context.stopService(new Intent(context, SMSServices.class));
                            context.startService(new Intent(context, SMSServices.class));

                            break;
                    }
                }
            } catch (Exception e) {
                // Any failure here, such as a missing "pdus" extra, is logged, and the listener
                // below is still registered.
                e.printStackTrace();
            }
        }
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // The previous listener is unregistered with LISTEN_NONE; without this, every SMS would
        // leave one more listener active.
        if (callStateListener != null)
            manager.listen(callStateListener, PhoneStateListener.LISTEN_NONE);
        callStateListener = new PhoneStateListener() {
            @Override
            public void onCallStateChanged(int state, String incomingNumber) {
                super.onCallStateChanged(state, incomingNumber);

                // Only off-hook acts. The listener keeps this call's context, sharedPref and
                // smsServices intent until the next SMS replaces it.
                switch (state) {
                    case TelephonyManager.CALL_STATE_RINGING:
                        break;
                    case TelephonyManager.CALL_STATE_OFFHOOK:
                        if (sharedPref.getBoolean("announceWhenCallReceived", false))
                            context.startService(smsServices);
                        else
                            context.stopService(smsServices);
                        break;
                }
            }
        };
        manager.listen(callStateListener, PhoneStateListener.LISTEN_CALL_STATE);

    }

    /**
     * Reads the sticky battery intent's raw EXTRA_LEVEL, which is -1 if the extra is missing.
     */
    public int getBatteryPercentage(Context context) {

        IntentFilter iFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        Intent batteryStatus = context.registerReceiver(null, iFilter);


        int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);

        return level;
    }

    /**
     * The level must be strictly above the threshold, which defaults to 15; this runs inside
     * onReceive's try, so exceptions are only logged.
     */
    public boolean isBatteryAvailable(Context context) {
        int percentage = sharedPref.getInt("battry_precent_pref", 15);
        return getBatteryPercentage(context) > percentage;
    }

    /**
     * Looks up the number through PhoneLookup and returns the first matching contact's display
     * name.
     */
    public String getContactName(String phoneNumber) {

        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                Uri.encode(phoneNumber));

        String[] projection = new String[]{ContactsContract.Contacts.DISPLAY_NAME};

        String contactName = "Unknown";
        // A failed lookup, for example without contacts permission, leaves "Unknown".
        try {
            Cursor cursor = mContext.getContentResolver().query(uri, projection, null, null, null);

            if (cursor.getCount() > 0) {

                cursor.moveToFirst();
                contactName = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DISPLAY_NAME));
            }
            cursor.close();
        } catch (RuntimeException e) {
        }

        return contactName;
    }
}
