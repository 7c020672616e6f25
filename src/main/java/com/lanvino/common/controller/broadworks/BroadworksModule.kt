/*
 * Keeps the BroadWorks enterprise contact directory for the app and ties it to SIP account
 * registration. Once the controller is emitted, the module subscribes to account state. When the
 * chosen BroadWorks account registers, it copies the XSI credentials, or the provisioning ones as
 * a fallback, into that account and asks the service-management controller to reload.
 * reloadContactData fetches the directory page by page on a background thread, swaps in the sorted
 * list and notifies the attached observers.
 */
package com.lanvino.common.controller.broadworks

import android.content.Context
import android.text.TextUtils
import com.lanvino.common.controller.Controller
import com.lanvino.common.controller.accounts.IAccountsCtrlActions
import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.IAccountsStateObserver
import com.lanvino.common.controller.accounts.core.registration.AbstractRegistrationManager
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState
import com.lanvino.common.controller.accounts.core.registration.channels.IRegistrationChannelState
import com.lanvino.common.controller.billing.EBillingItem
import com.lanvino.common.controller.billing.IBillingCtrlActions
import com.lanvino.common.controller.bw.IBWServiceMgtCtrlActions
import com.lanvino.common.controller.contacts.bw.BWContactDataObject
import com.lanvino.common.controller.license.EBaseLicenseType
import com.lanvino.common.controller.license.LicenseUtil
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.util.INotificationAction
import com.lanvino.common.util.IObservable
import com.lanvino.common.util.Log
import com.lanvino.common.util.SyncObservableDelegate
import com.lanvino.common.util.broadworks.BroadWorksConnectionManager
import com.lanvino.common.util.broadworks.BroadWorksException
import com.lanvino.common.util.broadworks.BroadWorksObjectConversion
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import java.util.ArrayList
import java.util.Collections

class BroadworksModule(
    val settings: Settings,
    val context: Context,
    observableController: Observable<Controller>
) : IAccountsStateObserver, IObservable<IBroadworksObserver> {
    private val TAG = BroadworksModule::class.java.simpleName

    private val m_observableAdapter = SyncObservableDelegate<IBroadworksObserver>()

    /**
     * Volatile so that callers on other threads see the list reference written by the reload
     * thread; the list is replaced whole, never changed in place.
     */
    @Volatile
    private var mAllData = ArrayList<BWContactDataObject>()
    private var mControllersDisposable: Disposable? = null

    private lateinit var mAccountsCtrl: IAccountsCtrlActions
    private lateinit var mBillingCtrl: IBillingCtrlActions
    private lateinit var mBWServiceMgtCtrl: IBWServiceMgtCtrlActions
    /**
     * Non-null while a reload runs. reloadContactData returns early while it is set, and the
     * reload thread clears it after notifying observers.
     */
    private var mRunningReloadContactDataThread: Thread? = null

    val serviceMgtCtrl: IBWServiceMgtCtrlActions
        get() = mBWServiceMgtCtrl

    /**
     * The controllers arrive asynchronously on the main thread, so the lateinit fields stay unset
     * until then. When the feature setting is off they are never assigned.
     */
    init {
        if (settings.getBool(ESetting.FeatureBroadWorks)) {
            mControllersDisposable = observableController
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ controller ->
                    mAccountsCtrl = controller.accountsCtrl.events
                    mBillingCtrl = controller.billingCtrl.events
                    mBWServiceMgtCtrl = controller.bwServiceMgtCtrl.events
                    // Attached only after all three controllers are assigned, because
                    // onStateChanged uses both the accounts and the service-management
                    // controllers.
                    mAccountsCtrl.attachStateObserver(this@BroadworksModule)
                }, { e -> Log.e(TAG, "Failed to load controllers", e) })
        }
    }

    /**
     * Requires both the feature and the enabled setting. After that, a free or trial base license,
     * auto-buy, or a purchased BroadWorks item each qualify. The checks short-circuit, so
     * mBillingCtrl is read only when every earlier condition is false.
     */
    fun isBroadworksFullEnabled(): Boolean {
        return if (!settings.getBool(ESetting.FeatureBroadWorks) || !settings.getBool(ESetting.BroadWorksEnabled)) {
            false
        } else if (LicenseUtil.getAppBaseLicenseType(context) === EBaseLicenseType.eFree || LicenseUtil.getAppBaseLicenseType(
                context
            ) === EBaseLicenseType.eTrial || settings.getBool(
                ESetting.FeatureAutoBuyBW
            ) || mBillingCtrl.isPurchased(EBillingItem.BroadWorksFeature)
        ) {
            true
        } else {
            false
        }
    }

    @Throws(BroadWorksException::class)
    fun getBroadWorksAccount(): Account? {
        if (settings.getBool(ESetting.FeatureBroadWorks)) {
            val nickname = settings.getStr(ESetting.BroadWorksAccountId)
            var account = mAccountsCtrl.getAccountByNickname(nickname)
            if (account == null) {
                account = mAccountsCtrl.primaryAccount
                if (account == null) {
                    throw BroadWorksException("No BroadWorks and no primary account defined.")
                }
                settings.set(ESetting.BroadWorksAccountId, account.nickname)
            }
            return account
        } else {
            return null
        }
    }


    /**
     * Acts only when a SIP account reaches Registered, the feature is on, and the account is the
     * BroadWorks account that getBroadWorksAccount resolves.
     */
    override fun onStateChanged(account: Account, state: ERegistrationState) {
        if (account.type === EAccountType.Sip
            && state === ERegistrationState.Registered
            && settings.getBool(ESetting.FeatureBroadWorks)
        ) {
            try {
                val broadWorksAccount = getBroadWorksAccount()
                if (account.id == broadWorksAccount!!.id) {
                    var bwUsername = settings.getStr(ESetting.BroadWorksXsiUsername)
                    var bwPassword = settings.getStr(ESetting.BroadWorksXsiPassword)
                    // Each empty XSI field falls back to its provisioning counterpart on its own,
                    // so an XSI username can pair with a provisioning password.
                    if (TextUtils.isEmpty(bwUsername)) {
                        bwUsername = settings.getStr(ESetting.ProvisioningUsername)
                    }
                    if (TextUtils.isEmpty(bwPassword)) {
                        bwPassword = settings.getStr(ESetting.ProvisioningPassword)
                    }
                    if (bwUsername != null && bwPassword != null) {
                        // The credentials are written into a transaction on the account data and
                        // applied by updateAccount before the reload is requested.
                        val transaction = broadWorksAccount.data.transaction
                        transaction[EAccountSetting.BwUserName] = bwUsername
                        transaction[EAccountSetting.BwPassword] = bwPassword
                        mAccountsCtrl.updateAccount(broadWorksAccount, transaction)
                        mBWServiceMgtCtrl.reloadAllBroadWorksData()
                    }
                }
            } catch (e: BroadWorksException) {
                // When no account can be resolved, the event is only logged and otherwise ignored.
                Log.i(TAG, e.message)
            }

        }
    }



    override fun onChannelStateChanged(
        account: Account,
        channel: AbstractRegistrationManager.RegistrationChannelId,
        state: IRegistrationChannelState
    ) {

    }


    /**
     * Returns the current list. A reload swaps in a new list and leaves the one callers hold as it was.
     */
    fun getFullData(): ArrayList<BWContactDataObject> {
        return mAllData
    }

    /**
     * Indexes the current list directly, so an index at or past its size throws. After a reload,
     * positions refer to the new list.
     */
    fun getBWContactItem(position: Int): BWContactDataObject {
        return mAllData[position]
    }


    fun reloadContactData() {
        if (settings.getBool(ESetting.FeatureBroadWorks)) {
            // Only one reload runs at a time. A call made during a running reload is dropped
            // rather than queued.
            if (mRunningReloadContactDataThread != null) {
                Log.d("BRACE-11972", "reloadContactData: in progress, return")
                return
            }
            try {
                // The account is resolved on the calling thread. If that throws, no thread is
                // created and the exception is logged below.
                val broadWorksAccount = getBroadWorksAccount()!!
                mRunningReloadContactDataThread = Thread({
                    val bwContacts = ArrayList<BWContactDataObject>()
                    var i = 1
                    // n starts above i so that the loop runs at least once. After the first page,
                    // n holds the server's total record count.
                    var n = 10
                    // Load the enterprise directory page by page until all records are fetched
                    while (i <= n) {
                        try {
                            Log.d("BRACE-11972", "reloadContactData: start load page i=$i")
                            val enterprise = BroadWorksConnectionManager.loadEnterprise(
                                broadWorksAccount.getStr(EAccountSetting.BwUserName),
                                broadWorksAccount.getStr(EAccountSetting.Domain),
                                broadWorksAccount.getStr(EAccountSetting.BwPassword),
                                Settings.get(context).getStr(ESetting.BroadWorksXsiServer),
                                i,
                                100
                            )
                            Log.d(
                                "BRACE-11972",
                                "reloadContactData: page i=" + enterprise.startIndex + ", n=" + enterprise.numberOfRecords + " of " + enterprise.totalAvailableRecords + " records was successfully loaded"
                            )
                            // Advances past the page just received. With 250 records and pages of
                            // 100: start 1 plus 100 gives i=101, then 201, then 201+50=251, which
                            // exceeds n=250, so the loop ends. A server reporting 0 records ends
                            // the loop after one call.
                            i = enterprise.startIndex + enterprise.numberOfRecords
                            n = enterprise.totalAvailableRecords
                            bwContacts.addAll(BroadWorksObjectConversion.toDataObjects(enterprise))
                        } catch (e: BroadWorksException) {
                            // A failed page ends paging. Records from earlier pages are still
                            // sorted and published, so a failure on the first page publishes an
                            // empty list.
                            e.printStackTrace()
                            break
                        }
                    }
                    // The list is built and sorted locally, then swapped in whole, so readers see
                    // the old list or the new one and never a partial one.
                    Collections.sort(bwContacts)
                    mAllData = bwContacts
                    Log.d("BRACE-11972","reloadContactData: complete")
                    // Observers are notified on the reload thread, not on the main thread.
                    fireOnBWContactListUpdated()
                    mRunningReloadContactDataThread = null;
                }, "ReloadContactDataThread")

                mRunningReloadContactDataThread?.start()
            } catch (e: BroadWorksException) {
                Log.w(TAG, e.message)
            }

        }
    }

    private fun fireOnBWContactListUpdated() {
        // Wraps the callback as a notification action and hands it to the delegate, which delivers
        // it to each attached observer.
        notifyObserver(INotificationAction<IBroadworksObserver> { observer -> observer.onBWContactListUpdated() })
    }

    private fun notifyObserver(notification: INotificationAction<IBroadworksObserver>) {
        m_observableAdapter.notifyObservers(notification)
    }

    /**
     * Attaching and detaching are delegated to the SyncObservableDelegate, which holds observers
     * by weak reference and is shared with notifyObserver.
     */
    override fun attachWeakObserver(observer: IBroadworksObserver?) {
        m_observableAdapter.attachWeakObserver(observer)
    }

    override fun detachObserver(observer: IBroadworksObserver?) {
        m_observableAdapter.detachObserver(observer)
    }

}
