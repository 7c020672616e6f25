/*
 * Lets the app start under Robolectric, then checks that BriaGraph's parts are running and wired
 * together. The SIP stack's managers run, ChatApi shares that stack, the BroadWorks module shares
 * the controller's service events, and the contacts tab is active.
 */
package com.lanvino

import android.os.Looper
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.util.GlobalConstants.EContactsFilterType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @Test
    fun startJoinsTheAppsParts() {
        // Drains the main looper so that work posted during startup has run before the checks.
        shadowOf(Looper.getMainLooper()).idle()
        val stack = BriaGraph.sipStackManager
        assertTrue(stack.soundManager.isRunning && stack.callManager.isRunning && stack.videoManager.isRunning)
        assertSame(stack, BriaGraph.chatApi.stackManager)
        assertSame(BriaGraph.controller.bwServiceMgtCtrl.events, BriaGraph.getBroadWorksModule().serviceMgtCtrl)
        assertEquals(EContactsFilterType.CONTACTS, BriaGraph.contactTabManager.activeTab.tagName)
    }
}
