package com.lanvino.common.util.im

import com.lanvino.common.controller.im.BuddyKeyUtils
import com.lanvino.common.controller.settings.branding.EAccountType

/**
 * One side of a conversation, parsed from a buddy key "Type|account|remote": account is the own
 * account (user@domain), remoteAddress the other side. Two participants are equal when their keys
 * are.
 */
data class Participant(val key: String?) {
    enum class EParticipantType { XMPP, SIP, SMSAPI }

    private val parts = key?.split(BuddyKeyUtils.SEPARATOR) ?: emptyList()
    val account: String? = parts.getOrNull(1)
    val remoteAddress: String? = parts.getOrNull(2)
    val type: EParticipantType = when (BuddyKeyUtils.getAccountTypeFromBuddyKey(key)) {
        EAccountType.Xmpp -> EParticipantType.XMPP
        EAccountType.SmsApi -> EParticipantType.SMSAPI
        else -> EParticipantType.SIP
    }
}

/** Participants in the order they were added; the first added is the one iterator().next() gives. */
class ParticipantsSet : LinkedHashSet<Participant>()
