/*
 * Robolectric tests of the call announcement: a PHONE_STATE broadcast goes through the app's
 * receiver, and Phone.startNext then starts whatever CallServices start the receiver asked for.
 * setUp stores one known contact, a zero delay and a ring volume of 5 as the baseline. The tests
 * then check the spoken text, the ring volume, the foreground notification, the service stops and
 * the CALL_STATUS flag. Tests that only check the rules use ringAnnounces, which reports whether a
 * service start was asked for at all.
 */
package com.beldenix.caller.sms.name.announcer;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.speech.tts.TextToSpeech;
import android.telephony.TelephonyManager;

import com.beldenix.caller.sms.name.announcer.services.CallServices;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 2: a ringing call is announced by CallServices, under the battery, ringer and call rules. */
@RunWith(RobolectricTestRunner.class)
public class CallAnnouncementTest {
    private Phone phone;
    private AudioManager audio;

    @Before
    public void setUp() {
        phone = new Phone();
        Phone.CONTACTS.put("5551234", "Alice");
        // The delay is written to the shared SpeakCallerName store before any ring, so every test
        // starts from the same stored value.
        phone.prefs.edit().putInt("DelayInMilliSeconds", 0).commit();
        audio = (AudioManager) phone.app.getSystemService(Context.AUDIO_SERVICE);
        // Volume 5 is the reference. The first test expects it to drop to 1 while speaking, and
        // the error test expects it to stay at 5.
        audio.setStreamVolume(AudioManager.STREAM_RING, 5, 0);
    }

    /**
     * Offhook and idle pass a null number, so the incoming-number extra is then null.
     */
    private void phoneState(String state, String number) {
        phone.send(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, state).putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number));
    }

    /**
     * Each call consumes at most one queued service start. A denied ring leaves nothing queued,
     * and startNext then returns null.
     */
    private boolean ringAnnounces() {
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, "5551234");
        return phone.startNext(CallServices.class) != null;
    }

    /** Waits for the repeats, which the service speaks from its own thread. */
    private static List<String> spokenTimes(int times) throws InterruptedException {
        // This polls at most 500 times with a 10 ms sleep, about 5 s in total, and stops early
        // once the count is reached. If fewer utterances arrive, the short list is returned and
        // the caller's equality assert fails showing what was actually spoken.
        for (int i = 0; i < 500 && Phone.spoken().size() < times; i++) {
            Thread.sleep(10);
        }
        return Phone.spoken();
    }

    @Test
    public void ringFromContactIsAnnouncedRepeatedlyInForeground() throws InterruptedException {
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, "5551234");
        ServiceController<CallServices> service = phone.startNext(CallServices.class);
        assertNotNull(shadowOf(service.get()).getLastForegroundNotification());
        // The ring stream is expected to be lowered from 5 to 1 while the name is spoken.
        assertEquals(1, audio.getStreamVolume(AudioManager.STREAM_RING));

        // RepeatSpeakCount is not set here, so three identical utterances are expected from its
        // default.
        assertEquals(Collections.nCopies(3, "Hello !Alice is calling you"), spokenTimes(3));
        // The pause lets the service's speaking thread finish. Idling then runs the stop it
        // posted, which is expected to show up as a stopService call for CallServices.
        Thread.sleep(50);
        Phone.idle();
        assertEquals(CallServices.class.getName(), shadowOf(phone.app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void unknownNumberIsAnnouncedAsUnknownCaller() throws InterruptedException {
        // A repeat count of 1 makes exactly one utterance. The unknown-caller text keeps its
        // double space before "is".
        phone.prefs.edit().putInt("RepeatSpeakCount", 1).commit();
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, "5550000");
        phone.startNext(CallServices.class);
        assertEquals(Collections.singletonList("Hello !an unknown caller  is calling you"), spokenTimes(1));
    }

    @Test
    public void languageWithoutPlainMatchIsSpokenAndItsVoiceDataOffered() throws InterruptedException {
        // The engine is reset to know "eng" only as a country/variant match. The announcement must
        // still be spoken, and the voice-data install activity must be offered.
        Phone.englishOnlyAsCountryVariant();
        phone.prefs.edit().putInt("RepeatSpeakCount", 1).commit();
        assertTrue(ringAnnounces());
        assertEquals(Collections.singletonList("Hello !Alice is calling you"), spokenTimes(1));
        assertEquals(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA, shadowOf(phone.app).getNextStartedActivity().getAction());
    }

    @Test
    public void utteranceErrorWithoutVolumeLoweringKeepsRingVolumeAndStops() {
        // With allowVolumeLower false and an error reported on the progress listener, the ring
        // volume must stay at 5 and the service must stop itself.
        phone.prefs.edit().putInt("RepeatSpeakCount", 1).putBoolean("allowVolumeLower", false).commit();
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, "5551234");
        ServiceController<CallServices> service = phone.startNext(CallServices.class);
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getUtteranceProgressListener().onError("utteranceID");
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_RING));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void silentAndVibrateAnnounceOnlyWhenAllowed() {
        // The silent-mode flag stays true for the vibrate part, so vibrate must be checked with
        // its own flag.
        audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        assertFalse(ringAnnounces());
        phone.prefs.edit().putBoolean("AnnouncewhileSilentMode", true).commit();
        assertTrue(ringAnnounces());

        audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        assertFalse(ringAnnounces());
        phone.prefs.edit().putBoolean("AnnouncewhileVibrationMode", true).commit();
        assertTrue(ringAnnounces());
    }

    @Test
    public void batteryMustBeAboveThreshold() {
        // Level 15 is refused and 16 accepted, so with no saved threshold the level must be
        // strictly above 15.
        phone.battery(15);
        assertFalse(ringAnnounces());
        phone.battery(16);
        assertTrue(ringAnnounces());
    }

    @Test
    public void offhookAndIdleRecordCallStatusAndStopAnnouncing() {
        // The fake running-service list makes CallServices appear as running to ActivityManager
        // queries during the offhook and idle broadcasts.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(phone.app, CallServices.class);
        shadowOf((ActivityManager) phone.app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));

        // Offhook is expected to set CALL_STATUS to true and stop CallServices. Idle then clears
        // the flag and stops it again.
        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK, null);
        assertTrue(phone.prefs.getBoolean("CALL_STATUS", false));
        assertEquals(CallServices.class.getName(), shadowOf(phone.app).getNextStoppedService().getComponent().getClassName());

        phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);
        assertFalse(phone.prefs.getBoolean("CALL_STATUS", true));
        assertNotNull(shadowOf(phone.app).getNextStoppedService());
    }

    @Test
    public void ringDuringCallAnnouncesOnlyWhenAsked() {
        // While CALL_STATUS is true, a ring announces only once announceWhenCallReceived is set.
        phone.prefs.edit().putBoolean("CALL_STATUS", true).commit();
        assertFalse(ringAnnounces());
        phone.prefs.edit().putBoolean("announceWhenCallReceived", true).commit();
        assertTrue(ringAnnounces());
        // The null shows that each ringAnnounces consumed exactly the one start its ring produced
        // and that no extra start was queued.
        assertNull(shadowOf(phone.app).getNextStartedService());
    }
}
