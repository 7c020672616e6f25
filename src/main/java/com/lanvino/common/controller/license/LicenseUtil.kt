package com.lanvino.common.controller.license

import android.content.Context

enum class EBaseLicenseType { eFree, eTrial, eLicensed }

object LicenseUtil {
    /**
     * The base licence type that the app's licence record holds. With no record the app counts as
     * licensed, so paid features go through the purchase check.
     */
    fun getAppBaseLicenseType(context: Context): EBaseLicenseType =
        context.getSharedPreferences("license", Context.MODE_PRIVATE).getString("baseLicenseType", null)
            ?.let { EBaseLicenseType.valueOf(it) } ?: EBaseLicenseType.eLicensed
}
