package com.lanvino.common.controller.contacts.buddy

import com.lanvino.common.util.IObservable
import com.lanvino.common.util.SyncObservableDelegate
import java.util.concurrent.CopyOnWriteArrayList

interface IBuddyCtrlObserver

interface IBuddyCtrlEvents {
    /** The live list of pending buddy requests, as buddy keys. */
    fun getBuddyRequests(): List<String>
}

/** The buddy controller: keeps the pending buddy requests. */
class BuddyCtrl : IBuddyCtrlEvents, IObservable<IBuddyCtrlObserver> by SyncObservableDelegate() {
    private val requests = CopyOnWriteArrayList<String>()

    override fun getBuddyRequests(): List<String> = requests
}

class BuddyComparator

class SipBuddyAccounts
