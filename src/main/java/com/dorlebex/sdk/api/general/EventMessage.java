package com.dorlebex.sdk.api.general;

/**
 * Message the library posts on the default EventBus; id 1 is the SDK init event.
 */
public class EventMessage {
    /**
     * Id 1 marks init. AdConfig uses 10 for a closed interstitial.
     */
    private final int messageId;

    public EventMessage(int messageId) {
        this.messageId = messageId;
    }

    public int getMessageId() {
        return messageId;
    }
}
