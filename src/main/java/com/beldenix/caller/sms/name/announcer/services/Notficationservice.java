/*
 * Speaks a fixed "new notification" phrase through text-to-speech and then stops. onCreate builds
 * the speech engine, reads the prefix and other settings from the SpeakCallerName preferences and
 * starts shake sensing. onInit checks the language and, when the call switch is on, speaks; when
 * the language is rejected, it opens the voice data install screen instead. When the utterance
 * finishes the service stops itself, and a shake stops it too when enabled. Unlike the call
 * announcer, it never changes the ring volume.
 */
package com.beldenix.caller.sms.name.announcer.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.util.Log;

import com.beldenix.caller.sms.name.announcer.listener.Shake;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class Notficationservice extends Service implements TextToSpeech.OnInitListener, TextToSpeech.OnUtteranceCompletedListener, Shake.Listener {

    int currentRingVolume = 1;
    private SharedPreferences sharedPreferences ;
    private TextToSpeech textToSpeech ;
    int repeatAnnouncement;
    int delayAnnouncement;
    Context mContext ;
    /**
     * count is never changed in this class, so onDone compares the starting 1 with
     * repeatAnnouncement; both branches end the service.
     */
    int count=1;
    String before_announcement_pref;
    String after_announcement_pref;
    boolean pauseRingtone;
    private Handler handler;
    private Shake shake;

    public void onCreate() {
        handler =  new Handler();
        mContext = this;
        textToSpeech = new TextToSpeech(this, this);
        pauseRingtone  = true;

        sharedPreferences = getSharedPreferences("SpeakCallerName", MODE_PRIVATE);

        delayAnnouncement =	sharedPreferences.getInt("DelayInMilliSeconds", 2000);
        repeatAnnouncement = sharedPreferences.getInt("RepeatSpeakCount", 3);
        // The default prefix here is "Sir", unlike the call announcer's "Hello !".
        before_announcement_pref = sharedPreferences.getString("Before_announcment_pref", "Sir");
        after_announcement_pref = sharedPreferences.getString("After_announcment_pref", "is calling you");
        shake = new Shake(Notficationservice.this) {
            public void hearShake() {

            }
        };
        // The service itself is passed to Shake as the Listener; the empty override in the
        // subclass is a different hearShake.
        shake.start((SensorManager)getSystemService(SENSOR_SERVICE));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed, which runs
        // onCreate again and so starts a new announcement.
        return START_STICKY;
    }

    @Override
    public void onUtteranceCompleted(String utteranceId) {
        stopSelf();
    }


    public void onInit(int status) {

        try {
            if (status == TextToSpeech.SUCCESS) {
                // key1 is a language code that defaults to "eng"; when the engine does not report
                // it as fully available, the voice data install screen opens in a new task, which
                // is needed when starting an activity from a service.
                Locale locale = new Locale(sharedPreferences.getString("key1", "eng"));

                if (textToSpeech.isLanguageAvailable(locale) != TextToSpeech.LANG_AVAILABLE) {
                    Intent installIntent = new Intent();
                    installIntent.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
                    ArrayList<String> languages = new ArrayList<String>();
                    languages.add(sharedPreferences.getString("key1", "eng"));
                    installIntent.putStringArrayListExtra("checkVoiceDataFor", languages);
                    installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(installIntent);

                }
                int result = textToSpeech.setLanguage(locale);

                // When the language is rejected, the data install screen is opened instead of
                // speaking.
                if ((result != TextToSpeech.LANG_MISSING_DATA) && (result != TextToSpeech.LANG_NOT_SUPPORTED)) {
                    if (sharedPreferences.getBoolean("call", true)) {
                        // Runs directly on the init callback's thread rather than being posted to
                        // the handler.
                        callRunnable.run();
                    }
                } else {
                    Intent installIntent = new Intent();
                    installIntent.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
                    installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(installIntent);
                }
            } else if (status == TextToSpeech.ERROR) {
                Log.e("Engine", "Unable to initialize Text-To-Speech engine");
            }
        } catch (Exception e) {

        }
    }

    private void speakOut(){
        HashMap<String, String> speechParams = new HashMap<String, String>();
        // The utterance id is what makes the engine call the progress listener's onDone.
        speechParams.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "utteranceID");

        textToSpeech.setSpeechRate(sharedPreferences.getFloat("rate", 1.0f));
        textToSpeech.setPitch(sharedPreferences.getFloat("pitch", 1.0f));
        // With the default this says "Sir You have new Notifcation".
        textToSpeech.speak((before_announcement_pref + " You have new Notifcation" ), TextToSpeech.QUEUE_FLUSH,	speechParams);

        // The listener is set after speak has been called; below Jelly Bean none is set at all.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            textToSpeech.
                    setOnUtteranceProgressListener(new UtteranceProgressListener() {
                        @Override
                        public void onDone(String utteranceId) {
                            if (count <= repeatAnnouncement) {
                                {
                                    try{
                                        // This branch ends the service through stopSelf and the
                                        // else branch through stopService, so either way the
                                        // announcement is spoken only once.
                                        stopSelf();
                                    }catch(Exception e){

                                    }
                                }

                            } else {
                                mContext.stopService(new Intent(mContext,
                                        Notficationservice.class));
                            }

                        }


                        @Override
                        public void onError(String utteranceId) {
                        }

                        @Override
                        public void onStart(String utteranceId) {
                        }
                    });
        }
    }

    private Runnable callRunnable = new Runnable() {
        @Override
        public void run() {
            speakOut();
        }
    };


    public void onDestroy() {
        // Speech is stopped and the engine shut down before shake sensing is stopped.
        if (textToSpeech != null) {
            textToSpeech.stop();
            textToSpeech.shutdown();
        }
        shake.stop();
        handler.removeCallbacks(callRunnable);
        new Thread() {
            public void run() {
                try {
                    sleep(3000 );

                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }.start();
        super.onDestroy();
    }

    @Override
    public void hearShake() {
        // shake_device defaults to true, so by default a shake cuts the announcement off.
        if (sharedPreferences.getBoolean("shake_device", true)) {
            stopSelf();
        }

    }
}
