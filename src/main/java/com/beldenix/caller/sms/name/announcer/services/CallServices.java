/*
 * Speaks the caller's name through text-to-speech during an incoming call and repeats it a set
 * number of times. onCreate starts a foreground notification, creates the speech engine and reads
 * the prefix, suffix, delay and repeat count from the SpeakCallerName preferences. The engine's
 * onInit then sets the language and, when the call switch is on, speaks for the first time. Each
 * finished utterance schedules another one after the delay until the repeat count is used up, and
 * then the service stops. When allowed, the ring volume is lowered while speaking and restored
 * between repeats and after destruction; a shake stops the service when enabled.
 */
package com.beldenix.caller.sms.name.announcer.services;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.util.Log;

import com.beldenix.caller.sms.name.announcer.R;
import com.beldenix.caller.sms.name.announcer.broadcast.CallReceiver;
import com.beldenix.caller.sms.name.announcer.listener.Shake;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * Acts as its own speech init listener and shake listener, so callbacks from both work on this
 * instance's fields.
 */
public class CallServices extends Service implements TextToSpeech.OnInitListener, TextToSpeech.OnUtteranceCompletedListener, Shake.Listener {
    /**
     * ringVolume is the ring stream level captured by the latest lowerVolume call and the level
     * that restoreVolume sets back.
     */
    int ringVolume;
    int currentRingVolume = 1;
    private SharedPreferences sharedPreferences ;
    private TextToSpeech textToSpeech ;
    int repeatAnnouncement;
    int delayAnnouncement;
    Context mContext ;
    /**
     * speakOut raises count before each utterance, so with the default RepeatSpeakCount of 3
     * speech happens at counts 2, 3 and 4, and the third onDone, seeing 4 > 3, stops the service.
     */
    int count=1;
    String before_announcement_pref;
    String after_announcement_pref;
    boolean pauseRingtone,volumeLower,vibration_or_silent_mode;
    private Handler handler;
    private Shake shake;
    public void onCreate() {
        handler =  new Handler();
        mContext = this;
        try {
            // A failure here is ignored, and the service carries on without a foreground
            // notification.
            startForegroundNotification();
        } catch (Exception ignored) {

        }
        // Passing this as the listener means onInit runs once the engine is ready; nothing is
        // spoken before then.
        textToSpeech = new TextToSpeech(this, this);
        pauseRingtone  = true;

        sharedPreferences = getSharedPreferences("SpeakCallerName", MODE_PRIVATE);

        // The delay is in milliseconds and is slept between repeats; the prefix and suffix
        // surround the spoken name.
        delayAnnouncement =	sharedPreferences.getInt("DelayInMilliSeconds", 2000);
        repeatAnnouncement = sharedPreferences.getInt("RepeatSpeakCount", 3);
        before_announcement_pref = sharedPreferences.getString("Before_announcment_pref", "Hello !");
        after_announcement_pref = sharedPreferences.getString("After_announcment_pref", "is calling you");

        // The empty hearShake in this subclass is separate from the service's own hearShake below;
        // the service itself is passed to the Shake constructor as the Listener.
        shake = new Shake(CallServices.this) {
            public void hearShake() {

            }
        };
        // Sensing continues until onDestroy calls shake.stop.
        shake.start((SensorManager)getSystemService(SENSOR_SERVICE));
    }

    @Override
    public IBinder onBind(Intent intent) {

        return null;
    }

    public int onStartCommand(Intent intent, int flags, int startId) {
        // Not restarted after it is killed: the caller's name lives in CallReceiver.callerName,
        // which a new process no longer holds.
        return START_NOT_STICKY;
    }

    @Override
    public void onUtteranceCompleted(String utteranceId) {
        // Stops the service after an utterance when the engine reports completion through this
        // older callback.
        stopSelf();
    }


    public void onInit(int status) {

        try {
            if (status == TextToSpeech.SUCCESS) {
                // key1 holds a language code and defaults to "eng"; when the engine does not
                // report it as fully available, the voice data install screen is opened, which
                // needs a new task because a service has no task of its own.
                Locale locale = new Locale(sharedPreferences.getString("key1", "eng"));

                if (textToSpeech.isLanguageAvailable(locale) != TextToSpeech.LANG_AVAILABLE) {
                    Intent installIntent = new Intent();
                    installIntent.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
                    ArrayList<String> languages = new ArrayList<>();
                    languages.add(sharedPreferences.getString("key1", "eng"));
                    installIntent.putStringArrayListExtra("checkVoiceDataFor", languages);
                    installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(installIntent);
                }
                // Speech starts only when setLanguage reports neither missing data nor an
                // unsupported language; otherwise nothing is spoken.
                int result = textToSpeech.setLanguage(locale);

                if ((result != TextToSpeech.LANG_MISSING_DATA) && (result != TextToSpeech.LANG_NOT_SUPPORTED)) {
                    if (sharedPreferences.getBoolean("call", true)) {
                        //noinspection CallToThreadRun
                        callRunnable.run();
                        RepeatAnnounce();
                    }
                }
            } else if (status == TextToSpeech.ERROR) {
                Log.e("Engine", "Unable to initialize Text-To-Speech engine");
            }
        } catch (Exception ignored) {

        }
    }

    /**
     * Used by onInit and by the repeat thread; each run speaks once and installs the progress
     * listener again.
     */
    private Runnable callRunnable = new Runnable() {
        @Override
        public void run() {
            speakOut();
            RepeatAnnounce();
        }
    };

    private void startForegroundNotification() {
        try{
            // Notification channels exist only from Android 8.0, so on older versions the try body
            // does nothing.
            if(Build.VERSION.SDK_INT >=  Build.VERSION_CODES.O) {
                CharSequence name = getString(R.string.app_name);
                NotificationChannel notificationChannel = new NotificationChannel("Caller_ID_Announcer", name, NotificationManager.IMPORTANCE_DEFAULT);
                notificationChannel.setDescription("Caller ID Announcer");

                NotificationManager notificationManager = getSystemService(NotificationManager.class);
                notificationManager.createNotificationChannel(notificationChannel);

                Notification notificationBuilder = new Notification.Builder(mContext, "Caller_ID_Announcer")
                        .setContentTitle("Caller ID Announcer")
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .build();
                // Id 1 identifies this foreground notification.
                startForeground(1,
                        notificationBuilder);
            }
        }catch (NullPointerException e){
            // A NullPointerException leads to a second build that uses the application context in
            // place of mContext.
            Notification notificationBuilder = new Notification.Builder(getApplicationContext(), "Caller_ID_Announcer")
                    .setContentTitle("Caller ID Announcer")
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .build();
            startForeground(1,
                    notificationBuilder);
        }catch (Exception ignored){

        }
    }

    public void speakOut() {
        try {
            count++;
            String callerName = CallReceiver.callerName;

            @SuppressWarnings("deprecation")
            HashMap<String, String> speechParams = new HashMap<>();
            speechParams.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "utteranceID");

            // Both switches are read again for every announcement, and the repeat thread and
            // onDestroy use these fields to decide whether to restore the volume.
            volumeLower = sharedPreferences.getBoolean("allowVolumeLower",true);

            vibration_or_silent_mode = sharedPreferences.getBoolean("sound_off",false);

            // CallReceiver.callerName must be set before this runs; a null value throws here, the
            // exception is printed, and nothing is spoken.
            if(callerName.equalsIgnoreCase("Unknown")) {

                // An "Unknown" caller is announced with the localized an_unknown string in place
                // of the name.
                String unknownCallerName = getResources().getString(R.string.an_unknown) + " ";

                // The volume is lowered only when lowering is allowed and sound_off is false.
                if(volumeLower){
                    if(!vibration_or_silent_mode){
                        lowerVolume();
                    }
                }else {
                    Log.d("Volumer","False");
                }

                textToSpeech.setSpeechRate(sharedPreferences.getFloat("rate", 1.0f));
                textToSpeech.setPitch(sharedPreferences.getFloat("pitch", 1.0f));
                // QUEUE_FLUSH drops any text still queued, so a repeat replaces earlier speech
                // instead of following it; the utterance id is what makes onDone fire.
                textToSpeech.speak((before_announcement_pref 	+ unknownCallerName +" "+ after_announcement_pref), TextToSpeech.QUEUE_FLUSH,speechParams);

            }else {

                if(volumeLower){
                    if(!vibration_or_silent_mode){
                        lowerVolume();
                    }
                }else {
                    Log.d("Volumer","False");
                }

                textToSpeech.setSpeechRate(sharedPreferences.getFloat("rate", 1.0f));
                textToSpeech.setPitch(sharedPreferences.getFloat("pitch", 1.0f));
                // With the default prefix and suffix and a caller named Ann, this speaks "Hello
                // !Ann is calling you", since no space is added after the prefix.
                textToSpeech.speak((	before_announcement_pref + callerName +" "+ after_announcement_pref), TextToSpeech.QUEUE_FLUSH,	speechParams);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Saves the current ring volume into ringVolume before changing it, so restoreVolume can put
     * it back. pauseRingtone is always true, so the ring stream is set to 1.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void lowerVolume() {
        try{
            AudioManager audioManager = (AudioManager)getSystemService(AUDIO_SERVICE);
            if(audioManager !=null) {
                ringVolume =	audioManager.getStreamVolume(AudioManager.STREAM_RING);
                currentRingVolume=ringVolume;
                if (pauseRingtone) {
                    audioManager.setStreamVolume(AudioManager.STREAM_RING,1,0);
                } else {
                    audioManager.setStreamVolume(AudioManager.STREAM_RING,ringVolume,0);
                }
            }
        }catch(Exception ignored){}
    }

    /**
     * Writes back the level saved by the last lowerVolume; it is called before each repeat's
     * delay, on a speech error and three seconds after destruction.
     */
    public void restoreVolume(){
        try{
            AudioManager audioManager = (AudioManager)getSystemService(AUDIO_SERVICE);
            if(audioManager !=null) {
                audioManager.setStreamVolume(AudioManager.STREAM_RING,ringVolume,0);
            }
        }catch (Exception ignored){}
    }

    private void RepeatAnnounce() {
        // Below Jelly Bean no progress listener is set here, so no repeats happen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            textToSpeech.
                    setOnUtteranceProgressListener(new UtteranceProgressListener() {
                        @Override
                        public void onDone(String utteranceId) {
                            // The pause runs on a new thread so this callback returns at once; the
                            // volume goes back up during the pause, and the next speakOut lowers
                            // it again.
                            if (count <= repeatAnnouncement) {

                                new Thread() {
                                    public void run() {
                                        try {
                                            if (volumeLower) {
                                                if (!vibration_or_silent_mode) {
                                                    restoreVolume();
                                                }
                                            }
                                            sleep(delayAnnouncement);
                                            callRunnable.run();

                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }

                                    }
                                }.start();
                            } else {
                                // Once the repeat count is used up, stopService ends this service,
                                // which leads to onDestroy.
                                mContext.stopService(new Intent(mContext,
                                        CallServices.class));
                            }

                        }


                        @Override
                        public void onError(String utteranceId) {
                            // A failed utterance ends the announcement early, putting the volume
                            // back first.
                            if (volumeLower && !vibration_or_silent_mode){
                                restoreVolume();
                            }
                            stopSelf();
                        }

                        @Override
                        public void onStart(String utteranceId) {
                        }
                    });
        }

    }

    public void onDestroy() {
        if (textToSpeech != null) {
            // Speech is stopped and the engine released before the sensor listener and the
            // runnable are cleared.
            textToSpeech.stop();
            textToSpeech.shutdown();
        }
        shake.stop();
        handler.removeCallbacks(callRunnable);
        // The volume is restored three seconds later on a separate thread, so onDestroy returns
        // without waiting.
        new Thread() {
            public void run() {
                try {
                    sleep(3000 );
                    if (volumeLower) {
                        if (!vibration_or_silent_mode) {
                            restoreVolume();
                        }
                    }

                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }.start();
        super.onDestroy();
    }

    @Override
    public void hearShake() {
        // shake_device defaults to true, so a shake silences the announcement unless that setting
        // is turned off.
        if (sharedPreferences.getBoolean("shake_device", true)) {
            stopSelf();
        }

    }
}
