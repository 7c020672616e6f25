/*
 * Stand-in for the VoIP SDK (not served by any registry): keeps what it is given, and a call that
 * would reach a server succeeds at once. Incoming traffic is a call of a handler method.
 */
package com.counterpath.sdk.handler;

import com.counterpath.sdk.SipAccount;

public interface SipInstantMessageHandler {
    default void onIsComposing(SipAccount account, String from, boolean isComposing) {
    }

    default void onSendFailure(SipAccount account, int messageHandle, int errorCode, String reason) {
    }
}
