/*
 * Splits provisioning into actions that read the login state and an observer told of state changes
 * and errors.
 */
package com.lanvino.common.controller.provisioning

import com.lanvino.common.controller.provisioning.core.EProvisioningState
import com.lanvino.common.controller.provisioning.core.ProvisioningError

interface IProvisioningCtrlActions {
    fun getLoginState(): EProvisioningState
}

interface IProvisioningCtrlObserver {
    fun onProvisioningStateChanged()
    fun onProvisioningError(error: ProvisioningError?)
}
