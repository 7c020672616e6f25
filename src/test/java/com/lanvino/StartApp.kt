/*
 * Starts the app under Robolectric and prints what came up instead of asserting it. It prints the
 * application class, the contact tab titles and the active one, and whether the SIP stack's
 * managers run and ChatApi shares that stack. It also prints whether a fully started
 * ChatRoomConfScreen shows its name field.
 */
package com.lanvino

import android.os.Looper
import com.lanvino.common.modules.BriaGraph
import com.lanvino.voip.ui.main.im.chatroom.add.ChatRoomConfScreen
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Starts the app under Robolectric, its host here: `mvn -q test -Dtest=StartApp`. */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        shadowOf(Looper.getMainLooper()).idle()
        val stack = BriaGraph.sipStackManager
        println("Started ${RuntimeEnvironment.getApplication().javaClass.name}")
        println("Contact tabs: ${BriaGraph.contactTabManager.getAllTabList()!!.joinToString { it.title }}; active: ${BriaGraph.contactTabManager.activeTab.title}")
        println("SIP stack started: ${stack.soundManager.isRunning && stack.callManager.isRunning && stack.videoManager.isRunning}")
        println("ChatApi has its stack manager: ${BriaGraph.chatApi.stackManager === stack}")
        // setup() takes the activity through create, start, resume and visible, so isShown
        // reflects a screen that has been laid out.
        val screen = Robolectric.buildActivity(ChatRoomConfScreen::class.java).setup().get()
        println("Opened ${screen.javaClass.simpleName}, room name container shown: ${screen.nameContainer.isShown}")
    }
}
