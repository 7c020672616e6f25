/*
 * Stand-in for the VoIP SDK (not served by any registry): keeps what it is given, and a call that
 * would reach a server succeeds at once. Incoming traffic is a call of a handler method.
 */
package com.counterpath.sdk;

public class XmppAccount {
    private final String mAddress;

    public XmppAccount(String address) {
        mAddress = address;
    }

    /** The account's own address, user@domain. */
    public String getAddress() {
        return mAddress;
    }
}
