// Stand-in for the AdColony SDK (not the real SDK): only what the adapters call, written from their calls.
package com.adcolony.sdk;

public class AdColonyAdOptions {
    /**
     * The option is dropped in this stub, unlike AdColony, which keeps it.
     */
    public void setOption(String key, String value) {
    }
}
