/*
 * Stand-in for the VoIP SDK (not served by any registry): keeps what it is given, and a call that
 * would reach a server succeeds at once. Incoming traffic is a call of a handler method.
 */
package com.counterpath.sdk.handler;

import com.counterpath.sdk.XmppAccount;

public interface XmppChatHandler {
    default void onIsComposing(XmppAccount account, String from, boolean isComposing) {
    }
}
