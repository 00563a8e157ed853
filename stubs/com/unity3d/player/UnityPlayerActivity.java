// Stand-in for Unity's com.unity3d.player.UnityPlayerActivity (the Unity engine's host activity).
// Here it is a plain Activity: MainActivity extends it and uses only what Activity already has.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayerActivity extends Activity {
}
