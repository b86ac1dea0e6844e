/*
 * Finds every activity this package resolves for a launcher MAIN intent and builds each one
 * through Robolectric's full lifecycle, printing its title. For the game activity it also prints
 * the Unity command line left in its intent after start-up and the state of its launch overlay.
 */
package com.talravia.ssr;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: Android's part and no more. It takes the manifest's MAIN/LAUNCHER activities from the
 * PackageManager, starts each as the home screen would and prints what it shows.
 * Run it with {@code mvn -q test -Dtest=Launch}.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // setPackage limits the query to this app's own manifest entries.
        Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        for (ResolveInfo info : app.getPackageManager().queryIntentActivities(home, 0)) {
            // Copying home keeps the action, category and package. The flags are those a home
            // screen adds when it opens an app in a task of its own.
            Intent intent = new Intent(home).setClassName(app, info.activityInfo.name)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            // asSubclass throws ClassCastException if a launcher entry is not an Activity. setup
            // runs create, start, postCreate, resume and visible in turn.
            Activity activity = Robolectric.buildActivity(
                    Class.forName(info.activityInfo.name).asSubclass(Activity.class), intent).setup().get();
            System.out.println("Started " + info.activityInfo.name + ", title: " + activity.getTitle());
            if (activity instanceof SsrUnityPlayerActivity) {
                SsrUnityPlayerActivity game = (SsrUnityPlayerActivity) activity;
                System.out.println("  Unity command line: " + game.getIntent().getStringExtra("unity"));
                System.out.println("  launch overlay up: " + game.hasLaunchOverlay()
                        + ", screenshot: " + game.launchOverlayScreenshot());
            }
        }
    }
}
