/*
 * Stores conversations, messages and chat rooms in memory for the im controller. Conversations sit
 * in a LinkedHashMap guarded by the ImData lock, while messages and chat rooms use copy-on-write
 * lists read without locking. Conversations and messages draw ids from one shared counter, so a
 * conversation and a message never get the same id.
 */
package com.lanvino.common.controller.im

import com.lanvino.common.controller.im.roomdb.entities.ChatRoom
import com.lanvino.common.controller.im.storiodb.entities.ImConversationData
import com.lanvino.common.controller.im.storiodb.entities.InstantMessageData
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicLong

/** The conversations, messages and chat rooms of the im controller. */
interface IImData {
    val chatRoomRepo: MutableList<ChatRoom>
    val conversations: Collection<ImConversationData>
    fun getConversationById(conversationId: Long): ImConversationData?
    fun onComposing(conversationId: Long, isComposing: Boolean)
    fun addConversation(type: Int, participants: String, roomAddress: String? = null): ImConversationData
    fun addMessage(message: InstantMessageData): InstantMessageData
    fun getMessages(conversationId: Long): List<InstantMessageData>

    /**
     * Matches on type and the exact participants string; roomAddress is used only when a new
     * conversation has to be added.
     */
    fun findOrAddConversation(type: Int, participants: String, roomAddress: String? = null) =
        conversations.firstOrNull { it.type == type && it.participants == participants } ?: addConversation(type, participants, roomAddress)

    /**
     * False for a null id, for an unknown conversation, and when the flag is null.
     */
    fun isRemoteTyping(conversationId: Long?) = conversationId?.let { getConversationById(it)?.isRemoteComposing } == true
}

/** Keeps the im data in memory. */
class ImData : IImData {
    private val nextId = AtomicLong(1)
    private val conversationsById = LinkedHashMap<Long, ImConversationData>()
    private val messages = CopyOnWriteArrayList<InstantMessageData>()
    override val chatRoomRepo: MutableList<ChatRoom> = CopyOnWriteArrayList()

    override val conversations: Collection<ImConversationData>
        get() = synchronized(this) { conversationsById.values.toList() }

    @Synchronized
    override fun getConversationById(conversationId: Long) = conversationsById[conversationId]

    override fun onComposing(conversationId: Long, isComposing: Boolean) {
        // An unknown id is ignored.
        getConversationById(conversationId)?.isRemoteComposing = isComposing
    }

    @Synchronized
    override fun addConversation(type: Int, participants: String, roomAddress: String?): ImConversationData {
        val conversation = ImConversationData(nextId.getAndIncrement(), type, participants, roomAddress)
        // The map keeps insertion order, so conversations lists them oldest first.
        conversationsById[conversation.id!!] = conversation
        return conversation
    }

    override fun addMessage(message: InstantMessageData): InstantMessageData {
        // Overwrites any id already on the message; adding the same object twice stores it twice,
        // both entries showing the newer id.
        message.id = nextId.getAndIncrement()
        messages.add(message)
        return message
    }

    /**
     * Scans every message on each call and keeps the order in which they were added.
     */
    override fun getMessages(conversationId: Long) = messages.filter { it.conversationId == conversationId }
}

class ImCtrl {
    val imData: IImData = ImData()
}
