/*
 * Adds account-list changes to the registration callbacks of IAccountsStateObserver; Accounts
 * reports removed accounts through onAccountsChanged.
 */
package com.lanvino.common.controller.accounts;

import com.lanvino.common.controller.accounts.core.AccountsChangeInfo;
import com.lanvino.common.controller.accounts.core.IAccountsStateObserver;

public interface IAccountsCtrlObserver extends IAccountsStateObserver {
    void onAccountsChanged(AccountsChangeInfo changes);
}
