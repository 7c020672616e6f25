/*
 * Sends and receives XMPP files through the SDK and records each file as a message in the im data.
 * The transfers map ties each SDK transfer handle to its account; send and onNewIncomingTransfer
 * fill it, and acceptMessage and rejectMessage read it. A handle missing from the map makes those
 * two calls do nothing. The account for a send comes from the conversation's first participant
 * through getAccount.
 */
package com.lanvino.common.controller.im.filetransfer

import android.content.Context
import com.counterpath.sdk.XmppAccount
import com.counterpath.sdk.XmppApiFileTransfer
import com.counterpath.sdk.handler.XmppFileTransferHandler
import com.lanvino.common.controller.Controllers
import com.lanvino.common.controller.im.BuddyKeyUtils
import com.lanvino.common.controller.im.ChatApi
import com.lanvino.common.controller.im.getAccount
import com.lanvino.common.controller.im.storiodb.entities.ImConversationData
import com.lanvino.common.controller.im.storiodb.entities.InstantMessageData
import com.lanvino.common.controller.im.storiodb.entities.InstantMessageData.EStatus
import com.lanvino.common.controller.settings.branding.EAccountType
import java.util.concurrent.ConcurrentHashMap

/** XMPP file transfers: each file is a message; the files sent together share one transfer. */
class FileTransferApi(private val chatApi: ChatApi, private val context: Context) : XmppFileTransferHandler {
    private val imData get() = Controllers.get().im.imData

    // The account of each transfer, by its SDK handle
    private val transfers = ConcurrentHashMap<Int, XmppAccount>()

    fun sendFilesAsSingleTransfer(files: Array<String>, conversation: ImConversationData, isImage: Boolean): Boolean {
        // Nothing is stored when no XMPP SDK account is found, and false tells the caller so.
        val handle = send(conversation, files.toList()) ?: return false
        for (file in files) {
            // One message per file, named by the text after the last '/', e.g. "/x/y/pic.png"
            // gives "pic.png"; all of them share the one handle.
            imData.addMessage(InstantMessageData(conversation.id!!, file.substringAfterLast('/'), false, filePath = file, transferHandle = handle))
                .isImage = isImage
        }
        return true
    }

    fun sendImagesAsSingleTransfer(images: Array<String>, conversation: ImConversationData) =
        sendFilesAsSingleTransfer(images, conversation, true)

    /** Sends the files to the conversation's first participant as one transfer; null without an XMPP account. */
    private fun send(conversation: ImConversationData, files: List<String>): Int? {
        val account = getAccount(conversation, Controllers.get().accounts)?.sdkXmppAccount ?: return null
        // Sends to the first participant only; the handle is recorded so acceptMessage and
        // rejectMessage can find the account.
        return XmppApiFileTransfer.get(account).sendFiles(conversation.firstParticipant.remoteAddress, files).also { transfers[it] = account }
    }

    fun acceptMessage(message: InstantMessageData) {
        // The handle stays mapped after accepting, whereas rejectMessage removes it.
        val account = transfers[message.transferHandle] ?: return
        XmppApiFileTransfer.get(account).accept(message.transferHandle)
        message.status = EStatus.Accepted
    }

    fun rejectMessage(message: InstantMessageData) {
        // Removing before the SDK call makes a second reject of the same handle do nothing.
        val account = transfers.remove(message.transferHandle) ?: return
        XmppApiFileTransfer.get(account).reject(message.transferHandle)
        message.status = EStatus.Rejected
    }

    fun incomingFileIsImage(message: InstantMessageData?) {
        message?.isImage = true
    }

    fun incomingFileIsNotImage(message: InstantMessageData?) {
        message?.isImage = false
    }

    /** Sends the message's file again, as a new transfer. */
    fun retryTransfer(message: InstantMessageData) {
        // An unknown conversation or a send that finds no account leaves the message's handle and
        // status unchanged; a message without a filePath is sent with an empty file list.
        val conversation = imData.getConversationById(message.conversationId) ?: return
        message.transferHandle = send(conversation, listOfNotNull(message.filePath)) ?: return
        message.status = EStatus.Sent
    }

    fun clearCacheForAccount(account: XmppAccount) {
        // Drops every transfer of the account; their messages keep their current status.
        transfers.values.removeAll { it == account }
    }

    override fun onNewIncomingTransfer(account: XmppAccount, transfer: Int, from: String, fileName: String) {
        transfers[transfer] = account
        // Incoming files go to a conversation of type 1 keyed "Xmpp|account|sender", which is
        // created if missing.
        val conversation = imData.findOrAddConversation(1, BuddyKeyUtils.makeBuddyKey(EAccountType.Xmpp, account.address, from))
        // Stored with the file name as text, Pending status and the transfer handle, waiting for
        // acceptMessage or rejectMessage.
        imData.addMessage(InstantMessageData(conversation.id!!, fileName, true, EStatus.Pending, fileName, transfer))
    }
}
