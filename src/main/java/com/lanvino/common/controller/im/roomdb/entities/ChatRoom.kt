package com.lanvino.common.controller.im.roomdb.entities

/** A persistent chat room of the XMPP account accountId (user@domain). */
class ChatRoom(val id: Long, val accountId: String, val roomAddress: String)
