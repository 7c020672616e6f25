/*
 * Channels a registration is reported on; Accounts picks Xmpp or Sip.
 */
package com.lanvino.common.controller.accounts.core.registration.channels;

public enum ERegistrationChannel {
    Sip, Xmpp, XmppProxy
}
