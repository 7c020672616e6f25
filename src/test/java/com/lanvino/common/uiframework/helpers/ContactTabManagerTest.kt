/*
 * Drives the contact tab manager held by BriaGraph through settings, accounts and login, and
 * checks which tabs it builds, in what order, and with which titles, icons and data providers.
 * Settings written in a test stay set for the rest of that test, so each rebuildWith call adds
 * features on top of the earlier ones. Tab visibility and the updated-tab stream also follow
 * settings changes without an explicit reInit. The last test loads the tab drawables and checks
 * that each selector swaps its drawable when selected.
 */
package com.lanvino.common.uiframework.helpers

import android.graphics.drawable.StateListDrawable
import android.os.Looper
import com.lanvino.common.R
import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.contacts.buddy.v2.BuddyRequestDataProvider
import com.lanvino.common.controller.provisioning.core.EProvisioningState
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.util.GlobalConstants.EContactsFilterType
import com.lanvino.common.util.GlobalConstants.EContactsFilterType.BROADWORKS
import com.lanvino.common.util.GlobalConstants.EContactsFilterType.BUDDIES
import com.lanvino.common.util.GlobalConstants.EContactsFilterType.CONTACTS
import com.lanvino.common.util.GlobalConstants.EContactsFilterType.DIRECTORY
import com.lanvino.common.util.GlobalConstants.EContactsFilterType.FAVORITES
import com.lanvino.common.util.GlobalConstants.EContactsFilterType.FRIENDS
import com.lanvino.common.util.GlobalConstants.EContactsFilterType.LDAP
import com.lanvino.common.util.GlobalConstants.EContactsFilterType.TEAM
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
class ContactTabManagerTest {
    private val settings get() = BriaGraph.settings
    private val tabs get() = BriaGraph.contactTabManager

    @Before
    fun start() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Tag names of all tabs in display order; the list is asserted non-null.
     */
    private fun tags() = tabs.getAllTabList()!!.map { it.tagName }

    /**
     * Turns each given setting on, rebuilds the tabs, and requires the active tab to fall back to
     * CONTACTS before returning the new tag order.
     */
    private fun rebuildWith(vararg on: ESetting): List<EContactsFilterType> {
        on.forEach { settings.set(it, true) }
        tabs.reInit()
        assertEquals(CONTACTS, tabs.activeTab.tagName)
        return tags()
    }

    /**
     * nanoTime makes each added XMPP account's name distinct, and the given account flags are set
     * through a transaction before the account is added.
     */
    private fun addXmpp(vararg on: EAccountSetting) = Account(EAccountType.Xmpp, "x${System.nanoTime()}", "a.org").also { account ->
        BriaGraph.accounts.updateAccount(account, account.data.transaction.apply { on.forEach { set(it, true) } })
        BriaGraph.accounts.addAccount(account)
    }

    @Test
    fun tabSetsFollowTheFeatures() {
        assertEquals(listOf(CONTACTS, BUDDIES, FAVORITES), tags())
        assertEquals(listOf("Contacts", "Buddies", "Favorites"), tabs.getAllTabList()!!.map { it.title })
        assertEquals(listOf(CONTACTS, BUDDIES, BROADWORKS, LDAP, FAVORITES),
            rebuildWith(ESetting.BroadWorksEnabled, ESetting.FeatureAutoBuyBW, ESetting.FeatureLdap, ESetting.LdapEnabled))
        // BroadWorks and LDAP are still on from the line above, yet with FeatureX their tabs are
        // gone and TEAM is placed first.
        assertEquals(listOf(TEAM, CONTACTS, BUDDIES, FAVORITES), rebuildWith(ESetting.FeatureX))
        assertEquals(listOf(R.drawable.contacts_screen_tab_team, R.drawable.team_tab_contact_selector, R.drawable.team_tab_buddies_selector,
            R.drawable.team_tab_favorite_selector), tabs.getAllTabList()!!.map { it.iconId })
        BriaGraph.accounts.addAccount(Account(EAccountType.Sip, "me", "a.org"))
        // With a SIP account added and FeatureGenband on, FRIENDS and DIRECTORY replace BUDDIES,
        // and TEAM is absent even though FeatureX is still on.
        assertEquals(listOf(CONTACTS, FRIENDS, DIRECTORY, FAVORITES), rebuildWith(ESetting.FeatureGenband))
        assertTrue(tabs.getContactTabItem(DIRECTORY)!!.visibility)
        assertEquals("No results", tabs.getContactTabItem(DIRECTORY)!!.emptyText)
    }

    @Test
    fun activeTabAndDataProviders() {
        tabs.setActiveTab(BUDDIES)
        val buddiesProvider = tabs.activeTab.dataProvider
        assertEquals(buddiesProvider, tabs.getActiveDataProvider())
        // The requests sub-filter swaps the Buddies tab's own provider for a
        // BuddyRequestDataProvider.
        tabs.subFilterType = tabs.SUBTYPE_REQUESTS
        assertTrue(tabs.getActiveDataProvider() is BuddyRequestDataProvider)
        tabs.setActiveTab(FAVORITES)
        assertEquals(tabs.activeTab.dataProvider, tabs.getActiveDataProvider())
        // TEAM is not among the default tabs, so asking for it leaves FAVORITES active.
        tabs.setActiveTab(TEAM)
        assertEquals(FAVORITES, tabs.activeTab.tagName)
        assertNull(tabs.getContactTabItem(FRIENDS))
        // The full provider list is the tabs' providers in tab order, followed by the
        // buddy-request provider.
        assertEquals(tabs.getAllTabList()!!.map { it.dataProvider } + tabs.getBuddyReqestDataProvider(), tabs.getAllDataProviders())
        tabs.setTabVisibility(FAVORITES, false)
        assertFalse(tabs.getContactTabItem(FAVORITES)!!.visibility)
    }

    @Test
    fun buddyTabVisibilityFollowsImpsAndTheWorkedCases() {
        val updates = tabs.getUpdatedTabObserver().test()
        settings.set(ESetting.Sms, true)
        settings.set(ESetting.FeatureImps, true)
        settings.set(ESetting.ImPresence, true)
        // Three settings changes produce two emissions on the updated-tab stream.
        assertEquals(2, updates.valueCount())
        assertTrue(tabs.getContactTabItem(BUDDIES)!!.visibility)
        // Worked cases with FeatureX on: no XMPP account gives false, and an XMPP account with
        // only Hardwired still gives false; adding one with IsIMPresence gives true.
        settings.set(ESetting.FeatureX, true)
        assertFalse(tabs.calculateForBuddyTabVisibility())
        addXmpp(EAccountSetting.Hardwired)
        assertFalse(tabs.calculateForBuddyTabVisibility())
        addXmpp(EAccountSetting.IsIMPresence)
        assertTrue(tabs.calculateForBuddyTabVisibility())
        // Turning ImPresence off hides the Buddies tab with no reInit call.
        settings.set(ESetting.ImPresence, false)
        assertFalse(tabs.getContactTabItem(BUDDIES)!!.visibility)
    }

    @Test
    fun loginRebuildsTheTabsWithTheSubFilterBackToAll() {
        val before = tabs.activeTab
        tabs.setActiveTab(BUDDIES)
        tabs.subFilterType = tabs.SUBTYPE_REQUESTS
        // Logging in replaces the active tab object, returns to CONTACTS and resets the sub-filter
        // from requests to all.
        BriaGraph.provisioningCtrl.logIn("alice", "pw")
        assertEquals(EProvisioningState.LoggedIn, BriaGraph.provisioningCtrl.getLoginState())
        assertNotSame(before, tabs.activeTab)
        assertEquals(CONTACTS, tabs.activeTab.tagName)
        assertEquals(tabs.SUBTYPE_ALL, tabs.subFilterType)
    }

    @Test
    fun tabIconsShowAndSelectorsTellSelectedFromNot() {
        val context = RuntimeEnvironment.getApplication()
        assertTrue(context.getDrawable(R.drawable.contacts_screen_tab_team)!!.intrinsicWidth > 0)
        for (id in listOf(R.drawable.team_tab_contact_selector, R.drawable.team_tab_buddies_selector, R.drawable.team_tab_favorite_selector)) {
            val selector = context.getDrawable(id) as StateListDrawable
            // The drawable shown in the default state is kept to compare with the one picked once
            // state_selected is applied.
            val normal = selector.current
            selector.state = intArrayOf(android.R.attr.state_selected)
            assertTrue(normal.intrinsicWidth > 0)
            assertNotSame(normal, selector.current)
        }
    }
}
