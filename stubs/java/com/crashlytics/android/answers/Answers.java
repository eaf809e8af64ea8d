/*
 * Stand-in for Fabric Answers (an analytics service, not served here): events are logged through
 * android.util.Log under the tag "Answers".
 */
package com.crashlytics.android.answers;

import android.util.Log;

public class Answers {
    private static final Answers INSTANCE = new Answers();

    public static Answers getInstance() {
        return INSTANCE;
    }

    public void logContentView(ContentViewEvent event) {
        Log.i("Answers", "content view: " + event.contentName);
    }

    public void logCustom(CustomEvent event) {
        Log.i("Answers", "custom: " + event.name);
    }
}
