/*
 * Runs one-to-one XMPP chats as type 1 conversations keyed by local and remote address. Each pair
 * of SDK account and remote address is bound to one SDK chat handle, started on first need and
 * cached in chats. Sending, typing notices and startNewConversation all go through chat(), so
 * whichever comes first starts the chat and later calls reuse its handle.
 */
package com.lanvino.common.controller.im.xmpp

import com.counterpath.sdk.XmppAccount
import com.counterpath.sdk.XmppApiChat
import com.counterpath.sdk.handler.XmppChatHandler
import com.lanvino.common.controller.Controllers
import com.lanvino.common.controller.im.BuddyKeyUtils
import com.lanvino.common.controller.im.getAccount
import com.lanvino.common.controller.im.storiodb.entities.InstantMessageData
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.util.im.Participant
import java.util.concurrent.ConcurrentHashMap

/** One-to-one XMPP chat (type 1). */
class XmppChatApi : XmppChatHandler {
    private val imData get() = Controllers.get().im.imData

    // SDK chat handles by account and remote address
    private val chats = ConcurrentHashMap<Pair<XmppAccount, String?>, Int>()

    private fun chat(account: XmppAccount, remote: String?) =
        chats.getOrPut(account to remote) { XmppApiChat.get(account).startChat(remote) }

    private fun conversation(account: XmppAccount, remote: String?) =
        imData.findOrAddConversation(1, BuddyKeyUtils.makeBuddyKey(EAccountType.Xmpp, account.address, remote))

    fun startNewConversation(remoteAddress: String, account: XmppAccount) {
        conversation(account, remoteAddress)
        chat(account, remoteAddress)
    }

    fun sendMessage(participant: Participant, account: XmppAccount, message: String) {
        imData.addMessage(InstantMessageData(conversation(account, participant.remoteAddress).id!!, message, false))
        XmppApiChat.get(account).sendMessage(chat(account, participant.remoteAddress), message)
    }

    fun setComposingMessage(conversationId: Long, isTyping: Boolean) {
        val conversation = imData.getConversationById(conversationId) ?: return
        val account = getAccount(conversation, Controllers.get().accounts)?.sdkXmppAccount ?: return
        val remote = conversation.firstParticipant.remoteAddress
        XmppApiChat.get(account).setIsComposing(chat(account, remote), isTyping)
    }

    fun isTyping(conversationId: Long?) = imData.isRemoteTyping(conversationId)

    override fun onIsComposing(account: XmppAccount, from: String, isComposing: Boolean) {
        // An unknown sender gets a new type 1 conversation before its typing state is stored in
        // imData.
        imData.onComposing(conversation(account, from).id!!, isComposing)
    }

    fun clearCacheForAccount(account: XmppAccount) {
        // Drops every cached handle of that account, so the next use for any of its remotes starts
        // a new SDK chat.
        chats.keys.removeAll { it.first == account }
    }

    fun destroy() {
        chats.clear()
    }
}
