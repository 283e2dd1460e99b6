package com.gemius.sdk.audience;

/**
 * Stand-in for the Gemius audience SDK's BaseEvent (com.gemius.sdk): an analytics event with its
 * script identifier and type. Nothing is measured or sent here.
 */
public abstract class BaseEvent {

    public enum EventType {
        FULL_PAGEVIEW
    }

    private String scriptIdentifier;
    private EventType eventType;

    public String getScriptIdentifier() {
        return scriptIdentifier;
    }

    public void setScriptIdentifier(String scriptIdentifier) {
        this.scriptIdentifier = scriptIdentifier;
    }

    public EventType getEventType() {
        return eventType;
    }

    public void setEventType(EventType eventType) {
        this.eventType = eventType;
    }

    public abstract void sendEvent();
}
