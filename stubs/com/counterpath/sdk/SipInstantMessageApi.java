/*
 * Stand-in for the VoIP SDK (not served by any registry): keeps what it is given, and a call that
 * would reach a server succeeds at once. Incoming traffic is a call of a handler method.
 */
package com.counterpath.sdk;

import com.counterpath.sdk.handler.SipInstantMessageHandler;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicInteger;

public class SipInstantMessageApi {
    private static final Map<SipAccount, SipInstantMessageApi> sApis = new WeakHashMap<>();
    private static final AtomicInteger sNextHandle = new AtomicInteger(1);

    public final Set<SipInstantMessageHandler> handlers = new CopyOnWriteArraySet<>();
    public final Set<Object> acceptedMimeTypes = new CopyOnWriteArraySet<>();
    /** Each message sent, as "to: text", by its handle, in the order sent. */
    public final Map<Integer, String> sent = Collections.synchronizedMap(new LinkedHashMap<>());
    /** The composing state last sent to each remote address. */
    public final Map<String, Boolean> composing = new ConcurrentHashMap<>();

    public static synchronized SipInstantMessageApi get(SipAccount account) {
        return sApis.computeIfAbsent(account, a -> new SipInstantMessageApi());
    }

    public void addHandler(SipInstantMessageHandler handler) {
        handlers.add(handler);
    }

    public void removeHandler(SipInstantMessageHandler handler) {
        handlers.remove(handler);
    }

    public void acceptMimeType(int mimeType) {
        acceptedMimeTypes.add(mimeType);
    }

    public void acceptMimeType(String mimeType) {
        acceptedMimeTypes.add(mimeType);
    }

    /** Returns the message's handle, which a delivery failure names. */
    public int sendMessage(String to, String text) {
        int handle = sNextHandle.getAndIncrement();
        sent.put(handle, to + ": " + text);
        return handle;
    }

    public void setIsComposing(String to, boolean isComposing) {
        composing.put(to, isComposing);
    }
}
