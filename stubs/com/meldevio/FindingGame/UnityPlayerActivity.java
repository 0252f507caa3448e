package com.meldevio.FindingGame;

import android.app.Activity;

/**
 * Stand-in for the Unity engine's game activity, where the game would run: a plain activity.
 */
public class UnityPlayerActivity extends Activity {
}
