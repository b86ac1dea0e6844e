package com.talravia.ssr;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;

import com.google.firebase.messaging.MessageForwardingService;
import com.unity3d.player.IUnityPermissionRequestSupport;
import com.unity3d.player.IUnityPlayerLifecycleEvents;
import com.unity3d.player.IUnityPlayerSupport;
import com.unity3d.player.PermissionRequest;
import com.unity3d.player.UnityPlayerForActivityOrService;

import java.util.ArrayList;
import java.util.List;

/**
 * Unity player activity extended with Firebase message forwarding, the SSR launch overlay,
 * graphics API selection with crash fallback, and display mode / refresh rate control.
 */
public class SsrUnityPlayerActivity extends Activity implements IUnityPlayerLifecycleEvents, IUnityPermissionRequestSupport, IUnityPlayerSupport
{
    protected UnityPlayerForActivityOrService mUnityPlayer; // don't change the name of this variable; referenced from native code

    // message_id keys of firebase messages
    private static final String EXTRA_FROM = "google.message_id";
    private static final String EXTRA_MESSAGE_ID_KEY = "google.message_id";
    private static final String EXTRA_MESSAGE_ID_KEY_SERVER = "message_id";  //  for messages from server

    private static final String TAG = "SsrActivity";

    /** The SSR launch overlay shown above the Unity surface, or null when it is not in play. */
    private SsrLaunchOverlay launchOverlay;

    /**
     * Forwards firebase messages delivered through a new intent to the MessageForwardingService.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // This replaces the stored intent, so later getIntent calls see the new one and not the
        // launch intent.
        setIntent(intent);
        mUnityPlayer.newIntent(intent);
        final Bundle data = intent.getExtras();

        if (data != null) {
            String messageId = data.getString(EXTRA_FROM);
            String messageKey = data.getString(EXTRA_MESSAGE_ID_KEY);
            // Messages sent from a server carry their id under message_id and not
            // google.message_id.
            if (messageKey == null) {
                messageKey = data.getString(EXTRA_MESSAGE_ID_KEY_SERVER);
            }
            if (messageId != null && messageKey != null) {
                Intent msgIntent = new Intent(this, MessageForwardingService.class);
                // The forwarding service receives the original extras and data under the receive
                // action.
                msgIntent.setAction("com.google.android.c2dm.intent.RECEIVE");
                msgIntent.putExtras(intent);
                msgIntent.setData(intent.getData());
                MessageForwardingService.enqueueWork(this, msgIntent);
            }
        }
    }

    // Setup activity layout
    @Override protected void onCreate (Bundle savedInstanceState)
    {
        // Window features must be requested before any content is set, which happens in
        // setContentView below.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        // Append the selected graphics API to Unity's command line before the player is created.
        String cmdLine = updateUnityCommandLineArguments(getIntent().getStringExtra("unity"));
        getIntent().putExtra("unity", cmdLine);

        mUnityPlayer = new UnityPlayerForActivityOrService(this, this);
        setContentView(mUnityPlayer.getFrameLayout());
        mUnityPlayer.getFrameLayout().requestFocus();

        // Put the SSR launch overlay above the Unity surface.
        launchOverlay = SsrLaunchOverlay.attach(this);
        if (launchOverlay != null) {
            launchOverlay.setOnRemoved(this::onLaunchOverlayRemoved);
        }
    }

    // Called when the launch overlay is removed; applies the display mode that was held back while it was up.
    private void onLaunchOverlayRemoved() {
        // This must be cleared before applying, because applyPreferredDisplayMode returns early
        // while launchOverlay is non-null.
        launchOverlay = null;
        // A mode id of 0 means no mode was ever requested. It is also the window's own "no
        // preference" value, so there is nothing to apply.
        if (lastPreferredDisplayModeId != 0) {
            applyPreferredDisplayMode();
        }
    }

    /** @return whether the launch overlay is in play. */
    public boolean hasLaunchOverlay() { return launchOverlay != null; }

    /** @return the launch overlay phase, or PHASE_GONE when there is no overlay. */
    public int launchOverlayPhase() {
        return launchOverlay == null ? SsrLaunchOverlay.PHASE_GONE : launchOverlay.getPhase();
    }

    /** @return the overlay's screenshot file, or null when the overlay is not in play. */
    public String launchOverlayScreenshot() {
        return launchOverlay == null ? null : launchOverlay.getScreenshotFile();
    }

    /** Fade the launch overlay out over the given duration. */
    public void fadeOutLaunchOverlay(long durationMs) {
        if (launchOverlay != null) launchOverlay.fadeOut(durationMs);
    }

    /** Reads a launch asset through SsrLaunchOverlay. */
    public byte[] readLaunchAsset(String fileName) {
        return SsrLaunchOverlay.readAsset(this, fileName);
    }

    @Override
    public UnityPlayerForActivityOrService getUnityPlayerConnection()
    {
        return mUnityPlayer;
    }

    @Override
    public void onUnityPlayerUnloaded()
    {
        // Unloading the player keeps the activity alive and only sends the task to the background.
        moveTaskToBack(true);
    }

    @Override
    public void onUnityPlayerQuitted()
    {
    }

    @Override protected void onDestroy ()
    {
        // The player is destroyed before the activity finishes its own teardown.
        mUnityPlayer.destroy();
        super.onDestroy();
    }

    // Resume Unity
    @Override protected void onStart() {
        super.onStart();
        // Unity resumes in onStart and pauses only in onStop, so it keeps running while visible
        // but not in the foreground.
        mUnityPlayer.resume();
    }

    // Pause Unity
    @Override protected void onStop()
    {
        super.onStop();
        mUnityPlayer.pause();
    }

    // This ensures the layout will be correct.
    @Override public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        mUnityPlayer.configurationChanged(newConfig);
    }

    // Notify Unity of the focus change.
    @Override public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
        mUnityPlayer.windowFocusChanged(hasFocus);
        // Gaining focus can coincide with the system resetting the window's mode preference, so
        // the stored mode is set again.
        if (hasFocus && lastPreferredDisplayModeId != 0) {
            applyPreferredDisplayMode();
        }
    }

    // For some reason the multiple keyevent type is not supported by the ndk.
    // Force event injection by overriding dispatchKeyEvent().
    @Override public boolean dispatchKeyEvent(KeyEvent event)
    {
        // ACTION_MULTIPLE events bypass the normal dispatch and go straight to the player.
        if (event.getAction() == KeyEvent.ACTION_MULTIPLE)
            return mUnityPlayer.injectEvent(event);
        return super.dispatchKeyEvent(event);
    }

    // Pass any devices not handled by Android to Unity, which can deal with
    // accelerometers, gyros and anything else that IUnity does deal with.
    @Override public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        return mUnityPlayer.getFrameLayout().onKeyUp(keyCode, event);
    }

    @Override public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        return mUnityPlayer.getFrameLayout().onKeyDown(keyCode, event);
    }

    @Override public boolean onTouchEvent(MotionEvent event)
    {
        return mUnityPlayer.getFrameLayout().onTouchEvent(event);
    }

    @Override public boolean onGenericMotionEvent(MotionEvent event)
    {
        return mUnityPlayer.getFrameLayout().onGenericMotionEvent(event);
    }

    @Override public void onLowMemory()
    {
        super.onLowMemory();
        mUnityPlayer.onTrimMemory(UnityPlayerForActivityOrService.MemoryUsage.Critical);
    }

    @Override public void onTrimMemory(int level)
    {
        super.onTrimMemory(level);
        // Only the three running levels reach Unity. Background and UI-hidden levels are ignored.
        switch (level) {
            case TRIM_MEMORY_RUNNING_CRITICAL:
                mUnityPlayer.onTrimMemory(UnityPlayerForActivityOrService.MemoryUsage.Critical);
                break;
            case TRIM_MEMORY_RUNNING_MODERATE:
                mUnityPlayer.onTrimMemory(UnityPlayerForActivityOrService.MemoryUsage.Medium);
                break;
            case TRIM_MEMORY_RUNNING_LOW:
                mUnityPlayer.onTrimMemory(UnityPlayerForActivityOrService.MemoryUsage.High);
                break;
            default:
                break;
        }
    }

    @Override public void requestPermissions(PermissionRequest request)
    {
        mUnityPlayer.addPermissionRequest(request);
    }

    @Override public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        mUnityPlayer.permissionResponse(this, requestCode, permissions, grantResults);
    }

    private static final String PREFS_NAME = "graphics_mode";
    private static final String KEY_PREFERRED = "preferred_mode";
    private static final String KEY_PREVIOUS = "previous_mode";
    private static final String KEY_PENDING = "pending_change";
    private static final String KEY_BOOT_ATTEMPT = "boot_attempt";

    /**
     * Appends the preferred graphics API flag to Unity's command line. If a pending API change
     * already had one boot attempt, that boot is treated as a crash and the previous mode is restored.
     * @param baseCmdLine  The original Unity command line arguments from Android.
     */
    private String updateUnityCommandLineArguments(String baseCmdLine) {
        Log.i(TAG, "updateUnityCommandLineArguments called, cmdLine=" + baseCmdLine);
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        boolean pending = prefs.getBoolean(KEY_PENDING, false);
        String preferred = prefs.getString(KEY_PREFERRED, "");
        Log.i(TAG, "pending=" + pending + " preferred=" + preferred);

        if (pending) {
            int bootAttempt = prefs.getInt(KEY_BOOT_ATTEMPT, 0);
            Log.i(TAG, "Pending change detected, bootAttempt=" + bootAttempt);
            // A pending change that already has boot_attempt 1 means the boot after the change
            // never reached confirmGraphicsModeBoot, so that boot is taken as a crash. For
            // example, writeGraphicsModePrefs("Vulkan", "OpenGLES3", true, 0) gives -force-vulkan
            // with boot_attempt 1 on the next start. If that start is never confirmed, the start
            // after it restores OpenGLES3 and appends -force-gles.
            if (bootAttempt >= 1) {
                String previous = prefs.getString(KEY_PREVIOUS, "");
                Log.w(TAG, "Crash detected on previous boot, reverting to previous=" + previous);
                SharedPreferences.Editor editor = prefs.edit();
                // With no previous mode recorded, the preferred key is removed, so no flag is
                // appended and Unity picks its own graphics API.
                if (!previous.isEmpty()) {
                    editor.putString(KEY_PREFERRED, previous);
                    preferred = previous;
                } else {
                    editor.remove(KEY_PREFERRED);
                    preferred = "";
                }
                editor.putBoolean(KEY_PENDING, false);
                editor.putInt(KEY_BOOT_ATTEMPT, 0);
                editor.apply();
            } else {
                // The new API gets exactly one unconfirmed boot. confirmGraphicsModeBoot must run
                // after a successful start, or the following launch reverts.
                Log.i(TAG, "First boot after change, marking boot_attempt=1");
                prefs.edit().putInt(KEY_BOOT_ATTEMPT, 1).apply();
            }
        }

        if (preferred.isEmpty()) {
            Log.i(TAG, "No preferred API set, returning original cmdLine");
            return baseCmdLine;
        }

        String graphicsArg;
        switch (preferred) {
            // Only these two exact, case-sensitive names add a flag. Any other stored value leaves
            // the command line unchanged.
            case "Vulkan": graphicsArg = "-force-vulkan"; break;
            case "OpenGLES3": graphicsArg = "-force-gles"; break;
            default:
                Log.w(TAG, "Unknown preferred API: " + preferred + ", returning original cmdLine");
                return baseCmdLine;
        }
        // With no "unity" extra the flag stands alone, not behind the word "null".
        String result = (baseCmdLine == null ? "" : baseCmdLine + " ") + graphicsArg;
        Log.i(TAG, "Appending " + graphicsArg + ", final cmdLine=" + result);
        return result;
    }

    /**
     * Writes all four graphics mode keys synchronously (commit).
     */
    public boolean writeGraphicsModePrefs(String preferred, String previous, boolean pending, int bootAttempt) {
        // commit writes synchronously and returns whether the write succeeded. The caller
        // therefore knows the four keys are stored before it goes on.
        return getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit()
                .putString(KEY_PREFERRED, preferred)
                .putString(KEY_PREVIOUS, previous)
                .putBoolean(KEY_PENDING, pending)
                .putInt(KEY_BOOT_ATTEMPT, bootAttempt)
                .commit();
    }

    /**
     * Clears the pending flag and resets boot_attempt so crash detection does not fire.
     */
    public boolean confirmGraphicsModeBoot() {
        return getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit()
                .putBoolean(KEY_PENDING, false)
                .putInt(KEY_BOOT_ATTEMPT, 0)
                .commit();
    }

    /**
     * Returns all supported display modes for the current resolution as strings:
     * "modeId|physicalWidth|physicalHeight|refreshRate"
     */
    public String[] getSupportedRefreshRates() {
        Display display = getWindowManager().getDefaultDisplay();
        Display.Mode currentMode = display.getMode();
        int displayW = currentMode.getPhysicalWidth();
        int displayH = currentMode.getPhysicalHeight();
        Display.Mode[] modes = display.getSupportedModes();
        List<String> result = new ArrayList<>();
        for (Display.Mode m : modes) {
            // Only modes with the current physical resolution are listed, so choosing one changes
            // the refresh rate and not the resolution. For example, a 1080x2400 mode with id 2 at
            // 120 Hz gives "2|1080|2400|120.0".
            if (m.getPhysicalWidth() == displayW && m.getPhysicalHeight() == displayH) {
                result.add(m.getModeId() + "|" + m.getPhysicalWidth() + "|" + m.getPhysicalHeight() + "|" + m.getRefreshRate());
            }
        }
        return result.toArray(new String[0]);
    }

    // Last display mode we were told to prefer; re-applied on resume, focus gain and overlay removal.
    private int lastPreferredDisplayModeId = 0;

    // Refresh rate of the last preferred display mode.
    private float lastTargetRefreshRate = 0f;
    public void setRefreshRate(int modeId) {
        Log.i(TAG, "setRefreshRate called with modeId=" + modeId);
        // The id is stored and applied even if no supported mode has it. In that case
        // lastTargetRefreshRate keeps its earlier value.
        lastPreferredDisplayModeId = modeId;
        Display.Mode[] modes = getWindowManager().getDefaultDisplay().getSupportedModes();
        for (Display.Mode m : modes) {
            if (m.getModeId() == modeId) {
                lastTargetRefreshRate = m.getRefreshRate();
                break;
            }
        }
        applyPreferredDisplayMode();
    }

    /**
     * Returns preferredDisplayModeId currently set on the activity window,
     * or 0 if it cannot be read.
     */
    public int getRefreshRate() {
        try {
            // This is the requested mode id, not the mode the display is actually running. It is 0
            // when no preference has been set.
            return getWindow().getAttributes().preferredDisplayModeId;
        } catch (Exception e) {
            Log.e(TAG, "getRefreshRate failed", e);
            return 0;
        }
    }

    /**
     * Sets preferred display mode based on refresh rate value.
     * Picks the mode with the closest refresh rate on the current display resolution
     * and calls setRefreshRate with its modeId.
     */
    public void setRefreshRateByValue(int targetRefreshRate) {
        Display display = getWindowManager().getDefaultDisplay();
        Display.Mode[] modes = display.getSupportedModes();
        Display.Mode bestMode = null;
        for (Display.Mode m : modes) {
            if (m.getPhysicalWidth() == display.getMode().getPhysicalWidth()
                && m.getPhysicalHeight() == display.getMode().getPhysicalHeight()) {
                // Strict < keeps the earlier mode on a tie. With a target of 90 and modes at 60
                // and 120, whichever is listed first by getSupportedModes wins.
                if (bestMode == null || Math.abs(m.getRefreshRate() - targetRefreshRate) < Math.abs(bestMode.getRefreshRate() - targetRefreshRate)) {
                    bestMode = m;
                }
            }
        }
        if (bestMode != null) {
            setRefreshRate(bestMode.getModeId());
        } else {
            Log.w(TAG, "No matching mode found for refreshRate=" + targetRefreshRate);
        }
    }

    /**
     * Returns current display refresh rate, truncated to whole Hz, or 0 on failure.
     */
    public int getCurrentRefreshRate() {
        try {
            Display display = getWindowManager().getDefaultDisplay();
            Display.Mode current = display.getMode();
            // The cast truncates, so 59.94 Hz reports as 59.
            return (int) current.getRefreshRate();
        } catch (Exception e) {
            Log.e(TAG, "getCurrentRefreshRate failed", e);
            return 0;
        }
    }

    // Re-apply the preferred display mode when the activity resumes.
    @Override protected void onResume() {
        super.onResume();
        if (lastPreferredDisplayModeId != 0) {
            applyPreferredDisplayMode();
        }
    }

    // Sets the preferred display mode on the window; deferred while the launch overlay is up.
    private void applyPreferredDisplayMode() {
        // Mode requests made while the overlay is up are only stored. onLaunchOverlayRemoved,
        // onResume and focus gain apply the latest one later.
        if (launchOverlay != null) {
            Log.i(TAG, "applyPreferredDisplayMode: deferred until the launch overlay is gone (modeId=" + lastPreferredDisplayModeId + ")");
            return;
        }
        // The id is read now, on the calling thread. Each call posts its own runnable with the id
        // current at that moment.
        final int modeId = lastPreferredDisplayModeId;
        // Window attributes are changed on the UI thread. runOnUiThread runs the block at once
        // when already on it, and posts it otherwise.
        runOnUiThread(new Runnable() {
            @Override public void run() {
                try {
                    Window w = getWindow();
                    WindowManager.LayoutParams params = w.getAttributes();
                    params.preferredDisplayModeId = modeId;
                    // Changing the returned params has no effect until setAttributes hands them
                    // back to the window.
                    w.setAttributes(params);
                    Log.i(TAG, "applyPreferredDisplayMode: set preferredDisplayModeId=" + modeId);
                } catch (Exception e) {
                    Log.e(TAG, "applyPreferredDisplayMode failed", e);
                }
            }
        });
    }
}
