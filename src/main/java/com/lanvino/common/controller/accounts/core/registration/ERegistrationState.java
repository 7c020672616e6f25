/*
 * Registration states of an account; a new Account starts Unregistered.
 */
package com.lanvino.common.controller.accounts.core.registration;

public enum ERegistrationState {
    Unregistered, Registered, RegistrationFailed
}
