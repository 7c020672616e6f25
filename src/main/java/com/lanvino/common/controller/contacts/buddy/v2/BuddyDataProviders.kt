/*
 * Declares the buddy-based contact-action data providers for person list items. BuddyDataProvider
 * and BriaTeamsDataProvider both take the buddy events, their observable, a buddy comparator, a
 * TeamsModule and the accounts, and BuddyDataProvider also takes SipBuddyAccounts.
 * BuddyRequestDataProvider takes only a list of request keys, such as the live list returned by
 * getBuddyRequests.
 */
package com.lanvino.common.controller.contacts.buddy.v2

import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.contacts.buddy.BuddyComparator
import com.lanvino.common.controller.contacts.buddy.IBuddyCtrlEvents
import com.lanvino.common.controller.contacts.buddy.IBuddyCtrlObserver
import com.lanvino.common.controller.contacts.buddy.SipBuddyAccounts
import com.lanvino.common.teams.TeamsModule
import com.lanvino.common.uireusable.dataprovider.IContactActionDataProvider
import com.lanvino.common.uireusable.datatypes.IPersonListItem
import com.lanvino.common.util.IObservable

class BuddyDataProvider(
    private val buddies: IBuddyCtrlEvents,
    private val buddyObservable: IObservable<IBuddyCtrlObserver>,
    private val sipBuddyAccounts: SipBuddyAccounts,
    private val comparator: BuddyComparator,
    private val teams: TeamsModule,
    private val accounts: IAccounts
) : IContactActionDataProvider<IPersonListItem>

class BriaTeamsDataProvider(
    private val buddies: IBuddyCtrlEvents,
    private val buddyObservable: IObservable<IBuddyCtrlObserver>,
    private val teams: TeamsModule,
    private val comparator: BuddyComparator,
    private val accounts: IAccounts
) : IContactActionDataProvider<IPersonListItem>

/** Lists the pending buddy requests. */
class BuddyRequestDataProvider(private val requests: List<String>) : IContactActionDataProvider<IPersonListItem>
