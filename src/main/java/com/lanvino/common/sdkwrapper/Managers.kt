package com.lanvino.common.sdkwrapper

import android.content.Context
import android.util.Log
import com.counterpath.sdk.android.SipPhoneAndroid

/** A part of the SIP stack that SipStackManager starts and stops with the others. */
abstract class StackManagerPart {
    @Volatile
    var isRunning = false
        private set

    fun start() {
        isRunning = true
    }

    fun stop() {
        isRunning = false
    }
}

class SoundManager(stackManager: SipStackManager, phone: SipPhoneAndroid, context: Context) : StackManagerPart()

class CallManager(context: Context?, phone: SipPhoneAndroid, stackManager: SipStackManager) : StackManagerPart()

class VideoManager(phone: SipPhoneAndroid) : StackManagerPart()

object SipPhoneAndroidManager {
    private const val SDK_LOG_TAG = "SipSdk"

    /** Sets the SDK's log level to the lowest level that android.util.Log lets through for it. */
    @JvmStatic
    fun updateLoggingLevels(phone: SipPhoneAndroid) {
        phone.setLogLevel((Log.VERBOSE..Log.ERROR).firstOrNull { Log.isLoggable(SDK_LOG_TAG, it) } ?: Log.ASSERT)
    }
}
