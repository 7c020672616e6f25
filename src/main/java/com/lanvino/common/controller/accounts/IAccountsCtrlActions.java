package com.lanvino.common.controller.accounts;

import com.lanvino.common.controller.accounts.core.Account;
import com.lanvino.common.controller.accounts.core.IAccountsStateObserver;
import com.lanvino.common.controller.accounts.core.filters.IAccountsFilter;

public interface IAccountsCtrlActions {
    void attachStateObserver(IAccountsStateObserver observer);

    Account getAccountByNickname(String nickname);

    /** The first account added, or null. */
    Account getPrimaryAccount();

    void updateAccount(Account account, Account.Transaction transaction);

    /** The first account that the filter accepts, or null. */
    Account getAccount(IAccountsFilter filter);
}
