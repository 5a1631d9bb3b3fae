/*
 * Kinds of content a ContentItem can carry.
 */
package com.dorlebex.sdk.api.general.enums;

public enum ContentType {
    HTML,
    PROMOTED_PLAY_APPLICATION,
    ROVIO_ITEM
}
