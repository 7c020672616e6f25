/*
 * Keeps the app's accounts in a copy-on-write list, so filters and lookups read a snapshot without
 * locking while add and remove change it. addAccount registers an enabled account, and
 * updateAccount moves a Registered account to Unregistered when a transaction turns Enabled off;
 * both then notify the state observers and the account observers. removeAccount tells only the
 * account observers. Observers join through SyncObservableDelegate's attachWeakObserver.
 */
package com.lanvino.common.controller.accounts.core

import android.content.Context
import com.lanvino.common.controller.accounts.IAccountsCtrlActions
import com.lanvino.common.controller.accounts.IAccountsCtrlObserver
import com.lanvino.common.controller.accounts.core.filters.IAccountsFilter
import com.lanvino.common.controller.accounts.core.registration.AbstractRegistrationManager.RegistrationChannelId
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState
import com.lanvino.common.controller.accounts.core.registration.channels.ERegistrationChannel
import com.lanvino.common.controller.accounts.core.registration.channels.IRegistrationChannelState
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.util.PerApplication
import com.lanvino.common.util.INotificationAction
import com.lanvino.common.util.IObservable
import com.lanvino.common.util.SyncObservableDelegate
import java.util.concurrent.CopyOnWriteArrayList

interface IAccounts {
    /**
     * Returns every account the filter accepts, in the order the accounts were added.
     */
    fun getAccounts(filter: IAccountsFilter): List<Account>
}

class AccountsChangeInfo(val removedAccounts: List<Account>)

/**
 * The app's accounts. An enabled account is registered when added; turning Enabled off through
 * updateAccount unregisters it. State observers and account observers hear every registration
 * change, on the caller's thread.
 */
class Accounts private constructor() : IAccounts, IAccountsCtrlActions, IObservable<IAccountsCtrlObserver> {
    /**
     * Order matters: getPrimaryAccount returns the first element.
     */
    private val accounts = CopyOnWriteArrayList<Account>()
    private val stateObservers = SyncObservableDelegate<IAccountsStateObserver>()
    private val observers = SyncObservableDelegate<IAccountsCtrlObserver>()

    override fun getAccounts(filter: IAccountsFilter): List<Account> = accounts.filter { filter.accept(it) }

    override fun getAccount(filter: IAccountsFilter): Account? = accounts.firstOrNull { filter.accept(it) }

    /**
     * Compares with ==, so a null nickname matches only an account whose Nickname setting is null.
     */
    override fun getAccountByNickname(nickname: String?): Account? = accounts.firstOrNull { it.nickname == nickname }

    override fun getPrimaryAccount(): Account? = accounts.firstOrNull()

    override fun attachStateObserver(observer: IAccountsStateObserver) = stateObservers.attachWeakObserver(observer)

    override fun attachWeakObserver(observer: IAccountsCtrlObserver) = observers.attachWeakObserver(observer)

    override fun detachObserver(observer: IAccountsCtrlObserver) = observers.detachObserver(observer)

    override fun updateAccount(account: Account, transaction: Account.Transaction) {
        // Read before applying, since the transaction may change Enabled; turning Enabled on here
        // does not register the account.
        val wasEnabled = account.isEnabled
        account.data.applyTransaction(transaction)
        // All three conditions must hold; an account that is Unregistered or RegistrationFailed
        // only has its settings changed.
        if (wasEnabled && !account.isEnabled && account.state == ERegistrationState.Registered) {
            account.setState(ERegistrationState.Unregistered)
            // Observers are told while the SDK accounts are still set; those are cleared only
            // after every observer has been called.
            notifyState(account)
            account.releaseSdkAccounts()
        }
    }

    fun addAccount(account: Account) {
        accounts.add(account)
        if (account.isEnabled) {
            account.register()
            notifyState(account)
        }
    }

    fun removeAccount(account: Account) {
        // Only a removal that found the account notifies, so an unknown or already removed account
        // is ignored; the account's state and SDK accounts are left as they are.
        if (accounts.remove(account)) {
            observers.notifyObservers { it.onAccountsChanged(AccountsChangeInfo(listOf(account))) }
        }
    }

    private fun notifyState(account: Account) {
        // State is read once so the state callback and the channel state report the same value.
        val state = account.state
        // Every type other than Xmpp is reported on the Sip channel.
        val channel = RegistrationChannelId(if (account.type == EAccountType.Xmpp) ERegistrationChannel.Xmpp else ERegistrationChannel.Sip)
        val channelState = IRegistrationChannelState { state }
        val notification = INotificationAction<IAccountsStateObserver> {
            it.onStateChanged(account, state)
            it.onChannelStateChanged(account, channel, channelState)
        }
        // One notification serves both delegates, because IAccountsCtrlObserver extends
        // IAccountsStateObserver; state observers are called first.
        stateObservers.notifyObservers(notification)
        observers.notifyObservers(notification)
    }

    companion object {
        /**
         * The only way to build Accounts, since the constructor is private; get returns the
         * instance held for the application.
         */
        private val perApplication = PerApplication { Accounts() }

        /** One Accounts per application. */
        @JvmStatic
        fun get(context: Context) = perApplication.get(context)
    }
}
