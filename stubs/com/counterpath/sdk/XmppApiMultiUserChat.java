/*
 * Stand-in for the VoIP SDK (not served by any registry): keeps what it is given, and a call that
 * would reach a server succeeds at once. Incoming traffic is a call of a handler method.
 */
package com.counterpath.sdk;

import com.counterpath.sdk.handler.XmppMultiUserChatHandler;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicInteger;

public class XmppApiMultiUserChat {
    private static final Map<XmppAccount, XmppApiMultiUserChat> sApis = new WeakHashMap<>();

    public final Set<XmppMultiUserChatHandler> handlers = new CopyOnWriteArraySet<>();
    public final Set<String> joinedRooms = new CopyOnWriteArraySet<>();
    /** Each invitation, as "room: jid". */
    public final List<String> invitations = new CopyOnWriteArrayList<>();
    /** Each message sent, as "room: text". */
    public final List<String> sent = new CopyOnWriteArrayList<>();
    public final AtomicInteger roomListRequests = new AtomicInteger();
    private final AtomicInteger mNextRoom = new AtomicInteger(1);
    private final XmppAccount mAccount;

    private XmppApiMultiUserChat(XmppAccount account) {
        mAccount = account;
    }

    public static synchronized XmppApiMultiUserChat get(XmppAccount account) {
        return sApis.computeIfAbsent(account, XmppApiMultiUserChat::new);
    }

    public void addHandler(XmppMultiUserChatHandler handler) {
        handlers.add(handler);
    }

    public void removeHandler(XmppMultiUserChatHandler handler) {
        handlers.remove(handler);
    }

    /** Creates and joins a new room on the account's conference service; returns its address. */
    public String createRoom() {
        String domain = mAccount.getAddress().substring(mAccount.getAddress().indexOf('@') + 1);
        String room = "room" + mNextRoom.getAndIncrement() + "@conference." + domain;
        joinedRooms.add(room);
        return room;
    }

    public void joinRoom(String room, String nickname, String password) {
        joinedRooms.add(room);
    }

    public void leaveRoom(String room) {
        joinedRooms.remove(room);
    }

    public void invite(String room, String jid) {
        invitations.add(room + ": " + jid);
    }

    public void sendMessage(String room, String text) {
        sent.add(room + ": " + text);
    }

    /** The answer comes as onRoomListRetrieved. */
    public void requestRoomList(boolean withDetails) {
        roomListRequests.incrementAndGet();
    }
}
