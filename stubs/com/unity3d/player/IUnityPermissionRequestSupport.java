// Stand-in for the Unity engine's interface of the same name: the host takes the engine's permission requests.
package com.unity3d.player;

public interface IUnityPermissionRequestSupport {
    void requestPermissions(PermissionRequest request);
}
