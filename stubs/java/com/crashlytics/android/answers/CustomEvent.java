// Stand-in for CustomEvent of the Answers kit of the Fabric SDK (not served): a named event with
// custom attributes.
package com.crashlytics.android.answers;

public class CustomEvent extends AnswersEvent {

    private final String eventName;

    public CustomEvent(String eventName) {
        this.eventName = eventName;
    }

    @Override
    public String toString() {
        return eventName + " " + super.toString();
    }
}
