/*
 * Builds SipStackManager around SipPhoneAndroid instances under Robolectric, then checks what the
 * SDK objects hold afterwards. MediaManager and SipAudioAndroid are looked up per phone, so each
 * assertion reads back values the manager pushed into them. Settings in BriaGraph.settings and the
 * device's low-latency audio feature are set before construction or reInitialize, because both are
 * read at that point. Pairs emitted by ComponentLifecycle.states are collected into states for the
 * whole test. The static OpenSL ES blacklist flag is cleared after each test because it outlives
 * the test instance.
 */
package com.lanvino.common.sdkwrapper

import android.content.pm.PackageManager
import android.os.Looper
import com.counterpath.sdk.MediaManager
import com.counterpath.sdk.android.SipAudioAndroid
import com.counterpath.sdk.android.SipPhoneAndroid
import com.counterpath.sdk.android.WebRtcAudioUtils
import com.counterpath.sdk.pb.Media
import com.lanvino.common.analytics.BIAnalytics
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.modules.framework.ComponentLifecycle
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SipStackManagerTest {
    private val settings get() = BriaGraph.settings
    private val states = mutableListOf<Pair<Int, Int>>()
    private val subscription = ComponentLifecycle.states.subscribe { states.add(it) }

    @Before
    fun start() = shadowOf(Looper.getMainLooper()).idle()

    @After
    fun stopListening() {
        subscription.dispose()
        WebRtcAudioUtils.setBlacklistDeviceForOpenSLESUsage(false)
    }

    private fun lowLatencyDevice() =
        shadowOf(RuntimeEnvironment.getApplication().packageManager).setSystemFeature(PackageManager.FEATURE_AUDIO_LOW_LATENCY, true)

    /**
     * The default argument makes a fresh phone, and MediaManager and SipAudioAndroid keep one
     * object per phone, so each new stack starts with unset media and audio values.
     */
    private fun newStack(phone: SipPhoneAndroid = SipPhoneAndroid()) = SipStackManager(RuntimeEnvironment.getApplication(), BriaGraph.controller, phone)

    @Test
    fun constructionConfiguresTheMediaStackAndStartsTheManagers() {
        lowLatencyDevice()
        settings.set(ESetting.PlaybackStream, 3)
        settings.set(ESetting.TelephonyCodecPayloadType, 96)
        val stack = newStack()
        val audio = SipAudioAndroid.get(stack.sipPhone)

        assertEquals(listOf(2 to 1, 2 to 3), states)
        assertEquals(listOf(true, true, true), listOf(stack.soundManager, stack.callManager, stack.videoManager).map { it.isRunning })
        assertEquals(3, MediaManager.get(stack.sipPhone).settings.streamType)
        // With default settings the keep-alive interval is written as -1, unlike the null seen in
        // the next test when the media stack was already initialized or RTPKeepAlive is on.
        assertEquals(-1, MediaManager.get(stack.sipPhone).rtpKeepAliveIntervalSeconds)
        assertEquals(listOf<Any>(true, false, 96), listOf(audio.lowLatencyPlayoutEnabled, audio.g729AnnexB, audio.telephoneEventPayloadType))
    }

    @Test
    fun anInitializedPhoneKeepsItsMediaSettingsAndTheAudioApiFollowsTheRules() {
        val phone = SipPhoneAndroid()
        val existing = Media.MediaStackSettings()
        MediaManager.get(phone).initializeMediaStack(existing)
        newStack(phone)
        // A phone whose media stack was already initialized keeps that same settings object and
        // never gets a keep-alive interval; no low-latency feature is declared yet, so playout is
        // set to false rather than left null.
        assertSame(existing, MediaManager.get(phone).settings)
        assertNull(MediaManager.get(phone).rtpKeepAliveIntervalSeconds)
        assertEquals(false, SipAudioAndroid.get(phone).lowLatencyPlayoutEnabled)

        lowLatencyDevice()
        settings.set(ESetting.RTPKeepAlive, true)
        settings.set(ESetting.ForceAudioTrackApi, true)
        val forced = newStack()
        // Even on a low-latency device, ForceAudioTrackApi makes the stack set low-latency playout
        // to false, and with RTPKeepAlive on the interval is left unset.
        assertNull(MediaManager.get(forced.sipPhone).rtpKeepAliveIntervalSeconds)
        assertEquals(false, SipAudioAndroid.get(forced.sipPhone).lowLatencyPlayoutEnabled)

        WebRtcAudioUtils.setBlacklistDeviceForOpenSLESUsage(true)
        // Once the device is blacklisted for OpenSL ES, low-latency playout is never set at all,
        // so it stays null.
        assertNull(SipAudioAndroid.get(newStack().sipPhone).lowLatencyPlayoutEnabled)
    }

    @Test
    fun stopStopsTheManagersAndClosesTheAnalyticsEvent() {
        val stack = BriaGraph.sipStackManager
        // An open analytics event is set so the test can see stop() clear it to null.
        BIAnalytics.get().openEvent = "call"
        stack.stop()

        assertEquals(listOf(2 to 4, 2 to 6), states)
        assertEquals(listOf(false, false, false), listOf(stack.soundManager, stack.callManager, stack.videoManager).map { it.isRunning })
        assertNull(BIAnalytics.get().openEvent)
    }

    @Test
    fun reInitializeAppliesTheCurrentSettingsAgain() {
        val stack = BriaGraph.sipStackManager
        lowLatencyDevice()
        settings.set(ESetting.PlaybackStream, 5)
        settings.set(ESetting.TelephonyCodecPayloadType, 100)
        // A non-default log level shows that reInitialize writes Log.INFO back to the phone.
        stack.sipPhone.logLevel = -1
        stack.reInitialize()
        val audio = SipAudioAndroid.get(stack.sipPhone)

        assertEquals(5, MediaManager.get(stack.sipPhone).settings.streamType)
        assertEquals(listOf<Any>(true, false, 100), listOf(audio.lowLatencyPlayoutEnabled, audio.g729AnnexB, audio.telephoneEventPayloadType))
        assertEquals(android.util.Log.INFO, stack.sipPhone.logLevel)
        assertFalse(stack.isReInitInProgress)
    }

    @Test
    fun backgroundingSupportChangesOncePerChange() {
        val stack = BriaGraph.sipStackManager
        val phone = stack.sipPhone
        // Each direction is called twice and only the first call of each pair reaches the phone,
        // so its switch counter ends at 2 and backgrounding ends enabled.
        assertEquals(listOf(true, true, false, false), listOf(stack.disableBackgroundingSupport(), stack.disableBackgroundingSupport(),
            stack.enableBackgroundingSupport(), stack.enableBackgroundingSupport()))
        assertEquals(2, phone.backgroundingCalls.get())
        assertFalse(phone.backgroundingDisabled)
    }
}
