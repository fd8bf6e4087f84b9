package com.beldenix.caller.sms.name.announcer;

import android.app.Application;
import android.app.Service;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Looper;
import android.provider.ContactsContract;
import android.speech.tts.TextToSpeech;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Robolectric playing the phone: the battery's sticky broadcast, an accelerometer, a contacts
 * provider that answers PhoneLookup, a text-to-speech engine with US English (so plain "eng" is
 * LANG_AVAILABLE), and the system's part of starting a service.
 */
public class Phone {
    public static final Map<String, String> CONTACTS = new HashMap<>();
    public final Application app = RuntimeEnvironment.getApplication();
    public final SharedPreferences prefs = app.getSharedPreferences("SpeakCallerName", Context.MODE_PRIVATE);

    public Phone() {
        CONTACTS.clear();
        Robolectric.setupContentProvider(Provider.class, ContactsContract.AUTHORITY);
        ShadowTextToSpeech.addLanguageAvailability(Locale.US);
        battery(80);
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
    }

    public void battery(int level) {
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level));
    }

    public void send(Intent broadcast) {
        app.sendBroadcast(broadcast);
        idle();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Starts the next service the app asked for, as the system would, and has the text-to-speech
     * engine report that it is ready; null when no service was asked for.
     */
    public <T extends Service> ServiceController<T> startNext(Class<T> type) {
        Intent intent = shadowOf(app).getNextStartedService();
        if (intent == null) {
            return null;
        }
        assertEquals(type.getName(), intent.getComponent().getClassName());
        ServiceController<T> controller = Robolectric.buildService(type, intent).create().startCommand(0, 1);
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        return controller;
    }

    /** An engine that knows "eng" only as a country and variant match, never as plain LANG_AVAILABLE. */
    public static void englishOnlyAsCountryVariant() {
        ShadowTextToSpeech.reset();
        ShadowTextToSpeech.addLanguageAvailability(new Locale("eng"));
    }

    /** What the last text-to-speech engine has spoken, once its pending callbacks have run. */
    public static List<String> spoken() {
        idle();
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        return tts == null ? new ArrayList<>() : shadowOf(tts).getSpokenTextList();
    }

    /** Answers as the contacts provider (PhoneLookup of CONTACTS) and as the media provider (audio). */
    public static class Provider extends ContentProvider {
        public boolean onCreate() {
            return true;
        }

        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME});
            String name = CONTACTS.get(uri.getLastPathSegment());
            if (name != null) {
                cursor.addRow(new Object[]{name});
            }
            return cursor;
        }

        public String getType(Uri uri) {
            return "audio/ogg";
        }

        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
