/*
 * Builds ChatRoomConfScreen and recreates it twice, checking that nameContainer starts with no
 * error and that an error set before recreation reads back unchanged afterwards.
 */
package com.lanvino.voip.ui.main.im.chatroom.add

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ChatRoomConfScreenTest {
    @Test
    fun theRoomNameErrorSurvivesRecreationAndNoErrorStaysNone() {
        val controller = Robolectric.buildActivity(ChatRoomConfScreen::class.java).setup()
        controller.recreate()
        assertNull(controller.get().nameContainer.error)
        controller.get().nameContainer.error = "Name taken"
        controller.recreate()
        // The error is a CharSequence, so it is converted with toString before comparing.
        assertEquals("Name taken", controller.get().nameContainer.error.toString())
    }
}
