/*
 * Nests RegistrationChannelId, which wraps the channel an account is reported on and is passed to
 * onChannelStateChanged; it defines no equals, so instances compare by identity.
 */
package com.lanvino.common.controller.accounts.core.registration;

import com.lanvino.common.controller.accounts.core.registration.channels.ERegistrationChannel;

public abstract class AbstractRegistrationManager {
    public static class RegistrationChannelId {
        private final ERegistrationChannel mChannel;

        public RegistrationChannelId(ERegistrationChannel channel) {
            mChannel = channel;
        }

        public ERegistrationChannel getChannel() {
            return mChannel;
        }
    }
}
