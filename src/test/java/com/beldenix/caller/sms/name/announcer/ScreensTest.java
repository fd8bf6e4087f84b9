/*
 * Robolectric tests of the two screens that MainActivity's buttons open. Each screen is reached by
 * clicking the button, checking the started intent's target, and building the screen from that
 * same intent. The pitch test clicks every list row and checks the stored pitch and name, the
 * label, and the stop of both speaking services. The sound tests check the system default
 * ringtone, notification and alarm after the preference screen opens.
 */
package com.beldenix.caller.sms.name.announcer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import com.beldenix.caller.sms.name.announcer.preferences.EditPreferences;
import com.beldenix.caller.sms.name.announcer.services.CallServices;
import com.beldenix.caller.sms.name.announcer.services.SMSServices;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 6 and 7: the speech pitch and ringtone screens, opened from MainActivity's buttons. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * A fresh MainActivity is built on each call. getNextStartedActivity consumes the intent, and
     * the screen is built from that intent so any extras it carries are kept.
     */
    private <T extends Activity> T openFromMain(int button, Class<T> screen) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(button).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    @Test
    public void speechPitchRowSavesItsPitchAndLabelAndStopsSpeaking() {
        SpeechPitch screen = openFromMain(R.id.speech_pitch, SpeechPitch.class);
        TextView label = screen.findViewById(R.id.textView1);
        // With no pitch stored yet, the label shows "Normal".
        assertEquals("Normal", label.getText().toString());

        // The row index selects both arrays: row 0 gives 0.3f and "Very low", row 3 gives 1f and
        // "Normal", and row 6 gives 2f and "Very high". The assert delta of 0 requires an exact
        // float match.
        float[] pitches = {0.3f, 0.4f, 0.8f, 1f, 1.3f, 1.6f, 2f};
        String[] names = {"Very low", "Lower", "Low", "Normal", "High", "Higher", "Very high"};
        SharedPreferences prefs = app.getSharedPreferences("SpeakCallerName", Context.MODE_PRIVATE);
        for (int row = 0; row < pitches.length; row++) {
            shadowOf((ListView) screen.findViewById(R.id.listView1)).performItemClick(row);
            assertEquals(pitches[row], prefs.getFloat("pitch", -1), 0);
            assertEquals(names[row], prefs.getString("pitchName", null));
            assertEquals(names[row], label.getText().toString());
            // Each click must stop SMSServices and then CallServices, in that order.
            // getNextStoppedService consumes entries, so one extra stop from any click would shift
            // every later assert.
            assertEquals(SMSServices.class.getName(), shadowOf(screen).getNextStoppedService().getComponent().getClassName());
            assertEquals(CallServices.class.getName(), shadowOf(screen).getNextStoppedService().getComponent().getClassName());
        }

        // Back is expected to finish the screen.
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void soundsNotChosenLeaveSystemDefaultsAlone() {
        openFromMain(R.id.ringtones, EditPreferences.class);
        // With no sound chosen, opening the screen must leave the system ringtone setting null.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void chosenSoundsBecomeSystemDefaultsOnResume() {
        Robolectric.setupContentProvider(Phone.Provider.class, "media");
        String[] keys = {"ringtone", "notification", "alarm"};
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        // The chosen sounds go into the default preferences file, not SpeakCallerName. commit()
        // writes them synchronously, before the screen opens.
        SharedPreferences.Editor chosen = PreferenceManager.getDefaultSharedPreferences(app).edit();
        for (int i = 0; i < keys.length; i++) {
            chosen.putString(keys[i], "content://media/internal/audio/media/" + i);
        }
        chosen.commit();

        openFromMain(R.id.ringtones, EditPreferences.class);
        for (int i = 0; i < keys.length; i++) {
            // Index i pairs each key with its type: ringtone with URI 0, notification with URI 1,
            // and alarm with URI 2.
            assertEquals(Uri.parse("content://media/internal/audio/media/" + i), RingtoneManager.getActualDefaultRingtoneUri(app, types[i]));
        }
    }
}
