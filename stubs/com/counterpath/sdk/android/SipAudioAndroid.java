/*
 * Stand-in for the VoIP SDK (not served by any registry): keeps what it is given, and a call that
 * would reach a server succeeds at once. Incoming traffic is a call of a handler method.
 */
package com.counterpath.sdk.android;

import java.util.Map;
import java.util.WeakHashMap;

public class SipAudioAndroid {
    private static final Map<SipPhoneAndroid, SipAudioAndroid> sAudios = new WeakHashMap<>();

    /** Null until set. */
    public volatile Boolean lowLatencyPlayoutEnabled;
    public volatile Boolean g729AnnexB;
    public volatile Integer telephoneEventPayloadType;

    public static synchronized SipAudioAndroid get(SipPhoneAndroid phone) {
        return sAudios.computeIfAbsent(phone, p -> new SipAudioAndroid());
    }

    public void setLowLatencyPlayoutEnabled(boolean enabled) {
        lowLatencyPlayoutEnabled = enabled;
    }

    public void setG729AnnexBMode(boolean enabled) {
        g729AnnexB = enabled;
    }

    public void setTelephoneEventPayloadType(int payloadType) {
        telephoneEventPayloadType = payloadType;
    }
}
