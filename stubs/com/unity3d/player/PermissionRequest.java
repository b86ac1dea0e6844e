// Stand-in for the Unity engine's permission request, which the host only passes back to the player.
package com.unity3d.player;

public class PermissionRequest {
}
