package com.gemius.sdk.audience;

import android.content.Context;

/**
 * Stand-in for the Gemius audience SDK's AudienceEvent (com.gemius.sdk): a page-view event.
 * sendEvent() sends nothing; there is no analytics here.
 */
public class AudienceEvent extends BaseEvent {

    public AudienceEvent(Context context) {
    }

    @Override
    public void sendEvent() {
    }
}
