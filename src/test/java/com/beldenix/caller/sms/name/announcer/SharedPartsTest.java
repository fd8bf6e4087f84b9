/*
 * Robolectric tests of the notification announcer service and of the shared helpers: the OkHttp
 * client from GlobalApp, JSON output from Base.toString, and the battery check in
 * AppDefaultValues. Each test builds what it needs itself. The service tests use Phone to play the
 * phone and the text-to-speech engine. The client tests read the application's debuggable flag, so
 * the flag must be set before the first getOkHttpClient call.
 */
package com.beldenix.caller.sms.name.announcer;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.speech.tts.TextToSpeech;

import com.beldenix.caller.sms.name.announcer.services.Notficationservice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 8, the notification announcer service, and job 9, the parts other code calls. */
@RunWith(RobolectricTestRunner.class)
public class SharedPartsTest {

    @Test
    public void notficationserviceSpeaksGreetingAndNewNotification() {
        Phone phone = new Phone();
        // startService only records the intent. startNext then builds the service and reports the
        // engine as ready.
        phone.app.startService(new Intent(phone.app, Notficationservice.class));
        phone.startNext(Notficationservice.class);
        assertEquals(Collections.singletonList("Sir You have new Notifcation"), Phone.spoken());
        // US English is available as a plain match, so no voice-data activity should be started.
        assertNull(shadowOf(phone.app).getNextStartedActivity());
    }

    @Test
    public void notficationserviceSpeaksWhenLanguageHasNoPlainMatchAndOffersVoiceData() {
        Phone phone = new Phone();
        Phone.englishOnlyAsCountryVariant();
        phone.app.startService(new Intent(phone.app, Notficationservice.class));
        phone.startNext(Notficationservice.class);
        assertEquals(Collections.singletonList("Sir You have new Notifcation"), Phone.spoken());
        assertEquals(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA, shadowOf(phone.app).getNextStartedActivity().getAction());
    }

    @Test
    public void okHttpClientIsBuiltOnceWithItsTimeoutsAndBodyLoggingWhenDebuggable() {
        GlobalApp app = (GlobalApp) RuntimeEnvironment.getApplication();
        // The flag is set before the first getOkHttpClient call because the second call must
        // return the same instance. Read and connect timeouts are 30 s and the write timeout is 60
        // s.
        app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        OkHttpClient client = app.getOkHttpClient();
        assertSame(client, app.getOkHttpClient());
        assertEquals(30_000, client.readTimeoutMillis());
        assertEquals(60_000, client.writeTimeoutMillis());
        assertEquals(30_000, client.connectTimeoutMillis());
        // The logging interceptor is expected to be the first entry in the client's interceptor
        // list.
        assertEquals(HttpLoggingInterceptor.Level.BODY, ((HttpLoggingInterceptor) client.interceptors().get(0)).getLevel());
    }

    @Test
    public void releaseBuildLogsNoHttpTraffic() {
        // Robolectric gives each test a new application, so this client is built without the
        // debuggable flag and its logging level must be NONE.
        OkHttpClient client = ((GlobalApp) RuntimeEnvironment.getApplication()).getOkHttpClient();
        assertEquals(HttpLoggingInterceptor.Level.NONE, ((HttpLoggingInterceptor) client.interceptors().get(0)).getLevel());
    }

    /**
     * The package-private fields are expected in the JSON in declaration order, with the int
     * written as a number.
     */
    static class Caller extends Base {
        String name = "Alice";
        int calls = 2;
    }

    @Test
    public void baseToStringGivesFieldsAsJson() {
        assertEquals("{\"name\":\"Alice\",\"calls\":2}", new Caller().toString());
    }

    @Test
    public void batteryMustBeStrictlyAboveSavedThreshold() {
        Phone phone = new Phone();
        AppDefaultValues values = AppDefaultValues.getInstance();
        // Levels come from the sticky battery broadcast. 15 fails and 16 passes on the default
        // threshold, and a saved battry_precent_pref of 50 makes 16 fail.
        phone.battery(15);
        assertFalse(values.isBatteryAvailable(phone.app));
        phone.battery(16);
        assertTrue(values.isBatteryAvailable(phone.app));
        phone.prefs.edit().putInt("battry_precent_pref", 50).commit();
        assertFalse(values.isBatteryAvailable(phone.app));
    }
}
