// Stand-in for the Answers share event: the attributes Answers logs.
package com.crashlytics.android.answers;

/**
 * Keeps four attributes for Answers.logShare; each setter returns this.
 */
public class ShareEvent {
    String method;
    String contentName;
    String contentId;
    String contentType;

    public ShareEvent putMethod(String method) {
        this.method = method;
        return this;
    }

    public ShareEvent putContentName(String contentName) {
        this.contentName = contentName;
        return this;
    }

    public ShareEvent putContentId(String contentId) {
        this.contentId = contentId;
        return this;
    }

    public ShareEvent putContentType(String contentType) {
        this.contentType = contentType;
        return this;
    }
}
