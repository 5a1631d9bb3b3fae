// Stand-in for the IronSource SDK (not the real SDK): only what the adapters call, written from their calls.
package com.ironsource.mediationsdk.model;

/**
 * Empty here; IronSource's Placement carries the placement name and its reward.
 */
public class Placement {
}
