/*
 * Reports a channel's registration state; Accounts passes a lambda that returns a fixed state.
 */
package com.lanvino.common.controller.accounts.core.registration.channels;

import com.lanvino.common.controller.accounts.core.registration.ERegistrationState;

public interface IRegistrationChannelState {
    ERegistrationState getState();
}
