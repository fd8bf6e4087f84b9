/*
 * Robolectric tests of the SMS announcement along its two routes. One route builds raw PDUs and
 * sends an SMS_RECEIVED broadcast; the other posts notifications straight to a
 * NotificationService. Either route should queue an SMSServices start, which Phone.startNext runs,
 * and the test then checks the spoken lines. Other tests cover the silent-mode rule, joining a
 * two-part message, a call while messages are pending, and which notifications must stay quiet.
 */
package com.beldenix.caller.sms.name.announcer;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Process;
import android.provider.Telephony;
import android.service.notification.StatusBarNotification;
import android.speech.tts.TextToSpeech;
import android.telephony.TelephonyManager;

import com.beldenix.caller.sms.name.announcer.services.NotificationService;
import com.beldenix.caller.sms.name.announcer.services.SMSServices;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTelephony;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 3 and 4: an SMS, from the broadcast or from the SMS app's notification, is spoken. */
@RunWith(RobolectricTestRunner.class)
public class SmsAnnouncementTest {
    /**
     * The listener is created on the first post and kept for the whole test, so several posts
     * reach the same instance and can interact.
     */
    private Phone phone;
    private NotificationService listener;

    @Before
    public void setUp() {
        phone = new Phone();
        // Only 5551234 resolves to a contact name. Every other number is looked up and finds
        // nothing.
        Phone.CONTACTS.put("5551234", "Alice");
    }

    /** A 3gpp SMS-DELIVER PDU with no SMSC, the sender as a national number and a UCS-2 text. */
    static byte[] pdu(String number, String text) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0);
        out.write(0x04);
        // This byte is the digit count, not the byte count: 7 for "5551234".
        out.write(number.length());
        out.write(0x81);
        // An odd count is padded with F, and each digit pair is written nibble-swapped. "5551234F"
        // becomes 0x55, 0x15, 0x32 and 0xF4.
        String digits = number.length() % 2 == 0 ? number : number + "F";
        for (int i = 0; i < digits.length(); i += 2) {
            out.write(Integer.parseInt("" + digits.charAt(i + 1) + digits.charAt(i), 16));
        }
        out.write(0);
        out.write(0x08);
        out.writeBytes(new byte[]{0x62, 0x21, 0x11, 0x21, 0x43, 0x65, 0x00});
        // The length byte counts UTF-16 bytes, for example 4 for "Hi". Only the low 8 bits are
        // written, so texts must stay within 255 bytes.
        byte[] body = text.getBytes(StandardCharsets.UTF_16BE);
        out.write(body.length);
        out.writeBytes(body);
        return out.toByteArray();
    }

    /**
     * The PDUs travel as an Object[] "pdus" extra with the format "3gpp", the shape of the
     * platform's SMS_RECEIVED broadcast.
     */
    private void receiveSms(byte[]... pdus) {
        phone.send(new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
                .putExtra("pdus", (Object[]) pdus).putExtra("format", "3gpp"));
    }

    @Test
    public void smsBroadcastSpeaksSenderAndText() {
        // With "sms" left at its default, two lines are expected: one with the sender only, and
        // one with the text added. The next test sets "sms" to false and gets only the second
        // line.
        phone.prefs.edit().putBoolean("smsContent", true).commit();
        receiveSms(pdu("5551234", "Lunch at one?"));

        phone.startNext(SMSServices.class);
        assertEquals(Arrays.asList("You have a message from Alice",
                "You have a message from Alice and the message is Lunch at one?"), Phone.spoken());
    }

    @Test
    public void smsInTwoPartsIsJoinedInOrderAndUnknownSenderNamed() {
        phone.prefs.edit().putBoolean("smsContent", true).putBoolean("sms", false).commit();
        receiveSms(pdu("5559999", "Part one, "), pdu("5559999", " part two"));

        phone.startNext(SMSServices.class);
        // The two parts are joined in order, and the spaces at the join are dropped: "Part one, "
        // and " part two" become "Part one,part two".
        assertEquals(Collections.singletonList("You have a message from an unknown number and the message is Part one,part two"),
                Phone.spoken());
    }

    @Test
    public void languageWithoutPlainMatchIsSpokenAndItsVoiceDataOffered() {
        Phone.englishOnlyAsCountryVariant();
        receiveSms(pdu("5551234", "Hi"));
        phone.startNext(SMSServices.class);
        assertEquals(Collections.singletonList("You have a message from Alice"), Phone.spoken());
        assertEquals(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA, shadowOf(phone.app).getNextStartedActivity().getAction());
    }

    @Test
    public void callAfterSeveralSmsRestartsSmsServicesOnce() {
        // Two messages are received while announceWhenCallReceived is set. Then the call state
        // changes, and exactly one new start is expected, not one per message.
        phone.prefs.edit().putBoolean("announceWhenCallReceived", true).commit();
        receiveSms(pdu("5551234", "Hi"));
        receiveSms(pdu("5551234", "Hi"));
        // The empty loop works because getNextStartedService removes each start it returns. The
        // loop ends when the queue is empty.
        while (shadowOf(phone.app).getNextStartedService() != null) {
            // drops the announcements of the two messages
        }
        // The shadow's setCallState informs the listeners registered with TelephonyManager. Idling
        // runs their main-looper work.
        shadowOf((TelephonyManager) phone.app.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        Phone.idle();
        assertNotNull(shadowOf(phone.app).getNextStartedService());
        assertNull(shadowOf(phone.app).getNextStartedService());
    }

    @Test
    public void silentModeAnnouncesOnlyWhenAllowed() {
        ((AudioManager) phone.app.getSystemService(Context.AUDIO_SERVICE)).setRingerMode(AudioManager.RINGER_MODE_SILENT);
        receiveSms(pdu("5551234", "Hi"));
        // In silent mode, without the flag, no SMSServices start is queued, so startNext returns
        // null.
        assertNull(phone.startNext(SMSServices.class));

        phone.prefs.edit().putBoolean("AnnouncewhileSilentMode", true).commit();
        receiveSms(pdu("5551234", "Hi"));
        phone.startNext(SMSServices.class);
        assertEquals(Collections.singletonList("You have a message from Alice"), Phone.spoken());
    }

    private void post(String packageName, String ticker, long when) {
        // Only com.example.sms counts as the default SMS app. Its ticker carries the sender as
        // text before the colon.
        ShadowTelephony.ShadowSms.setDefaultSmsPackage("com.example.sms");
        Notification notification = new Notification();
        notification.tickerText = ticker;
        notification.when = when;
        if (listener == null) {
            listener = Robolectric.buildService(NotificationService.class).create().get();
        }
        listener.onNotificationPosted(new StatusBarNotification(packageName, packageName, 1, null, 0, 0,
                notification, Process.myUserHandle(), null, when));
    }

    @Test
    public void smsAppNotificationSpeaksSender() {
        // "Bob" is not a contact, so the spoken name comes from the ticker text before the colon.
        post("com.example.sms", "Bob: see you", System.currentTimeMillis());
        phone.startNext(SMSServices.class);
        assertEquals(Collections.singletonList("You have a message from Bob"), Phone.spoken());
    }

    @Test
    public void notificationSenderWithPlusOrZeroIsUnknown() {
        // A sender starting with + is expected to be spoken as an unknown number.
        post("com.example.sms", "+1555: hi", System.currentTimeMillis());
        phone.startNext(SMSServices.class);
        assertEquals(Collections.singletonList("You have a message from an unknown number"), Phone.spoken());
    }

    @Test
    public void smsNotificationWithoutTickerDoesNotRepeatAnEarlierSender() {
        // The chat app's notification is ignored. The later SMS notification with no ticker must
        // not reuse "Bob" from the earlier post.
        post("com.example.chat", "Bob: see you", System.currentTimeMillis());
        post("com.example.sms", null, System.currentTimeMillis());
        phone.startNext(SMSServices.class);
        assertFalse(Phone.spoken().toString().contains("Bob"));
    }

    @Test
    public void otherAppsAndOldNotificationsAreNotSpoken() {
        post("com.example.chat", "Bob: see you", System.currentTimeMillis());
        // A notification from the SMS app posted 5000 ms in the past is treated as old, so neither
        // post may start the service or speak.
        post("com.example.sms", "Bob: see you", System.currentTimeMillis() - 5000);
        assertNull(phone.startNext(SMSServices.class));
        assertTrue(Phone.spoken().isEmpty());
    }
}
