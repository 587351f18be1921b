// Stand-in for the event base of the Answers kit of the Fabric SDK (not served): the attributes
// of an event, in the order they were put.
package com.crashlytics.android.answers;

import java.util.LinkedHashMap;
import java.util.Map;

public abstract class AnswersEvent {

    final Map<String, Object> attributes = new LinkedHashMap<>();

    public void putCustomAttribute(String key, String value) {
        attributes.put(key, value);
    }

    public void putCustomAttribute(String key, Number value) {
        attributes.put(key, value);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + attributes;
    }
}
