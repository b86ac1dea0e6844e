/*
 * Builds a settings screen in code, a toolbar above a container, and hosts a preference fragment
 * whose values live in the "graphics_mode" shared preferences file. When the user changes
 * "preferred_mode", the fragment marks the change as pending, zeroes the boot attempt counter and
 * refreshes the summary. If this app's process is at service importance or higher and has a task
 * rooted at SsrUnityPlayerActivity, a dialog offers to close those tasks. The title, preference
 * XML and card background are looked up by name at runtime.
 */
package com.talravia.ssr;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.recyclerview.widget.RecyclerView;

public class SsrSettingsActivity extends AppCompatActivity {

    private static final String TAG = "SsrSettings";
    /**
     * The same id is given to the container and to the fragment transaction, so the fragment lands
     * in that container; the two uses must stay equal.
     */
    private static final int CONTAINER_ID = 0x00FFFFFF;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keep the content clear of the system bars
        if (Build.VERSION.SDK_INT >= 30) {
            getWindow().setDecorFitsSystemWindows(true);
        }

        // Layout: a column with a Toolbar, then a container for the PreferenceFragment
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        Toolbar toolbar = new Toolbar(this);
        LinearLayout.LayoutParams toolbarParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                resolveActionBarSize());
        toolbar.setLayoutParams(toolbarParams);
        root.addView(toolbar);

        FrameLayout container = new FrameLayout(this);
        container.setId(CONTAINER_ID);
        container.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        root.addView(container);

        setContentView(root);

        // Show the system bars again after the content is set
        if (Build.VERSION.SDK_INT >= 30) {
            // Runs after setContentView so the bars are shown once the window content exists.
            getWindow().getInsetsController().show(WindowInsets.Type.systemBars());
        }

        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            // The up arrow is handled by onSupportNavigateUp, which finishes the activity.
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // getIdentifier returns 0 when no string has this name, and getString then throws, so the
        // string resource must exist.
        int titleRes = getResources().getIdentifier(
                "ssr_settings_title", "string", getPackageName());
        setTitle(getString(titleRes));

        // On recreation the fragment manager restores the earlier fragment itself, so the fragment
        // is only added on first creation.
        if (savedInstanceState == null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(CONTAINER_ID, new SsrPreferenceFragment())
                    .commit();
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    // Theme's action bar height, or 56dp if it has none
    private int resolveActionBarSize() {
        TypedValue tv = new TypedValue();
        if (getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
            // Converts the theme dimension to pixels for the current display, for example 56dp at
            // density 2.75 gives 154 pixels.
            return TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
        }
        return (int) (56 * getResources().getDisplayMetrics().density);
    }

    // True if this app's process is at least service importance and has a game task
    private static boolean isGameRunning(Context ctx) {
        ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        if (am == null) return false;
        // Only processes whose name equals this package are considered.
        for (ActivityManager.RunningAppProcessInfo p : am.getRunningAppProcesses()) {
            if (!p.processName.equals(ctx.getPackageName())) continue;
            // Lower importance numbers mean more important, so foreground, visible and service
            // processes pass this check.
            if (p.importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_SERVICE) {
                for (ActivityManager.AppTask task : am.getAppTasks()) {
                    ComponentName base = task.getTaskInfo().baseActivity;
                    if (base != null &&
                        SsrUnityPlayerActivity.class.getName().equals(base.getClassName())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    // Closes only this app's game tasks
    private static void killGame(Context ctx) {
        ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        if (am == null) return;
        for (ActivityManager.AppTask task : am.getAppTasks()) {
            ComponentName base = task.getTaskInfo().baseActivity;
            if (base != null &&
                SsrUnityPlayerActivity.class.getName().equals(base.getClassName())) {
                // getAppTasks lists only this app's tasks, so nothing outside the app is closed;
                // other tasks, such as this settings one, stay open.
                task.finishAndRemoveTask();  // closes just the game tasks
            }
        }
    }

    /** Preference fragment with a ListPreference for the graphics mode. */
    public static class SsrPreferenceFragment extends PreferenceFragmentCompat
            implements SharedPreferences.OnSharedPreferenceChangeListener {

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            // Must come before setPreferencesFromResource so the preferences read and write the
            // "graphics_mode" file instead of the default one.
            getPreferenceManager().setSharedPreferencesName("graphics_mode");

            int xmlRes = getResources().getIdentifier(
                    "ssr_preferences", "xml", requireContext().getPackageName());
            setPreferencesFromResource(xmlRes, rootKey);

            updateSummaries();
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            float d = getResources().getDisplayMetrics().density;
            int sp = (int) (16 * d);
            int sv = (int) (8 * d);
            // Side and bottom padding are 16dp and top is 8dp; at density 2 that is 32 and 16
            // pixels.
            view.setPadding(sp, sv, sp, sp);

            RecyclerView rv = getListView();
            // Card background, if the drawable exists
            int bgId = getResources().getIdentifier(
                    "ssr_preference_card_bg", "drawable", requireContext().getPackageName());
            // getIdentifier returns 0 when the drawable is absent, and the list then keeps its
            // plain background.
            if (bgId != 0) {
                rv.setBackgroundResource(bgId);
                // Clips the list to its background outline, so items don't draw past its shape.
                rv.setClipToOutline(true);
            }
            rv.setPadding(0, sv, 0, sv);
            // Lets rows scroll through the 8dp padding instead of being cut off at its edge.
            rv.setClipToPadding(false);
        }

        @Override
        public void onResume() {
            super.onResume();
            // The listener is only registered between onResume and onPause, so changes are only
            // handled while the fragment is visible.
            getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void onPause() {
            super.onPause();
            getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
            if ("preferred_mode".equals(key)) {
                // "Vulkan" is only the fallback for when the key has no value.
                Log.i(TAG, "Graphics mode changed to: " + prefs.getString("preferred_mode", "Vulkan"));

                // Mark the change as pending and reset the boot attempt counter
                prefs.edit()
                    .putBoolean("pending_change", true)
                    .putInt("boot_attempt", 0)
                    .commit();

                updateSummaries();

                if (isGameRunning(requireContext())) {
                    new AlertDialog.Builder(requireContext())
                        .setTitle("Game is running")
                        .setMessage("Static Shift Racing is currently running. It needs to be closed for the graphics mode change to take effect.")
                        .setPositiveButton("Close game", (d, w) -> {
                            Log.i(TAG, "User chose to kill the game");
                            // requireContext throws if the fragment has been detached by the time
                            // the button is pressed.
                            killGame(requireContext());
                        })
                        .setNegativeButton("Later", (d, w) -> {
                            Log.i(TAG, "User chose to keep the game running");
                        })
                        .setCancelable(true)
                        .show();
                }
            }
        }

        private void updateSummaries() {
            ListPreference modePref = findPreference("preferred_mode");
            // getEntry is the display text for the current value and is null when the value
            // matches no entry, in which case the summary is left as it was.
            if (modePref != null && modePref.getEntry() != null) {
                modePref.setSummary(modePref.getEntry());
            }
        }
    }
}
