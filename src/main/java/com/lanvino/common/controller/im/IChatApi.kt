/*
 * Defines the chat API contracts and the helpers that chat rooms and file transfers share. These
 * cover building and parsing buddy keys, reading the IMPS settings, and finding the Account for a
 * participant, conversation or chat room. Every lookup goes through
 * IAccountsCtrlActions.getAccount with a USER_AT_DOMAIN filter, so a match needs both the exact
 * user@domain and the exact account type.
 */
package com.lanvino.common.controller.im

import com.lanvino.common.controller.accounts.IAccountsCtrlActions
import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.filters.AccountsFilter
import com.lanvino.common.controller.im.chatroom.ChatRoomApi
import com.lanvino.common.controller.im.roomdb.entities.ChatRoom
import com.lanvino.common.controller.im.storiodb.entities.ImConversationData
import com.lanvino.common.controller.im.storiodb.entities.InstantMessageData
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.util.im.Participant
import com.lanvino.common.util.im.ParticipantsSet
import io.reactivex.Single

/**
 * The sendMessage overloads take the target as participants, a stored conversation, a chat room or
 * a conversation id.
 */
interface IChatApi {
    val chatRoomApi: ChatRoomApi
    fun chatRoomsEnabled(): Boolean
    fun sendImages(selectedImages: Array<String>, conversationId: Long): Boolean
    fun updateRoomList(downloadDetails: Boolean)
    fun sendMessage(participants: ParticipantsSet, message: String, type: Int, remoteKey: String)
    fun sendMessage(imConversationData: ImConversationData, message: String): SendMessageResult
    fun sendMessage(chatRoom: ChatRoom, message: String): SendMessageResult
    fun sendMessage(conversationId: Long, message: String): SendMessageResult
    fun initImConversation(participants: ParticipantsSet): Boolean
    fun initSMSConversation(buddyKeySet: ParticipantsSet)
    fun setComposingMessage(conversationId: Long, isTyping: Boolean)
    fun attachObserver(observer: IChatApiObserver)
    fun detachObserver(observer: IChatApiObserver)
    fun destroy()
    fun isGroupChatCapable(buddyKey: String): Boolean
    fun isServiceAvailable(userAtDomain: String): Boolean
    fun isActive(conversationId: Long): Boolean
    fun addParticipants(conversation: ImConversationData, participantsSet: ParticipantsSet)
    fun isParticipantActive(imConversationData: ImConversationData?, participant: Participant): Boolean
    fun isTyping(imConversationData: ImConversationData?): Boolean
    fun initCollabChat(roomId: String, userName: String, password: String, account: Account): Single<Long>
    fun leaveGroupChat(roomId: String)
    fun acceptMessage(message: InstantMessageData?)
    fun rejectMessage(message: InstantMessageData?)
    fun sendFiles(selectedFiles: Array<String>, conversationId: Long): Boolean
    fun incomingFileIsNotImage(message: InstantMessageData?)
    fun incomingFileIsImage(message: InstantMessageData?)
    fun retryTransfer(message: InstantMessageData)
}

interface IChatEventsListener {
    fun onComposing(conversationID: Long, isComposing: Boolean)
}

interface IChatApiObserver {
    fun onRoomChangeStatus(remoteKey: String, isActive: Boolean)
    fun onMessageDeliveryFailed(errorCode: Int, errorMessage: String, conversationId: Long)
}

/** 0 when the checks passed; see ChatApi for the other codes. */
class SendMessageResult(val code: Int) {
    /**
     * Only code 0 means the message may be sent; every other code is a refusal.
     */
    val isAbleToSent get() = code == 0
}

/**
 * Both checks read the settings on each call; nothing is cached here.
 */
object ImpsUtils {
    fun isImpsFeatureEnabled() = BriaGraph.settings.getBool(ESetting.FeatureImps)

    fun isImpsEnabled() = BriaGraph.settings.getBool(ESetting.ImPresence)
}

/** A buddy key is "Type|account|remote"; a participants string joins keys with ",". */
object BuddyKeyUtils {
    /**
     * Also ends the type part that getAccountTypeFromBuddyKey reads.
     */
    const val SEPARATOR = "|"

    /**
     * Splits on "," without trimming; e.g. "a,b" gives ["a", "b"], and null gives a list holding
     * one empty key rather than an empty list.
     */
    fun getBuddyKeysFromString(participants: String?): List<String> = (participants ?: "").split(",")

    /**
     * Takes the text before the first "|", or the whole key when there is none, and matches an
     * enum name exactly; e.g. "Xmpp|a@b|c@d" gives Xmpp, while null or an unknown prefix gives
     * null.
     */
    fun getAccountTypeFromBuddyKey(key: String?): EAccountType? =
        EAccountType.values().firstOrNull { it.name == key?.substringBefore(SEPARATOR) }

    /**
     * A null account or remote is written as "null"; e.g. (Xmpp, "a@b", "room") gives
     * "Xmpp|a@b|room".
     */
    fun makeBuddyKey(type: EAccountType, account: String?, remote: String?) =
        listOf(type.name, account, remote).joinToString(SEPARATOR)
}

/** The account of the first participant. */
fun getAccount(participants: ParticipantsSet, accounts: IAccountsCtrlActions): Account? =
    participants.firstOrNull()?.let { getAccount(it, accounts) }

/** The account of the conversation's first participant key. */
fun getAccount(conversation: ImConversationData, accounts: IAccountsCtrlActions): Account? =
    getAccount(conversation.firstParticipant, accounts)

/**
 * Chat rooms are matched as Xmpp accounts whose user@domain equals the room's accountId; no match
 * gives null.
 */
fun getAccount(chatRoom: ChatRoom, accounts: IAccountsCtrlActions): Account? =
    accounts.getAccount(AccountsFilter.USER_AT_DOMAIN(chatRoom.accountId, EAccountType.Xmpp))

/**
 * The type comes from the key's prefix and the user@domain from participant.account, and both must
 * match the same account.
 */
private fun getAccount(participant: Participant, accounts: IAccountsCtrlActions): Account? =
    accounts.getAccount(AccountsFilter.USER_AT_DOMAIN(participant.account, BuddyKeyUtils.getAccountTypeFromBuddyKey(participant.key)))
