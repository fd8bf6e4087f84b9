/*
 * Reads an incoming text message aloud through the platform text-to-speech engine, using the
 * sender and body held in the static fields mtitle and message. onCreate loads preferences, starts
 * the engine and registers a settings observer and a shake detector. The engine's asynchronous
 * onInit callback picks the language and calls speakOut, which speaks and, when the body is read,
 * posts a notification through getNotificationBar. When the utterance tagged with mId completes,
 * the service either stops (API 26 and up) or cancels that notification. A shake stops both speech
 * and the service, and onDestroy releases the engine, the detector and the observer.
 */
package com.beldenix.caller.sms.name.announcer.services;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;

import com.beldenix.caller.sms.name.announcer.MainActivity;
import com.beldenix.caller.sms.name.announcer.R;
import com.beldenix.caller.sms.name.announcer.StopSmsSpeakingServices;
import com.beldenix.caller.sms.name.announcer.listener.Shake;
import com.beldenix.caller.sms.name.announcer.listener.VolumeDetecor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class SMSServices extends Service implements TextToSpeech.OnInitListener, TextToSpeech.OnUtteranceCompletedListener, Shake.Listener {
    /**
     * Sender label and body to speak. They are static, so every instance shares them, and they are
     * read only when speakOut runs after the engine has initialised. An mtitle of "Unknown", in
     * any letter case, is replaced by the unknown-number resource text.
     */
    public static String mtitle = "", message = "";
    /**
     * Static and assigned only in getNotificationBar below API 26, so it stays null until a
     * notification has been posted; every cancel checks for null first.
     */
    public static NotificationManager mNotificationManager;
    /**
     * The single value 111 serves as the utterance id (as the string "111"), the notification id
     * and the PendingIntent request code, which lets the completion callbacks match the finished
     * utterance to the notification they cancel.
     */
    public int mId = 111;
    String before_announcement_pref, after_announcement_pref;
    private Context mContext;
    private SharedPreferences sharedPreferences;
    private TextToSpeech textToSpeech;
    private VolumeDetecor volumeDetecor;
    private Shake shake;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Not recreated after it is killed: mtitle and message are gone with the process, and a
        // new service would announce an empty sender and body.
        return START_NOT_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mContext = this;
        sharedPreferences = getSharedPreferences("SpeakCallerName", MODE_PRIVATE);

        // Loaded with the defaults "Hello !" and "sent you a messege" when the keys are absent.
        before_announcement_pref = sharedPreferences
                .getString("Before_announcment_pref", "Hello !");
        after_announcement_pref = sharedPreferences
                .getString("After_announcment_pref", "sent you a messege");


        // The engine initialises asynchronously and reports to onInit on this service, so nothing
        // can be spoken before then.
        textToSpeech = new TextToSpeech(this, this);


        // Observes every system setting, including descendant URIs because of the true flag, with
        // callbacks posted through a Handler on the thread that runs onCreate; the observer is
        // unregistered in onDestroy.
        volumeDetecor = new VolumeDetecor(this, new Handler());
        getContentResolver().registerContentObserver(
                Settings.System.CONTENT_URI, true, volumeDetecor);
        // register for device shake events
        SensorManager mSensorManager =
                (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        shake = new Shake(this) {
            @Override
            public void hearShake() {

            }
        };
        // If the detector fails to start, the failure is ignored and the service keeps running
        // without shake-to-stop.
        try {
            shake.start(mSensorManager);
        } catch (Exception e) {

        }

    }

    @Override
    public void onInit(int status) {
        try {

            if (status == TextToSpeech.SUCCESS) {
                // API 16 and up get the progress listener; older versions fall back to the
                // completion callback implemented by onUtteranceCompleted.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    textToSpeech.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                        @Override
                        public void onStart(String utteranceId) {

                        }

                        @Override
                        public void onDone(String utteranceId) {
                            // On API 26 and up, any finished utterance stops the service, which
                            // also removes the foreground notification. Below that, only the
                            // tagged utterance cancels the posted notification, and the service
                            // keeps running.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                stopSelf();
                            } else if (utteranceId.equals("" + mId)) {
                                if (mNotificationManager != null) {
                                    mNotificationManager.cancel(mId);
                                }
                                Log.d("testing", utteranceId);
                            }
                        }

                        @Override
                        @Deprecated
                        public void onError(String utteranceId) {

                        }

                    });
                } else {
                    textToSpeech.setOnUtteranceCompletedListener(this);
                }
                // "key1" holds a language code, "eng" by default, which is used as the Locale
                // language.
                Locale locale = new Locale(sharedPreferences.getString("key1", "eng"));

                int availability = textToSpeech.isLanguageAvailable(locale);
                // Any result other than LANG_AVAILABLE, including country or variant matches,
                // opens the voice data installer for the configured language
                // code. Speaking is still attempted below.
                if (availability != TextToSpeech.LANG_AVAILABLE) {
                    Intent intent = new Intent();
                    intent.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);

                    ArrayList<String> languages = new ArrayList<String>();
                    languages.add(sharedPreferences.getString("key1", "eng"));

                    intent.putStringArrayListExtra(TextToSpeech.Engine.EXTRA_CHECK_VOICE_DATA_FOR, languages);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }

                int result = textToSpeech.setLanguage(locale);
                // When the language cannot be set, nothing is spoken and the service is not
                // stopped here.
                if (result == TextToSpeech.LANG_MISSING_DATA
                        || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                    Log.i("Language: ", "Language is not Available");
                } else {
                    boolean sms_pref = sharedPreferences.getBoolean("smsContent", false);
                    // Speaks if either the sender-only option ("sms", default true) or the body
                    // option ("smsContent", default false) is on.
                    if (sharedPreferences.getBoolean("sms", true) || sms_pref) {
                        speakOut();
                    }
                }
            } else if (status == TextToSpeech.ERROR) {
                Log.i("Not Initialize: ", "Text-To-Speech engine");

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private void speakOut() {
        try {
            HashMap<String, String> speechParams = new HashMap<>();
            // Both speak calls carry the same id, so the completion handlers see "111" whichever
            // sentence finishes.
            speechParams.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, mId + "");

            boolean myPrefTime = sharedPreferences.getBoolean("sms", true);
            if (myPrefTime) {

                String text = mtitle;

                if (text.equalsIgnoreCase("Unknown")) {

                    String unknownCallerId = getResources().getString(R.string.you_have_a_message_from) + " " + getResources().getString(R.string.unknown_number);

                    // Hyphens become spaces, so a sender of 555-1234 yields the resource text, a
                    // space, and then 555 1234.
                    unknownCallerId = unknownCallerId.replace("-", " ");
                    // Rate and pitch are applied before each speak call, with 1 as the default for
                    // both.
                    textToSpeech.setSpeechRate(sharedPreferences.getFloat("rate", 1));
                    textToSpeech.setPitch(sharedPreferences.getFloat("pitch", 1));
                    textToSpeech.speak(unknownCallerId,
                            TextToSpeech.QUEUE_FLUSH, speechParams);
                } else {
                    String res = getResources().getString(R.string.you_have_a_message_from) + " " + text;
                    res = res.replace("-", " ");
                    textToSpeech.setSpeechRate(sharedPreferences.getFloat("rate", 1));
                    textToSpeech.setPitch(sharedPreferences.getFloat("pitch", 1));
                    textToSpeech.speak(res,
                            TextToSpeech.QUEUE_FLUSH, speechParams);

                }
            }

            // With QUEUE_FLUSH, when both options are on, this sentence with the body drops the
            // sender-only sentence queued just before it, so the sender is announced only once.
            if (sharedPreferences.getBoolean("smsContent", false)) {

                String text = mtitle;
                String body = message;

                if (text.equalsIgnoreCase("Unknown")) {

                    String unknownCallerId = getResources().getString(R.string.you_have_a_message_from) + " " + getResources().getString(R.string.unknown_number)
                            + " " + getResources().getString(R.string.and_the_message_is) + " " + body;

                    unknownCallerId = unknownCallerId.replace("-", " ");
                    textToSpeech.setSpeechRate(sharedPreferences.getFloat("rate", 1));
                    textToSpeech.setPitch(sharedPreferences.getFloat("pitch", 1));
                    textToSpeech.speak(unknownCallerId,
                            TextToSpeech.QUEUE_FLUSH, speechParams);
                    // The notification is posted only in this branch. With only the sender option
                    // on, nothing is posted, and on API 26 and up the service never enters the
                    // foreground.
                    getNotificationBar();
                } else {
                    String res = getResources().getString(R.string.you_have_a_message_from) + " " + text
                            + " " + getResources().getString(R.string.and_the_message_is) + " " + body;
                    res = res.replace("-", " ");
                    textToSpeech.setSpeechRate(sharedPreferences.getFloat("rate", 1));
                    textToSpeech.setPitch(sharedPreferences.getFloat("pitch", 1));
                    textToSpeech.speak(res,
                            TextToSpeech.QUEUE_FLUSH, speechParams);
                    getNotificationBar();
                }
            }


        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @TargetApi(Build.VERSION_CODES.M)
    public void getNotificationBar() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundNotification();
        } else {
            NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(this)
                            .setSmallIcon(R.mipmap.ic_launcher)
                            .setContentTitle(getResources().getString(R.string.announcing))
                            .setContentText(getResources().getString(R.string.remove_tab))
                            .setAutoCancel(true);
            Intent resultIntent = new Intent(this, StopSmsSpeakingServices.class);
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
            // Adds the parent activities declared for StopSmsSpeakingServices in the manifest, so
            // that going back from it follows that chain.
            stackBuilder.addParentStack(StopSmsSpeakingServices.class);
            stackBuilder.addNextIntent(resultIntent);
            // Request code mId with FLAG_UPDATE_CURRENT reuses one pending intent across repeated
            // notifications, replacing its extras each time.
            PendingIntent resultPendingIntent =
                    stackBuilder.getPendingIntent(
                            mId,
                            PendingIntent.FLAG_UPDATE_CURRENT
                    );
            mBuilder.setContentIntent(resultPendingIntent);
            mNotificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            Notification notification = mBuilder.build();
            // Only-alert-once keeps a re-posted notification with the same id silent, and
            // auto-cancel removes it when tapped.
            notification.flags |= Notification.FLAG_ONLY_ALERT_ONCE | Notification.FLAG_AUTO_CANCEL;
            mNotificationManager.notify(mId, notification);
        }
    }


    //getting Notification for Oreo version
    private void startForegroundNotification() {
        try {
            Intent notificationIntent = new Intent(mContext, MainActivity.class);
            PendingIntent pendingIntent = PendingIntent.getActivity(mContext,
                    0, notificationIntent, 0);
            // This builder constructor takes the channel id "Caller_ID_Announcer" and exists only
            // from API 26; the title and text are fixed strings rather than resources.
            Notification notification = new Notification.Builder(mContext, "Caller_ID_Announcer")

                    .setContentTitle("Caller ID Announcer")
                    .setContentText("Caller id announcer is running")

                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentIntent(pendingIntent)

                    .build();
            // Foreground id 2 differs from mId, so cancel(mId) never removes this notification; it
            // goes away when the service stops. Exceptions here are swallowed, which leaves the
            // service in the background.
            startForeground(2, notification);
        } catch (Exception e) {


        }
    }

    @Override
    public void onDestroy() {
        if (textToSpeech != null) {

            textToSpeech.stop();
            textToSpeech.shutdown();
        }
        // shake is assigned in onCreate, so it is non-null by the time onDestroy runs.
        shake.stop();
        try {
            // The IllegalStateException is caught so that super.onDestroy still runs.
            getContentResolver().unregisterContentObserver(volumeDetecor);
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }

        super.onDestroy();
    }

    @Override
    public void onUtteranceCompleted(String utteranceId) {
        // Counterpart of onDone for versions before API 16: it cancels the notification only for
        // the utterance tagged "111".
        if (utteranceId.equals(mId + "") && mNotificationManager != null) {
            mNotificationManager.cancel(mId);

        }
    }


    // on device shake event, stop the speaker
    @Override
    public void hearShake() {
        // Shake-to-stop is on by default. Stopping and shutting down the engine cuts speech before
        // the service stops.
        if (sharedPreferences.getBoolean("shake_device", true)) {
            try {
                if (textToSpeech != null) {

                    textToSpeech.stop();
                    textToSpeech.shutdown();
                }
                // mNotificationManager is null if nothing was posted (always from API 26 on).
                if (mNotificationManager != null) {
                    mNotificationManager.cancel(mId);
                }
                // stopSelf leads to onDestroy, which stops and shuts down the engine again.
                stopSelf();
            } catch (Exception e) {


            }
        }
    }
}
