/*
 * Checks under Robolectric that the speaking services stop on a shake, on a music-volume change,
 * or when the SMS stop screen opens. setUp gives each test a fresh Phone, whose app, prefs, send,
 * startNext and idle drive the broadcasts and services. shake and smsArrives build the inputs.
 * stoppedOnMusicVolumeChange wraps the volume scenario so that one test can run it twice, first
 * with the volumeUpDown preference as it starts and then with it turned off.
 */
package com.beldenix.caller.sms.name.announcer;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.beldenix.caller.sms.name.announcer.services.CallServices;
import com.beldenix.caller.sms.name.announcer.services.Notficationservice;
import com.beldenix.caller.sms.name.announcer.services.SMSServices;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensorManager;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 5: a shake, a change of the music volume, or the SMS notification's screen stops speaking. */
@RunWith(RobolectricTestRunner.class)
public class StopSpeakingTest {
    private Phone phone;

    @Before
    public void setUp() {
        phone = new Phone();
    }

    private void shake() {
        ShadowSensorManager sensors = shadowOf((SensorManager) phone.app.getSystemService(Context.SENSOR_SERVICE));
        Sensor accelerometer = sensors.getSensorList(Sensor.TYPE_ACCELEROMETER).get(0);
        // Ten readings 50 ms apart, at timestamps 0, 50,000,000 … 450,000,000 ns, each with 20
        // m/s² on the x axis, about twice gravity, so they read as a sustained strong shake.
        for (int i = 0; i < 10; i++) {
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                    .setTimestamp(i * 50_000_000L).setValues(new float[]{20, 0, 0}).build());
        }
    }

    private void smsArrives() {
        // Shaped like a platform SMS delivery: a pdus array of raw PDUs plus the 3gpp format
        // needed to parse them.
        phone.send(new Intent("android.provider.Telephony.SMS_RECEIVED")
                .putExtra("pdus", new Object[]{SmsAnnouncementTest.pdu("5551234", "Hi")}).putExtra("format", "3gpp"));
    }

    @Test
    public void shakeStopsBothSpeakingServices() {
        phone.prefs.edit().putInt("RepeatSpeakCount", 1).commit();
        // The ringing broadcast is sent first so that a CallServices start is pending when
        // startNext is called.
        phone.send(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING).putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, "1"));
        ServiceController<CallServices> call = phone.startNext(CallServices.class);
        shake();
        // isStoppedBySelf means the service called stopSelf itself, not that another component
        // stopped it.
        assertTrue(shadowOf(call.get()).isStoppedBySelf());

        smsArrives();
        ServiceController<SMSServices> sms = phone.startNext(SMSServices.class);
        shake();
        assertTrue(shadowOf(sms.get()).isStoppedBySelf());
    }

    @Test
    public void destroyedServicesStopListeningForShakes() {
        for (Class<? extends Service> type : Arrays.asList(CallServices.class, SMSServices.class, Notficationservice.class)) {
            Robolectric.buildService(type).create().destroy();
        }
        // Each service was created and destroyed once, so an empty list shows that whatever each
        // one registered with the sensor manager during create was removed on destroy.
        assertTrue(shadowOf((SensorManager) phone.app.getSystemService(Context.SENSOR_SERVICE)).getListeners().isEmpty());
    }

    /** What SMSServices' VolumeDetecor stops when the system reports a new music volume. */
    private Intent stoppedOnMusicVolumeChange() {
        smsArrives();
        ServiceController<SMSServices> sms = phone.startNext(SMSServices.class);
        // Draining the queue means the read at the end of this method sees only stops caused by
        // the volume change.
        while (shadowOf(phone.app).getNextStoppedService() != null) {
            // drops the receiver's own restart of SMSServices
        }
        AudioManager audio = (AudioManager) phone.app.getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, audio.getStreamVolume(AudioManager.STREAM_MUSIC) + 1, 0);
        // The change is also announced on the volume_music_speaker settings URI, where a
        // ContentObserver on the music volume hears it. Phone.idle() is called before destroy so
        // the reaction happens while SMSServices still exists.
        phone.app.getContentResolver().notifyChange(Settings.System.getUriFor("volume_music_speaker"), null);
        Phone.idle();
        sms.destroy();
        // Returns only the first stop recorded after the drain; a caller that expects more reads
        // them itself.
        return shadowOf(phone.app).getNextStoppedService();
    }

    @Test
    public void musicVolumeChangeStopsSpeakingOnlyWhenVolumeUpDownIsOn() {
        // With the starting preferences the change stops CallServices first and SMSServices
        // second, in that order.
        assertEquals(CallServices.class.getName(), stoppedOnMusicVolumeChange().getComponent().getClassName());
        assertEquals(SMSServices.class.getName(), shadowOf(phone.app).getNextStoppedService().getComponent().getClassName());

        phone.prefs.edit().putBoolean("volumeUpDown", false).commit();
        // With volumeUpDown off, the same change stops no service.
        assertNull(stoppedOnMusicVolumeChange());
    }

    @Test
    public void smsNotificationScreenStopsSmsServices() {
        StopSmsSpeakingServices activity = Robolectric.buildActivity(StopSmsSpeakingServices.class,
                new Intent(phone.app, StopSmsSpeakingServices.class)).setup().get();
        // Opening the screen stops SMSServices and finishes the activity; the null check after it
        // shows that no second stop was requested.
        assertEquals(SMSServices.class.getName(), shadowOf(phone.app).getNextStoppedService().getComponent().getClassName());
        assertTrue(activity.isFinishing());
        assertNull(shadowOf(phone.app).getNextStoppedService());
    }
}
