/*
 * Routes chat operations (sending messages, starting conversations, typing indications, file
 * transfers and group chat) for SIP, XMPP and SMS API accounts to the matching protocol-specific
 * helper. A single process-wide instance is made through getInstance and torn down with
 * destroyInstance. Conversations are looked up by id in the im controller's data, and their
 * numeric type or account type picks the helper. Because the instance watches account
 * registration, it attaches and detaches each helper as an SDK event handler when a SIP or XMPP
 * channel registers, fails or unregisters. Observers are held in a static delegate shared by every
 * instance.
 */
package com.lanvino.common.controller.im

import android.content.Context
import android.text.TextUtils

import com.lanvino.common.controller.Controllers
import com.lanvino.common.controller.Observables
import com.lanvino.common.controller.accounts.IAccountsCtrlObserver
import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.AccountsChangeInfo
import com.lanvino.common.controller.accounts.core.filters.AccountsFilter
import com.lanvino.common.controller.accounts.core.registration.AbstractRegistrationManager
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState
import com.lanvino.common.controller.accounts.core.registration.channels.ERegistrationChannel
import com.lanvino.common.controller.accounts.core.registration.channels.IRegistrationChannelState
import com.lanvino.common.controller.im.chatroom.ChatRoomApi
import com.lanvino.common.controller.im.chatroom.ChatRoomApiImpl
import com.lanvino.common.controller.im.filetransfer.FileTransferApi
import com.lanvino.common.controller.im.push.PushChatApi
import com.lanvino.common.controller.im.roomdb.entities.ChatRoom
import com.lanvino.common.controller.im.sip.SipChatApi
import com.lanvino.common.controller.im.smsapi.SmsApi
import com.lanvino.common.controller.im.storiodb.entities.ImConversationData
import com.lanvino.common.controller.im.storiodb.entities.InstantMessageData
import com.lanvino.common.controller.im.xmpp.XmppChatApi
import com.lanvino.common.controller.im.xmppgroup.XmppGroupChatApi
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.modules.PushMessageDispatcher
import com.lanvino.common.sdkwrapper.SipStackManager
import com.lanvino.common.util.INotificationAction
import com.lanvino.common.util.Log
import com.lanvino.common.util.SyncObservableDelegate
import com.lanvino.common.util.im.Participant
import com.lanvino.common.util.im.ParticipantsSet
import com.counterpath.sdk.SipInstantMessageApi
import com.counterpath.sdk.XmppApiChat
import com.counterpath.sdk.XmppApiFileTransfer
import com.counterpath.sdk.XmppApiMultiUserChat

import io.reactivex.Single

import java.util.concurrent.ScheduledExecutorService

/**
 * The constructor is private, so instances come only from getInstance. It also serves as the
 * events listener passed to the SIP, file transfer, group chat and chat room helpers, and as the
 * accounts observer.
 */
class ChatApi private constructor(context: Context, private val settings: Settings, val imExecutorService:ScheduledExecutorService) : IChatEventsListener, IAccountsCtrlObserver,
    IChatApi
{
    // Each helper is built once in init and lives as long as this object. The SDK handler lists
    // hold references to them only between accountConnected and accountDisconnected.
    private val sipChatApi : SipChatApi
    private val pushChatApi : PushChatApi
    private val fileTransferApi : FileTransferApi
    private val xmppChatApi : XmppChatApi
    private val xmppGroupChatApi : XmppGroupChatApi
    // Public through IChatApi, so callers can reach room features directly. accountConnected also
    // registers its chatHandler with the multi-user chat API.
    override val chatRoomApi : ChatRoomApi
    private val mSmsApi : SmsApi

    // Looked up on every access, so it follows the current im controller.
    private val imData: IImData
        get() {
            return Controllers.get().im.imData
        }

    // The imData getter is read here for the chat room repository, so Controllers.get().im must
    // already exist when the instance is created. The accounts observer is attached last, so
    // channel callbacks never see a half-built set of helpers.
    init {
        sipChatApi = SipChatApi(this)
        pushChatApi = PushChatApi(PushMessageDispatcher.getObservable())
        fileTransferApi = FileTransferApi(this, context)
        xmppChatApi = XmppChatApi()
        xmppGroupChatApi = XmppGroupChatApi(this, imExecutorService)
        chatRoomApi = ChatRoomApiImpl(
            this,
            imData.chatRoomRepo,
            context,
            Controllers.get().accounts,
            imExecutorService)
        mSmsApi = SmsApi()
        Observables.get().accounts.attachWeakObserver(this)
    }

    // Each of the three settings must be on. With any one off, initCollabChat falls back to the
    // XMPP group chat helper.
    override fun chatRoomsEnabled(): Boolean {
        return settings.getBool(ESetting.ImPresence) && settings.getBool(ESetting.FeaturePersistentChatRooms) && settings.getBool(
            ESetting.PersistentChatRoomsEnabled)
    }

    // Returns false for an unknown conversation id. Otherwise it returns whatever the file
    // transfer helper reports for sending all images as one transfer.
    override fun sendImages(selectedImages: Array<String>, conversationId: Long): Boolean {
        val data = imData.getConversationById(conversationId)
        data?.let {
            return fileTransferApi.sendImagesAsSingleTransfer(selectedImages, it)
        }
        return false
    }

    override fun updateRoomList(downloadDetails: Boolean) {
        chatRoomApi.updateRoomList(downloadDetails)
    }

    // The setter is synchronized. Both canSendMessages overloads and initSMSConversation refuse to
    // act while this is null, and destroy clears it.
    var stackManager: SipStackManager? = null
        @Synchronized set

    // Drops the message silently unless the account for the participants is found and registered.
    // Only the first participant is used, except for the group types 11 and 14, which take the
    // whole set.
    override fun sendMessage(participants: ParticipantsSet, message: String, type: Int, remoteKey: String) {
        if(!participants.iterator().hasNext())
        {
            Log.e("ActivityResolver", "Send message Empty buddy list, buddy key is not provided.")
            return
        }

        val accounts = Controllers.get().accounts
        val account = getAccount(participants, accounts)
        if (account != null && account.getState() === ERegistrationState.Registered) {
            val p: Participant = participants.iterator().next()
            // The order of checks matters: type 1 is tested before the account type. So an SmsApi
            // account with type 1 still goes to the XMPP helper, while an SmsApi account with type
            // 2 goes to the SMS API helper, not SIP.
            if (type == 1) {
                val xAcc = account.sdkXmppAccount
                if(xAcc != null)
                {
                    xmppChatApi.sendMessage(p, xAcc, message)
                }
            }
            else if(account.type === EAccountType.SmsApi){
                mSmsApi.sendMessage(p, account, message)
            }else if (type == 2 || type == 3) {
                val sAcc = account.sdkSipAccount
                if(sAcc != null)
                {
                    sipChatApi.sendMessage(
                        p, account, sAcc,
                        message, type
                    )
                }
            } else if (type == 11 || type == 14) {
                xmppGroupChatApi.sendMessage(participants, remoteKey, message)
            }
        }
    }

    // Runs the full canSendMessages check first and returns its result unchanged when sending is
    // refused. After that, only a missing account or a missing XMPP SDK account for type 1 yields
    // 1. Every other path returns 0, including a type that matches no branch.
    override fun sendMessage(imConversationData: ImConversationData, message: String): SendMessageResult {
        val ret = canSendMessages(imConversationData)
        if(!ret.isAbleToSent){
            return ret
        }
        val accounts = Controllers.get().accounts
        val account = getAccount(imConversationData, accounts)

        if (account != null) {
            when (imConversationData.type) {
                2, 3 -> {
                    val sacc = account.sdkSipAccount
                    // Only the first buddy key parsed from the stored participants string is used.
                    // The send is skipped, still returning 0, when that key is empty or the
                    // account has no SIP SDK account.
                    val buddyKey =
                        BuddyKeyUtils.getBuddyKeysFromString(imConversationData.participants)
                            .iterator().next()
                    if (!TextUtils.isEmpty(buddyKey) && sacc != null) {
                        sipChatApi.sendMessage(
                            Participant(buddyKey),
                            account,
                            sacc,
                            message,
                            imConversationData.type
                        )
                    }
                }
                1 -> {
                    val xacc = account.sdkXmppAccount ?: return SendMessageResult(1)
                    val participantKey =
                        BuddyKeyUtils.getBuddyKeysFromString(imConversationData.participants)
                            .iterator().next()
                    if (!TextUtils.isEmpty(participantKey)) {
                        val p = Participant(participantKey)
                        xmppChatApi.sendMessage(p, xacc, message)
                    }
                }
                11, 14 -> {
                    xmppGroupChatApi.sendMessage(imConversationData, message)
                }
                // Unlike the branches above, this one does not check the key for emptiness before
                // building the Participant.
                4 -> {
                    val pKey =
                        BuddyKeyUtils.getBuddyKeysFromString(imConversationData.participants)
                            .iterator().next()
                    val p = Participant(pKey)
                    mSmsApi.sendMessage(p, account, message)
                }
            }
        } else {
            return SendMessageResult(1)
        }
        return SendMessageResult(0)
    }

    // Chat room messages always go through an XMPP account matched by the room's accountId. If
    // that account has no XMPP SDK account, the result from canSendMessages is replaced with 1.
    override fun sendMessage(chatRoom: ChatRoom, message: String): SendMessageResult {
        var ret: SendMessageResult = canSendMessages(chatRoom)
        if(!ret.isAbleToSent){
            return ret
        }
        // Typed as non-null Account. canSendMessages has already found this room's account through
        // getAccount before the lookup is repeated here.
        val acc: Account = Controllers.get().accounts.getAccount(AccountsFilter.USER_AT_DOMAIN(chatRoom.accountId,
            EAccountType.Xmpp))
        val xacc = acc.sdkXmppAccount
        if (xacc != null) {
            chatRoomApi.sendMessage(chatRoom, message)
        } else {
            ret = SendMessageResult(1)
        }
        return ret
    }

    //check if we are able and allowed to send messages to a buddy
    private fun canSendMessages(imConversationData: ImConversationData?): SendMessageResult {
        //check object and id
        if(imConversationData == null || Controllers.isDestroyed() || (imConversationData.id != null && imConversationData.id == INVALID_CONVERSATION_ID)){
            // Checks run in a fixed order and the first failure wins. Null, destroyed controllers
            // or the invalid id give 1, a disabled feature gives 4, and no stack manager gives 1.
            // A missing or disabled account also gives 1. An unregistered account gives 2 for IM
            // and 3 otherwise, and missing capability gives 3.
            return SendMessageResult(1)
        }
        //check if im feature is avaliable
        if (imConversationData.isImType && !settings.getBool(ESetting.ImPresence)) {
            return SendMessageResult(4)
        }
        //check if sms feature is avaliable
        if (imConversationData.isSMSType && !settings.getBool(ESetting.Sms)) {
            return SendMessageResult(4)
        }
        // Check singlton
        if (stackManager == null) {
            return SendMessageResult(1)
        }
        val accounts = Controllers.get().accounts
        val account = getAccount(imConversationData, accounts)
        //check account exist
        if (account == null || !account.isEnabled) {
            return SendMessageResult(1)
        }
        //check account is registered
        if (account.getState() !== ERegistrationState.Registered) {
            // A registered account never reaches this branch. For example, an SMS conversation on
            // an unregistered account returns 3, while an IM conversation returns 2.
            return if (imConversationData.isImType) {
                SendMessageResult(2)
            } else {
                SendMessageResult(3)
            }
        }
        //check that acount supports im feature
        if (imConversationData.isImType && account.type !== EAccountType.Xmpp && !account.getBool(
                EAccountSetting.IsIMPresence
            ) || imConversationData.isSMSType && !account.getBool(EAccountSetting.IsSMS)
        ) {
            // Since && binds tighter than ||, this is (IM, not Xmpp, no IsIMPresence) or (SMS, no
            // IsSMS). So Xmpp accounts pass the IM capability check whatever their IsIMPresence
            // setting is.
            return SendMessageResult(3)
        }
        return SendMessageResult(0)
    }

    //check if we are able and allowed to send messages to a chat room
    private fun canSendMessages(chatRoom: ChatRoom?): SendMessageResult {
        //check object and id
        if(chatRoom == null || Controllers.isDestroyed() || chatRoom.id == INVALID_CONVERSATION_ID){
            // A shorter form of the conversation check. There is no SMS branch or capability
            // check, and an unregistered account always gives 2.
            return SendMessageResult(1)
        }
        if (!settings.getBool(ESetting.ImPresence)) {
            return SendMessageResult(4)
        }
        // Check singlton
        if (stackManager == null) {
            return SendMessageResult(1)
        }
        val accounts = Controllers.get().accounts
        val account = getAccount(chatRoom, accounts)
        if (account == null) {
            return SendMessageResult(1)
        }

        //check account is enabled
        if (!account.isEnabled) {
            return SendMessageResult(1)
        }
        //check account is registered
        if (account.getState() !== ERegistrationState.Registered) {
            return SendMessageResult(2)
        }
        return SendMessageResult(0)
    }

    // The local imData shadows the property of the same name, which is read once on the right-hand
    // side. An unknown id returns 2 rather than going through canSendMessages.
    override fun sendMessage(conversationId: Long, message: String): SendMessageResult {
        val imData = imData.getConversationById(conversationId)
		if (imData != null) {
			return sendMessage(imData, message)
		}
		return SendMessageResult(2)
    }

    // Create new Conversation
    override fun initImConversation(participants: ParticipantsSet): Boolean {
        // Only a set of exactly one participant starts a one-to-one conversation. A larger set
        // goes to XMPP group chat, and an empty set returns false.
        if (participants.size == 1) {
            val participant = participants.iterator().next() as Participant?
            if (participant != null) {
                val addr = participant.remoteAddress
                // A null or blank remote address skips every branch and falls through to return
                // false.
                if (addr != null && !addr.isBlank()) {
                    when (participant.type) {
                        Participant.EParticipantType.XMPP -> {
                            val account = getAccountFromParticipantSet(participants)
                            if(account != null) {
                                account.sdkXmppAccount?.let {
                                    xmppChatApi.startNewConversation(
                                        addr,
                                        it
                                    )
                                    return true
                                }

                            }
                        }
                        Participant.EParticipantType.SIP -> {
                            val account = getAccountFromParticipantSet(participants)
                            if(account != null)
                            {
                                account.sdkSipAccount?.let {
                                    sipChatApi.startNewConversation(
                                        participant.remoteAddress,
                                        it,
                                        2
                                    )
                                    return true
                                }
                            }
                        }
                        // No account or registration check is made here. The lookup result,
                        // possibly null, is passed straight to the SMS API helper, and true is
                        // returned.
                        Participant.EParticipantType.SMSAPI -> {
                            mSmsApi.startNewConversation(
                                participant.remoteAddress,
                                getAccountFromParticipantSet(participants),
                                2
                            )
                            return true
                        }
                    }
                }
                // Reached when the XMPP or SIP account, or its SDK account, is missing, so the
                // caller gets false without any conversation being started.
                return false
            } else return false
        } else if (participants.size > 1) {
            // The account is taken from the first participant of the set. Without an XMPP SDK
            // account the elvis operator turns the chain into false.
            return getAccountFromParticipantSet(participants)?.sdkXmppAccount?.let {
                xmppGroupChatApi.startNewConversation(
                    participants, it
                )
                true
            } ?: false
        } else
            return false
    }

    //returns account instance based on participants
    private fun getAccountFromParticipantSet(participants: ParticipantsSet) : Account?
    {
        // Only the first participant decides the account. Its account field is paired with an
        // account type derived from its buddy key for the USER_AT_DOMAIN filter. The method
        // expects a non-empty set, since next() on an empty iterator throws.
        val part = participants.iterator().next() as Participant?
        return part?.let {
            Controllers.get().accounts.getAccount(AccountsFilter.USER_AT_DOMAIN(it.account, BuddyKeyUtils.getAccountTypeFromBuddyKey(it.key)))
        }
    }

    // Returns quietly while no stack manager is set. If the participant's own account is missing
    // or not registered, the primary account is tried instead.
    override fun initSMSConversation(buddyKeySet: ParticipantsSet) {
        stackManager ?: return

        val participant = buddyKeySet.iterator().next()
        var account: Account? = Controllers.get().accounts.getAccount(AccountsFilter.USER_AT_DOMAIN(participant.account, BuddyKeyUtils.getAccountTypeFromBuddyKey(participant.key)))
        if (account == null || account.getState() !== ERegistrationState.Registered) {
            account = Controllers.get().accounts.primaryAccount
            if (account == null)
                return
        }
        // Checked again because the primary account picked above may itself be unregistered, in
        // which case nothing is started. SmsApi accounts start with type 4, and any other account
        // starts through its SIP SDK account with type 3.
        if (account.getState() === ERegistrationState.Registered) {
            if (account.getType() === EAccountType.SmsApi) {
                mSmsApi.startNewConversation(
                    participant.remoteAddress,
                    account,
                    4
                )
            } else {
                account.sdkSipAccount?.let {
                    sipChatApi.startNewConversation(
                        participant.remoteAddress, it, 3
                    )
                }
            }
        }
    }

    // Only conversation types 2 and 1 send typing state. Any other type, or an unknown id, is
    // ignored.
    override fun setComposingMessage(conversationId: Long, isTyping: Boolean) {
        val data = imData.getConversationById(conversationId)
        data?.let {
            when (data.type) {
                2 -> {
                    sipChatApi.setComposingMessage(conversationId, isTyping)
                }
                1 -> {
                    xmppChatApi.setComposingMessage(conversationId, isTyping)
                }
            }
        }
    }

    // Observers are held weakly in a companion-level delegate, so they outlive this instance and
    // are shared with any instance created after destroy.
    override fun attachObserver(observer: IChatApiObserver) {
		mObservers.attachWeakObserver(observer)
    }

    override fun detachObserver(observer: IChatApiObserver) {
        mObservers.detachObserver(observer)
    }

    private fun notifyObserver(notify: INotificationAction<IChatApiObserver>) {
		mObservers.notifyObservers(notify)
	}

    // Delivers the room status to every attached observer through the shared delegate. It is
    // public so that code holding this instance can report events on the helpers' behalf.
    fun fireOnRoomStatusChange(remoteKey: String, isActive: Boolean) {
        notifyObserver(object : INotificationAction<IChatApiObserver> {
            override fun makeNotification(observer: IChatApiObserver) {
                observer.onRoomChangeStatus(remoteKey, isActive)
            }
        })
    }

    fun fireOnMessageDeliveryFailed(errorCode: Int, errorMessage: String, conversationId: Long) {
        notifyObserver(object : INotificationAction<IChatApiObserver> {
            override fun makeNotification(observer: IChatApiObserver) {
                observer.onMessageDeliveryFailed(errorCode, errorMessage, conversationId)
            }
        })
    }

    override fun onComposing(conversationID: Long, isComposing: Boolean) {
        imData.onComposing(conversationID, isComposing)
    }

    // Detaches from account events before the helpers are destroyed, so no further connect or
    // disconnect callbacks reach them. Clearing mInstance lets the next getInstance build a new
    // object.
    override fun destroy() {
        Observables.get().accounts.detachObserver(this)
        xmppChatApi.destroy()
        sipChatApi.destroy()
        xmppGroupChatApi.destroy()
        stackManager = null
        mInstance = null
    }

    override fun onStateChanged(account: Account, state: ERegistrationState) {}

    // Events from other registration channels are ignored. Registered triggers accountConnected.
    // Unregistered, RegistrationFailed or a disabled account triggers accountDisconnected, and any
    // other state does nothing.
    override fun onChannelStateChanged(account: Account, channel: AbstractRegistrationManager.RegistrationChannelId, state: IRegistrationChannelState) {
        // Xmpp and Sip only
        if (!(channel.getChannel() === ERegistrationChannel.Sip || channel.getChannel() === ERegistrationChannel.Xmpp || channel.getChannel() === ERegistrationChannel.XmppProxy)) {
            return
        }
        if (state.getState() === ERegistrationState.Registered) {
            accountConnected(account)
        } else if (state.getState() === ERegistrationState.Unregistered || state.getState() === ERegistrationState.RegistrationFailed || !account.getBool(
                EAccountSetting.Enabled
            )
        ) {
            accountDisconnected(account)
        }
    }


    private fun accountConnected(account: Account) {

        // Registers the SIP helper for incoming messages and composing notifications, and sets the
        // accepted MIME types, including the is-composing XML type.
        if (account.getType() === EAccountType.Sip) {
            // SIP account connected
            val sipInstantMessageApi = SipInstantMessageApi.get(account.sdkSipAccount)
            if (sipInstantMessageApi != null) {
                sipInstantMessageApi.addHandler(sipChatApi)
                // MIME types accepted for incoming messages
                sipInstantMessageApi.acceptMimeType(1)
                sipInstantMessageApi.acceptMimeType(2)
                sipInstantMessageApi.acceptMimeType("application/im-iscomposing+xml")
            }
        } else if (account.getType() === EAccountType.Xmpp) {
            val acc = account.sdkXmppAccount
            if(acc != null)
            {
                //XMPP account connected
                //let ChatRoomApi know, so it can handle ChatRooms
                chatRoomApi.accountConnected(acc)
                val chat = XmppApiChat.get(acc)
                val mucChat = XmppApiMultiUserChat.get(acc)
                // Channel events can report Registered more than once for the same account, so
                // each handler is added only if it is not already in the SDK list.
                if (!chat.handlers.contains(xmppChatApi)) { //don't add the handler if the handler is added
                    chat.addHandler(xmppChatApi)
                }

                //If the ChatRoom feature is enabled, then add the ChatRoomApi.chatHandler to the mucChat, otherwise add the XmppGroupChatApi
                if (settings.getBool(ESetting.FeaturePersistentChatRooms)) {
                    // The multi-user chat handler is either the chat room handler or the group
                    // chat helper, never both, chosen by the persistent chat rooms feature setting
                    // at connect time.
                    if (!mucChat.handlers.contains(chatRoomApi.chatHandler)) { //don't add the handler if the handler is added
                        mucChat.addHandler(chatRoomApi.chatHandler)
                    }
                } else {
                    if (!mucChat.handlers.contains(xmppGroupChatApi)) { //don't add the handler if the handler is added
                        mucChat.addHandler(xmppGroupChatApi)
                    }
                }

                // File transfer handling is attached only when the file transfer feature is on and
                // the account does not use push notifications. The same test is applied again on
                // disconnect.
                if (isFtEnabledAccount(account)) {
                    val ft = XmppApiFileTransfer.get(acc)
                    if (ft != null) { //don't add the handler if the handler is added
                        if (!ft.handlers.contains(fileTransferApi)) {
                            ft.addHandler(fileTransferApi)
                        }
                    }
                }
            }

        }
    }

    // Also called for accounts removed from the account list. For XMPP, the caches of all four
    // helpers are cleared before their SDK handlers are removed.
    private fun accountDisconnected(account: Account) {

        if (account.getType() === EAccountType.Sip) {
            val acc = account.sdkSipAccount
            if(acc != null)
            {
                // SIP account disconnected
                val sipInstantMessageApi = SipInstantMessageApi.get(acc)
                if (sipInstantMessageApi != null) {
                    sipInstantMessageApi.removeHandler(sipChatApi)
                }
            }

        } else if (account.getType() === EAccountType.Xmpp) {
            val acc = account.sdkXmppAccount
            if(acc != null)
            {
                //XMPP account disconnected
                //let ChatRoomApi know, so it can handle ChatRooms
                chatRoomApi.accountDisconnected(acc)
                xmppGroupChatApi.clearCacheForAccount(acc)
                xmppChatApi.clearCacheForAccount(acc)
                fileTransferApi.clearCacheForAccount(acc)
                chatRoomApi.clearCacheForAccount(acc)
                val chat = XmppApiChat.get(acc)
                chat.removeHandler(xmppChatApi)
                //Remove the multi-user chat handler matching the one added on connect
                if (settings.getBool(ESetting.FeaturePersistentChatRooms)) {
                    // The handler removed depends on the feature setting at disconnect time. The
                    // setting must read the same as at connect for the removed handler to match
                    // the one that was added.
                    XmppApiMultiUserChat.get(acc).removeHandler(chatRoomApi.chatHandler)
                } else {
                    XmppApiMultiUserChat.get(acc).removeHandler(xmppGroupChatApi)
                }
                if (isFtEnabledAccount(account)) {
                    val ft = XmppApiFileTransfer.get(acc)
                    if (ft != null) {
                        if (ft.handlers.contains(fileTransferApi)) {
                            ft.removeHandler(fileTransferApi)
                        }
                    }
                }
            }
        }
    }

    // Only removed accounts are handled here. Added accounts are picked up later through
    // onChannelStateChanged when they register.
    override fun onAccountsChanged(changes: AccountsChangeInfo) {
        for (acc in changes.removedAccounts) {
            accountDisconnected(acc)
        }
    }

    // The helper that answers follows the persistent chat rooms feature setting, the same one used
    // to choose the multi-user chat handler.
    override fun isGroupChatCapable(buddyKey: String): Boolean {
        return if (settings.getBool(ESetting.FeaturePersistentChatRooms)) {
            chatRoomApi.isGroupChatCapable(buddyKey)
        } else {
            xmppGroupChatApi.isGroupChatCapable(buddyKey)
        }
    }

    // Without persistent chat rooms the service is always reported as available.
    override fun isServiceAvailable(userAtDomain: String): Boolean {
        return if (settings.getBool(ESetting.FeaturePersistentChatRooms)) {
            chatRoomApi.isServiceAvailable(userAtDomain)
        } else {
            true
        }
    }

    // Only XMPP group chats can be inactive. An unknown id, a one-to-one chat or a non-XMPP group
    // chat returns true.
    override fun isActive(conversationId: Long): Boolean {
        val conv: ImConversationData? = imData.getConversationById(conversationId)
        return if (conv != null && conv.isGroupChat) {
            if (conv.isGroupXMPPChat) {
                xmppGroupChatApi.isGroupChatActive(conversationId)
            } else {
                true
            }
        } else
            true
    }

    override fun addParticipants(conversation: ImConversationData, participantsSet: ParticipantsSet) {
        if (conversation.isGroupXMPPChat) {
            xmppGroupChatApi.addParticipants(conversation.id, participantsSet)
        }
    }

    // A null conversation returns false. Participants of group conversations are checked against
    // the XMPP group chat helper.
    override fun isParticipantActive(imConversationData: ImConversationData?, participant: Participant): Boolean {
        var active = false
        if (imConversationData != null) {
            //participants of non-group conversations are always considered active
            active = if (imConversationData.isGroupChat) {
                xmppGroupChatApi.isParticipantActive(imConversationData.id, participant)
            } else {
                true
            }
        }

        return active
    }

    // Shared by connect and disconnect so that the file transfer handler is added and removed
    // under the same condition.
    private fun isFtEnabledAccount(account: Account): Boolean {
        return settings.getBool(ESetting.FeatureFileTransfer) && !account.getBool(EAccountSetting.UsePushNotifications)
    }

    // Conversations that are not SMS type and whose type is neither 2 nor 1 report false. SMS
    // conversations are answered by the SIP helper.
    override fun isTyping(imConversationData: ImConversationData?): Boolean {
        var isTyping = false
        if (imConversationData != null) {
            if (imConversationData.isGroupXMPPChat) {
                isTyping = xmppGroupChatApi.isTyping(imConversationData.id)
            } else if (imConversationData.type == 2 || imConversationData.isSMSType) {
                isTyping = sipChatApi.isTyping(imConversationData.id)
            } else if (imConversationData.type == 1) {
                isTyping = xmppChatApi.isTyping(imConversationData.id)
            }
        }
        return isTyping
    }

    // Fails fast with an error Single when the account has no XMPP SDK account, which also keeps
    // the !! below from failing. The helper is then chosen by chatRoomsEnabled.
    override fun initCollabChat(roomId: String, userName: String, password: String, account: Account): Single<Long> {
        if (account.sdkXmppAccount == null) {
            Log.w("ActivityResolver", "initCollabChat: xmppAccount = null, no registered xmpp account")
            return Single.error { Exception("initCollabChat: xmppAccount = null, no registered xmpp account") }
        }

        return when {
            chatRoomsEnabled() -> chatRoomApi.initCollabChat(
                roomId,
                userName,
                password,
                account.sdkXmppAccount!!
            )
            else -> xmppGroupChatApi.initCollabChat(
                roomId,
                userName,
                password,
                account.sdkXmppAccount!!
            )
        }
    }


    // Always goes to the group chat helper, even when persistent chat rooms are enabled.
    override fun leaveGroupChat(roomId: String) {
        xmppGroupChatApi.leaveGroupChat(roomId)
    }


    // A null message is ignored. Otherwise acceptance, and rejection below, are handled by the
    // file transfer helper.
    override fun acceptMessage(message: InstantMessageData?) {
        if (message != null) {
            fileTransferApi.acceptMessage(message)
        }

    }


    override fun rejectMessage(message: InstantMessageData?) {
        if (message != null) {
            fileTransferApi.rejectMessage(message)
        }
    }

    // Returns false for an unknown conversation, a missing or unregistered account, or an account
    // without an XMPP SDK account. Otherwise the helper's result for one transfer of all files is
    // returned.
    override fun sendFiles(selectedFiles: Array<String> , conversationId : Long) : Boolean {
        val conversationData =  imData.getConversationById(conversationId)
        conversationData?.let{
            val account = getAccount(conversationData, Controllers.get().accounts)
        account?.let {
            if(it.getState() !== ERegistrationState.Registered){
                return false
            }
            it.sdkXmppAccount ?: return false
            return fileTransferApi.sendFilesAsSingleTransfer(
                selectedFiles, conversationData, false)
          }
        } ?: return false
        return false
    }

    override fun incomingFileIsNotImage(message: InstantMessageData?) {
        fileTransferApi.incomingFileIsNotImage(message)
    }

    override fun incomingFileIsImage(message: InstantMessageData?) {
        fileTransferApi.incomingFileIsImage(message)
    }

    override fun retryTransfer(message: InstantMessageData) {
        fileTransferApi.retryTransfer(message)
    }

    companion object {

        // Separator used in locally generated messages
        const val LOCAL_MESSAGE_SEPARATOR = "|"
        //Xmpp group chat events
        const val PARTICIPANT_JOINED_EVENT_ID = "JOINED"
        const val PARTICIPANT_ADDED = "ADDED"
        const val PARTICIPANT_LEFT_EVENT_ID = "LEFT"
        const val PARTICIPANT_LOCAL_JOINED_EVENT_ID = "LOCAL_JOINED"
        const val PARTICIPANT_LOCAL_INVITED_EVENT_ID = "LOCAL_INVITED"

        /**
         * Both canSendMessages overloads treat a conversation or room with this id as unusable and
         * return 1.
         */
        const val INVALID_CONVERSATION_ID = -1L

        // Composing indication intervals
        const val COMPOSING_IDLE_INTERVAL = 15
        /**
         * Both intervals share the same value, 15.
         */
        const val COMPOSING_REFRESH_INTERVAL = 15
        /**
         * Volatile so that the unlocked first read in getInstance sees an instance fully built by
         * another thread.
         */
        @Volatile
        private var mInstance: ChatApi? = null
        /**
         * Static and created once, so observers attached to one instance stay attached after
         * destroy and receive notifications from its replacement.
         */
        private val mObservers = SyncObservableDelegate<IChatApiObserver>()
        private val mLock = Any()


        /**
         * Double-checked locking: the fast path skips the lock once an instance exists. The
         * arguments are used only by the call that creates the instance, and later calls ignore
         * them.
         */
        fun getInstance(context: Context, settings: Settings, imExecutorService: ScheduledExecutorService): ChatApi {
            var instance = mInstance
            if (instance == null) {
                synchronized(mLock) {
                    instance = mInstance
                    if (instance == null) {
                        instance = ChatApi(context, settings, imExecutorService)
                        mInstance = instance
                    }
                }
            }
            // Safe to assert, since instance is either read as non-null or assigned inside the
            // lock just above.
            return instance!!
        }

        /**
         * Does nothing when no instance exists. destroy itself clears mInstance, but the static
         * observer delegate keeps its observers.
         */
        fun destroyInstance() {
            Log.d("ActivityResolver", "destroyInstance")
            mInstance?.destroy()
        }
    }
}
