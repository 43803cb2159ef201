/*
 * Checks AutoMediaBrowserService from the car's side. Sessions are handed to
 * ActiveSessionRepository with useSessions, and the service mirrors the selected one into its own
 * MediaSessionCompat, which the tests read by reflection. The car's commands are sent by calling
 * that session's callback directly, and they land on the selected app's transport controls, whose
 * shadow records the last action and seek position. Each test creates the service after resetApp
 * and destroys it afterwards, idling both times so posted work finishes inside the test.
 */
package com.bridera.streambridge.services

import android.media.MediaMetadata
import android.media.session.MediaController
import android.media.session.PlaybackState
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import androidx.media.LoadedChildren
import com.bridera.streambridge.R
import com.bridera.streambridge.data.ActiveSessionRepository
import com.bridera.streambridge.data.PrefsManager
import com.bridera.streambridge.idle
import com.bridera.streambridge.install
import com.bridera.streambridge.playbackState
import com.bridera.streambridge.resetApp
import com.bridera.streambridge.session
import com.bridera.streambridge.useSessions
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class AutoMediaBrowserServiceTest {

    /**
     * Set in setUp for each test; service reads the same instance through it.
     */
    private lateinit var started: ServiceController<AutoMediaBrowserService>
    private val service get() = started.get()

    @Before
    fun setUp() {
        resetApp()
        started = Robolectric.buildService(AutoMediaBrowserService::class.java).create()
        idle()
    }

    @After
    fun tearDown() {
        started.destroy()
        idle()
    }

    // The service's own session, as the car sees it through the system.
    private val session get() = ReflectionHelpers.getField<Any>(ReflectionHelpers.getField<MediaSessionCompat>(service, "mediaSession"), "mImpl")
    /**
     * State and metadata are read from what the service last set on its session.
     */
    private val carState get() = ReflectionHelpers.getField<PlaybackStateCompat>(session, "mPlaybackState")
    private val carMetadata get() = ReflectionHelpers.getField<MediaMetadataCompat>(session, "mMetadata")
    /**
     * The callback registered on the session: calling it stands in for the car pressing a button
     * or choosing an item.
     */
    private val car get() = ReflectionHelpers.callInstanceMethod<MediaSessionCompat.Callback>(session, "getCallback")

    /**
     * One controller alone in the repository becomes the selected app, which the test then drives.
     */
    private fun select(controller: MediaController) = controller.also { useSessions(it) }

    /**
     * Each custom action as action id, label and icon resource, in the order the session holds
     * them.
     */
    private fun jumpActions() = carState.customActions.map { Triple(it.action, it.name.toString(), it.icon) }

    @Test
    fun carListsActiveAppsAndChoosesOne() {
        install("a.music", "A Music")
        // b.blocked is blocked, so the browse list holds only a.music, but the car still asks for
        // b.blocked by id below.
        PrefsManager.setBlocked("b.blocked", true)
        useSessions(session("a.music"), session("b.blocked"))

        assertEquals("root", service.onGetRoot("com.example.car", 1, null).rootId)
        val children = LoadedChildren()
        service.onLoadChildren("root", children)
        // single() fails unless exactly one item came back.
        val item = children.items!!.single()
        assertEquals("a.music", item.mediaId)
        assertEquals("A Music", item.description.title.toString())
        // The item shows the label as title and the package name as subtitle, with an icon bitmap
        // and the playable flag so the car can start it.
        assertEquals("a.music", item.description.subtitle.toString())
        assertNotNull(item.description.iconBitmap)
        assertTrue(item.isPlayable)

        // Playing by id selects any app with a session, blocked or not, and the car's metadata
        // switches to it.
        car.onPlayFromMediaId("b.blocked", null)
        idle()
        assertEquals("b.blocked", ActiveSessionRepository.selectedController.value!!.packageName)
        assertEquals("Title of b.blocked", carMetadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE))

        // An id with no session leaves the selection as it was.
        car.onPlayFromMediaId("z.unknown", null)
        idle()
        assertEquals("b.blocked", ActiveSessionRepository.selectedController.value!!.packageName)
    }

    @Test
    fun carMirrorsTheSelectedApp() {
        // Playing at 5 s: the car shows the same state, position and speed, keeps seek because the
        // app allows it, and copies the text, duration and album art.
        val music = select(session("a.music", PlaybackState.STATE_PLAYING, position = 5_000))

        assertEquals(PlaybackStateCompat.STATE_PLAYING, carState.state)
        assertEquals(5_000, carState.position)
        assertEquals(1f, carState.playbackSpeed)
        assertTrue(carState.actions and PlaybackStateCompat.ACTION_SEEK_TO != 0L)
        assertEquals("Title of a.music", carMetadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE))
        assertEquals("Artist", carMetadata.getString(MediaMetadataCompat.METADATA_KEY_ARTIST))
        assertEquals("Album", carMetadata.getString(MediaMetadataCompat.METADATA_KEY_ALBUM))
        assertEquals(200_000, carMetadata.getLong(MediaMetadataCompat.METADATA_KEY_DURATION))
        assertNotNull(carMetadata.getBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART))

        // The shadow calls the callbacks the service registered on the controller; the car catches
        // up once the main looper runs.
        shadowOf(music).executeOnPlaybackStateChanged(playbackState(PlaybackState.STATE_PAUSED))
        shadowOf(music).executeOnMetadataChanged(MediaMetadata.Builder().putString(MediaMetadata.METADATA_KEY_TITLE, "Next").build())
        idle()
        assertEquals(PlaybackStateCompat.STATE_PAUSED, carState.state)
        assertEquals("Next", carMetadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE))

        // With no sessions left the car is cleared: state NONE and empty metadata.
        useSessions()
        assertEquals(PlaybackStateCompat.STATE_NONE, carState.state)
        assertEquals(0, carMetadata.size())
    }

    @Test
    fun carFollowsTheAppsNewSessionThroughOneCallback() {
        // A second session from the same package replaces the first as the selection, and the car
        // shows its position, 7 s.
        val old = select(session("a.music"))
        val renewed = select(session("a.music", position = 7_000))
        assertSame(renewed, ActiveSessionRepository.selectedController.value)
        assertEquals(7_000, carState.position)

        // After the car plays the app again, the old controller has no callback left and the new
        // one exactly one, so updates are never doubled; onDestroy removes the last one.
        car.onPlayFromMediaId("a.music", null)
        idle()
        assertEquals(0, shadowOf(old).callbacks.size)
        assertEquals(1, shadowOf(renewed).callbacks.size)

        service.onDestroy()
        assertEquals(0, shadowOf(renewed).callbacks.size)
    }

    @Test
    fun stateMapsToTheCarsStatesAndSeekingFollowsTheApp() {
        val music = select(session("a.music"))
        // STOPPED has no entry of its own on the car side and shows as PAUSED; the others map one
        // to one.
        mapOf(
            PlaybackState.STATE_PLAYING to PlaybackStateCompat.STATE_PLAYING,
            PlaybackState.STATE_PAUSED to PlaybackStateCompat.STATE_PAUSED,
            PlaybackState.STATE_BUFFERING to PlaybackStateCompat.STATE_BUFFERING,
            PlaybackState.STATE_STOPPED to PlaybackStateCompat.STATE_PAUSED,
        ).forEach { (appState, carShows) ->
            shadowOf(music).executeOnPlaybackStateChanged(playbackState(appState))
            idle()
            assertEquals(carShows, carState.state)
        }

        // With no actions from the app, the car loses seek but keeps skip to next, and the jump
        // buttons go away along with seek.
        shadowOf(music).executeOnPlaybackStateChanged(playbackState(PlaybackState.STATE_PLAYING, actions = 0))
        idle()
        assertEquals(0L, carState.actions and PlaybackStateCompat.ACTION_SEEK_TO)
        assertTrue(carState.actions and PlaybackStateCompat.ACTION_SKIP_TO_NEXT != 0L)
        assertEquals(emptyList<Any>(), carState.customActions)

        // Duration 0 with seek allowed: the car may still seek, but no jump buttons are offered.
        select(session("b.live", duration = 0))
        assertTrue(carState.actions and PlaybackStateCompat.ACTION_SEEK_TO != 0L)
        assertEquals(emptyList<Any>(), carState.customActions)
    }

    @Test
    fun jumpActionsFollowThePreset() {
        // Presets 0 to 3 as back/forward pairs: 0 is -10/+30, 1 is -10/+10, 2 is -30/+30, 3 is
        // -15/+45.
        val expected = listOf(
            R.drawable.ic_replay_10 to "-10s", R.drawable.ic_forward_30 to "+30s",
            R.drawable.ic_replay_10 to "-10s", R.drawable.ic_forward_10 to "+10s",
            R.drawable.ic_replay_30 to "-30s", R.drawable.ic_forward_30 to "+30s",
            R.drawable.ic_replay_15 to "-15s", R.drawable.ic_forward_45 to "+45s",
        ).chunked(2)
        expected.forEachIndexed { preset, (back, forward) ->
            PrefsManager.setJumpPreset(preset)
            // A new package each round makes select publish the state afresh with the preset just
            // stored.
            select(session("app.$preset"))
            assertEquals(listOf(
                Triple("ACTION_JUMP_BACK", back.second, back.first),
                Triple("ACTION_JUMP_FORWARD", forward.second, forward.first),
            ), jumpActions())
        }
    }

    @Test
    fun carButtonsReachTheSelectedApp() {
        // In the default skip mode every car button maps straight to the same transport control on
        // the app.
        val controls = select(session("a.music")).transportControls
        car.onPlay()
        assertEquals(PlaybackState.ACTION_PLAY, shadowOf(controls).lastPerformedAction)
        car.onPause()
        assertEquals(PlaybackState.ACTION_PAUSE, shadowOf(controls).lastPerformedAction)
        car.onSeekTo(1_234)
        assertEquals(1_234, shadowOf(controls).seekToPositionMs)
        car.onSkipToNext()
        assertEquals(PlaybackState.ACTION_SKIP_TO_NEXT, shadowOf(controls).lastPerformedAction)
        car.onSkipToPrevious()
        assertEquals(PlaybackState.ACTION_SKIP_TO_PREVIOUS, shadowOf(controls).lastPerformedAction)
    }

    @Test
    fun seekModeAndJumpActionsSeekByThePreset() {
        // Preset 3 jumps -15 s and +45 s, and seek mode turns the skip buttons into the same
        // jumps.
        PrefsManager.setJumpPreset(3)
        PrefsManager.setCarButtonsMode("a.music", PrefsManager.CAR_BUTTONS_MODE_SEEK)
        val music = select(session("a.music", position = 20_000))

        // Each press must send a seek; returns where it seeks to. The seek does not move the
        // session's state, so every press starts from 20 s: 20 + 45 = 65 s, and 20 - 15 = 5 s.
        fun seekAfter(press: () -> Unit): Long {
            press()
            assertEquals(PlaybackState.ACTION_SEEK_TO, shadowOf(music.transportControls).lastPerformedAction)
            return shadowOf(music.transportControls).seekToPositionMs
        }
        assertEquals(65_000, seekAfter { car.onSkipToNext() })
        assertEquals(5_000, seekAfter { car.onSkipToPrevious() })
        assertEquals(65_000, seekAfter { car.onCustomAction("ACTION_JUMP_FORWARD", null) })
        assertEquals(5_000, seekAfter { car.onCustomAction("ACTION_JUMP_BACK", null) })

        // From 5 s, going back 15 s would give -10 s, so the seek is held at 0.
        shadowOf(music).setPlaybackState(playbackState(PlaybackState.STATE_PLAYING, position = 5_000))
        assertEquals(0, seekAfter { car.onSkipToPrevious() })
        // Sets the recorded position to 1 so the next 0 must come from a new seek and not from the
        // one before.
        music.transportControls.seekTo(1)
        assertEquals(0, seekAfter { car.onCustomAction("ACTION_JUMP_BACK", null) })
    }
}
