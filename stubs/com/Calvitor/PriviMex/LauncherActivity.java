/*
 * Stand-in for the host app's launcher activity, which is not in this repository: the manifest
 * declares it as MAIN/LAUNCHER so that the notification's content intent has something to open.
 */
package com.Calvitor.PriviMex;

import android.app.Activity;

public class LauncherActivity extends Activity { }
