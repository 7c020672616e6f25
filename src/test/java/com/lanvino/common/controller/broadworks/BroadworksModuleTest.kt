/*
 * Robolectric tests of the BroadWorks module reached through BriaGraph. The directory tests start
 * an XsiServer with 250 entries and point the XSI server setting at it. They then add a SIP
 * account, whose addition triggers a directory reload. reloadOnRegistration waits for the module's
 * update callback, so the assertions see the finished reload. Other tests check when BroadWorks
 * counts as fully enabled and which account the module picks.
 */
package com.lanvino.common.controller.broadworks

import android.os.Looper
import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.billing.EBillingItem
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.util.broadworks.BroadWorksConnectionManager
import com.lanvino.common.util.broadworks.BroadWorksException
import com.lanvino.stubs.XsiServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class BroadworksModuleTest {
    private val settings get() = BriaGraph.settings
    private val module get() = BriaGraph.getBroadWorksModule()
    /**
     * Listed from u250 down to u1 with zero-padded last names, so "%03d" turns 1 into 001. No
     * entry has a displayName, so the converter builds one, for example F 001.
     */
    private val directory = (250 downTo 1).map { mapOf("userId" to "u$it", "firstName" to "F", "lastName" to "%03d".format(it), "number" to "$it") }

    @Before
    fun start() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Sets the provisioning credentials, adds a SIP account at bw.example and checks that it took
     * them as its BroadWorks user name and password. It then blocks up to ten seconds for
     * onBWContactListUpdated. The observer is attached before the account is added, so the update
     * cannot fire unseen, and it is detached afterwards.
     */
    private fun reloadOnRegistration(password: String): CountDownLatch {
        val updated = CountDownLatch(1)
        val observer = object : IBroadworksObserver {
            override fun onBWContactListUpdated() = updated.countDown()
        }
        module.attachWeakObserver(observer)
        settings.set(ESetting.ProvisioningUsername, "alice")
        settings.set(ESetting.ProvisioningPassword, password)
        val account = Account(EAccountType.Sip, "alice", "bw.example")
        BriaGraph.accounts.addAccount(account)
        assertEquals(listOf("alice", password), listOf(account.getStr(EAccountSetting.BwUserName), account.getStr(EAccountSetting.BwPassword)))
        assertTrue(updated.await(10, TimeUnit.SECONDS))
        module.detachObserver(observer)
        return updated
    }

    @Test
    fun registrationLoadsTheWholeDirectoryPageByPage() {
        // Taken before any reload and checked at the end to be empty, so all 250 entries come from
        // this reload.
        val shownBeforeTheReload = module.getFullData()
        XsiServer("alice@bw.example", "secret", directory).use {
            settings.set(ESetting.BroadWorksXsiServer, it.url)
            reloadOnRegistration("secret")
        }
        assertEquals(250, module.getFullData().size)
        // The module's list starts with F 001 and F 002, the reverse of the server's order, and
        // index 249 holds number 250.
        assertEquals(listOf("F 001", "F 002"), module.getFullData().take(2).map { it.displayName })
        assertEquals("250", module.getBWContactItem(249).number)
        assertTrue(shownBeforeTheReload.isEmpty())
    }

    @Test
    fun aRefusedPageEndsTheReloadWithWhatWasFetched() {
        XsiServer("alice@bw.example", "secret", directory).use {
            settings.set(ESetting.BroadWorksXsiServer, it.url)
            // With the wrong password the observer still fires, so the wait ends and the list
            // stays empty. The direct call shows the server refusing that password.
            reloadOnRegistration("wrong")
            assertThrows(BroadWorksException::class.java) {
                BroadWorksConnectionManager.loadEnterprise("alice", "bw.example", "wrong", it.url, 1, 100)
            }
        }
        assertTrue(module.getFullData().isEmpty())
    }

    @Test
    fun fullEnablementNeedsBothFlagsAndAPurchaseOrAutoBuy() {
        // Full enablement needs FeatureBroadWorks, which is on by default here as the last step
        // shows. It also needs BroadWorksEnabled, plus either FeatureAutoBuyBW or a purchase of
        // BroadWorksFeature.
        assertFalse(module.isBroadworksFullEnabled())
        settings.set(ESetting.BroadWorksEnabled, true)
        assertFalse(module.isBroadworksFullEnabled())
        settings.set(ESetting.FeatureAutoBuyBW, true)
        assertTrue(module.isBroadworksFullEnabled())
        settings.set(ESetting.FeatureAutoBuyBW, false)
        BriaGraph.billingCtrl.markPurchasedForTest(EBillingItem.BroadWorksFeature)
        assertTrue(module.isBroadworksFullEnabled())
        settings.set(ESetting.FeatureBroadWorks, false)
        assertFalse(module.isBroadworksFullEnabled())
    }

    @Test
    fun theBroadWorksAccountIsTheNamedOneOrElseThePrimary() {
        // With no accounts there is nothing to choose, and the module throws.
        assertThrows(BroadWorksException::class.java) { module.getBroadWorksAccount() }
        val primary = Account(EAccountType.Xmpp, "first", "a.org")
        val named = Account(EAccountType.Sip, "second", "a.org")
        BriaGraph.accounts.addAccount(primary)
        BriaGraph.accounts.addAccount(named)
        // The first account added is chosen even though it is XMPP, and its user@domain is written
        // to BroadWorksAccountId.
        assertSame(primary, module.getBroadWorksAccount())
        assertEquals("first@a.org", settings.getStr(ESetting.BroadWorksAccountId))
        settings.set(ESetting.BroadWorksAccountId, "second@a.org")
        assertSame(named, module.getBroadWorksAccount())
        settings.set(ESetting.FeatureBroadWorks, false)
        // With FeatureBroadWorks off, the result is null rather than an exception.
        assertNull(module.getBroadWorksAccount())
    }
}
