// Stand-in for the SuperAwesome (AwesomeAds) SDK (not the real SDK): only what the adapters call, written from their calls.
package tv.superawesome.sdk.publisher;

public enum SAEvent {
    adLoaded,
    adEmpty,
    adFailedToLoad,
    adAlreadyLoaded,
    adShown,
    adFailedToShow,
    adClicked,
    adEnded,
    adClosed
}
