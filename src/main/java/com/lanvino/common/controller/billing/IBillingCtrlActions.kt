/*
 * Billing lookup of whether an item, such as BroadWorksFeature, was purchased.
 */
package com.lanvino.common.controller.billing

enum class EBillingItem { BroadWorksFeature }

interface IBillingCtrlActions {
    fun isPurchased(item: EBillingItem): Boolean
}
