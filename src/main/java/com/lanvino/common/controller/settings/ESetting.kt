package com.lanvino.common.controller.settings

/** The app's settings, each with its default. */
enum class ESetting(val default: Any) {
    // On, so that BroadworksModule takes its controllers when the app starts
    FeatureBroadWorks(true),
    BroadWorksEnabled(false),
    FeatureAutoBuyBW(false),
    BroadWorksAccountId(""),
    BroadWorksXsiServer(""),
    BroadWorksXsiUsername(""),
    BroadWorksXsiPassword(""),
    ProvisioningUsername(""),
    ProvisioningPassword(""),
    FeatureImps(false),
    ImPresence(false),
    Sms(false),
    FeaturePersistentChatRooms(false),
    PersistentChatRoomsEnabled(false),
    FeatureFileTransfer(false),
    FeatureGenband(false),
    FeatureX(false),
    FeatureLdap(false),
    LdapEnabled(false),
    ContactSortOrder(0),
    ContactDisplayOrder(0),
    ShowAllContacts(false),
    // 0 is AudioManager.STREAM_VOICE_CALL
    PlaybackStream(0),
    RTPKeepAlive(false),
    ForceAudioTrackApi(false),
    TelephonyCodecPayloadType(101)
}

/** Per-account settings, each with its default. */
enum class EAccountSetting(val default: Any) {
    UserName(""),
    Domain(""),
    Nickname(""),
    Enabled(true),
    BwUserName(""),
    BwPassword(""),
    IsIMPresence(false),
    IsSMS(false),
    UsePushNotifications(false),
    Hardwired(false)
}

interface ISettingsCtrlActions {
    fun getInt(setting: ESetting): Int
    fun getBool(setting: ESetting): Boolean
}
