/*
 * Gathers the app's controller action interfaces into one Controller, each wrapped in a Ctrl whose
 * events field hands it to callers. It also keeps that Controller and the accounts observable in
 * static holders for code with no reference to them. Controllers.serve and Observables.serve must
 * run before the matching get, which throws until then.
 */
package com.lanvino.common.controller

import com.lanvino.common.controller.accounts.IAccountsCtrlActions
import com.lanvino.common.controller.accounts.IAccountsCtrlObserver
import com.lanvino.common.controller.billing.IBillingCtrlActions
import com.lanvino.common.controller.bw.IBWServiceMgtCtrlActions
import com.lanvino.common.controller.im.ImCtrl
import com.lanvino.common.controller.settings.ISettingsCtrlActions
import com.lanvino.common.util.IObservable

/** A controller as callers see it: its actions are its events. */
class Ctrl<T>(val events: T)

interface IController {
    val settingsCtrl: Ctrl<ISettingsCtrlActions>
    val accountsCtrl: Ctrl<IAccountsCtrlActions>
}

class Controller(
    settings: ISettingsCtrlActions,
    val accounts: IAccountsCtrlActions,
    billing: IBillingCtrlActions,
    bwServiceMgt: IBWServiceMgtCtrlActions
) : IController {
    override val settingsCtrl = Ctrl(settings)
    override val accountsCtrl = Ctrl(accounts)
    val billingCtrl = Ctrl(billing)
    val bwServiceMgtCtrl = Ctrl(bwServiceMgt)
    /**
     * Each Controller creates its own ImCtrl, and with it a fresh in-memory ImData.
     */
    val im = ImCtrl()
}

/** Serves the app's Controller to code that has no reference to it. */
object Controllers {
    @Volatile
    private var controller: Controller? = null

    fun serve(controller: Controller) {
        this.controller = controller
    }

    /**
     * Throws NullPointerException through !! if serve has not run yet; isDestroyed tells whether
     * that is the case.
     */
    fun get() = controller!!

    fun isDestroyed() = controller == null
}

class Observables(val accounts: IObservable<IAccountsCtrlObserver>) {
    companion object {
        @Volatile
        private var instance: Observables? = null

        fun serve(observables: Observables) {
            instance = observables
        }

        /**
         * Throws NullPointerException through !! until serve has been called.
         */
        fun get() = instance!!
    }
}
