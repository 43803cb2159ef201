/*
 * Sends the broadcast Android raises when a Bluetooth device connects, then checks what the app
 * was told to do through the shadow of the selected session's transport controls. connect selects
 * one session first, so the receiver has an app to resume; a result of 0 means no command reached
 * it.
 */
package com.bridera.streambridge.receivers

import android.bluetooth.BluetoothDevice
import android.content.Intent
import android.media.session.PlaybackState
import com.bridera.streambridge.app
import com.bridera.streambridge.data.PrefsManager
import com.bridera.streambridge.idle
import com.bridera.streambridge.resetApp
import com.bridera.streambridge.session
import com.bridera.streambridge.useSessions
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BluetoothReceiverTest {

    @Before
    fun setUp() = resetApp()

    @After
    fun tearDown() = idle()

    /** Connects Bluetooth and tells what the selected app was last asked to do. */
    private fun connect(): Long {
        val music = session("a.music").also { useSessions(it) }
        // The broadcast is handled on the main looper, so idle() must run before the last action
        // is read.
        app.sendBroadcast(Intent(BluetoothDevice.ACTION_ACL_CONNECTED))
        idle()
        return shadowOf(music.transportControls).lastPerformedAction
    }

    @Test
    fun connectingResumesTheSelectedApp() {
        assertEquals(PlaybackState.ACTION_PLAY, connect())
    }

    @Test
    fun connectingDoesNothingWhenAutoResumeIsOff() {
        PrefsManager.setAutoResumeEnabled(false)
        assertEquals(0L, connect())
    }
}
