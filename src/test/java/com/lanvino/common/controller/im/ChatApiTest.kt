package com.lanvino.common.controller.im

import android.os.Looper
import com.counterpath.sdk.SipInstantMessageApi
import com.counterpath.sdk.XmppApiChat
import com.counterpath.sdk.XmppApiFileTransfer
import com.counterpath.sdk.XmppApiMultiUserChat
import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.registration.AbstractRegistrationManager.RegistrationChannelId
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState
import com.lanvino.common.controller.accounts.core.registration.channels.ERegistrationChannel
import com.lanvino.common.controller.accounts.core.registration.channels.IRegistrationChannelState
import com.lanvino.common.controller.im.roomdb.entities.ChatRoom
import com.lanvino.common.controller.im.storiodb.entities.ImConversationData
import com.lanvino.common.controller.im.storiodb.entities.InstantMessageData.EStatus
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.controller.settings.branding.EAccountType.SmsApi
import com.lanvino.common.controller.settings.branding.EAccountType.Sip
import com.lanvino.common.controller.settings.branding.EAccountType.Xmpp
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.util.im.Participant
import com.lanvino.common.util.im.ParticipantsSet
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ChatApiTest {
    private val settings get() = BriaGraph.settings
    private val accounts get() = BriaGraph.accounts
    private val chatApi get() = BriaGraph.chatApi
    private val imData get() = BriaGraph.controller.im.imData
    private val me = "me@a.org"

    @Before
    fun start() {
        // Global IM presence and SMS are switched on for every test. One test turns them off to
        // reach code 4.
        shadowOf(Looper.getMainLooper()).idle()
        settings.set(ESetting.ImPresence, true)
        settings.set(ESetting.Sms, true)
    }

    private fun add(type: EAccountType, user: String, vararg values: Pair<EAccountSetting, Any>): Account {
        val account = Account(type, user, "a.org")
        accounts.updateAccount(account, account.data.transaction.apply { values.forEach { set(it.first, it.second) } })
        accounts.addAccount(account)
        return account
    }

    private fun disable(account: Account) = accounts.updateAccount(account, account.data.transaction.set(EAccountSetting.Enabled, false))

    /**
     * Builds type, own address and remote address joined by |. Participant splits this into
     * account and remoteAddress.
     */
    private fun key(type: EAccountType, remote: String, own: String = me) = "$type|$own|$remote"

    /**
     * ParticipantsSet keeps insertion order, so the first key given is the first participant.
     */
    private fun participants(vararg keys: String) = ParticipantsSet().apply { keys.forEach { add(Participant(it)) } }

    /**
     * The texts the SIP IM API for that account has sent, taken from its sent map.
     */
    private fun sipSent(account: Account) = SipInstantMessageApi.get(account.sdkSipAccount).sent.values.toList()

    @Test
    fun destroyInstanceDetachesAndTheNextGetInstanceBuildsAnew() {
        // After destroyInstance, a newly added XMPP account gets no chat handler, so the old
        // instance no longer listens. getInstance then builds a different object.
        val old = chatApi
        ChatApi.destroyInstance()
        val xmpp = add(Xmpp, "me")
        assertTrue(XmppApiChat.get(xmpp.sdkXmppAccount).handlers.isEmpty())
        assertNotSame(old, ChatApi.getInstance(RuntimeEnvironment.getApplication(), settings, old.imExecutorService))
    }

    @Test
    fun sendMessageToParticipantsRoutesByTypeAndAccount() {
        val xmpp = add(Xmpp, "me").sdkXmppAccount
        val sip = add(Sip, "me")
        val sms = add(SmsApi, "sms")
        chatApi.sendMessage(participants(key(Xmpp, "bob@a.org")), "x", 1, "")
        // Types 2 and 3 on the same SIP participant both go out through SIP IM. Type 2 with an
        // SmsApi key goes through the SmsApi account's SIP API to +100.
        chatApi.sendMessage(participants(key(Sip, "carol@a.org")), "im", 2, "")
        chatApi.sendMessage(participants(key(Sip, "carol@a.org")), "sms", 3, "")
        chatApi.sendMessage(participants(key(SmsApi, "+100", "sms@a.org")), "api", 2, "")
        val group = participants(key(Xmpp, "bob@a.org"), key(Xmpp, "dan@a.org"))
        assertTrue(chatApi.initImConversation(group))
        // Type 11 is the type initImConversation gave the two-participant XMPP set, and its
        // roomAddress is where the group text goes.
        val room = imData.conversations.single { it.type == 11 }.roomAddress!!
        chatApi.sendMessage(group, "all", 11, room)
        // An empty set sends nothing. After the XMPP account is disabled, nothing goes out through
        // it either, so the XMPP chat sent list holds only x.
        chatApi.sendMessage(ParticipantsSet(), "nobody", 1, "")
        disable(accounts.getAccount { it.type == Xmpp }!!)
        chatApi.sendMessage(participants(key(Xmpp, "bob@a.org")), "unregistered", 1, "")

        assertEquals(listOf("bob@a.org: x"), XmppApiChat.get(xmpp).sent)
        assertEquals(listOf("carol@a.org: im", "carol@a.org: sms"), sipSent(sip))
        assertEquals(listOf("+100: api"), sipSent(sms))
        assertEquals(listOf("$room: all"), XmppApiMultiUserChat.get(xmpp).sent)
    }

    @Test
    fun sendMessageToConversationReachesTheSdkForEachType() {
        val xmpp = add(Xmpp, "me")
        // Unlike the previous test, these accounts turn on IsIMPresence and IsSMS, which the
        // failing-check test shows code 3 depends on.
        val sip = add(Sip, "me", EAccountSetting.IsIMPresence to true, EAccountSetting.IsSMS to true)
        val sms = add(SmsApi, "sms", EAccountSetting.IsSMS to true, EAccountSetting.IsIMPresence to true)
        chatApi.initImConversation(participants(key(Xmpp, "bob@a.org"), key(Xmpp, "dan@a.org")))
        // blockingGet waits until the collab chat is set up and returns its conversation id.
        val collab = chatApi.initCollabChat("team@conference.a.org", "me", "pw", xmpp).blockingGet()
        val you = add(Xmpp, "you")
        // The same room joined from a second account gets its own conversation. The composing
        // event on that account's handler marks only that conversation as typing. Its message goes
        // out through that account alone.
        val yours = chatApi.initCollabChat("team@conference.a.org", "you", "pw", you).blockingGet()
        XmppApiMultiUserChat.get(you.sdkXmppAccount).handlers.single().onParticipantComposing(you.sdkXmppAccount, "team@conference.a.org", "bob", true)
        chatApi.sendMessage(participants(key(Xmpp, "team@conference.a.org", "you@a.org")), "from you", 14, "team@conference.a.org")
        // Created here but sent fifth, after the type-4 conversation, which is why +150 follows
        // +100 in the SmsApi account's sent list.
        val smsIm = imData.addConversation(2, key(SmsApi, "+150", "sms@a.org"))
        val codes = listOf(
            imData.addConversation(1, key(Xmpp, "bob@a.org")),
            imData.addConversation(2, key(Sip, "carol@a.org")),
            imData.addConversation(3, key(Sip, "+200")),
            imData.addConversation(4, key(SmsApi, "+100", "sms@a.org")),
            smsIm,
            imData.conversations.single { it.type == 11 },
            imData.getConversationById(collab)!!
        ).map { chatApi.sendMessage(it.id!!, "to ${it.type}").code }

        // Code 0 for every type means each send passed all its checks.
        assertEquals(listOf(0, 0, 0, 0, 0, 0, 0), codes)
        assertNotEquals(collab, yours)
        assertEquals(listOf(false, true), listOf(collab, yours).map { chatApi.isTyping(imData.getConversationById(it)) })
        assertEquals(listOf("team@conference.a.org: from you"), XmppApiMultiUserChat.get(you.sdkXmppAccount).sent)
        assertEquals(listOf("bob@a.org: to 1"), XmppApiChat.get(xmpp.sdkXmppAccount).sent)
        assertEquals(listOf("carol@a.org: to 2", "+200: to 3"), sipSent(sip))
        assertEquals(listOf("+100: to 4", "+150: to 2"), sipSent(sms))
        // The type-2 SmsApi send is also stored once in its conversation.
        assertEquals(listOf("to 2"), imData.getMessages(smsIm.id!!).map { it.text })
        val room = imData.conversations.single { it.type == 11 }.roomAddress
        assertEquals(listOf("$room: to 11", "team@conference.a.org: to 14"), XmppApiMultiUserChat.get(xmpp.sdkXmppAccount).sent)
    }

    @Test
    fun sendMessageToConversationGivesTheCodeOfTheFirstFailingCheck() {
        val sip = add(Sip, "me")
        val im = imData.addConversation(2, key(Sip, "carol@a.org"))
        val sms = imData.addConversation(3, key(Sip, "+200"))
        // The code comes from the first check that fails. An invalid id gives 1, an unknown id 2,
        // a missing account 1, and an account without the IM presence or SMS setting 3.
        assertEquals(1, chatApi.sendMessage(ImConversationData(ChatApi.INVALID_CONVERSATION_ID, 1, ""), "x").code)
        assertEquals(2, chatApi.sendMessage(999L, "x").code)
        assertEquals(1, chatApi.sendMessage(imData.addConversation(1, key(Xmpp, "bob@a.org")), "no account").code)
        assertEquals(3, chatApi.sendMessage(im, "no IM presence").code)
        assertEquals(3, chatApi.sendMessage(sms, "no SMS").code)
        // With the global switches off, the same conversations that gave 3 now give 4, so the
        // global check comes before the account settings check.
        settings.set(ESetting.ImPresence, false)
        settings.set(ESetting.Sms, false)
        assertEquals(4, chatApi.sendMessage(im, "IM off").code)
        assertEquals(4, chatApi.sendMessage(sms, "SMS off").code)
        settings.set(ESetting.ImPresence, true)
        settings.set(ESetting.Sms, true)
        disable(sip)
        // Disabling the account gives 1, the same as having no account.
        assertEquals(1, chatApi.sendMessage(im, "disabled").code)
        accounts.updateAccount(sip, sip.data.transaction.set(EAccountSetting.Enabled, true))
        // Once re-enabled, IM gives 2 and SMS gives 3, the codes this test labels as unregistered.
        assertEquals(2, chatApi.sendMessage(im, "unregistered IM").code)
        assertEquals(3, chatApi.sendMessage(sms, "unregistered SMS").code)
        // Without a stack manager, even a conversation that could otherwise be sent gives 1.
        chatApi.stackManager = null
        assertEquals(1, chatApi.sendMessage(im, "no stack").code)
    }

    @Test
    fun sendMessageToChatRoomChecksThenSendsToTheRoom() {
        // Both chat room settings are on before the room is joined. The single room in
        // chatRoomRepo comes from this join.
        settings.set(ESetting.FeaturePersistentChatRooms, true)
        settings.set(ESetting.PersistentChatRoomsEnabled, true)
        val xmpp = add(Xmpp, "me")
        val conversation = chatApi.initCollabChat("team@conference.a.org", "me", "pw", xmpp).blockingGet()
        val room = imData.chatRoomRepo.single()

        // Sending to the ChatRoom goes to its address through the account's multi-user chat and
        // adds the text to the room's conversation.
        assertEquals(0, chatApi.sendMessage(room, "hello").code)
        assertEquals(listOf("team@conference.a.org: hello"), XmppApiMultiUserChat.get(xmpp.sdkXmppAccount).sent)
        assertEquals("hello", imData.getMessages(conversation).last().text)
        assertNotEquals(conversation, chatApi.initCollabChat("team@conference.a.org", "you", "pw", add(Xmpp, "you")).blockingGet())
        // An invalid id, or an owner address with no account, gives 1. With IM presence off, even
        // the valid room gives 4.
        assertEquals(1, chatApi.sendMessage(ChatRoom(ChatApi.INVALID_CONVERSATION_ID, me, "x@conference.a.org"), "x").code)
        assertEquals(1, chatApi.sendMessage(ChatRoom(7, "nobody@a.org", "x@conference.a.org"), "x").code)
        settings.set(ESetting.ImPresence, false)
        assertEquals(4, chatApi.sendMessage(room, "x").code)
    }

    @Test
    fun initImConversationStartsOneOfTheParticipantsKind() {
        add(Xmpp, "me")
        add(Sip, "me")
        add(SmsApi, "sms")
        assertTrue(chatApi.initImConversation(participants(key(Xmpp, "bob@a.org"))))
        assertTrue(chatApi.initImConversation(participants(key(Sip, "carol@a.org"))))
        assertTrue(chatApi.initImConversation(participants(key(SmsApi, "+100", "sms@a.org"))))
        assertTrue(chatApi.initImConversation(participants(key(Xmpp, "bob@a.org"), key(Xmpp, "dan@a.org"))))
        assertFalse(chatApi.initImConversation(ParticipantsSet()))
        // An empty set, and a participant with an empty remote address, start nothing.
        assertFalse(chatApi.initImConversation(participants(key(Xmpp, ""))))

        // Each conversation stores its type and its participants' keys, comma-joined in set order.
        // An SmsApi participant gets type 2, the same as SIP.
        assertEquals(
            listOf(1 to key(Xmpp, "bob@a.org"), 2 to key(Sip, "carol@a.org"), 2 to key(SmsApi, "+100", "sms@a.org"),
                11 to "${key(Xmpp, "bob@a.org")},${key(Xmpp, "dan@a.org")}"),
            imData.conversations.map { it.type to it.participants })
    }

    @Test
    fun initSmsConversationUsesTheParticipantsAccountOrElseThePrimary() {
        add(Sip, "me")
        add(SmsApi, "sms")
        chatApi.initSMSConversation(participants(key(SmsApi, "+100", "sms@a.org")))
        chatApi.initSMSConversation(participants(key(SmsApi, "+200", "gone@a.org")))

        assertEquals(listOf(4 to key(SmsApi, "+100", "sms@a.org"), 3 to key(Sip, "+200")),
            imData.conversations.map { it.type to it.participants })
    }

    @Test
    fun composingGoesOutAndRemoteTypingComesIn() {
        val xmpp = add(Xmpp, "me").sdkXmppAccount
        val sip = add(Sip, "me").sdkSipAccount
        chatApi.initImConversation(participants(key(Xmpp, "bob@a.org")))
        chatApi.initImConversation(participants(key(Sip, "carol@a.org")))
        chatApi.initImConversation(participants(key(Xmpp, "bob@a.org"), key(Xmpp, "dan@a.org")))
        // Destructured in creation order: the XMPP one-to-one, the SIP one, then the group.
        val (xmppChat, sipChat, group) = imData.conversations.toList()
        chatApi.setComposingMessage(xmppChat.id!!, true)
        chatApi.setComposingMessage(sipChat.id!!, true)
        // Remote composing is delivered to every handler on each SDK API. The group is reached by
        // its roomAddress and the nickname dan.
        XmppApiChat.get(xmpp).handlers.forEach { it.onIsComposing(xmpp, "bob@a.org", true) }
        SipInstantMessageApi.get(sip).handlers.forEach { it.onIsComposing(sip, "carol@a.org", true) }
        XmppApiMultiUserChat.get(xmpp).handlers.forEach { it.onParticipantComposing(xmpp, group.roomAddress, "dan", true) }

        assertEquals(mapOf("bob@a.org" to true), XmppApiChat.get(xmpp).composing)
        assertEquals(mapOf("carol@a.org" to true), SipInstantMessageApi.get(sip).composing)
        // isTyping is true for all three after the remote events, and it returns false for null
        // instead of throwing.
        assertEquals(listOf(true, true, true), listOf(xmppChat, sipChat, group).map { chatApi.isTyping(it) })
        assertFalse(chatApi.isTyping(null))
    }

    @Test
    fun registrationAttachesHandlersOnceAndUnregistrationDetachesThem() {
        settings.set(ESetting.FeatureFileTransfer, true)
        val sip = add(Sip, "me")
        val xmpp = add(Xmpp, "me")
        val sdkXmpp = xmpp.sdkXmppAccount
        // Only the XMPP channel is reported as registered by hand, yet the SIP IM API still ends
        // up with a handler.
        chatApi.onChannelStateChanged(xmpp, RegistrationChannelId(ERegistrationChannel.Xmpp), IRegistrationChannelState { ERegistrationState.Registered })
        val sipApi = SipInstantMessageApi.get(sip.sdkSipAccount)
        val handlers = { listOf(XmppApiChat.get(sdkXmpp).handlers, XmppApiMultiUserChat.get(sdkXmpp).handlers, XmppApiFileTransfer.get(sdkXmpp).handlers).map { it.size } }

        // With file transfer on, the SIP IM API accepts exactly these three entries.
        assertEquals(setOf<Any>(1, 2, "application/im-iscomposing+xml"), sipApi.acceptedMimeTypes)
        assertEquals(1, sipApi.handlers.size)
        // Exactly one handler each on chat, multi-user chat and file transfer, so the explicit
        // registration did not add a second.
        assertEquals(listOf(1, 1, 1), handlers())
        chatApi.initImConversation(participants(key(Xmpp, "bob@a.org"), key(Xmpp, "dan@a.org")))
        val group = imData.conversations.single()
        disable(xmpp)
        accounts.removeAccount(sip)

        // Disabling XMPP and removing SIP strip every handler, and the group created while
        // registered is no longer active.
        assertTrue(sipApi.handlers.isEmpty())
        assertEquals(listOf(0, 0, 0), handlers())
        assertFalse(chatApi.isActive(group.id!!))
    }

    @Test
    fun persistentChatRoomsTakeTheMultiUserHandlerAndReportRoomStatus() {
        settings.set(ESetting.FeaturePersistentChatRooms, true)
        settings.set(ESetting.PersistentChatRoomsEnabled, true)
        val statuses = mutableListOf<Pair<String, Boolean>>()
        val observer = object : IChatApiObserver {
            override fun onRoomChangeStatus(remoteKey: String, isActive: Boolean) { statuses.add(remoteKey to isActive) }
            override fun onMessageDeliveryFailed(errorCode: Int, errorMessage: String, conversationId: Long) {}
        }
        chatApi.attachObserver(observer)
        val xmpp = add(Xmpp, "me")
        val muc = XmppApiMultiUserChat.get(xmpp.sdkXmppAccount)
        chatApi.updateRoomList(true)
        muc.handlers.single().onRoomListRetrieved(xmpp.sdkXmppAccount, listOf("team@conference.a.org"))

        assertTrue(chatApi.chatRoomsEnabled())
        // The room list is requested once, and the list returned through the multi-user handler
        // fills chatRoomRepo.
        assertEquals(1, muc.roomListRequests.get())
        assertEquals(listOf("team@conference.a.org"), imData.chatRoomRepo.map { it.roomAddress })
        assertTrue(chatApi.isServiceAvailable(me))
        assertTrue(chatApi.isGroupChatCapable(key(Xmpp, "bob@a.org")))
        assertFalse(chatApi.isGroupChatCapable(key(Sip, "bob@a.org")))
        assertFalse(chatApi.isServiceAvailable("other@a.org"))
        disable(xmpp)
        // Disabling the account reports each known room to observers as inactive, removes the
        // handler, and makes me unavailable.
        assertEquals(listOf("team@conference.a.org" to false), statuses)
        assertTrue(muc.handlers.isEmpty())
        assertFalse(chatApi.isServiceAvailable(me))
        chatApi.detachObserver(observer)
    }

    @Test
    fun groupChatsTrackRoomsAndParticipants() {
        val xmpp = add(Xmpp, "me")
        val sdkXmpp = xmpp.sdkXmppAccount
        chatApi.initImConversation(participants(key(Xmpp, "bob@a.org"), key(Xmpp, "dan@a.org")))
        val group = imData.conversations.single()
        val handler = XmppApiMultiUserChat.get(sdkXmpp).handlers.single()
        // Only bob's join is reported, so bob is active and eve, added afterwards, is not.
        handler.onParticipantJoined(sdkXmpp, group.roomAddress, "bob@a.org")
        chatApi.addParticipants(group, participants(key(Xmpp, "eve@a.org")))
        val collab = imData.getConversationById(chatApi.initCollabChat("team@conference.a.org", "me", "pw", xmpp).blockingGet())!!

        assertTrue(chatApi.isGroupChatCapable(key(Xmpp, "bob@a.org")))
        assertFalse(chatApi.isGroupChatCapable(key(Sip, "bob@a.org")))
        assertTrue(chatApi.isServiceAvailable("anyone@a.org"))
        assertTrue(chatApi.isParticipantActive(group, Participant(key(Xmpp, "bob@a.org"))))
        assertFalse(chatApi.isParticipantActive(group, Participant(key(Xmpp, "eve@a.org"))))
        assertFalse(chatApi.isParticipantActive(null, Participant(key(Xmpp, "bob@a.org"))))
        // Creating the group invites both initial participants, and addParticipants invites eve,
        // all to the group's room.
        assertEquals(listOf("${group.roomAddress}: bob@a.org", "${group.roomAddress}: dan@a.org", "${group.roomAddress}: eve@a.org"),
            XmppApiMultiUserChat.get(sdkXmpp).invitations)
        // The group's log records, in order, the local join and invitations, then bob's join and
        // eve's addition.
        assertEquals(listOf("LOCAL_JOINED|$me", "LOCAL_INVITED|bob@a.org", "LOCAL_INVITED|dan@a.org", "JOINED|bob@a.org", "ADDED|eve@a.org"),
            imData.getMessages(group.id!!).map { it.text })
        assertEquals(14, collab.type)
        assertTrue(chatApi.isActive(collab.id!!))
        // Leaving by room address deactivates the collab conversation, while the first group's
        // room stays joined.
        chatApi.leaveGroupChat("team@conference.a.org")
        assertFalse(chatApi.isActive(collab.id!!))
        // An id with no conversation counts as active.
        assertTrue(chatApi.isActive(999L))
        assertEquals(setOf(group.roomAddress), XmppApiMultiUserChat.get(sdkXmpp).joinedRooms)
        val sip = add(Sip, "me")
        // A SIP account cannot host a collab chat: the returned Single ends with one error.
        assertTrue(chatApi.initCollabChat("x", "me", "pw", sip).test().await().errorCount() == 1)
    }

    @Test
    fun fileTransfersGoThroughTheXmppAccount() {
        settings.set(ESetting.FeatureFileTransfer, true)
        val xmpp = add(Xmpp, "me").sdkXmppAccount
        chatApi.initImConversation(participants(key(Xmpp, "bob@a.org")))
        val conversation = imData.conversations.single().id!!
        val transfers = XmppApiFileTransfer.get(xmpp)
        // Two files go out as one comma-joined transfer, and only the sendImages message is
        // flagged as an image. An unknown conversation sends nothing and returns false.
        assertTrue(chatApi.sendFiles(arrayOf("/sdcard/a.pdf", "/sdcard/b.txt"), conversation))
        assertTrue(chatApi.sendImages(arrayOf("/sdcard/c.png"), conversation))
        assertFalse(chatApi.sendFiles(arrayOf("/sdcard/a.pdf"), 999L))
        val sentMessages = imData.getMessages(conversation)
        // Retrying the last sent message repeats the c.png transfer, which is the third sent
        // entry.
        chatApi.retryTransfer(sentMessages.last())
        // Offers 500 and 501 become incoming messages in this conversation and are read back in
        // arrival order.
        transfers.handlers.single().onNewIncomingTransfer(xmpp, 500, "bob@a.org", "d.jpg")
        transfers.handlers.single().onNewIncomingTransfer(xmpp, 501, "bob@a.org", "e.zip")
        val (image, other) = imData.getMessages(conversation).filter { it.isIncoming }
        // Accept and reject reach the SDK by transfer id. Each message stores its new status along
        // with the image flag set afterwards.
        chatApi.acceptMessage(image)
        chatApi.incomingFileIsImage(image)
        chatApi.rejectMessage(other)
        chatApi.incomingFileIsNotImage(other)

        assertEquals(listOf("bob@a.org: /sdcard/a.pdf,/sdcard/b.txt", "bob@a.org: /sdcard/c.png", "bob@a.org: /sdcard/c.png"), transfers.sent)
        assertEquals(listOf(false, false, true), sentMessages.map { it.isImage })
        assertEquals(setOf(500), transfers.accepted)
        assertEquals(setOf(501), transfers.rejected)
        assertEquals(listOf(EStatus.Accepted to true, EStatus.Rejected to false), listOf(image, other).map { it.status to it.isImage })
    }

    @Test
    fun failedSipDeliveryIsReportedToObservers() {
        val sip = add(Sip, "me", EAccountSetting.IsIMPresence to true).sdkSipAccount
        val failures = mutableListOf<Triple<Int, String, Long>>()
        val observer = object : IChatApiObserver {
            override fun onRoomChangeStatus(remoteKey: String, isActive: Boolean) {}
            override fun onMessageDeliveryFailed(errorCode: Int, errorMessage: String, conversationId: Long) {
                failures.add(Triple(errorCode, errorMessage, conversationId))
            }
        }
        chatApi.attachObserver(observer)
        val conversation = imData.addConversation(2, key(Sip, "carol@a.org"))
        chatApi.sendMessage(conversation, "hi")
        val api = SipInstantMessageApi.get(sip)
        // The failure is raised for the single message the SIP API sent, using its key from the
        // sent map.
        api.handlers.single().onSendFailure(sip, api.sent.keys.single(), 488, "Not Acceptable Here")

        // Observers receive the SIP status, the reason and the conversation id, and the stored
        // message becomes Failed.
        assertEquals(listOf(Triple(488, "Not Acceptable Here", conversation.id!!)), failures)
        assertEquals(EStatus.Failed, imData.getMessages(conversation.id!!).single().status)
        chatApi.detachObserver(observer)
    }
}
