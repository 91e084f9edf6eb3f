/*
 * Runs the app's voice path against a TestPeer in channel 3. A shadowed microphone feeds a sine
 * into the app, the peer pulls its own playback, and an AudioTrack listener tracks the app's
 * playback peak. Each test must call joinBoth first. It registers the app user and requests the
 * join, then starts VoiceService from the intent the app sent, and finally has the peer join and
 * waits until each side lists the other. The tests then change the mic amplitude or UI controls
 * and compare measured peaks with thresholds: above 4000 counts as heard and below 100 as silent.
 */
package app.galretro.android

import android.Manifest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTouchInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.galretro.core.CoreEvent
import app.galretro.core.VoiceParticipant
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.sin
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowAudioTrack

/** Voice between the app user (VoiceService, VoiceBar) and a peer client in the stand-in's channel 3. */
@RunWith(AndroidJUnit4::class)
class VoiceTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private val activity get() = rule.activity
    private val peer = TestPeer()
    private val peerName = TestServer.uniqueName("vpeer")
    /**
     * Kept so tearDown can destroy the service joinBoth builds; stays null if a test fails before
     * the join.
     */
    private var service: ServiceController<VoiceService>? = null

    /** The app's microphone: a 440 Hz sine of [amp], paced like a real one (20 ms per frame). */
    private val mic = object : ShadowAudioRecord.AudioRecordSource {
        // Volatile because the test thread sets it while the recording thread reads it.
        @Volatile var amp = 0
        // Runs on across reads so the sine stays continuous from one frame to the next.
        private var t = 0
        override fun readInShortArray(data: ShortArray, offset: Int, size: Int, blocking: Boolean): Int {
            Thread.sleep(20)
            // Fills the whole requested size every time and reports it all as read.
            for (i in 0 until size) data[offset + i] = sine(amp, t++)
            return size
        }
    }

    /** Loudest sample the app's AudioTrack was given since the last reset. */
    private val appPeak = AtomicInteger()

    @Before fun setUp() {
        shadowOf(activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // Every AudioRecord the app creates reads its samples from mic.
        ShadowAudioRecord.setSourceProvider { mic }
        // Reads the bytes as native-order 16-bit samples and folds each absolute value into
        // appPeak with max, so the peak only rises until appHears resets it.
        ShadowAudioTrack.addAudioDataListener { _, bytes, _ ->
            val pcm = ByteBuffer.wrap(bytes).order(ByteOrder.nativeOrder()).asShortBuffer()
            while (pcm.hasRemaining()) appPeak.accumulateAndGet(abs(pcm.get().toInt()), ::maxOf)
        }
    }

    @After fun tearDown() {
        service?.destroy()
        peer.close()
        rule.runOnUiThread { activity.stopVoice(); activity.client.disconnect() }
    }

    /**
     * Sample t of a 440 Hz sine at 48 000 samples per second, scaled by amp; for example t = 0
     * gives 0, and amp 8000 peaks near 8000.
     */
    private fun sine(amp: Int, t: Int) = (amp * sin(2 * PI * 440 * t / 48000)).toInt().toShort()

    /** Signs the app user up, joins channel 3 through the app, runs the service it starts and lets the peer join. */
    private fun joinBoth(): Pair<Long, Long> {
        rule.runOnUiThread { RegisterAccount(activity)(TestServer.address, TestServer.uniqueName("vme"), "pw", "") }
        rule.waitUntil(10_000) { activity.state.loggedIn && activity.state.channels.isNotEmpty() }
        val me = activity.state.myUserId
        val other = peer.register(peerName).userId
        rule.runOnUiThread { RequestVoiceJoin(activity)(3L) }
        // Robolectric records the service intent instead of running it, so the test checks that it
        // targets VoiceService and builds and starts the service from that intent itself.
        val intent = shadowOf(activity.application).nextStartedService
        assertEquals(VoiceService::class.java.name, intent.component?.className)
        service = Robolectric.buildService(VoiceService::class.java, intent).create().startCommand(0, 1)
        peer.client.voiceJoin(3L)
        // Both sides must list the other before any audio is measured.
        peer.await<CoreEvent.VoiceParticipants> { e -> e.participants.any { it.userId == me } }
        rule.waitUntil(10_000) { activity.state.voiceParticipants.any { it.userId == other } }
        return me to other
    }

    /** Peak the peer's playback reaches over 0.8 s, after 0.4 s for the change to settle. */
    private fun peerHears(): Int {
        var peak = 0
        val settle = System.currentTimeMillis() + 400
        val end = settle + 800
        while (System.currentTimeMillis() < end) {
            // Keeps pulling during the 0.4 s settle time so audio buffered before the change is
            // drained but not counted; it sleeps only when a pull comes back empty.
            val pcm = peer.client.voicePullPlayback()
            if (System.currentTimeMillis() > settle) pcm.forEach { peak = maxOf(peak, abs(it.toInt())) }
            if (pcm.isEmpty()) Thread.sleep(10)
        }
        return peak
    }

    /** The peer talks (sine of 8000) for 1.2 s; returns the app's playback peak over the last 0.8 s. */
    private fun appHears(): Int {
        var t = 0
        repeat(60) { frame ->
            if (frame == 20) appPeak.set(0)
            // 960 samples at 48 kHz is 20 ms, matching the sleep, so 60 frames take about 1.2 s.
            // The reset at frame 20 leaves 40 frames, about 0.8 s, in the peak.
            peer.client.voicePushCapture(List(960) { sine(8000, t++) })
            Thread.sleep(20)
        }
        return appPeak.get()
    }

    /**
     * Waits for a participants update in which the app user matches, so the server's state has
     * changed before any audio is checked.
     */
    private fun peerSees(me: Long, match: (VoiceParticipant) -> Boolean) =
        peer.await<CoreEvent.VoiceParticipants> { e -> e.participants.any { it.userId == me && match(it) } }

    @Test fun talkSpeakingMuteDeafenAndLeave() {
        val (me, _) = joinBoth()
        rule.onNodeWithText(peerName).assertExists()

        mic.amp = 8000
        // Above 4000 means more than half of the 8000 amplitude reached the peer.
        assertTrue(peerHears() > 4000)
        assertTrue(me in peer.client.voiceSpeaking())
        // The app must show its transmitting indicator while the mic is loud.
        rule.waitUntil(5_000) { rule.onAllNodesWithText("transmitting").fetchSemanticsNodes().isNotEmpty() }
        assertTrue(appHears() > 4000)

        rule.onNodeWithContentDescription("Mute").performClick()
        peerSees(me) { it.isMuted }
        assertTrue(peerHears() < 100)
        rule.onNodeWithContentDescription("Unmute").performClick()
        peerSees(me) { !it.isMuted }

        // Deafen also mutes: neither side hears the other.
        rule.onNodeWithContentDescription("Deafen").performClick()
        peerSees(me) { it.isDeafened && it.isMuted }
        assertTrue(appHears() < 100)
        assertTrue(peerHears() < 100)

        // Leave must stop VoiceService, as recorded by Robolectric, remove the voice controls and
        // drop the user from the peer's list.
        rule.onNodeWithContentDescription("Leave").performClick()
        val stopped = shadowOf(activity.application).nextStoppedService
        assertEquals(VoiceService::class.java.name, stopped.component?.className)
        rule.onNodeWithContentDescription("Leave").assertDoesNotExist()
        peer.await<CoreEvent.VoiceParticipants> { e -> e.participants.none { it.userId == me } }
    }

    @Test fun pushToTalkAndPerUserVolumeAndMute() {
        // Turned on before joining, so the session starts in push-to-talk and a loud mic sends
        // nothing until the button is held.
        rule.runOnUiThread { SetPttEnabled(activity)(true) }
        joinBoth()
        mic.amp = 8000
        assertTrue(peerHears() < 100)
        val button = rule.onNodeWithText("Hold to talk")
        // Down and up are separate touch inputs, so the button stays held in between; waitForIdle
        // lets each change reach the app before measuring.
        button.performTouchInput { down(center) }
        rule.waitForIdle()
        assertTrue(peerHears() > 4000)
        button.performTouchInput { up() }
        rule.waitForIdle()
        assertTrue(peerHears() < 100)

        val full = appHears()
        // Takes the one node with SetProgress as the peer's volume slider. Setting 0.5 must bring
        // the ratio of peaks within 0.1 of one half; for example, a full peak of 8000 should drop
        // to about 4000.
        rule.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))
            .performSemanticsAction(SemanticsActions.SetProgress) { it(0.5f) }
        assertEquals(0.5, appHears().toDouble() / full, 0.1)
        // Muting this one user must silence the app's playback of them and flip the button to its
        // unmute label.
        rule.onNodeWithContentDescription("Mute $peerName").performClick()
        assertTrue(appHears() < 100)
        rule.onNodeWithContentDescription("Unmute $peerName").assertExists()
    }

    @Test fun voiceSensitivityGatesQuietSpeech() {
        joinBoth()
        // A quiet voice (RMS about 1400) stays under the default sensitivity's threshold.
        mic.amp = 2000
        assertTrue(peerHears() < 100)
        // At 100 the same quiet input gets through, and the value must be saved in SessionStore.
        rule.runOnUiThread { SetVadSensitivity(activity)(100) }
        assertTrue(peerHears() > 1000)
        assertEquals(100, SessionStore(activity).vadSensitivity)
    }
}
