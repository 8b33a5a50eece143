/*
 * Stand-in for the game engine's activity, which the real game ships and mssjProxyActivity starts
 * by name once the update is done. It only lets that start run; it is compiled into the test tree,
 * not into the app.
 */
package com.obbenex.mssj;

import android.app.Activity;

public class mssjNativeActivity extends Activity {
}
