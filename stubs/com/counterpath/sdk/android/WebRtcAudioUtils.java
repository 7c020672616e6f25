/*
 * Stand-in for the VoIP SDK (not served by any registry): keeps what it is given, and a call that
 * would reach a server succeeds at once. Incoming traffic is a call of a handler method.
 */
package com.counterpath.sdk.android;

public final class WebRtcAudioUtils {
    private static volatile boolean sBlacklisted;

    private WebRtcAudioUtils() {
    }

    public static void setBlacklistDeviceForOpenSLESUsage(boolean blacklisted) {
        sBlacklisted = blacklisted;
    }

    public static boolean deviceIsBlacklistedForOpenSLESUsage() {
        return sBlacklisted;
    }
}
