// Stand-in for the SuperAwesome (AwesomeAds) SDK (not the real SDK): only what the adapters call, written from their calls.
package tv.superawesome.lib.sautils;

import java.util.Random;

public class SAUtils {
    private static final Random random = new Random();

    /** A random number from min to max, both included. */
    public static int randomNumberBetween(int min, int max) {
        return min + random.nextInt(max - min + 1);
    }
}
