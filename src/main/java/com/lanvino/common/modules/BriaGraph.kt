/*
 * Builds the app's object graph on each init call: per-application settings and accounts, then the
 * controllers, the SIP stack manager, the chat API on its own IM thread, and the contact tab
 * manager, publishing the controller through Controllers and Observables. The order matters
 * because later parts take earlier ones as constructor arguments. Reading any lateinit property
 * before init has run throws.
 */
package com.lanvino.common.modules

import android.content.Context
import com.counterpath.sdk.android.SipPhoneAndroid
import com.lanvino.common.controller.Controller
import com.lanvino.common.controller.Controllers
import com.lanvino.common.controller.Observables
import com.lanvino.common.controller.accounts.core.Accounts
import com.lanvino.common.controller.billing.BillingCtrl
import com.lanvino.common.controller.broadworks.BroadworksModule
import com.lanvino.common.controller.bw.BWServiceMgtCtrl
import com.lanvino.common.controller.contacts.buddy.BuddyComparator
import com.lanvino.common.controller.contacts.buddy.BuddyCtrl
import com.lanvino.common.controller.contacts.buddy.SipBuddyAccounts
import com.lanvino.common.controller.contacts.genband.GenbandContactModule
import com.lanvino.common.controller.contacts.ldap.LdapModule
import com.lanvino.common.controller.contacts.local.ContactsApi
import com.lanvino.common.controller.contacts.local.favorites.FavoritesApi
import com.lanvino.common.controller.im.ChatApi
import com.lanvino.common.controller.provisioning.ProvisioningCtrl
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.sdkwrapper.SipStackManager
import com.lanvino.common.teams.TeamsModule
import com.lanvino.common.uiframework.helpers.ContactTabManager
import io.reactivex.Observable
import java.util.concurrent.Executors

/**
 * Creates the app's parts and joins them. It keeps strong references to the parts that others
 * observe only weakly.
 */
object BriaGraph {
    lateinit var settings: Settings
        private set
    lateinit var accounts: Accounts
        private set
    lateinit var provisioningCtrl: ProvisioningCtrl
        private set
    lateinit var buddyCtrl: BuddyCtrl
        private set
    lateinit var billingCtrl: BillingCtrl
        private set
    lateinit var controller: Controller
        private set
    lateinit var androidSoundInfo: AndroidSoundInfo
        private set
    lateinit var sipStackManager: SipStackManager
        private set
    lateinit var chatApi: ChatApi
        private set
    lateinit var contactTabManager: ContactTabManager
        private set
    private lateinit var broadworksModule: BroadworksModule
    /**
     * Made once with the object rather than in init, so repeated init calls keep the same
     * instances.
     */
    private val ldapModule = LdapModule()
    private val teams = TeamsModule()
    private val genbandContactModule = GenbandContactModule()

    fun init(context: Context) {
        // A new application replaces the graph of an earlier one.
        if (::chatApi.isInitialized) {
            ChatApi.destroyInstance()
        }
        androidSoundInfo = AndroidSoundInfo(context)
        settings = Settings.get(context)
        accounts = Accounts.get(context)
        provisioningCtrl = ProvisioningCtrl(settings)
        buddyCtrl = BuddyCtrl()
        billingCtrl = BillingCtrl()
        controller = Controller(settings, accounts, billingCtrl, BWServiceMgtCtrl())
        // Served before the chat API is created; the chat classes read imData and accounts through
        // Controllers.get().
        Controllers.serve(controller)
        Observables.serve(Observables(accounts))
        sipStackManager = SipStackManager(context, controller, SipPhoneAndroid())
        // A single thread runs the chat work one task at a time, in order; as a daemon thread it
        // does not keep the JVM alive.
        val imExecutor = Executors.newSingleThreadScheduledExecutor { Thread(it, "ImExecutor").apply { isDaemon = true } }
        chatApi = ChatApi.getInstance(context, settings, imExecutor)
        // Assigned only after getInstance returns, so the stack manager is not available to the
        // chat API while it is being created.
        chatApi.stackManager = sipStackManager
        broadworksModule = BroadworksModule(settings, context, Observable.just(controller))
        // provisioningCtrl, buddyCtrl and accounts each fill two constructor parameters; the
        // Observable.never() argument never emits.
        contactTabManager = ContactTabManager(context, accounts, provisioningCtrl, provisioningCtrl, buddyCtrl, buddyCtrl,
            FavoritesApi(), Observable.never(), ContactsApi(), teams, BuddyComparator(), SipBuddyAccounts(), accounts)
    }

    fun getBroadWorksModule() = broadworksModule

    fun getLdapModule() = ldapModule

    fun getTeams() = teams

    /**
     * Null while FeatureGenband is off, its default; the module itself exists either way.
     */
    fun getGenbandContactModule() = if (settings.getBool(ESetting.FeatureGenband)) genbandContactModule else null
}
