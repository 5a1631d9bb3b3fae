/*
 * A single callback carrying a visibility flag for a web player.
 */
package com.dorlebex.sdk.api.players.web_player;

public interface WebViewVisibilityListener {
    void onVisibilityChanged(boolean isVisible);
}
