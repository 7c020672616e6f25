/*
 * Copies a saved name error from a Bundle onto the screen's name container when run.
 */
package com.lanvino.voip.ui.main.im.chatroom.add

import android.os.Bundle

class ChatRoomConfScreenOnCreateRunnable(
        private val bundle: Bundle,
        private val screen: ChatRoomConfScreen) : Runnable {
    override fun run() {
        // An absent key yields an empty string, not null.
        screen.nameContainer.error = bundle.getString("NAME_ERROR", "")
    }
}
