// Stand-in for the SuperAwesome (AwesomeAds) SDK (not the real SDK): only what the adapters call, written from their calls.
package tv.superawesome.lib.samodelspace.saad;

public class SAAd {
    public SACreative creative;
}
