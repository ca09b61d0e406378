// Stand-in for the Answers analytics kit: events go to Logcat.
package com.crashlytics.android.answers;

import android.util.Log;

public class Answers {
    private static final Answers instance = new Answers();

    public static Answers getInstance() {
        return instance;
    }

    public void logShare(ShareEvent event) {
        Log.i("Answers", "share method=" + event.method + " contentName=" + event.contentName
                + " contentId=" + event.contentId + " contentType=" + event.contentType);
    }
}
