/*
 * Sends SIP instant messages and SIP SMS, storing each outgoing message in imData before handing
 * it to the SDK, and handles the SDK's typing and send-failure callbacks. The handle returned by
 * each SDK send keys the stored message in sentMessages, so onSendFailure can mark that message
 * Failed and report its conversation to chatApi. Conversations are found or added by a buddy key
 * made of account type, local address and remote address.
 */
package com.lanvino.common.controller.im.sip

import com.counterpath.sdk.SipAccount
import com.counterpath.sdk.SipInstantMessageApi
import com.counterpath.sdk.handler.SipInstantMessageHandler
import com.lanvino.common.controller.Controllers
import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.im.BuddyKeyUtils
import com.lanvino.common.controller.im.ChatApi
import com.lanvino.common.controller.im.getAccount
import com.lanvino.common.controller.im.storiodb.entities.InstantMessageData
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.util.im.Participant
import java.util.concurrent.ConcurrentHashMap

/** SIP instant messages (type 2) and SMS over SIP (type 3). */
class SipChatApi(private val chatApi: ChatApi) : SipInstantMessageHandler {
    private val imData get() = Controllers.get().im.imData

    // Messages sent and not yet failed, by their SDK handle
    private val sentMessages = ConcurrentHashMap<Int, InstantMessageData>()

    fun sendMessage(participant: Participant, account: Account, sipAccount: SipAccount, message: String, type: Int) {
        // The conversation comes first because the stored message needs its id; the type, 2 or 3,
        // is whatever the caller passes.
        val conversation = imData.findOrAddConversation(type, BuddyKeyUtils.makeBuddyKey(account.type, account.userAtDomain, participant.remoteAddress))
        val data = imData.addMessage(InstantMessageData(conversation.id!!, message, false))
        // Stored as Sent before the SDK call; only a failure callback for the returned handle
        // changes that status.
        sentMessages[SipInstantMessageApi.get(sipAccount).sendMessage(participant.remoteAddress, message)] = data
    }

    fun startNewConversation(remoteAddress: String?, sipAccount: SipAccount, type: Int) {
        imData.findOrAddConversation(type, BuddyKeyUtils.makeBuddyKey(EAccountType.Sip, sipAccount.address, remoteAddress))
    }

    fun setComposingMessage(conversationId: Long, isTyping: Boolean) {
        val conversation = imData.getConversationById(conversationId) ?: return
        val sipAccount = getAccount(conversation, Controllers.get().accounts)?.sdkSipAccount ?: return
        val remote = conversation.firstParticipant.remoteAddress
        SipInstantMessageApi.get(sipAccount).setIsComposing(remote, isTyping)
    }

    fun isTyping(conversationId: Long?) = imData.isRemoteTyping(conversationId)

    override fun onIsComposing(account: SipAccount, from: String, isComposing: Boolean) {
        val key = BuddyKeyUtils.makeBuddyKey(EAccountType.Sip, account.address, from)
        // When no conversation's participants string equals this single key, a new type 2
        // conversation is added, so typing from an unknown address still gets a conversation id.
        val conversation = imData.conversations.firstOrNull { it.participants == key } ?: imData.addConversation(2, key)
        chatApi.onComposing(conversation.id!!, isComposing)
    }

    override fun onSendFailure(account: SipAccount, messageHandle: Int, errorCode: Int, reason: String) {
        // An unknown handle is ignored, and removing it means a second failure for the same handle
        // reports nothing.
        val message = sentMessages.remove(messageHandle) ?: return
        message.status = InstantMessageData.EStatus.Failed
        chatApi.fireOnMessageDeliveryFailed(errorCode, reason, message.conversationId)
    }

    fun destroy() {
        sentMessages.clear()
    }
}
