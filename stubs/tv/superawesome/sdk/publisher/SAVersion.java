// Stand-in for the SuperAwesome (AwesomeAds) SDK (not the real SDK): only what the adapters call, written from their calls.
package tv.superawesome.sdk.publisher;

public class SAVersion {
    public static String getSDKVersionNumber() {
        return "9.1.0";
    }
}
