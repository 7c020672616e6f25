/*
 * Stand-in for the VoIP SDK (not served by any registry): keeps what it is given, and a call that
 * would reach a server succeeds at once. Incoming traffic is a call of a handler method.
 */
package com.counterpath.sdk.android;

import java.util.concurrent.atomic.AtomicInteger;

public class SipPhoneAndroid {
    private static final AtomicInteger sNextHandle = new AtomicInteger(1);

    private final int mHandle = sNextHandle.getAndIncrement();
    public volatile boolean backgroundingDisabled;
    /** How many times backgrounding support was switched. */
    public final AtomicInteger backgroundingCalls = new AtomicInteger();
    public volatile int logLevel = android.util.Log.INFO;

    public int handle() {
        return mHandle;
    }

    public void disableBackgroundingSupport(int phoneHandle) {
        backgroundingDisabled = true;
        backgroundingCalls.incrementAndGet();
    }

    public void enableBackgroundingSupport(int phoneHandle) {
        backgroundingDisabled = false;
        backgroundingCalls.incrementAndGet();
    }

    public void setLogLevel(int level) {
        logLevel = level;
    }
}
