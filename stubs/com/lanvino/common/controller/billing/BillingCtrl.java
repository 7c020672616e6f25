/*
 * Stand-in for the app-store billing service, which is not rebuilt here. It answers unpaid for
 * every item; only a test's own call to markPurchasedForTest marks an item bought.
 */
package com.lanvino.common.controller.billing;

import java.util.EnumSet;
import java.util.Set;

public class BillingCtrl implements IBillingCtrlActions {
    private final Set<EBillingItem> mPurchased = EnumSet.noneOf(EBillingItem.class);

    @Override
    public synchronized boolean isPurchased(EBillingItem item) {
        return mPurchased.contains(item);
    }

    /** For tests only. */
    public synchronized void markPurchasedForTest(EBillingItem item) {
        mPurchased.add(item);
    }
}
