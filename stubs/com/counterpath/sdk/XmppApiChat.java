/*
 * Stand-in for the VoIP SDK (not served by any registry): keeps what it is given, and a call that
 * would reach a server succeeds at once. Incoming traffic is a call of a handler method.
 */
package com.counterpath.sdk;

import com.counterpath.sdk.handler.XmppChatHandler;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicInteger;

public class XmppApiChat {
    private static final Map<XmppAccount, XmppApiChat> sApis = new WeakHashMap<>();
    private static final AtomicInteger sNextHandle = new AtomicInteger(1);

    public final Set<XmppChatHandler> handlers = new CopyOnWriteArraySet<>();
    /** Each message sent, as "to: text". */
    public final List<String> sent = new CopyOnWriteArrayList<>();
    /** The composing state last sent to each remote address. */
    public final Map<String, Boolean> composing = new ConcurrentHashMap<>();
    private final Map<Integer, String> mChats = new ConcurrentHashMap<>();

    public static synchronized XmppApiChat get(XmppAccount account) {
        return sApis.computeIfAbsent(account, a -> new XmppApiChat());
    }

    public void addHandler(XmppChatHandler handler) {
        handlers.add(handler);
    }

    public void removeHandler(XmppChatHandler handler) {
        handlers.remove(handler);
    }

    /** Returns the chat's handle. */
    public int startChat(String remote) {
        int handle = sNextHandle.getAndIncrement();
        mChats.put(handle, remote);
        return handle;
    }

    public void sendMessage(int chat, String text) {
        sent.add(mChats.get(chat) + ": " + text);
    }

    public void setIsComposing(int chat, boolean isComposing) {
        composing.put(mChats.get(chat), isComposing);
    }
}
