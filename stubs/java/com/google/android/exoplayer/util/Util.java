// Stand-in for ExoPlayer 1.x's utilities: only the user agent, which MediaPlayer does not use.
package com.google.android.exoplayer.util;

import android.content.Context;

public class Util {

    public static String getUserAgent(Context context, String applicationName) {
        // Gives the name alone; ExoPlayer also appends the app version, Android release and
        // library version.
        return applicationName;
    }
}
