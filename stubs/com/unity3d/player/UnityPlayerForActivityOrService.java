// Stand-in for the Unity engine's player (Unity's com.unity3d.player library, which no registry
// serves). It holds only the members that SsrUnityPlayerActivity calls; its frame is a plain
// FrameLayout and no engine runs behind it.
package com.unity3d.player;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.view.InputEvent;
import android.widget.FrameLayout;

public class UnityPlayerForActivityOrService {

    public enum MemoryUsage { Critical, Medium, High }

    private final FrameLayout frameLayout;

    /**
     * lifecycleEvents is ignored, so no unload or quit is ever reported, unlike Unity's player,
     * which calls it back.
     */
    public UnityPlayerForActivityOrService(Context context, IUnityPlayerLifecycleEvents lifecycleEvents) {
        frameLayout = new FrameLayout(context);
        frameLayout.setFocusable(true);
        frameLayout.setFocusableInTouchMode(true);
    }

    public FrameLayout getFrameLayout() { return frameLayout; }

    public void newIntent(Intent intent) {}

    public void resume() {}

    public void pause() {}

    public void destroy() {}

    public void configurationChanged(Configuration newConfig) {}

    public void windowFocusChanged(boolean hasFocus) {}

    public boolean injectEvent(InputEvent event) { return false; }

    public void onTrimMemory(MemoryUsage usage) {}

    public void addPermissionRequest(PermissionRequest request) {}

    public void permissionResponse(Activity activity, int requestCode, String[] permissions, int[] grantResults) {}
}
