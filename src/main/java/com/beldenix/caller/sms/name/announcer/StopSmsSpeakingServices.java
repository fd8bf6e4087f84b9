/*
 * Opened from SMSServices' notification: stops the SMS announcement and closes.
 */
package com.beldenix.caller.sms.name.announcer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.beldenix.caller.sms.name.announcer.services.SMSServices;

public class StopSmsSpeakingServices extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        stopService(new Intent(this, SMSServices.class));
        finish();
    }
}
