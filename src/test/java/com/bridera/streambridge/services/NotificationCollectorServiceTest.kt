/*
 * Runs the real scan path: sessions are registered with the shadow MediaSessionManager, and the
 * listener's callbacks make NotificationCollectorService scan them. A scan records every package
 * as known at once, blocked ones too. The active list, without blocked apps, follows only a second
 * later, so the test moves the clock with later. Selection prefers a playing app and then stays on
 * its app while that app is listed.
 */
package com.bridera.streambridge.services

import android.media.session.MediaSessionManager
import android.media.session.PlaybackState
import android.os.Looper
import com.bridera.streambridge.addActiveSessions
import com.bridera.streambridge.app
import com.bridera.streambridge.data.ActiveSessionRepository
import com.bridera.streambridge.data.PrefsManager
import com.bridera.streambridge.idle
import com.bridera.streambridge.resetApp
import com.bridera.streambridge.session
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NotificationCollectorServiceTest {

    @Before
    fun setUp() = resetApp()

    @After
    fun tearDown() = idle()

    private fun activePackages() = ActiveSessionRepository.activeControllers.value!!.map { it.packageName }

    private fun later(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    private fun selectedPackage() = ActiveSessionRepository.selectedController.value?.packageName

    @Test
    fun scansStoreAppsAndListUnblockedOnesOneSecondLater() {
        PrefsManager.addKnownApp("a.paused")
        PrefsManager.addKnownApp("b.playing")
        PrefsManager.setBlocked("c.blocked", true)
        addActiveSessions(session("a.paused"), session("b.playing", PlaybackState.STATE_PLAYING), session("c.blocked"))
        val service = Robolectric.buildService(NotificationCollectorService::class.java).create().get()

        // The scan runs inside the callback: known apps include c.blocked before any time passes.
        service.onListenerConnected()
        assertEquals(setOf("a.paused", "b.playing", "c.blocked"), PrefsManager.getKnownApps())
        later(1_000)
        // After one second the list holds a.paused and b.playing without the blocked app, and the
        // playing app is selected over the paused one.
        assertEquals(listOf("a.paused", "b.playing"), activePackages())
        assertEquals("b.playing", selectedPackage())

        // A removed notification scans again; the list follows after one second.
        shadowOf(app.getSystemService(MediaSessionManager::class.java)).clearControllers()
        addActiveSessions(session("a.paused"))
        service.onNotificationRemoved(null)
        // At 900 ms the old list still holds; at 1000 ms the new scan shows, and with b.playing
        // gone the selection moves to a.paused.
        later(900)
        assertEquals(listOf("a.paused", "b.playing"), activePackages())
        later(100)
        assertEquals(listOf("a.paused"), activePackages())
        assertEquals("a.paused", selectedPackage())

        // A posted notification scans too; the selection stays while its app is listed, and blocking an app
        // takes it out at once.
        addActiveSessions(session("d.new", PlaybackState.STATE_PLAYING))
        // A null notification is enough here; idle() moves no time, so the list still lacks d.new
        // and a.paused stays selected though d.new plays.
        service.onNotificationPosted(null)
        idle()
        assertEquals("a.paused", selectedPackage())
        // Blocking re-filters at once from the latest scan, which already holds d.new, so d.new is
        // listed and selected without waiting a second.
        PrefsManager.setBlocked("a.paused", true)
        idle()
        assertEquals(listOf("d.new"), activePackages())
        assertEquals("d.new", selectedPackage())
    }
}
