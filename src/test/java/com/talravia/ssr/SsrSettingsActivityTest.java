/*
 * Drives the settings screen through Robolectric. Each test seeds the shared graphics_mode
 * preferences, opens the screen, changes the preferred_mode list and checks what is written back.
 * graphicsPrefs and start come from SsrUnityPlayerActivityTest, so a mode chosen here can be
 * checked against the command line the game activity builds next. When a fake game task is
 * running, choosing a mode raises a dialog: its positive button ends that task and its negative
 * button leaves it alone. With no such task, no dialog appears.
 */
package com.talravia.ssr;

import static com.talravia.ssr.SsrUnityPlayerActivityTest.graphicsPrefs;
import static com.talravia.ssr.SsrUnityPlayerActivityTest.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;

import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppTask;

@RunWith(RobolectricTestRunner.class)
public class SsrSettingsActivityTest {

    private final Context app = RuntimeEnvironment.getApplication();

    private static SsrSettingsActivity open() {
        return Robolectric.buildActivity(SsrSettingsActivity.class).setup().get();
    }

    /**
     * Expects the preference fragment to be the first fragment the support manager holds. The
     * preference is looked up afresh on each call, so a summary read later reflects the current
     * value.
     */
    private static ListPreference modeList(SsrSettingsActivity settings) {
        PreferenceFragmentCompat fragment =
                (PreferenceFragmentCompat) settings.getSupportFragmentManager().getFragments().get(0);
        return fragment.findPreference("preferred_mode");
    }

    // The game runs in a task of its own, as the launcher starts it beside the settings.
    private ActivityManager.AppTask runGameTask() {
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        // This process state and the task below are all that separates the dialog tests from
        // choosingAModeMarksItPendingForTheNextGameStart, where no dialog appears.
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(
                app.getPackageName(), 1, new String[0]);
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        ActivityManager.RecentTaskInfo info = new ActivityManager.RecentTaskInfo();
        info.baseActivity = new ComponentName(app, SsrUnityPlayerActivity.class);
        // The shadow records finishAndRemoveTask, which the tests read back through
        // isFinishedAndRemoved.
        ActivityManager.AppTask task = ShadowAppTask.newInstance();
        shadowOf(task).setTaskInfo(info);
        shadowOf(am).setProcesses(Collections.singletonList(process));
        shadowOf(am).setAppTasks(Collections.singletonList(task));
        return task;
    }

    @Test
    public void opensWithTitleAndTheChosenModeAndUpFinishes() {
        // The stored value is "OpenGLES3", while the summary shows the entry's label, "OpenGL ES
        // 3".
        graphicsPrefs().edit().putString("preferred_mode", "OpenGLES3").commit();
        SsrSettingsActivity settings = open();
        assertEquals(app.getString(R.string.ssr_settings_title), settings.getTitle().toString());
        assertEquals(settings.getTitle(), settings.getSupportActionBar().getTitle());
        ListPreference modes = modeList(settings);
        assertEquals("OpenGLES3", modes.getValue());
        assertEquals("OpenGL ES 3", modes.getSummary().toString());

        // android.R.id.home is the action bar's Up button. The screen handles it by finishing.
        shadowOf(settings).clickMenuItem(android.R.id.home);
        assertTrue(settings.isFinishing());
    }

    @Test
    public void choosingAModeMarksItPendingForTheNextGameStart() {
        // boot_attempt is seeded nonzero so the test can see that choosing a mode resets it to 0
        // and sets pending_change.
        graphicsPrefs().edit().putInt("boot_attempt", 1).commit();
        SsrSettingsActivity settings = open();
        modeList(settings).setValue("Vulkan");
        assertEquals("Vulkan", graphicsPrefs().getString("preferred_mode", null));
        assertTrue(graphicsPrefs().getBoolean("pending_change", false));
        assertEquals(0, graphicsPrefs().getInt("boot_attempt", -1));
        assertEquals("Vulkan", modeList(settings).getSummary().toString());
        // No game task was set up, so no dialog is raised.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // A new game start reads the mode just chosen and appends -force-vulkan after the given
        // -batch.
        assertEquals("-batch -force-vulkan", start("-batch").getIntent().getStringExtra("unity"));
    }

    @Test
    public void closeGameEndsTheRunningGameTask() {
        ActivityManager.AppTask game = runGameTask();
        modeList(open()).setValue("OpenGLES3");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The dialog delivers the button click as a handler message, so the looper must idle
        // before the task is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(game).isFinishedAndRemoved());
    }

    @Test
    public void laterLeavesTheGameRunning() {
        ActivityManager.AppTask game = runGameTask();
        modeList(open()).setValue("Vulkan");
        // The negative button is the "later" choice. After idling, the task must still be alive.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(shadowOf(game).isFinishedAndRemoved());
    }
}
