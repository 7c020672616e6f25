/*
 * Builds and runs the sound, call and video managers on one shared SipPhoneAndroid, then
 * configures the SDK media stack and audio from the settings controller. The constructor publishes
 * a lifecycle state before work starts, creates the managers, applies media settings and then
 * starts them, so the stack is set up before any manager runs. stop() stops the managers in the
 * same order as start(), then publishes two more states around a short wait. reInitialize()
 * reapplies the audio settings to a running stack. Two boolean flags track whether a reinit is
 * running and whether backgrounding support has been turned off.
 */
package com.lanvino.common.sdkwrapper;

import android.content.Context;
import android.support.annotation.NonNull;

import com.lanvino.common.analytics.BIAnalytics;
import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.accounts.IAccountsCtrlActions;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.modules.framework.ComponentLifecycle;
import com.lanvino.common.util.Log;
import com.counterpath.sdk.MediaManager;
import com.counterpath.sdk.android.SipAudioAndroid;
import com.counterpath.sdk.android.SipPhoneAndroid;
import com.counterpath.sdk.android.WebRtcAudioUtils;
import com.counterpath.sdk.pb.Media;

import java.lang.ref.WeakReference;

public class SipStackManager {
    private static final String TAG = "SipStackManager";

    @NonNull
    private SipPhoneAndroid mSipPhoneAndroid;
    /**
     * Holds the application context, not the caller's, so this long-lived object does not pin an
     * Activity.
     */
    private WeakReference<Context> mContextRef;

    private ISettingsCtrlActions mSettingsCtrl;
    private IAccountsCtrlActions mAccountsCtrl;
    private SoundManager mSoundManager;
    private CallManager mCallManager;
    private VideoManager mVideoManager;
    /**
     * Set only for the duration of reInitialize(), so only code that runs during that call sees
     * true.
     */
    private boolean mReinitInProgress;
    /**
     * Starts false, so backgrounding support is assumed enabled when construction completes.
     */
    private boolean mBackgroundingDisabled;

    private IController mController;

    /**
     * Creates the managers that are not yet created, initializes the media
     * stack and starts the managers.
     */
    public SipStackManager(@NonNull Context c, @NonNull IController controller,
            @NonNull SipPhoneAndroid sipPhoneAndroid) {
        Log.d(TAG, "SipStackManager constructor [start]");

        ComponentLifecycle.INSTANCE.publishComponentState(2, 1);

        // Swapped to the application context before it is stored or passed to SoundManager and
        // CallManager.
        c = c.getApplicationContext();
        mContextRef = new WeakReference<>(c);
        mSipPhoneAndroid = sipPhoneAndroid;
        mBackgroundingDisabled = false;
        mController = controller;
        mSettingsCtrl = controller.getSettingsCtrl().getEvents();
        mAccountsCtrl = controller.getAccountsCtrl().getEvents();
        Log.d(TAG, "Initializing the Sip Stack");
        // Init the managers
        Log.d(TAG, "Initializing the Managers");
        if (mSoundManager == null)
            mSoundManager = new SoundManager(this, mSipPhoneAndroid, c);

        if (mCallManager == null)
            mCallManager = new CallManager(mContextRef.get(), mSipPhoneAndroid, this);

        if (mVideoManager == null)
            mVideoManager = new VideoManager(mSipPhoneAndroid);

        Log.d(TAG, "Initialized the Sip Stack");

        // The media stack must be configured before start() runs the managers, so they begin with
        // the stream type and playout mode already applied.
        initMediaStack();
        start();

        ComponentLifecycle.INSTANCE.publishComponentState(2, 3);
        Log.d(TAG, "SipStackManager constructor [end]");
    }

    @NonNull
    public SipPhoneAndroid getSipPhone() {
        return mSipPhoneAndroid;
    }

    /**
     * Starts the managers in the order video, call, sound. The constructor calls this, so outside
     * callers only need it after stop().
     */
    public void start() {
        Log.d(TAG, "Starting the Managers");
        // Start the Managers
        mVideoManager.start();
        mCallManager.start();
        mSoundManager.start();
        Log.d(TAG, "Started");
    }

    private void initMediaStack() {
        Log.d(TAG, "Initializing the Media Stack");

        // The stack is initialized only when MediaManager has no settings yet. A second manager on
        // an already set-up phone skips this block but still reapplies the audio options below.
        if (MediaManager.get(getSipPhone()).getSettings() == null) {
            Media.MediaStackSettings mediaSettings = new Media.MediaStackSettings();
            mediaSettings.setStreamType(mSettingsCtrl.getInt(ESetting.PlaybackStream));

            MediaManager.get(getSipPhone()).initializeMediaStack(mediaSettings);

            // The keep-alive interval is only touched when the setting is off. Otherwise the stack
            // keeps its own interval.
            if (!mSettingsCtrl.getBool(ESetting.RTPKeepAlive)) {
                MediaManager.get(getSipPhone()).setRtpKeepAliveIntervalSeconds(-1);
            }
        }

        // AudioTrack is chosen when it is forced or when low latency is unavailable. For example,
        // forced=false with low latency available gives false, which enables low-latency OpenSL ES
        // playout.
        boolean useAudioTrack = mSettingsCtrl.getBool(ESetting.ForceAudioTrackApi)
                || !BriaGraph.INSTANCE.getAndroidSoundInfo().isLowLatencyFeatureAvailable();

        // On a blacklisted device the playout mode is never set, so the choice computed above has
        // no effect there.
        if (!WebRtcAudioUtils.deviceIsBlacklistedForOpenSLESUsage()) {
            SipAudioAndroid.get(getSipPhone()).setLowLatencyPlayoutEnabled(!useAudioTrack);
            Log.d(TAG, "Audio api used is " + (useAudioTrack ? "Audio Track" : "OpenSL ES"));
        } else {
            Log.d(TAG, "Device is blacklisted for OpenSL usage, defaulting to AudioTrack");
        }

        SipAudioAndroid.get(getSipPhone()).setG729AnnexBMode(false);
        SipAudioAndroid.get(getSipPhone()).setTelephoneEventPayloadType(
                mSettingsCtrl.getInt(ESetting.TelephonyCodecPayloadType));
        Log.d(TAG, "Telephony Event type set to"
                + mSettingsCtrl.getInt(ESetting.TelephonyCodecPayloadType));
        Log.d(TAG, "Initialized");
    }

    public ISettingsCtrlActions getSettingsCtrl() {
        return mSettingsCtrl;
    }

    public IAccountsCtrlActions getAccountsCtrl() {
        return mAccountsCtrl;
    }

    public IController getController() {
        return mController;
    }

    /**
     * Stops the managers in the same order they were started, then closes the analytics event
     * before the wait.
     */
    public void stop() {
        ComponentLifecycle.INSTANCE.publishComponentState(2, 4);

        Log.d(TAG, "Stopping the managers");
        // Stop managers
        mVideoManager.stop();
        mCallManager.stop();
        mSoundManager.stop();
        BIAnalytics.get().closeBIEvent();

        try {
            // Blocks the calling thread for 200 ms. If the wait is interrupted, it ends early, the
            // interrupt is logged, and stop still publishes its final state.
            Thread.sleep(200); //wait 200ms
        } catch (InterruptedException e) {
            Log.w(TAG, "Exception", e);
        }
        Log.d(TAG, "Stopped");

        ComponentLifecycle.INSTANCE.publishComponentState(2, 6);
    }

    /**
     * Reapplies stream type, playout mode, G.729 Annex B and the telephone-event payload type
     * through updateMediaSettings on the live stack, then refreshes SDK logging levels. Unlike
     * initMediaStack, it leaves RTP keep-alive alone and logs the audio API even on a blacklisted
     * device.
     */
    public void reInitialize() {
        Log.d(TAG, "Re-initializing...");
        mReinitInProgress = true;

        boolean useAudioTrack = mSettingsCtrl.getBool(ESetting.ForceAudioTrackApi)
                || !BriaGraph.INSTANCE.getAndroidSoundInfo().isLowLatencyFeatureAvailable();

        int playbackStream = mSettingsCtrl.getInt(ESetting.PlaybackStream);

        // Update the stack settings
        Media.MediaStackSettings mediaStackSettings = new Media.MediaStackSettings();
        mediaStackSettings.setStreamType(playbackStream);

        Log.d(TAG, "Updating the Media Stack settings");
        MediaManager.get(getSipPhone()).updateMediaSettings(mediaStackSettings);

        if (!WebRtcAudioUtils.deviceIsBlacklistedForOpenSLESUsage()) {
            SipAudioAndroid.get(getSipPhone()).setLowLatencyPlayoutEnabled(!useAudioTrack);
        }

        Log.d(TAG, "Audio api used is " + (useAudioTrack ? "Audio Track" : "OpenSL ES"));

        SipAudioAndroid.get(getSipPhone()).setG729AnnexBMode(false);

        SipAudioAndroid.get(getSipPhone()).setTelephoneEventPayloadType(
                mSettingsCtrl.getInt(ESetting.TelephonyCodecPayloadType));
        Log.d(TAG, "Telephony Event type is being set to "
                + mSettingsCtrl.getInt(ESetting.TelephonyCodecPayloadType));

        SipPhoneAndroidManager.updateLoggingLevels(mSipPhoneAndroid);

        mReinitInProgress = false;
        Log.d(TAG, "Re-initialized");
    }

    /**
     * Returns the flag after the call, so true means backgrounding is now disabled. A second call
     * only logs and still returns true.
     */
    public boolean disableBackgroundingSupport() {
        if (getSipPhone() != null && !mBackgroundingDisabled) {
            Log.d(TAG, "Disabling backgrounding support");
            getSipPhone().disableBackgroundingSupport(getSipPhone().handle());
            mBackgroundingDisabled = true;
        } else if (getSipPhone() == null) {
            Log.e(TAG, "Unable to retrieve sdk phone, backgrounding support not disabled");
        } else {
            Log.d(TAG, "Backgrounding support already disabled");
        }

        return mBackgroundingDisabled;
    }

    /**
     * The return value is the disabled flag, not a success flag: false means backgrounding is
     * enabled. If it was never disabled, the call only logs and returns false.
     */
    public boolean enableBackgroundingSupport() {
        if (getSipPhone() != null && mBackgroundingDisabled) {
            Log.d(TAG, "Enabling backgrounding support");
            getSipPhone().enableBackgroundingSupport(getSipPhone().handle());
            mBackgroundingDisabled = false;
        } else if (getSipPhone() == null) {
            Log.e(TAG, "Unable to retrieve sdk phone, backgrounding support not enabled");
        } else {
            Log.d(TAG, "Backgrounding support already enabled");
        }

        return mBackgroundingDisabled;
    }

    public SoundManager getSoundManager() {
        return mSoundManager;
    }

    public CallManager getCallManager() {
        return mCallManager;
    }

    public VideoManager getVideoManager() {
        return mVideoManager;
    }


    public boolean isReInitInProgress() {
        return mReinitInProgress;
    }

}
