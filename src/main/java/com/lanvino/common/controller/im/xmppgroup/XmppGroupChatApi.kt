/*
 * Runs XMPP multi-user rooms for group chats and collaboration rooms. Each created or joined room
 * is a Room held in rooms by its conversation id; SDK callbacks name a room by account address and
 * room address, and room() finds it by a linear search. Joins, leaves, invitations and additions
 * are written into the conversation as incoming local messages of event id, separator and address
 * or nickname. Once a room leaves rooms, through leaveGroupChat, clearCacheForAccount or destroy,
 * sends and callbacks for it are dropped.
 */
package com.lanvino.common.controller.im.xmppgroup

import com.counterpath.sdk.XmppAccount
import com.counterpath.sdk.XmppApiMultiUserChat
import com.counterpath.sdk.handler.XmppMultiUserChatHandler
import com.lanvino.common.controller.Controllers
import com.lanvino.common.controller.accounts.core.filters.AccountsFilter
import com.lanvino.common.controller.im.BuddyKeyUtils
import com.lanvino.common.controller.im.ChatApi
import com.lanvino.common.controller.im.storiodb.entities.ImConversationData
import com.lanvino.common.controller.im.storiodb.entities.InstantMessageData
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.util.im.Participant
import com.lanvino.common.util.im.ParticipantsSet
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.ScheduledExecutorService

/** XMPP group chats (type 11) and collaboration rooms (type 14) over multi-user chat rooms. */
class XmppGroupChatApi(private val chatApi: ChatApi, private val executor: ScheduledExecutorService) : XmppMultiUserChatHandler {
    private val imData get() = Controllers.get().im.imData

    /**
     * isActive starts true and then follows onRoomStateChanged; participants holds nicknames from
     * join and leave callbacks in a copy-on-write set, so reads from other threads need no lock.
     */
    private class Room(val account: XmppAccount, val address: String, val conversationId: Long) {
        @Volatile
        var isActive = true
        val participants: MutableSet<String> = CopyOnWriteArraySet()
    }

    // Joined rooms by conversation id
    private val rooms = ConcurrentHashMap<Long, Room>()

    /**
     * Null means no such room is held; if two rooms share account and address, the first found
     * wins.
     */
    private fun room(account: String?, address: String?) = rooms.values.firstOrNull { it.account.address == account && it.address == address }

    private fun addLocalMessage(room: Room, event: String, who: String?) {
        // Example: event E for a@b gives the text E, the separator, then a@b; a null who is
        // written as "null".
        imData.addMessage(InstantMessageData(room.conversationId, event + ChatApi.LOCAL_MESSAGE_SEPARATOR + who, true))
    }

    fun startNewConversation(participants: ParticipantsSet, account: XmppAccount) {
        val muc = XmppApiMultiUserChat.get(account)
        val address = muc.createRoom()
        // Each participant's key is joined with ","; a null key gives an empty entry. The new
        // room's address is stored as the conversation's room.
        val conversation = imData.addConversation(11, participants.joinToString(",") { it.key.orEmpty() }, address)
        val room = Room(account, address, conversation.id!!)
        // Registered before any invitation goes out, so a join callback for an invitee can already
        // find the room.
        rooms[room.conversationId] = room
        addLocalMessage(room, ChatApi.PARTICIPANT_LOCAL_JOINED_EVENT_ID, account.address)
        for (participant in participants) {
            muc.invite(address, participant.remoteAddress)
            addLocalMessage(room, ChatApi.PARTICIPANT_LOCAL_INVITED_EVENT_ID, participant.remoteAddress)
        }
    }

    /** Joins the collaboration room; gives its conversation id. */
    fun initCollabChat(roomId: String, userName: String, password: String, account: XmppAccount): Single<Long> =
        Single.fromCallable {
            // Runs on the executor once subscribed; if joinRoom throws, the Single fails and no
            // conversation or room is added.
            XmppApiMultiUserChat.get(account).joinRoom(roomId, userName, password)
            // The key joins the account address with the room id, so rejoining the same room from
            // the same account reuses its conversation.
            val conversation = imData.findOrAddConversation(14, BuddyKeyUtils.makeBuddyKey(EAccountType.Xmpp, account.address, roomId), roomId)
            val room = Room(account, roomId, conversation.id!!)
            rooms[room.conversationId] = room
            addLocalMessage(room, ChatApi.PARTICIPANT_LOCAL_JOINED_EVENT_ID, userName)
            room.conversationId
        }.subscribeOn(Schedulers.from(executor))

    fun sendMessage(participants: ParticipantsSet, remoteKey: String, message: String) {
        // The room is looked up by the first participant's account, with remoteKey as room
        // address; with no participants or no match nothing is stored or sent.
        room(participants.firstOrNull()?.account, remoteKey)?.let { send(it, message) }
    }

    fun sendMessage(conversation: ImConversationData, message: String) {
        rooms[conversation.id]?.let { send(it, message) }
    }

    private fun send(room: Room, message: String) {
        imData.addMessage(InstantMessageData(room.conversationId, message, false))
        XmppApiMultiUserChat.get(room.account).sendMessage(room.address, message)
    }

    fun addParticipants(conversationId: Long?, participants: ParticipantsSet) {
        val room = rooms[conversationId] ?: return
        for (participant in participants) {
            XmppApiMultiUserChat.get(room.account).invite(room.address, participant.remoteAddress)
            addLocalMessage(room, ChatApi.PARTICIPANT_ADDED, participant.remoteAddress)
        }
    }

    fun leaveGroupChat(roomId: String) {
        // Matches on room address alone, so with one room held for two accounts only the first
        // found is left.
        val room = rooms.values.firstOrNull { it.address == roomId } ?: return
        XmppApiMultiUserChat.get(room.account).leaveRoom(room.address)
        rooms.remove(room.conversationId)
    }

    /**
     * False both for an inactive room and for one not held.
     */
    fun isGroupChatActive(conversationId: Long) = rooms[conversationId]?.isActive == true

    fun isParticipantActive(conversationId: Long?, participant: Participant) =
        rooms[conversationId]?.participants?.contains(participant.remoteAddress) == true

    fun isTyping(conversationId: Long?) = imData.isRemoteTyping(conversationId)

    /** True when the buddy's own account is an XMPP account that is registered. */
    fun isGroupChatCapable(buddyKey: String): Boolean {
        val participant = Participant(buddyKey)
        return participant.type == Participant.EParticipantType.XMPP &&
                Controllers.get().accounts.getAccount(AccountsFilter.USER_AT_DOMAIN(participant.account, EAccountType.Xmpp))?.sdkXmppAccount != null
    }

    fun clearCacheForAccount(account: XmppAccount) {
        // After this, sends and callbacks for that account's rooms find no room.
        rooms.values.removeAll { it.account == account }
    }

    fun destroy() {
        rooms.clear()
    }

    override fun onRoomStateChanged(account: XmppAccount, room: String, isActive: Boolean) {
        room(account.address, room)?.isActive = isActive
    }

    override fun onParticipantJoined(account: XmppAccount, room: String, nickname: String) {
        val joined = room(account.address, room) ?: return
        joined.participants.add(nickname)
        addLocalMessage(joined, ChatApi.PARTICIPANT_JOINED_EVENT_ID, nickname)
    }

    override fun onParticipantLeft(account: XmppAccount, room: String, nickname: String) {
        val left = room(account.address, room) ?: return
        left.participants.remove(nickname)
        addLocalMessage(left, ChatApi.PARTICIPANT_LEFT_EVENT_ID, nickname)
    }

    override fun onParticipantComposing(account: XmppAccount, room: String, nickname: String, isComposing: Boolean) {
        // Typing by any participant is reported under the room's conversation id.
        room(account.address, room)?.let { chatApi.onComposing(it.conversationId, isComposing) }
    }
}
