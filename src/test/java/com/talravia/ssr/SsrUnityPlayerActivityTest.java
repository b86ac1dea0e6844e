/*
 * Exercises the game activity's start-up against the stubbed Unity player. The tests cover the
 * command line it builds from the graphics_mode preferences, the rollback of a new mode whose boot
 * was never confirmed, the launch overlay's phases and fade-out, and launch assets. They also
 * cover refresh-rate selection, push-message forwarding and unloading. Every start builds a fresh
 * activity, so successive starts within one test see the preference changes the previous start
 * made. Robolectric gives each test a new application, so nothing carries over between tests.
 */
package com.talravia.ssr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.Display;
import android.view.ViewGroup;

import java.io.InputStream;
import java.util.concurrent.TimeUnit;

import com.google.firebase.messaging.MessageForwardingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SsrUnityPlayerActivityTest {

    /**
     * This is the same store the settings screen writes. The keys in use are preferred_mode,
     * pending_change and boot_attempt.
     */
    static SharedPreferences graphicsPrefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("graphics_mode", Context.MODE_PRIVATE);
    }

    /**
     * A null argument leaves the extra out. The activity appends any mode flag to what it finds,
     * separated by a space, so null yields just the flag.
     */
    static SsrUnityPlayerActivity start(String unity) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SsrUnityPlayerActivity.class);
        if (unity != null) intent.putExtra("unity", unity);
        return Robolectric.buildActivity(SsrUnityPlayerActivity.class, intent).setup().get();
    }

    /**
     * Each call starts a new activity, and that start is what advances boot_attempt in the
     * rollback tests.
     */
    private static String commandLine() {
        return start("-batch").getIntent().getStringExtra("unity");
    }

    @Test
    public void startHandsUnityTheCommandLineWithThePreferredApi() {
        graphicsPrefs().edit().putString("preferred_mode", "Vulkan").commit();
        SsrUnityPlayerActivity game = start("-batch");
        assertEquals("-batch -force-vulkan", game.getIntent().getStringExtra("unity"));
        // isShown needs every parent up to the window to be visible, which setup's visible step
        // provides.
        assertTrue(game.getUnityPlayerConnection().getFrameLayout().isShown());
    }

    @Test
    public void eachGraphicsModeGivesItsFlag() {
        assertEquals("-batch", commandLine());
        graphicsPrefs().edit().putString("preferred_mode", "OpenGLES3").commit();
        assertEquals("-batch -force-gles", commandLine());
        // Mode names must match exactly: lower-case "vulkan" adds no flag, just as an absent
        // preference adds none.
        graphicsPrefs().edit().putString("preferred_mode", "vulkan").commit();
        assertEquals("-batch", commandLine());
        graphicsPrefs().edit().putString("preferred_mode", "Vulkan").commit();
        assertEquals("-force-vulkan", start(null).getIntent().getStringExtra("unity"));
    }

    @Test
    public void unconfirmedBootRevertsToThePreviousMode() {
        // The first activity only seeds the store: new mode Vulkan, previous mode OpenGLES3,
        // pending, and 0 attempts. The first start finds the change pending at 0 attempts, uses
        // Vulkan and records 1. The second start finds 1 attempt with no confirmation, so it
        // restores OpenGLES3, clears pending and resets the count to 0.
        start(null).writeGraphicsModePrefs("Vulkan", "OpenGLES3", true, 0);
        assertEquals("-batch -force-vulkan", commandLine());
        assertEquals(1, graphicsPrefs().getInt("boot_attempt", -1));
        assertEquals("-batch -force-gles", commandLine());
        assertEquals("OpenGLES3", graphicsPrefs().getString("preferred_mode", null));
        assertFalse(graphicsPrefs().getBoolean("pending_change", true));
        assertEquals(0, graphicsPrefs().getInt("boot_attempt", -1));
    }

    @Test
    public void unconfirmedBootWithNoPreviousModeDropsThePreference() {
        // Here the previous mode passed is empty. The first start is the attempt, and the second
        // rolls back; the assertions expect no flag and no preferred_mode key.
        start(null).writeGraphicsModePrefs("Vulkan", "", true, 0);
        commandLine();
        assertEquals("-batch", commandLine());
        assertFalse(graphicsPrefs().contains("preferred_mode"));
    }

    @Test
    public void confirmedBootKeepsTheNewMode() {
        start(null).writeGraphicsModePrefs("Vulkan", "OpenGLES3", true, 0);
        SsrUnityPlayerActivity game = start("-batch");
        // Once the boot is confirmed, every later start keeps Vulkan instead of rolling back.
        assertTrue(game.confirmGraphicsModeBoot());
        assertEquals("-batch -force-vulkan", commandLine());
        assertEquals("-batch -force-vulkan", commandLine());
    }

    @Test
    public void launchOverlayFocusesThenFadesOutAndGoes() {
        // Frames run only as the test moves the clock, so the overlay's early phases can be seen.
        ShadowChoreographer.setPaused(true);
        SsrUnityPlayerActivity game =
                Robolectric.buildActivity(SsrUnityPlayerActivity.class).create().start().resume().visible().get();
        ViewGroup content = game.findViewById(android.R.id.content);
        assertTrue(game.hasLaunchOverlay());
        assertTrue(game.launchOverlayScreenshot().startsWith("screenshot_"));
        // One of the two children is the overlay; removing it leaves one.
        assertEquals(2, content.getChildCount());
        // As the clock shows, the phase is still 0 at 100 ms, 1 by 5.6 s and 2 by 7.6 s. The exact
        // switch points lie somewhere inside these windows.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertEquals(0, game.launchOverlayPhase());
        ShadowLooper.idleMainLooper(5500, TimeUnit.MILLISECONDS);
        assertEquals(1, game.launchOverlayPhase());
        ShadowLooper.idleMainLooper(2000, TimeUnit.MILLISECONDS);
        assertEquals(2, game.launchOverlayPhase());

        // Frames must run again so the 300 ms fade can finish within the 400 ms idled.
        ShadowChoreographer.setPaused(false);
        game.fadeOutLaunchOverlay(300);
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
        assertFalse(game.hasLaunchOverlay());
        assertEquals(3, game.launchOverlayPhase());
        assertNull(game.launchOverlayScreenshot());
        assertEquals(1, content.getChildCount());
    }

    @Test
    public void eachLaunchShowsTheNextScreenshot() {
        // Two successive starts must show different screenshots.
        assertNotEquals(start(null).launchOverlayScreenshot(), start(null).launchOverlayScreenshot());
    }

    @Test
    public void readLaunchAssetGivesTheFileOrNull() throws Exception {
        byte[] expected;
        // The expected bytes come from the assets under launch/, so readLaunchAsset takes names
        // relative to that folder. A missing file gives null instead of an exception.
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open("launch/manifest.json")) {
            expected = in.readAllBytes();
        }
        SsrUnityPlayerActivity game = start(null);
        assertArrayEquals(expected, game.readLaunchAsset("manifest.json"));
        assertNull(game.readLaunchAsset("missing.png"));
    }

    private static SsrUnityPlayerActivity startWithModes() {
        // Robolectric's default display is 320x470, so modes 1 and 2 are the current resolution at
        // 60 and 120 Hz. Mode 3 is a different size and is left out of the list.
        ShadowDisplayManager.setSupportedModes(Display.DEFAULT_DISPLAY,
                new Display.Mode(1, 320, 470, 60f), new Display.Mode(2, 320, 470, 120f),
                new Display.Mode(3, 640, 940, 90f));
        return start(null);
    }

    private static void removeOverlay(SsrUnityPlayerActivity game) {
        // The overlay must go first, because a mode set while it is up is only held back.
        game.fadeOutLaunchOverlay(100);
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
    }

    @Test
    public void refreshRatesOfTheCurrentResolutionAreListedAndSet() {
        SsrUnityPlayerActivity game = startWithModes();
        removeOverlay(game);
        // Each entry is id|width|height|rate, in the display's mode order.
        assertArrayEquals(new String[] {"1|320|470|60.0", "2|320|470|120.0"}, game.getSupportedRefreshRates());
        // getCurrentRefreshRate is the display's rate in Hz, while getRefreshRate is the id of the
        // mode last applied.
        assertEquals(60, game.getCurrentRefreshRate());
        game.setRefreshRate(2);
        assertEquals(2, game.getRefreshRate());
        // 90 Hz lies as near 60 as 120: the earlier mode wins, and the 90 Hz mode is of another resolution.
        game.setRefreshRateByValue(90);
        assertEquals(1, game.getRefreshRate());
    }

    @Test
    public void modeRequestedUnderTheOverlayIsAppliedOnceItIsRemoved() {
        SsrUnityPlayerActivity game = startWithModes();
        game.setRefreshRate(2);
        // The request is held under the overlay, so no mode is applied yet (0). Removing the
        // overlay applies mode 2.
        assertEquals(0, game.getRefreshRate());
        removeOverlay(game);
        assertEquals(2, game.getRefreshRate());
    }

    @Test
    public void newIntentWithAMessageIdIsForwarded() {
        ActivityController<SsrUnityPlayerActivity> controller =
                Robolectric.buildActivity(SsrUnityPlayerActivity.class).setup();
        // The google.message_id extra is what causes forwarding. The forwarded intent gets the
        // RECEIVE action along with this intent's data and extras.
        Intent push = new Intent().setData(Uri.parse("ssr://message/7"))
                .putExtra("google.message_id", "7").putExtra("body", "hello");
        controller.newIntent(push);
        // The new intent replaces the activity's own, so getIntent returns it.
        assertEquals(push, controller.get().getIntent());
        Intent forwarded = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(MessageForwardingService.class.getName(), forwarded.getComponent().getClassName());
        assertEquals("com.google.android.c2dm.intent.RECEIVE", forwarded.getAction());
        assertEquals("hello", forwarded.getStringExtra("body"));
        assertEquals(push.getData(), forwarded.getData());

        controller.newIntent(new Intent().putExtra("body", "no id"));
        // getNextStartedService removes what it returns, so null means the second intent, which
        // has no message id, started no service.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    @Test
    public void playerUnloadSendsTheTaskToTheBack() {
        SsrUnityPlayerActivity game = start(null);
        // The test calls this directly, as the player would. The task moves to the back, but the
        // activity is not finished.
        game.onUnityPlayerUnloaded();
        assertTrue(shadowOf(game).isTaskMovedToBack());
        assertFalse(game.isFinishing());
    }
}
