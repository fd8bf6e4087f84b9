/*
 * Robolectric tests that start MainActivity from the package's launch intent and then answer its
 * permission requests one by one. Each answer() call checks the pending request's permission and
 * request code before replying, so the order of the answer() calls is the order in which the
 * screen must ask. The second test walks the denial dialog: Allow asks again, and Don't Allow
 * closes the screen.
 */
package com.beldenix.caller.sms.name.announcer;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.pm.PackageManager;
import android.support.v7.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 1: the launcher start, its notification channel and the permission walk-through. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity activity;

    @Before
    public void launch() {
        // Using the launch intent starts the activity the way the launcher would. setup() runs
        // create, start and resume, so the first permission request is already pending when each
        // test begins.
        activity = Robolectric.buildActivity(MainActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
    }

    /**
     * Only the first permission in the request is checked. A grant is also recorded in the shadow
     * application, so later permission checks see it. A denial only reaches the activity through
     * the result callback.
     */
    private void answer(String permission, int code, int result) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(permission, request.requestedPermissions[0]);
        assertEquals(code, request.requestCode);
        if (result == PackageManager.PERMISSION_GRANTED) {
            shadowOf(app).grantPermissions(permission);
        }
        activity.onRequestPermissionsResult(code, new String[]{permission}, new int[]{result});
    }

    @Test
    public void launcherStartAsksPermissionsOneAtATime() {
        assertTrue(activity.getApplication() instanceof GlobalApp);
        // The notification channel must already exist once launch() has returned.
        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel(GlobalApp.CHANNEL_ID));

        // The request codes are not asked in ascending order: 110 comes first, then 100, then 120.
        answer(Manifest.permission.RECEIVE_SMS, 110, PackageManager.PERMISSION_GRANTED);
        answer(Manifest.permission.CAMERA, 100, PackageManager.PERMISSION_GRANTED);
        answer(Manifest.permission.READ_PHONE_STATE, 120, PackageManager.PERMISSION_GRANTED);
        assertTrue(activity.hasPermissionsGranted());
    }

    @Test
    public void denialShowsAlertWhoseAllowRetriesAndDontAllowCloses() {
        answer(Manifest.permission.RECEIVE_SMS, 110, PackageManager.PERMISSION_DENIED);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Alert", shadowOf(dialog).getTitle());

        // SMS is granted before Allow is clicked, so the retry should move on and ask for CAMERA.
        // Phone.idle() runs the work the click posted to the main looper.
        shadowOf(app).grantPermissions(Manifest.permission.RECEIVE_SMS);
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Phone.idle();
        answer(Manifest.permission.CAMERA, 100, PackageManager.PERMISSION_DENIED);

        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Phone.idle();
        assertTrue(activity.isFinishing());
    }
}
