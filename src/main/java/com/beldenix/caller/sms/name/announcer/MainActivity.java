/*
 * Launcher screen: walks the user through the permissions at start and opens the speech pitch and
 * ringtone screens.
 */
package com.beldenix.caller.sms.name.announcer;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.beldenix.caller.sms.name.announcer.preferences.EditPreferences;

/**
 * The screen extends BaseActivity, so the permission walk-through and its dialogs come from the
 * call below rather than from code in this class.
 */
public class MainActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // This runs on every creation, before either button is wired. AppStartTest expects the
        // requests to come one at a time in this order: RECEIVE_SMS, then CAMERA, then
        // READ_PHONE_STATE.
        processMultiplePermissions(findViewById(R.id.coordinatorLayout));

        findViewById(R.id.speech_pitch).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // MainActivity.this is needed here because a plain this inside the anonymous
                // listener would be the listener, not a Context.
                startActivity(new Intent(MainActivity.this, SpeechPitch.class));
            }
        });
        findViewById(R.id.ringtones).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, EditPreferences.class));
            }
        });
    }
}
