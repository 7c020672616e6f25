/*
 * Stand-in for the VoIP SDK (not served by any registry): keeps what it is given, and a call that
 * would reach a server succeeds at once. Incoming traffic is a call of a handler method.
 */
package com.counterpath.sdk;

import com.counterpath.sdk.android.SipPhoneAndroid;
import com.counterpath.sdk.pb.Media;

import java.util.Map;
import java.util.WeakHashMap;

public class MediaManager {
    private static final Map<SipPhoneAndroid, MediaManager> sManagers = new WeakHashMap<>();

    private volatile Media.MediaStackSettings mSettings;
    /** Null until set. */
    public volatile Integer rtpKeepAliveIntervalSeconds;

    public static synchronized MediaManager get(SipPhoneAndroid phone) {
        return sManagers.computeIfAbsent(phone, p -> new MediaManager());
    }

    /** Null until the media stack is initialized. */
    public Media.MediaStackSettings getSettings() {
        return mSettings;
    }

    public void initializeMediaStack(Media.MediaStackSettings settings) {
        mSettings = settings;
    }

    public void updateMediaSettings(Media.MediaStackSettings settings) {
        mSettings = settings;
    }

    public void setRtpKeepAliveIntervalSeconds(int seconds) {
        rtpKeepAliveIntervalSeconds = seconds;
    }
}
