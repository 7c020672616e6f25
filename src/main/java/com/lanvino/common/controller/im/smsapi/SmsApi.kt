/*
 * Sends SMS through an SmsApi account: the message is stored in a type 4 conversation, then sent
 * as a SIP instant message over the account's SDK SIP account.
 */
package com.lanvino.common.controller.im.smsapi

import com.counterpath.sdk.SipInstantMessageApi
import com.lanvino.common.controller.Controllers
import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.im.BuddyKeyUtils
import com.lanvino.common.controller.im.storiodb.entities.InstantMessageData
import com.lanvino.common.util.im.Participant

/** SMS through the SMS API; an SmsApi account carries its messages over its SDK SIP account. */
class SmsApi {
    private val imData get() = Controllers.get().im.imData

    fun sendMessage(participant: Participant, account: Account, message: String) {
        // An account with no SDK SIP account sends nothing and stores nothing.
        val sipAccount = account.sdkSipAccount ?: return
        val conversation = imData.findOrAddConversation(4, BuddyKeyUtils.makeBuddyKey(account.type, account.userAtDomain, participant.remoteAddress))
        imData.addMessage(InstantMessageData(conversation.id!!, message, false))
        SipInstantMessageApi.get(sipAccount).sendMessage(participant.remoteAddress, message)
    }

    fun startNewConversation(remoteAddress: String?, account: Account?, type: Int) {
        // A null account adds no conversation.
        account ?: return
        imData.findOrAddConversation(type, BuddyKeyUtils.makeBuddyKey(account.type, account.userAtDomain, remoteAddress))
    }
}
