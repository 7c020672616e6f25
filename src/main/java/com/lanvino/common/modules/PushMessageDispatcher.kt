package com.lanvino.common.modules

import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

/** Hands on the push messages that the app receives. */
object PushMessageDispatcher {
    private val messages = PublishSubject.create<Any>()

    fun getObservable(): Observable<Any> = messages
}
