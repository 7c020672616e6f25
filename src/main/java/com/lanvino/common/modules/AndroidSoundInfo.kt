/*
 * Reports whether the device declares the Android low-latency audio feature, through the package
 * manager.
 */
package com.lanvino.common.modules

import android.content.Context
import android.content.pm.PackageManager

class AndroidSoundInfo(private val context: Context) {
    fun isLowLatencyFeatureAvailable() =
        context.packageManager.hasSystemFeature(PackageManager.FEATURE_AUDIO_LOW_LATENCY)
}
