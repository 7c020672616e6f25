/*
 * Stand-in for the VoIP SDK (not served by any registry): keeps what it is given, and a call that
 * would reach a server succeeds at once. Incoming traffic is a call of a handler method.
 */
package com.counterpath.sdk.handler;

import com.counterpath.sdk.XmppAccount;

import java.util.List;

public interface XmppMultiUserChatHandler {
    default void onRoomStateChanged(XmppAccount account, String room, boolean isActive) {
    }

    default void onParticipantJoined(XmppAccount account, String room, String nickname) {
    }

    default void onParticipantLeft(XmppAccount account, String room, String nickname) {
    }

    default void onParticipantComposing(XmppAccount account, String room, String nickname, boolean isComposing) {
    }

    default void onRoomListRetrieved(XmppAccount account, List<String> rooms) {
    }
}
