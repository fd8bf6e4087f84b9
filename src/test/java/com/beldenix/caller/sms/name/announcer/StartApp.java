/*
 * Launches the app's launcher activity under Robolectric and prints a plain-text picture of its
 * first screen. start looks up the package's launch intent and resolves it to an activity class
 * name. It builds that activity through its setup lifecycle, then prints the application class,
 * the screen's class and title, and the permissions the activity last asked for. print supplies
 * the screen's text by walking the decor view's tree.
 */
package com.beldenix.caller.sms.name.announcer;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start on its host, Robolectric: resolves the launcher intent from the manifest, launches
 * that activity inside the application the manifest names, and prints what the screen shows.
 * Run it with: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        String packageName = RuntimeEnvironment.getApplication().getPackageName();
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(packageName);
        // A null intent means no activity in the manifest carries the main launcher entry; the
        // assertion stops here with that message rather than handing null to resolveActivity.
        assertNotNull("no launcher activity in the manifest", launch);
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launch, 0);
        // setup() runs create, start, post-create, resume and visible, so the view tree exists
        // before print walks it; asSubclass fails at once if the resolved class is not an
        // Activity.
        Activity activity = Robolectric.buildActivity(Class.forName(info.activityInfo.name).asSubclass(Activity.class), launch).setup().get();

        System.out.println("Application: " + activity.getApplication().getClass().getName());
        System.out.println("Screen: " + activity.getClass().getName() + " \"" + activity.getTitle() + "\"");
        print(activity.getWindow().getDecorView());
        // Only the most recent permission request made during setup is shown; any earlier request
        // is not.
        System.out.println("Asks for: " + String.join(", ", shadowOf(activity).getLastRequestedPermission().requestedPermissions));
    }

    /**
     * Depth-first, pre-order: a view's own text prints before its children's. Only the view's own
     * visibility is checked, so a visible TextView inside a hidden parent still prints, and
     * Buttons print too because they extend TextView.
     */
    private static void print(View view) {
        if (view.getVisibility() == View.VISIBLE && view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  [" + view.getClass().getSimpleName() + "] " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
