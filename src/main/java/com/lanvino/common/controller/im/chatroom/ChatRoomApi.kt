/*
 * Tracks persistent XMPP chat rooms for each connected account and links them to the im data. SDK
 * multi-user chat callbacks reach chatHandler, which finds or creates rooms in the shared
 * chatRoomRepo and reports their active state through ChatApi.fireOnRoomStatusChange. sendMessage,
 * updateRoomList and isServiceAvailable act for an account only after accountConnected and until
 * clearCacheForAccount; accountDisconnected only marks its rooms inactive. Each room's messages go
 * to an im conversation of type 14 keyed by the room's buddy key.
 */
package com.lanvino.common.controller.im.chatroom

import android.content.Context
import com.counterpath.sdk.XmppAccount
import com.counterpath.sdk.XmppApiMultiUserChat
import com.counterpath.sdk.handler.XmppMultiUserChatHandler
import com.lanvino.common.controller.accounts.IAccountsCtrlActions
import com.lanvino.common.controller.im.BuddyKeyUtils
import com.lanvino.common.controller.im.ChatApi
import com.lanvino.common.controller.im.roomdb.entities.ChatRoom
import com.lanvino.common.controller.im.storiodb.entities.InstantMessageData
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.controller.Controllers
import com.lanvino.common.util.im.Participant
import io.reactivex.Single
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.ScheduledExecutorService

/** Persistent XMPP chat rooms. */
interface ChatRoomApi {
    val chatHandler: XmppMultiUserChatHandler
    fun sendMessage(chatRoom: ChatRoom, message: String)
    fun updateRoomList(downloadDetails: Boolean)
    fun accountConnected(account: XmppAccount)
    fun accountDisconnected(account: XmppAccount)
    fun clearCacheForAccount(account: XmppAccount)
    fun isGroupChatCapable(buddyKey: String): Boolean
    fun isServiceAvailable(userAtDomain: String): Boolean
    fun initCollabChat(roomId: String, userName: String, password: String, account: XmppAccount): Single<Long>
}

/** Keeps the rooms in chatRoomRepo; joins an account's rooms while it is connected. */
class ChatRoomApiImpl(
    private val chatApi: ChatApi,
    private val chatRoomRepo: MutableList<ChatRoom>,
    private val context: Context,
    private val accounts: IAccountsCtrlActions,
    private val executor: ScheduledExecutorService
) : ChatRoomApi {
    /**
     * Looked up through Controllers on each use, so Controllers.serve must have run before any
     * room conversation or message is touched.
     */
    private val imData get() = Controllers.get().im.imData
    /**
     * A copy-on-write set, so callback threads can iterate it while accounts are added or removed.
     */
    private val connected = CopyOnWriteArraySet<XmppAccount>()

    override val chatHandler = object : XmppMultiUserChatHandler {
        override fun onRoomListRetrieved(account: XmppAccount, rooms: List<String>) {
            // Each listed room is found or added to the repo; none is joined here.
            rooms.forEach { room(account, it) }
        }

        override fun onRoomStateChanged(account: XmppAccount, room: String, isActive: Boolean) {
            // An unknown room is added first and then reported.
            setActive(room(account, room), isActive)
        }
    }

    /**
     * Synchronized so two callbacks for the same new room add it once; a new id is size + 1, e.g.
     * the third room added gets id 3.
     */
    @Synchronized
    private fun room(account: XmppAccount, address: String) =
        chatRoomRepo.firstOrNull { it.accountId == account.address && it.roomAddress == address }
            ?: ChatRoom(chatRoomRepo.size + 1L, account.address, address).also { chatRoomRepo.add(it) }

    private fun setActive(room: ChatRoom, isActive: Boolean) = chatApi.fireOnRoomStatusChange(room.roomAddress, isActive)

    private fun conversationId(room: ChatRoom) =
        imData.findOrAddConversation(14, BuddyKeyUtils.makeBuddyKey(EAccountType.Xmpp, room.accountId, room.roomAddress), room.roomAddress).id!!

    override fun sendMessage(chatRoom: ChatRoom, message: String) {
        // Returns without storing or sending when no connected account has the room's accountId.
        val account = connected.firstOrNull { it.address == chatRoom.accountId } ?: return
        // The message is stored in the im data before the SDK send is made.
        imData.addMessage(InstantMessageData(conversationId(chatRoom), message, false))
        XmppApiMultiUserChat.get(account).sendMessage(chatRoom.roomAddress, message)
    }

    override fun updateRoomList(downloadDetails: Boolean) {
        // Requests the list from every connected account; with none connected nothing is
        // requested.
        connected.forEach { XmppApiMultiUserChat.get(it).requestRoomList(downloadDetails) }
    }

    override fun accountConnected(account: XmppAccount) {
        // Added first, so isServiceAvailable is already true for this account while its rooms are
        // rejoined.
        connected.add(account)
        chatRoomRepo.filter { it.accountId == account.address }.forEach {
            // Rejoins with the account address as user name and no password, then marks the room
            // active at once instead of waiting for a state callback.
            XmppApiMultiUserChat.get(account).joinRoom(it.roomAddress, account.address, null)
            setActive(it, true)
        }
    }

    override fun accountDisconnected(account: XmppAccount) {
        // The account stays in connected, so isServiceAvailable stays true until
        // clearCacheForAccount.
        chatRoomRepo.filter { it.accountId == account.address }.forEach { setActive(it, false) }
    }

    override fun clearCacheForAccount(account: XmppAccount) {
        connected.remove(account)
    }

    override fun isGroupChatCapable(buddyKey: String) =
        Participant(buddyKey).let { it.type == Participant.EParticipantType.XMPP && isServiceAvailable(it.account.orEmpty()) }

    /**
     * True only while a connected account has exactly this address.
     */
    override fun isServiceAvailable(userAtDomain: String) = connected.any { it.address == userAtDomain }

    override fun initCollabChat(roomId: String, userName: String, password: String, account: XmppAccount): Single<Long> {
        // Joins with the caller's credentials on the given account whether or not it is in
        // connected, then finds or adds the room, marks it active and returns the conversation id
        // in an already-completed Single.
        XmppApiMultiUserChat.get(account).joinRoom(roomId, userName, password)
        val room = room(account, roomId)
        setActive(room, true)
        return Single.just(conversationId(room))
    }
}
