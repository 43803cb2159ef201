/*
 * Gives every test the same starting point and the same fakes. resetApp runs first in each setUp,
 * so PrefsManager points at this test's application and ActiveSessionRepository holds no sessions.
 * Sessions then reach the app in one of two ways: useSessions feeds the repository directly and
 * settles its lists, while addActiveSessions registers controllers with the shadow
 * MediaSessionManager so that a real scan finds them. session builds those controllers with their
 * package, playback state and metadata set through Robolectric shadows.
 */
package com.bridera.streambridge

import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.media.MediaMetadata
import android.media.session.MediaController
import android.media.session.MediaSession
import android.media.session.MediaSessionManager
import android.media.session.PlaybackState
import android.os.Looper
import android.os.SystemClock
import com.bridera.streambridge.data.ActiveSessionRepository
import com.bridera.streambridge.data.PrefsManager
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

// What the tests share: a fresh start for the app's singletons, installed apps, and other apps' media sessions.

val app get() = RuntimeEnvironment.getApplication()

/**
 * Runs only tasks already due on the main looper; it does not move the clock, so work posted with
 * a delay needs idleFor.
 */
fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** The singletons outlive a test: point PrefsManager at this test's app and empty the repository's lists. */
fun resetApp() {
    PrefsManager.init(app)
    // With no controllers this empties the repository's lists.
    useSessions()
}

/** Hands the repository these sessions, as a scan would, and lets its lists settle without waiting for the delay. */
fun useSessions(vararg controllers: MediaController) {
    ActiveSessionRepository.updateControllers(controllers.toList())
    ActiveSessionRepository.refreshFilter()
    idle()
}

fun install(pkg: String, label: String) {
    shadowOf(app.packageManager).installPackage(PackageInfo().apply {
        // nonLocalizedLabel is what the package manager returns as the app's label, and the blue
        // ColorDrawable gives the app an icon, so screens show a name and an image instead of the
        // package name.
        packageName = pkg
        applicationInfo = ApplicationInfo().apply { packageName = pkg; nonLocalizedLabel = label }
    })
    shadowOf(app.packageManager).setApplicationIcon(pkg, ColorDrawable(Color.BLUE))
}

/** Another app's session, as the system's media session list would hand it over. */
fun session(
    pkg: String,
    state: Int = PlaybackState.STATE_PAUSED,
    position: Long = 20_000,
    actions: Long = PlaybackState.ACTION_SEEK_TO,
    duration: Long = 200_000,
): MediaController {
    // The session only supplies a token; package name, state and metadata are then set through the
    // controller's shadow, so the controller reports pkg instead of this test app.
    val controller = MediaController(app, MediaSession(app, pkg).sessionToken)
    shadowOf(controller).setPackageName(pkg)
    // Defaults: paused at 20 s of 200 s with seeking allowed; the 4×4 bitmap below gives the
    // metadata album art.
    shadowOf(controller).setPlaybackState(playbackState(state, position, actions))
    shadowOf(controller).setMetadata(MediaMetadata.Builder()
        .putString(MediaMetadata.METADATA_KEY_TITLE, "Title of $pkg")
        .putString(MediaMetadata.METADATA_KEY_ARTIST, "Artist")
        .putString(MediaMetadata.METADATA_KEY_ALBUM, "Album")
        .putLong(MediaMetadata.METADATA_KEY_DURATION, duration)
        .putBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART, Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888))
        .build())
    return controller
}

fun playbackState(state: Int, position: Long = 20_000, actions: Long = PlaybackState.ACTION_SEEK_TO): PlaybackState =
    PlaybackState.Builder().setState(state, position, 1f, SystemClock.elapsedRealtime()).setActions(actions).build()

fun addActiveSessions(vararg controllers: MediaController) {
    // Only a scan through MediaSessionManager sees these; the repository does not until that scan
    // runs.
    val manager = app.getSystemService(MediaSessionManager::class.java)
    controllers.forEach { shadowOf(manager).addController(it) }
}
