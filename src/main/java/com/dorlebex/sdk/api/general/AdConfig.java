package com.dorlebex.sdk.api.general;

/**
 * EventBus message about an ad widget; the id says what happened (10: an interstitial closed).
 */
public class AdConfig extends EventMessage {
    /**
     * A subclass of EventMessage. With EventBus's default event inheritance, subscribers to
     * EventMessage receive it too.
     */
    public AdConfig(int messageId) {
        super(messageId);
    }
}
