/* Stand-in for Fabric Answers' content-view event (see Answers). */
package com.crashlytics.android.answers;

public class ContentViewEvent {
    String contentName;

    public ContentViewEvent putContentName(String contentName) {
        this.contentName = contentName;
        return this;
    }
}
