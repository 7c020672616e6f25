package com.lanvino.common.controller.im.storiodb.entities

import com.lanvino.common.controller.im.BuddyKeyUtils
import com.lanvino.common.util.im.Participant

/**
 * A conversation. Types: 1 XMPP, 2 SIP IM, 3 SIP SMS, 4 SMS API, 11 XMPP group, 14 XMPP collab
 * room. participants joins the participants' buddy keys with ","; a group conversation also names
 * its room.
 */
class ImConversationData(
    var id: Long?,
    val type: Int,
    val participants: String,
    val roomAddress: String? = null
) {
    @Volatile
    var isRemoteComposing = false

    val isImType get() = type == 1 || type == 2 || type == 11 || type == 14
    val isSMSType get() = type == 3 || type == 4
    val isGroupChat get() = type == 11 || type == 14
    val isGroupXMPPChat get() = isGroupChat

    /** The participant of the first buddy key. */
    val firstParticipant get() = Participant(BuddyKeyUtils.getBuddyKeysFromString(participants).first())
}

class InstantMessageData(
    val conversationId: Long,
    val text: String,
    val isIncoming: Boolean,
    @Volatile var status: EStatus = EStatus.Sent,
    val filePath: String? = null,
    @Volatile var transferHandle: Int = 0
) {
    enum class EStatus { Sent, Failed, Pending, Accepted, Rejected }

    var id: Long = 0

    /** For an incoming file, whether it is an image; null until told. */
    @Volatile
    var isImage: Boolean? = null
}
