/*
 * Builds and keeps the list of contact tabs shown on the contacts screen, choosing one of three
 * tab layouts from feature settings and pairing each tab with its presence matcher and data
 * provider. Construction builds the tabs, then creates a separate buddy-request provider that sits
 * outside the tab list, and registers for provisioning and settings callbacks. A successful login
 * rebuilds every tab and resets the sub-filter. A change to the IMPS or IM presence setting
 * recomputes only the buddy tab's visibility and signals listeners through a publish subject.
 * Callers read the active tab, switch it by filter type, and ask for the provider that currently
 * backs the list.
 */
package com.lanvino.common.uiframework.helpers

import android.content.Context
import android.net.Uri

import com.lanvino.common.R
import com.lanvino.common.controller.accounts.IAccountsCtrlActions
import com.lanvino.common.controller.accounts.core.Accounts
import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.accounts.core.filters.AccountsFilter
import com.lanvino.common.controller.accounts.core.filters.IAccountsFilter
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState
import com.lanvino.common.controller.broadworks.BroadworksDataProvider
import com.lanvino.common.controller.contacts.buddy.BuddyComparator
import com.lanvino.common.controller.contacts.buddy.IBuddyCtrlEvents
import com.lanvino.common.controller.contacts.buddy.IBuddyCtrlObserver
import com.lanvino.common.controller.contacts.buddy.SipBuddyAccounts
import com.lanvino.common.controller.contacts.buddy.v2.BriaTeamsDataProvider
import com.lanvino.common.controller.contacts.buddy.v2.BuddyDataProvider
import com.lanvino.common.controller.contacts.buddy.v2.BuddyRequestDataProvider
import com.lanvino.common.controller.contacts.genband.FriendPresenceMatcher
import com.lanvino.common.controller.contacts.genband.GenbandDirectoryDataProvider
import com.lanvino.common.controller.contacts.genband.GenbandFriendsDataProvider
import com.lanvino.common.controller.contacts.ldap.LdapDataProvider
import com.lanvino.common.controller.contacts.local.ContactsApi
import com.lanvino.common.controller.contacts.local.favorites.FavoriteDataProvider
import com.lanvino.common.controller.contacts.local.favorites.FavoritesApi
import com.lanvino.common.controller.im.ImpsUtils
import com.lanvino.common.controller.presence.BuddyPresenceMatcher
import com.lanvino.common.controller.presence.ContactPresenceMatcher
import com.lanvino.common.controller.presence.FavoritePresenceMatcher
import com.lanvino.common.controller.provisioning.IProvisioningCtrlActions
import com.lanvino.common.controller.provisioning.IProvisioningCtrlObserver
import com.lanvino.common.controller.provisioning.core.EProvisioningState
import com.lanvino.common.controller.provisioning.core.ProvisioningError
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.ISettingsObserver
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.teams.TeamsModule
import com.lanvino.common.uireusable.dataprovider.ContactDataProviderV2
import com.lanvino.common.uireusable.dataprovider.IContactActionDataProvider
import com.lanvino.common.uireusable.datatypes.ContactTabItem
import com.lanvino.common.uireusable.datatypes.IPersonListItem
import com.lanvino.common.util.GlobalConstants
import com.lanvino.common.util.IObservable

import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

import java.util.EnumSet

class ContactTabManager (private val context: Context,
                         private val iAccountsCtrlActions: IAccountsCtrlActions,
                         private val iProvisioningCtrlActions: IProvisioningCtrlActions,
                         iProvisioningCtrlObserver: IObservable<IProvisioningCtrlObserver>,
                         private val iBuddyCtrlEvents: IBuddyCtrlEvents,
                         private val iBuddyCtrlObserver: IObservable<IBuddyCtrlObserver>,
                         private val favoritesApi : FavoritesApi,
                         private val contactChangedObservable: Observable<Uri>,
                         private val contactsApi : ContactsApi,
                         private val teams: TeamsModule,
                         private val buddyComparator: BuddyComparator,
                         private val sipBuddyAccounts: SipBuddyAccounts,
                         private val accounts : IAccounts): IProvisioningCtrlObserver, ISettingsObserver {

    /**
     * Holds the tabs in display order. It is nullable, but nothing shown here assigns null, so the
     * safe calls only skip work on an empty state that never occurs.
     */
    private var tabList: ArrayList<ContactTabItem>? = ArrayList()
    /**
     * Every initialize branch assigns the contacts tab here, so the property is set once the
     * constructor has run. The setter is private; callers change it through setActiveTab by filter
     * type.
     */
    lateinit var activeTab: ContactTabItem
        private set
    private var mBuddyRequestDataProvider: BuddyRequestDataProvider
    /**
     * Emits a bare marker object whenever tab visibility is recomputed from settings. A
     * PublishSubject delivers only to subscribers that are present at emission time, so a late
     * subscriber misses earlier updates.
     */
    val mUpdateTabObserver = PublishSubject.create<Any>()

    /**
     * Only changes to these six settings reach onSettingsChanged. That method acts on just two of
     * them; the sort, display, SMS and show-all settings are delivered but cause no change in this
     * class.
     */
    private val mObservedSettings = EnumSet.of(ESetting.ContactSortOrder,
            ESetting.ContactDisplayOrder,
            ESetting.FeatureImps,
            ESetting.ImPresence,
            ESetting.Sms,
            ESetting.ShowAllContacts)

    /**
     * Property initializers and this block run in declaration order. mBuddyRequestDataProvider,
     * subFilterType and the SUBTYPE constants are assigned after initializeTabs runs, so nothing
     * reached from initializeTabs may read them.
     */
    init {
        iProvisioningCtrlObserver.attachWeakObserver(this)
        initializeTabs()

        // The request provider is created once from the buddy requests available at construction
        // time. Unlike the tab providers, reInit does not replace it.
        mBuddyRequestDataProvider = BuddyRequestDataProvider(iBuddyCtrlEvents.getBuddyRequests())
        Settings.get(context).attachWeakObserver(this, mObservedSettings)
    }

    /**
     * Clearing first means a rebuild replaces every tab and its data provider with new instances.
     * Any reference a caller kept to an old ContactTabItem stops being part of the list.
     */
    fun initializeTabs() {
        tabList?.clear()

        // Genband takes precedence: if both FeatureGenband and FeatureX are on, the Genband layout
        // is built and the teams layout is skipped.
        if (Settings.get(context).getBool(ESetting.FeatureGenband)) {
            initializeGenbandTabs()
        } else if (Settings.get(context).getBool(ESetting.FeatureX)) {
            initializeTeamsTabs()
        } else {
            initializeGenericTabs()
        }
    }

    /**
     * Builds four tabs in the order team, contacts, buddies, favorites, but makes contacts the
     * active tab rather than the first one.
     */
    private fun initializeTeamsTabs() {
        //TEAM TAB
        val teamItem = ContactTabItem(GlobalConstants.EContactsFilterType.TEAM,
                context.getString(R.string.tSwitchToTeamTab),
                false,
                true,
                context.getString(R.string.tContactsLoading),
                context.getString(R.string.tContactsEmpty),
                false,
                BuddyPresenceMatcher(context, iBuddyCtrlEvents),
                BriaTeamsDataProvider(iBuddyCtrlEvents, iBuddyCtrlObserver, BriaGraph.getTeams(), buddyComparator, accounts),
                iconId = R.drawable.contacts_screen_tab_team,
                isLongClickable = false)

        tabList?.add(teamItem)

        //Contact full
        val contactsTabItem = ContactTabItem(GlobalConstants.EContactsFilterType.CONTACTS,
                context.getString(R.string.tSwitchToContacts),
                true,
                false,
                context.getString(R.string.tContactsLoading),
                context.getString(R.string.tContactsEmpty),
                false,
                ContactPresenceMatcher(context, iBuddyCtrlEvents),
                ContactDataProviderV2(context, contactChangedObservable, contactsApi, iBuddyCtrlObserver),
                iconId = R.drawable.team_tab_contact_selector)

        tabList?.add(contactsTabItem)

        //Buddy TAB
        val buddiesTabItem = ContactTabItem(GlobalConstants.EContactsFilterType.BUDDIES,
                context.getString(R.string.tSwitchToBuddies),
                false,
                true,
                context.getString(R.string.tBuddiesLoading),
                context.getString(R.string.tBuddiesEmpty),
                false,
                BuddyPresenceMatcher(context, iBuddyCtrlEvents),
                BuddyDataProvider(iBuddyCtrlEvents, iBuddyCtrlObserver, sipBuddyAccounts, buddyComparator, teams, accounts),
                visibility = calculateForBuddyTabVisibility(),
                iconId = R.drawable.team_tab_buddies_selector)

        // The buddies tab is always added; calculateForBuddyTabVisibility only sets its visibility
        // flag, so a hidden tab stays in the list and keeps its data provider.
        tabList?.add(buddiesTabItem)

        val favoritesTabItem = ContactTabItem(GlobalConstants.EContactsFilterType.FAVORITES,
                context.getString(R.string.tFavorites),
                true,
                false,
                context.getString(R.string.tContactsLoading),
                context.getString(R.string.tFavoritesEmpty),
                false,
                FavoritePresenceMatcher(context, iBuddyCtrlEvents),
                FavoriteDataProvider(favoritesApi, iBuddyCtrlObserver),
                isFavoriteTab = true,
                iconId = R.drawable.team_tab_favorite_selector,
                isLongClickable = true)

        tabList?.add(favoritesTabItem)

        activeTab = contactsTabItem
    }

    /**
     * Builds four tabs in the order contacts, friends, directory, favorites. The friends and
     * directory providers assert that the Genband contact module is non-null, so this layout
     * throws if the module is missing while FeatureGenband is on.
     */
    private fun initializeGenbandTabs() {

        val contactsTabItem = ContactTabItem(GlobalConstants.EContactsFilterType.CONTACTS,
                context.getString(R.string.tSwitchToContacts),
                true,
                false,
                context.getString(R.string.tContactsLoading),
                context.getString(R.string.tContactsEmpty),
                false,
                ContactPresenceMatcher(context, iBuddyCtrlEvents),
                ContactDataProviderV2(context, contactChangedObservable, contactsApi, iBuddyCtrlObserver))

        tabList?.add(contactsTabItem)

        val friendsTabItem = ContactTabItem(GlobalConstants.EContactsFilterType.FRIENDS,
                context.getString(R.string.tFriends),
                false,
                true,
                context.getString(R.string.tFriendsLoading),
                context.getString(R.string.tFriendsEmpty),
                false,
                FriendPresenceMatcher(context, BriaGraph.getGenbandContactModule()),
                GenbandFriendsDataProvider(BriaGraph.getGenbandContactModule()!!, iBuddyCtrlEvents))

        tabList?.add(friendsTabItem)

        // The directory tab's visibility reflects the SIP account's registration state only at the
        // moment the tabs are built. It changes later only through setTabVisibility or another
        // rebuild.
        val account = iAccountsCtrlActions.getAccount(AccountsFilter.SIP)

        val directoryTabItem = ContactTabItem(GlobalConstants.EContactsFilterType.DIRECTORY,
                context.getString(R.string.tDirectory),
                false,
                false,
                context.getString(R.string.tDirectoryLoading),
                context.getString(R.string.tNoResults),
                false,
                null,
                GenbandDirectoryDataProvider(BriaGraph.getGenbandContactModule()!!),
                noContactAffinity = true,
                informationTab = true,
                isFavoriteTab = false,
                visibility = account.getState() == ERegistrationState.Registered,
                isLongClickable = false)

        tabList?.add(directoryTabItem)

        val favoritesTabItem = ContactTabItem(GlobalConstants.EContactsFilterType.FAVORITES,
                context.getString(R.string.tFavorites),
                true,
                false,
                context.getString(R.string.tContactsLoading),
                context.getString(R.string.tFavoritesEmpty),
                false,
                FavoritePresenceMatcher(context, iBuddyCtrlEvents),
                FavoriteDataProvider(favoritesApi, iBuddyCtrlObserver),
                isFavoriteTab = true,
                isLongClickable = true )

        tabList?.add(favoritesTabItem)

        activeTab = contactsTabItem
    }

    /**
     * Always builds contacts, buddies and favorites. Broadworks and LDAP directory tabs are
     * inserted between buddies and favorites only when their features are on, so this layout has
     * three to five tabs.
     */
    private fun initializeGenericTabs() {
        //Contact full
        val contactsTabItem = ContactTabItem(GlobalConstants.EContactsFilterType.CONTACTS,
                context.getString(R.string.tSwitchToContacts),
                true,
                false,
                context.getString(R.string.tContactsLoading),
                context.getString(R.string.tContactsEmpty),
                false,
                ContactPresenceMatcher(context, iBuddyCtrlEvents),
                ContactDataProviderV2(context, contactChangedObservable, contactsApi, iBuddyCtrlObserver))

        tabList?.add(contactsTabItem)

        //Buddy TAB
        val buddiesTabItem = ContactTabItem(GlobalConstants.EContactsFilterType.BUDDIES,
                context.getString(R.string.tSwitchToBuddies),
                false,
                true,
                context.getString(R.string.tBuddiesLoading),
                context.getString(R.string.tBuddiesEmpty),
                false,
                BuddyPresenceMatcher(context, iBuddyCtrlEvents),
                BuddyDataProvider(iBuddyCtrlEvents, iBuddyCtrlObserver, sipBuddyAccounts, buddyComparator, teams, accounts),
                visibility = calculateForBuddyTabVisibility())

        tabList?.add(buddiesTabItem)

        // Both the tab's presence and its visibility flag come from the same check, so a
        // Broadworks tab, when it exists, starts out visible.
        if (BriaGraph.getBroadWorksModule().isBroadworksFullEnabled()) {
            val directoryTabBroadworks = ContactTabItem(GlobalConstants.EContactsFilterType.BROADWORKS,
                    context.getString(R.string.tDirectory),
                    false,
                    false,
                    context.getString(R.string.tContactsLoading),
                    context.getString(R.string.tNoResults),
                    false,
                    null,
                    BroadworksDataProvider(BriaGraph.getBroadWorksModule()),
                    visibility = BriaGraph.getBroadWorksModule().isBroadworksFullEnabled(),
                    isLongClickable = false)

            tabList?.add(directoryTabBroadworks)
        }

        // LDAP needs both the feature flag and the user setting. As with Broadworks, the tab is
        // only created when the check passes, so its visibility flag starts out true.
        if (isLdapFeature()) {
            val directoryTabLdap = ContactTabItem(GlobalConstants.EContactsFilterType.LDAP,
                    context.getString(R.string.tDirectory),
                    false,
                    false,
                    context.getString(R.string.tBuddiesLoading),
                    context.getString(R.string.tNoResults),
                    false,
                    null,
                    LdapDataProvider(BriaGraph.getLdapModule()),
                    noContactAffinity = true,
                    informationTab = false,
                    isFavoriteTab = false,
                    visibility = isLdapFeature(),
                    isLongClickable = false)

            tabList?.add(directoryTabLdap)
        }

        val favoritesTabItem = ContactTabItem(GlobalConstants.EContactsFilterType.FAVORITES,
                context.getString(R.string.tFavorites),
                true,
                false,
                context.getString(R.string.tContactsLoading),
                context.getString(R.string.tFavoritesEmpty),
                false,
                FavoritePresenceMatcher(context, iBuddyCtrlEvents),
                FavoriteDataProvider(favoritesApi, iBuddyCtrlObserver),
                isFavoriteTab = true,
                isLongClickable = true)

        tabList?.add(favoritesTabItem)

        activeTab = contactsTabItem
    }

    /**
     * Returns the single request provider created in the constructor, whatever tab layout is
     * active.
     */
    fun getBuddyReqestDataProvider(): BuddyRequestDataProvider {
        return mBuddyRequestDataProvider
    }

    /**
     * Example: if the active tab is BUDDIES and subFilterType is 2, the request provider is
     * returned. On the same tab with subFilterType 0 or 1, or on any other tab with subFilterType
     * 2, the tab's own provider is returned.
     */
    fun getActiveDataProvider() : IContactActionDataProvider<IPersonListItem>  {
        if ((activeTab.tagName == GlobalConstants.EContactsFilterType.BUDDIES ||
                activeTab.tagName == GlobalConstants.EContactsFilterType.FRIENDS) &&
                subFilterType == SUBTYPE_REQUESTS) {
            return mBuddyRequestDataProvider
        } else {
            return activeTab.dataProvider
        }
    }

    /**
     * Returns the live list, not a copy. Changes a caller makes, or a later rebuild, are seen by
     * everyone holding the reference.
     */
    fun getAllTabList() : ArrayList<ContactTabItem>? {
        return tabList
    }

    /**
     * This value is kept apart from the tabs and persists across setActiveTab calls. Only reInit
     * resets it to SUBTYPE_ALL, and only SUBTYPE_REQUESTS changes which provider
     * getActiveDataProvider returns.
     */
    var subFilterType: Int = 0
    val SUBTYPE_ALL = 0
    val SUBTYPE_ONLINE = 1
    val SUBTYPE_REQUESTS = 2

    /**
     * Scans the whole list, so with duplicate tags the last match wins. If no tab has the given
     * tag, for example LDAP when that tab was not built, the active tab stays as it was.
     */
    fun setActiveTab(activeTab: GlobalConstants.EContactsFilterType) {
        tabList?.forEach {
            if (it.tagName == activeTab) {
                this.activeTab = it
            }
        }
    }

    /**
     * Returns the first tab with the tag, or null when the current layout did not build that tab,
     * such as FRIENDS outside Genband.
     */
    fun getContactTabItem(tagName: GlobalConstants.EContactsFilterType) : ContactTabItem? {
        tabList?.forEach {
            if (it.tagName == tagName) {
                return it
            }
        }
        return null
    }

    private fun isLdapFeature() =
            Settings.get(context).getBool(ESetting.FeatureLdap) &&
            Settings.get(context).getBool(ESetting.LdapEnabled)

    /**
     * Sets the flag on every tab carrying the tag and does nothing if none matches. It does not
     * emit on mUpdateTabObserver itself; onSettingsChanged emits after calling it.
     */
    fun setTabVisibility(tag: GlobalConstants.EContactsFilterType, value: Boolean) {
        getAllTabList()!!.forEach {
            if (it.tagName == tag) {
                it.visibility = value
            }
        }
    }

    /**
     * The result has one more entry than the tab list. It holds the tab providers in display
     * order, including hidden tabs, followed by the request provider. For example, the teams
     * layout yields five providers.
     */
    fun getAllDataProviders(): ArrayList<IContactActionDataProvider<IPersonListItem>> {
        val result = ArrayList<IContactActionDataProvider<IPersonListItem>>()
        tabList?.forEach {
            result.add(it.dataProvider)
        }
        result.add(mBuddyRequestDataProvider)
        return result
    }

    /**
     * Recomputes visibility and notifies on every qualifying change, even when the buddy tab's
     * visibility does not actually change. If the current layout has no BUDDIES tab, as in
     * Genband, the set is a no-op but the notification is still sent.
     */
    override fun onSettingsChanged(changedSettings: Set<ESetting>) {
        if(changedSettings.contains(ESetting.FeatureImps) || changedSettings.contains(ESetting.ImPresence)) {
            setTabVisibility(GlobalConstants.EContactsFilterType.BUDDIES, calculateForBuddyTabVisibility())
            mUpdateTabObserver.onNext(Any())
        }
    }

    /* Buddy tab is visible if IMPS is enabled (feature + settings). With FeatureX it additionally
     * needs an account with IM presence, unless a non-hardwired XMPP account exists.
     */
    fun calculateForBuddyTabVisibility(): Boolean {
        // When FeatureX is off, this IMPS check alone decides the result.
        val visibility = ImpsUtils.isImpsFeatureEnabled() && ImpsUtils.isImpsEnabled()

        if (Settings.get(context).getBool(ESetting.FeatureX)) {

            val xmppAccounts = Accounts.get(context).getAccounts(AccountsFilter.XMPP)
            // True only for exactly one XMPP account with the Hardwired flag. With two accounts it
            // is false even if both are hardwired.
            val hasHardwiredAccount = xmppAccounts.size == 1 && xmppAccounts[0].getBool(EAccountSetting.Hardwired)

            // Example: zero XMPP accounts gives true through the branch below; one hardwired
            // account gives true; one non-hardwired account or any two accounts gives false.
            var onlyHardwiredOrNone = hasHardwiredAccount
            if (!hasHardwiredAccount && xmppAccounts.isEmpty()) {
                onlyHardwiredOrNone = true
            }

            // Looks across all accounts, not only XMPP ones, for any account with the IM presence
            // setting on.
            val hasImAccounts = Accounts.get(context)
                    .getAccounts(IAccountsFilter { it.getBool(EAccountSetting.IsIMPresence) }).isNotEmpty()

            // Example: IMPS is enabled, there is one hardwired XMPP account, and no account has IM
            // presence, so the result is true && (false || false) = false. Adding a second XMPP
            // account makes onlyHardwiredOrNone false, and the tab becomes visible.
            return (visibility && (!onlyHardwiredOrNone || hasImAccounts))
        } else {
            return visibility
        }
    }

    /**
     * Returns the same subject as the public mUpdateTabObserver property.
     */
    fun getUpdatedTabObserver(): PublishSubject<Any> {
        return mUpdateTabObserver
    }

    /**
     * Every provisioning state other than LoggedIn is ignored, so logging out leaves the current
     * tabs in place until the next login.
     */
    override fun onProvisioningStateChanged() {
        if (iProvisioningCtrlActions.getLoginState() == EProvisioningState.LoggedIn) {
            reInit()
        }
    }

    /**
     * Rebuilds the tabs and sets the active tab back to contacts. It does not emit on
     * mUpdateTabObserver, so listeners must learn of the rebuild some other way.
     */
    fun reInit() {
        initializeTabs()
        subFilterType = SUBTYPE_ALL
    }

    /**
     * Provisioning errors are deliberately ignored; the tabs are only rebuilt on a LoggedIn state
     * change.
     */
    override fun onProvisioningError(error: ProvisioningError?) {/*not need now*/}

}
