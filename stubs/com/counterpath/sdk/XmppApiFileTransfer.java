/*
 * Stand-in for the VoIP SDK (not served by any registry): keeps what it is given, and a call that
 * would reach a server succeeds at once. Incoming traffic is a call of a handler method.
 */
package com.counterpath.sdk;

import com.counterpath.sdk.handler.XmppFileTransferHandler;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicInteger;

public class XmppApiFileTransfer {
    private static final Map<XmppAccount, XmppApiFileTransfer> sApis = new WeakHashMap<>();
    private static final AtomicInteger sNextHandle = new AtomicInteger(1);

    public final Set<XmppFileTransferHandler> handlers = new CopyOnWriteArraySet<>();
    /** Each outgoing transfer, as "to: file,file". */
    public final List<String> sent = new CopyOnWriteArrayList<>();
    public final Set<Integer> accepted = new CopyOnWriteArraySet<>();
    public final Set<Integer> rejected = new CopyOnWriteArraySet<>();

    public static synchronized XmppApiFileTransfer get(XmppAccount account) {
        return sApis.computeIfAbsent(account, a -> new XmppApiFileTransfer());
    }

    public void addHandler(XmppFileTransferHandler handler) {
        handlers.add(handler);
    }

    public void removeHandler(XmppFileTransferHandler handler) {
        handlers.remove(handler);
    }

    /** Sends the files as one transfer; returns its handle. */
    public int sendFiles(String to, List<String> files) {
        sent.add(to + ": " + String.join(",", files));
        return sNextHandle.getAndIncrement();
    }

    public void accept(int transfer) {
        accepted.add(transfer);
    }

    public void reject(int transfer) {
        rejected.add(transfer);
    }
}
