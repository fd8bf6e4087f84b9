/*
 * Observes content changes and treats a change in music-stream volume as a request to stop
 * announcing. The volume at construction is the first baseline. On each notification, when the
 * "volumeUpDown" preference (default true) is on and the volume differs from the baseline, it
 * stores the new volume. It also cancels notification 111 through SMSServices' static manager and
 * stops both CallServices and SMSServices. If the volume is unchanged, the services keep running.
 */
package com.beldenix.caller.sms.name.announcer.listener;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.os.Handler;

import com.beldenix.caller.sms.name.announcer.services.CallServices;
import com.beldenix.caller.sms.name.announcer.services.SMSServices;

public class VolumeDetecor extends ContentObserver {
    public static boolean stopTalking;
    Context context;
    /**
     * Baseline for detecting a volume change; it is updated only when a change is acted on.
     */
    int previousVolume;
    private SharedPreferences sharedPreferences;

    public VolumeDetecor(Context c, Handler handler) {
        super(handler);
        context = c;
        sharedPreferences = context.getSharedPreferences("SpeakCallerName", Context.MODE_PRIVATE);
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        previousVolume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    @Override
    public boolean deliverSelfNotifications() {
        return super.deliverSelfNotifications();
    }

    // Any change of the music volume stops the running announcements.
    @Override
    public void onChange(boolean selfChange) {
        super.onChange(selfChange);
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        int currentVolume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);

        // A positive value means the volume went down and a negative one means it went up; for
        // example, 7 to 5 gives 2 and 5 to 7 gives -2, and both branches do the same work.
        int delta = previousVolume - currentVolume;
        // While the switch is off the baseline is not updated, so later changes are measured
        // against the older value.
        if (sharedPreferences.getBoolean("volumeUpDown", true)) {
            if (delta > 0) {
                previousVolume = currentVolume;

                try {
                    // A NullPointerException is caught when SMSServices has not yet set its static
                    // notification manager.
                    SMSServices.mNotificationManager.cancel(111);
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
                context.stopService(new Intent(context, CallServices.class));

                context.stopService(new Intent(context, SMSServices.class));

            } else if (delta < 0) {
                previousVolume = currentVolume;
                try {
                    SMSServices.mNotificationManager.cancel(111);
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
                context.stopService(new Intent(context, CallServices.class));
                context.stopService(new Intent(context, SMSServices.class));
            }
        }
    }
}
