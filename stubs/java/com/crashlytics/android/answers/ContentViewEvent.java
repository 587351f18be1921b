// Stand-in for ContentViewEvent of the Answers kit of the Fabric SDK (not served): a screen or
// content that was viewed.
package com.crashlytics.android.answers;

public class ContentViewEvent extends AnswersEvent {

    public void putContentId(String contentId) {
        attributes.put("contentId", contentId);
    }

    public void putContentType(String contentType) {
        attributes.put("contentType", contentType);
    }

    public void putContentName(String contentName) {
        attributes.put("contentName", contentName);
    }
}
