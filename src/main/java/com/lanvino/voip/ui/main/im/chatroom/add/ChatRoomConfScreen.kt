package com.lanvino.voip.ui.main.im.chatroom.add

import android.app.Activity
import android.os.Bundle
import com.google.android.material.textfield.TextInputLayout
import com.lanvino.common.R

/** Sets up a new chat room: its name, with the error shown under it kept across re-creation. */
class ChatRoomConfScreen : Activity() {
    lateinit var nameContainer: TextInputLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.chat_room_conf_screen)
        nameContainer = findViewById<TextInputLayout>(R.id.nameContainer)!!
        savedInstanceState?.let { ChatRoomConfScreenOnCreateRunnable(it, this).run() }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("NAME_ERROR", nameContainer.error?.toString())
    }
}
