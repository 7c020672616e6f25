/*
 * Holds one account's id, type, settings and registration state. Settings live in Data as a map
 * that falls back to each setting's default, and changes arrive as a Transaction applied in one
 * synchronized putAll. register, setState and releaseSdkAccounts are package-private, so the
 * registration lifecycle is driven from this package by Accounts. The state and SDK account fields
 * are volatile, so other threads read them without locking.
 */
package com.lanvino.common.controller.accounts.core;

import com.counterpath.sdk.SipAccount;
import com.counterpath.sdk.XmppAccount;
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.branding.EAccountType;

import java.util.EnumMap;
import java.util.Map;

/**
 * A SIP, XMPP or SMS API account: its settings, its registration state and, while registered,
 * its SDK account.
 */
public class Account {
    /**
     * Counter shared by all accounts and guarded by the Account.class lock; ids start at 1 and
     * rise by one per construction, e.g. the third Account created gets id 3.
     */
    private static int sNextId = 1;

    private final int mId;
    private final EAccountType mType;
    private final Data mData = new Data();
    private volatile ERegistrationState mState = ERegistrationState.Unregistered;
    private volatile SipAccount mSdkSipAccount;
    private volatile XmppAccount mSdkXmppAccount;

    public Account(EAccountType type, String userName, String domain) {
        // The class lock keeps two threads constructing accounts at once from reading the same
        // counter value.
        synchronized (Account.class) {
            mId = sNextId++;
        }
        mType = type;
        mData.mValues.put(EAccountSetting.UserName, userName);
        mData.mValues.put(EAccountSetting.Domain, domain);
        // Default nickname built from the constructor arguments, e.g. user "a" at domain "b" gives
        // "a@b"; a Transaction may overwrite it later.
        mData.mValues.put(EAccountSetting.Nickname, userName + "@" + domain);
    }

    public int getId() {
        return mId;
    }

    public String getNickname() {
        return getStr(EAccountSetting.Nickname);
    }

    public String getUserAtDomain() {
        // Rebuilt from the current settings on each call, so it follows UserName or Domain changes
        // while the stored Nickname keeps its last value.
        return getStr(EAccountSetting.UserName) + "@" + getStr(EAccountSetting.Domain);
    }

    public EAccountType getType() {
        return mType;
    }

    public String getStr(EAccountSetting setting) {
        return (String) mData.get(setting);
    }

    public boolean getBool(EAccountSetting setting) {
        // Unboxes the stored or default value; it throws if that value is null or not a Boolean.
        return (Boolean) mData.get(setting);
    }

    public boolean isEnabled() {
        return getBool(EAccountSetting.Enabled);
    }

    public ERegistrationState getState() {
        return mState;
    }

    public Data getData() {
        return mData;
    }

    public SipAccount getSdkSipAccount() {
        return mSdkSipAccount;
    }

    public XmppAccount getSdkXmppAccount() {
        return mSdkXmppAccount;
    }

    /** Creates the SDK account (XMPP for Xmpp, SIP otherwise) and moves to Registered. */
    void register() {
        // Both SDK constructors take the user@domain string built from the current settings.
        if (mType == EAccountType.Xmpp) {
            mSdkXmppAccount = new XmppAccount(getUserAtDomain());
        } else {
            mSdkSipAccount = new SipAccount(getUserAtDomain());
        }
        mState = ERegistrationState.Registered;
    }

    void setState(ERegistrationState state) {
        mState = state;
    }

    void releaseSdkAccounts() {
        mSdkSipAccount = null;
        mSdkXmppAccount = null;
    }

    public static class Data {
        private final Map<EAccountSetting, Object> mValues = new EnumMap<>(EAccountSetting.class);

        synchronized Object get(EAccountSetting setting) {
            // containsKey is used instead of a null check, so an explicitly stored null is
            // returned rather than the default.
            return mValues.containsKey(setting) ? mValues.get(setting) : setting.getDefault();
        }

        public Transaction getTransaction() {
            return new Transaction();
        }

        synchronized void applyTransaction(Transaction transaction) {
            // All changes land under the Data lock, so a concurrent get sees either none or all of
            // them.
            mValues.putAll(transaction.mChanges);
        }
    }

    /** A change set for an account, applied by IAccountsCtrlActions.updateAccount. */
    public static class Transaction {
        private final Map<EAccountSetting, Object> mChanges = new EnumMap<>(EAccountSetting.class);

        /**
         * A later set of the same setting replaces the earlier value; returning this allows
         * chained calls.
         */
        public Transaction set(EAccountSetting setting, Object value) {
            mChanges.put(setting, value);
            return this;
        }
    }
}
