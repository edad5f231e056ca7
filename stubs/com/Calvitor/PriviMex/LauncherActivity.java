/* Stand-in for the host app's launcher activity, which the notification opens. */
package com.Calvitor.PriviMex;

import android.app.Activity;

public class LauncherActivity extends Activity { }
