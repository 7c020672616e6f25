/*
 * A predicate over accounts, used by getAccount and getAccounts lookups.
 */
package com.lanvino.common.controller.accounts.core.filters;

import com.lanvino.common.controller.accounts.core.Account;

public interface IAccountsFilter {
    boolean accept(Account account);
}
