package com.lanvino.common.controller.im.push

import io.reactivex.Observable

/** Chat over push notifications. */
class PushChatApi(private val pushMessages: Observable<Any>)
