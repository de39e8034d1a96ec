// Stand-in for the Unity engine's player class, which no registry serves: the game sets
// currentActivity to its own activity before it calls the plug-in.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
    public static Activity currentActivity;
}
