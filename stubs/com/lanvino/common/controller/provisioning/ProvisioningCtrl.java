/*
 * Stand-in for the provisioning (sign-in) service, which is not rebuilt here. logIn accepts the
 * user, stores the credentials as ProvisioningUsername/ProvisioningPassword, moves to LoggedIn and
 * tells the observers.
 */
package com.lanvino.common.controller.provisioning;

import com.lanvino.common.controller.provisioning.core.EProvisioningState;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.core.Settings;
import com.lanvino.common.util.IObservable;
import com.lanvino.common.util.SyncObservableDelegate;

public class ProvisioningCtrl implements IProvisioningCtrlActions, IObservable<IProvisioningCtrlObserver> {
    private final Settings mSettings;
    private final SyncObservableDelegate<IProvisioningCtrlObserver> mObservers = new SyncObservableDelegate<>();
    private volatile EProvisioningState mState = EProvisioningState.LoggedOut;

    public ProvisioningCtrl(Settings settings) {
        mSettings = settings;
    }

    public void logIn(String user, String password) {
        mSettings.set(ESetting.ProvisioningUsername, user);
        mSettings.set(ESetting.ProvisioningPassword, password);
        mState = EProvisioningState.LoggedIn;
        mObservers.notifyObservers(IProvisioningCtrlObserver::onProvisioningStateChanged);
    }

    @Override
    public EProvisioningState getLoginState() {
        return mState;
    }

    @Override
    public void attachWeakObserver(IProvisioningCtrlObserver observer) {
        mObservers.attachWeakObserver(observer);
    }

    @Override
    public void detachObserver(IProvisioningCtrlObserver observer) {
        mObservers.detachObserver(observer);
    }
}
