package com.lanvino.common.modules.framework

import io.reactivex.subjects.PublishSubject

/** Publishes (component, state) pairs as the app's components start and stop. */
object ComponentLifecycle {
    val states: PublishSubject<Pair<Int, Int>> = PublishSubject.create()

    fun publishComponentState(component: Int, state: Int) {
        states.onNext(component to state)
    }
}
