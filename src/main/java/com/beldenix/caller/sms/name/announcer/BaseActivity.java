/*
 * Base activity that walks the user through three runtime permissions one at a time. It requests
 * the first missing one of SMS receipt, camera and phone state. Each grant result either calls the
 * onPermissionGranted hook, once all three are held, or restarts the chain for the next missing
 * permission. A denial or cancelled request brings up a blocking dialog whose ALLOW button
 * restarts the chain and whose other button finishes the activity. The coordinator layout passed
 * into processMultiplePermissions is kept so those retries can pass it on. The activity also
 * records when the installed-apps list has been delivered.
 */
package com.beldenix.caller.sms.name.announcer;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ContextThemeWrapper;

import com.beldenix.caller.sms.name.announcer.customevent.OnApplicationLoadReceiver;

import java.util.ArrayList;

public class BaseActivity extends AppCompatActivity implements OnApplicationLoadReceiver {

    /**
     * Request code checked in onActivityResult; returning from any screen started with 2000
     * re-checks all permissions.
     */
    public final int PERMISSION_CODE = 2000;
    public String PACKAGE_NAME;
    /**
     * The full set that hasPermissionsGranted() requires before onPermissionGranted runs.
     */
    public final String[] MANIFEST_PERMISSIONS = {Manifest.permission.CAMERA, Manifest.permission.READ_PHONE_STATE, Manifest.permission.RECEIVE_SMS};
    /**
     * Captured once per instance, when the activity object is built.
     */
    int currentApiVersion = Build.VERSION.SDK_INT;
    Activity context;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Sets the activity returned by getContext, on which showSettingDialog builds its dialog;
        // it is null before onCreate.
        setContext(this);
        PACKAGE_NAME = getPackageName();
    }

    public Activity getContext() {
        return context;
    }

    public void setContext(Activity context) {
        this.context = context;
    }

    CoordinatorLayout coordinatorLayout;

    /**
     * Requests only the first permission still missing, in the order SMS, camera, phone state; the
     * next one is asked for from onRequestPermissionsResult after that grant. When all three are
     * already held it does nothing and does not call onPermissionGranted.
     */
    public void processMultiplePermissions(CoordinatorLayout coordinatorLayout) {
        this.coordinatorLayout = coordinatorLayout;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.RECEIVE_SMS) != PackageManager.PERMISSION_GRANTED) {
            //getting permissions for sms
            marshmallow_permissions_sms();
        } else if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            //getting permissions for camera

            marshmallow_permission_camera();
        } else if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            //getting permissions for phone state
            marshmallow_permission_phone();

        }
    }

    //Method :use to show settings dialog:
    private void showSettingsAlert() {
        // Non-cancelable, so the user must pick a button: DON'T ALLOW closes the activity and
        // ALLOW restarts processMultiplePermissions with the saved layout, which can bring this
        // dialog back if a request is denied again.
        AlertDialog alertDialog = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AlertDialogCustom)).create();
        alertDialog.setTitle("Alert");
        alertDialog.setCancelable(false);
        alertDialog.setMessage("App needs to access Permissions.");
        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "DON'T ALLOW",
                new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        finish();
                    }
                });

        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "ALLOW", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                processMultiplePermissions(coordinatorLayout);
            }
        });

        alertDialog.show();


    }

    public static final int MY_PERMISSIONS_REQUEST_CAMERA = 100;
    public static final int MY_PERMISSIONS_REQUEST_PHONE = 120;
    public static final int MY_PERMISSIONS_REQUEST_RECEIVE_SMS = 110;
    public static final String CAMERA_PREF = "camera_pref";
    public static final String SMS_PREF = "sms_pref";
    public static final String ALLOW_KEY = "ALLOWED";

    @TargetApi(Build.VERSION_CODES.M)
    private void marshmallow_permission_camera() {

        // If the ALLOWED flag in camera_pref is set, the settings dialog replaces the system
        // request; otherwise the camera permission alone is requested with code 100, whose answer
        // arrives in onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {

            if (getFromPref(this, ALLOW_KEY)) {
                showSettingsAlert();
            } else if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.CAMERA)
                    != PackageManager.PERMISSION_GRANTED) {

                // Should we show an explanation?
                if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                        Manifest.permission.CAMERA)) {
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.CAMERA},
                            MY_PERMISSIONS_REQUEST_CAMERA);

                } else {

                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.CAMERA},
                            MY_PERMISSIONS_REQUEST_CAMERA);

                }

            }
        }

    }


    @TargetApi(Build.VERSION_CODES.M)
    private void marshmallow_permission_phone() {

        // Same flow as the camera method, for READ_PHONE_STATE with request code 120.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.READ_PHONE_STATE)
                != PackageManager.PERMISSION_GRANTED) {

            if (getFromPref(this, ALLOW_KEY)) {
                showSettingsAlert();
            } else if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.READ_PHONE_STATE)
                    != PackageManager.PERMISSION_GRANTED) {

                // Should we show an explanation?
                if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                        Manifest.permission.READ_PHONE_STATE)) {
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.READ_PHONE_STATE},
                            MY_PERMISSIONS_REQUEST_PHONE);

                } else {

                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.READ_PHONE_STATE},
                            MY_PERMISSIONS_REQUEST_PHONE);

                }

            }
        }

    }


    @TargetApi(Build.VERSION_CODES.M)
    private void marshmallow_permissions_sms() {

        // Same flow for RECEIVE_SMS with request code 110; the ALLOWED flag it checks lives in the
        // camera_pref file like the others.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.RECEIVE_SMS)
                != PackageManager.PERMISSION_GRANTED) {

            if (getFromPref(this, ALLOW_KEY)) {
                showSettingsAlert();
            } else if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.RECEIVE_SMS)
                    != PackageManager.PERMISSION_GRANTED) {

                // Should we show an explanation?
                if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                        Manifest.permission.RECEIVE_SMS)) {
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.RECEIVE_SMS},
                            MY_PERMISSIONS_REQUEST_RECEIVE_SMS);

                } else {

                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.RECEIVE_SMS},
                            MY_PERMISSIONS_REQUEST_RECEIVE_SMS);

                }

            }
        }

    }

    /**
     * Reads a boolean from the camera_pref preference file, false when the key was never stored;
     * all three permission methods pass ALLOW_KEY.
     */
    public static Boolean getFromPref(Context context, String key) {
        SharedPreferences myPrefs =
                context.getSharedPreferences(CAMERA_PREF,
                        Context.MODE_PRIVATE);
        return (myPrefs.getBoolean(key, false));
    }

    /**
     * Calls the platform checkSelfPermission, which exists from API 23. A denied permission is
     * appended to the caller's list and the result is whether a rationale should be shown, so
     * false means denied without rationale; a granted permission returns true and leaves the list
     * unchanged.
     */
    public boolean hasPermissionGranted(String permission, ArrayList<String> permissionListNew) {

        if (checkSelfPermission(permission) == PackageManager.PERMISSION_DENIED) {
            permissionListNew.add(permission);
            return shouldShowRequestPermissionRationale(permission);
        }
        return true;
    }

    /**
     * True only if every listed permission is granted; an empty array gives true.
     */
    public boolean hasPermissionsGranted(String[] permissions) {
        for (int i = 0; i < permissions.length; i++)
            if (checkSelfPermission(permissions[i]) != PackageManager.PERMISSION_GRANTED)
                return false;
        return true;
    }

    public boolean hasPermissionsGranted() {
        for (int i = 0; i < MANIFEST_PERMISSIONS.length; i++)
            if (checkSelfPermission(MANIFEST_PERMISSIONS[i]) != PackageManager.PERMISSION_GRANTED)
                return false;
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String permissions[], @NonNull int[] grantResult) {

        // All three request codes share one rule. Example: SMS is already held and camera is
        // granted now, with phone state still missing, so hasPermissionsGranted() is false and
        // processMultiplePermissions requests phone state with 120; when that is granted all three
        // are held and onPermissionGranted runs. Only the first grantResult entry is read, since
        // each request carries one permission. Other request codes match no case and nothing
        // happens.
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_PHONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResult.length > 0
                        && grantResult[0] == PackageManager.PERMISSION_GRANTED) {

                    if (hasPermissionsGranted()) {
                        onPermissionGranted();
                    }
                    else processMultiplePermissions(coordinatorLayout);


                } else {
                    // Denial and a cancelled request, which yields an empty array, both show the
                    // settings dialog.
                    showSettingsAlert();
                }
                return;
            }
            case MY_PERMISSIONS_REQUEST_RECEIVE_SMS: {
                // If request is cancelled, the result arrays are empty.
                if (grantResult.length > 0
                        && grantResult[0] == PackageManager.PERMISSION_GRANTED) {

                    if (hasPermissionsGranted()) {
                        onPermissionGranted();
                    }
                    else processMultiplePermissions(coordinatorLayout);

                } else {
                    showSettingsAlert();
                }
                return;
            }


            case MY_PERMISSIONS_REQUEST_CAMERA: {
                // If request is cancelled, the result arrays are empty.
                if (grantResult.length > 0
                        && grantResult[0] == PackageManager.PERMISSION_GRANTED) {

                    if (hasPermissionsGranted()) {
                        onPermissionGranted();
                    }
                    else processMultiplePermissions(coordinatorLayout);

                } else {
                    showSettingsAlert();
                }
                return;
            }

        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == PERMISSION_CODE) {
            if (hasPermissionsGranted()) {
                onPermissionGranted();
            }
        }
    }

    /**
     * Empty hook for subclasses, called once all of MANIFEST_PERMISSIONS are granted after a
     * permission result or a return with PERMISSION_CODE.
     */
    public void onPermissionGranted() {

    }

    /**
     * Becomes true in onApplicationLoad and is never reset here.
     */
    boolean isInstalledAppsLoaded;

    /**
     * Builds a non-cancelable OK/Cancel dialog on getContext(), so it needs onCreate to have run;
     * the caller supplies both click handlers.
     */
    private void showSettingDialog(String msg, DialogInterface.OnClickListener onClickListener, DialogInterface.OnClickListener onClickListener1) {
        new AlertDialog.Builder(getContext())
                .setMessage(msg)
                .setCancelable(false)
                .setPositiveButton("OK", onClickListener)
                .setNegativeButton("Cancel", onClickListener1)
                .create()
                .show();
    }

    @Override
    public void onApplicationLoad(ArrayList<InstalledAppsData> installedAppsData) {
        isInstalledAppsLoaded = true;
    }
}
