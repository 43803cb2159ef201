/*
 * Exposes a media browser and its own MediaSessionCompat that mirror whichever external media
 * session ActiveSessionRepository marks as selected, so a browser client such as a car head unit
 * can drive it. Two LiveData observers keep this in step. They are attached on the main looper in
 * onCreate and removed in onDestroy. The list observer refreshes the browse root. The selected
 * observer moves the callback to the new target controller and copies its playback state and
 * metadata into the local session. Client commands arrive in the inner session callback and go to
 * the target controller, where next, previous and custom actions may become seeks set by the jump
 * preset and the per-package button mode.
 */
package com.bridera.streambridge.services

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.media.MediaMetadata
import android.media.session.MediaController
import android.media.session.PlaybackState
import android.os.Bundle
import android.os.Handler
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.MediaDescriptionCompat
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.util.Log
import androidx.lifecycle.Observer
import androidx.media.MediaBrowserServiceCompat
import com.bridera.streambridge.R
import com.bridera.streambridge.data.ActiveSessionRepository
import com.bridera.streambridge.data.PrefsManager

class AutoMediaBrowserService : MediaBrowserServiceCompat() {

    private lateinit var mediaSession: MediaSessionCompat
    /**
     * External controller that client commands are forwarded to; selectedObserver replaces it on
     * every selection change.
     */
    private var targetController: MediaController? = null
    /**
     * Kept so the callback can be unregistered from targetController before the target changes or
     * the service ends.
     */
    private var controllerCallback: MediaController.Callback? = null
    private val TAG = "StreamBridgeBrowser"
    /**
     * Custom action IDs published in updateState and matched in onCustomAction; both sides must
     * use the same strings.
     */
    private val ACTION_JUMP_BACK = "ACTION_JUMP_BACK"
    private val ACTION_JUMP_FORWARD = "ACTION_JUMP_FORWARD"

    override fun onCreate() {
        super.onCreate()
        // PrefsManager has to be ready before any observer runs updateState, which reads the jump
        // preset.
        PrefsManager.init(this)
        
        mediaSession = MediaSessionCompat(baseContext, TAG).apply {
            setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS or MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS)
            setCallback(MySessionCallback())
            // Publishing the session token is what lets connected browser clients reach and
            // control mediaSession.
            this@AutoMediaBrowserService.sessionToken = this.sessionToken
        }
        
        // observeForever must be called on the main thread; LiveData then delivers the current
        // values at once, so an existing selection is mirrored as soon as the observers attach.
        Handler(mainLooper).post {
            ActiveSessionRepository.selectedController.observeForever(selectedObserver)
            ActiveSessionRepository.activeControllers.observeForever(listObserver)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Detaching first stops the external controller's callbacks from writing into the session
        // released on the next line.
        controllerCallback?.let { targetController?.unregisterCallback(it) }
        mediaSession.release()
        // Removal is posted to the main thread, the same way the observers were added.
        Handler(mainLooper).post {
            ActiveSessionRepository.selectedController.removeObserver(selectedObserver)
            ActiveSessionRepository.activeControllers.removeObserver(listObserver)
        }
    }

    override fun onGetRoot(clientPackageName: String, clientUid: Int, rootHints: Bundle?): BrowserRoot {
        // Every client gets the same root ID, the one listObserver passes to
        // notifyChildrenChanged.
        return BrowserRoot("root", null)
    }

    /**
     * Ignores parentId: any request returns the flat list of active sessions, one playable item
     * per controller, with the package name as media ID so onPlayFromMediaId can select it. An
     * unset or empty list gives an empty result.
     */
    override fun onLoadChildren(parentId: String, result: Result<MutableList<MediaBrowserCompat.MediaItem>>) {
        val controllers = ActiveSessionRepository.activeControllers.value ?: emptyList()
        
        val items = controllers.map { controller ->
            val description = MediaDescriptionCompat.Builder()
                .setMediaId(controller.packageName)
                .setTitle(getPackageLabel(controller.packageName))
                .setSubtitle(controller.packageName)
                .setIconBitmap(getAppIcon(controller.packageName))
                .build()
            MediaBrowserCompat.MediaItem(description, MediaBrowserCompat.MediaItem.FLAG_PLAYABLE)
        }
        result.sendResult(items.toMutableList())
    }
    
    /**
     * Returns null when the package can't be found or drawn, so the item simply has no icon.
     */
    private fun getAppIcon(packageName: String): Bitmap? {
        return try {
            val drawable = packageManager.getApplicationIcon(packageName)
            drawableToBitmap(drawable)
        } catch (e: Exception) { null }
    }

    /**
     * Bitmap drawables hand back their own bitmap; any other drawable is rendered onto a new
     * canvas at its intrinsic size.
     */
    private fun drawableToBitmap(drawable: Drawable): Bitmap {
        if (drawable is BitmapDrawable) return drawable.bitmap
        // Drawables without an intrinsic size report -1, and coercing to at least 1 keeps
        // createBitmap from getting a zero or negative size, giving a 1x1 bitmap.
        val bitmap = Bitmap.createBitmap(
            drawable.intrinsicWidth.coerceAtLeast(1),
            drawable.intrinsicHeight.coerceAtLeast(1),
            Bitmap.Config.ARGB_8888
        )
        val canvas = Canvas(bitmap)
        drawable.setBounds(0, 0, canvas.width, canvas.height)
        drawable.draw(canvas)
        return bitmap
    }

    /**
     * Falls back to the package name when the app info can't be found.
     */
    private fun getPackageLabel(packageName: String): String {
        return try {
            val info = packageManager.getApplicationInfo(packageName, 0)
            packageManager.getApplicationLabel(info).toString()
        } catch (e: Exception) { packageName }
    }

    /**
     * On each selection change, detaches from the old controller first so its callbacks stop. It
     * then either attaches to the new one and mirrors it, or resets the local session to
     * STATE_NONE with empty metadata.
     */
    private val selectedObserver = Observer<MediaController?> { controller ->
        Log.d(TAG, "Selected controller changed: ${controller?.packageName}")
        controllerCallback?.let { targetController?.unregisterCallback(it) }
        targetController = controller
        if (controller != null) {
            registerCallbacks(controller)
            updateState(controller)
            updateMetadata(controller)
        } else {
            mediaSession.setPlaybackState(
                PlaybackStateCompat.Builder()
                    .setState(PlaybackStateCompat.STATE_NONE, 0, 0f)
                    .build()
            )
            mediaSession.setMetadata(MediaMetadataCompat.Builder().build())
        }
    }
    
    /**
     * Any change to the active list invalidates the root's children so clients query
     * onLoadChildren again.
     */
    private val listObserver = Observer<List<MediaController>> {
        notifyChildrenChanged("root")
    }

    private fun registerCallbacks(controller: MediaController) {
        // Both handlers compare package names with the current target, so events still arriving
        // from a controller that is no longer selected are ignored.
        controllerCallback = object : MediaController.Callback() {
            override fun onPlaybackStateChanged(state: PlaybackState?) {
                if (targetController?.packageName == controller.packageName) updateState(controller)
            }
            override fun onMetadataChanged(metadata: MediaMetadata?) {
                if (targetController?.packageName == controller.packageName) updateMetadata(controller)
            }
        }.also { controller.registerCallback(it) }
    }

    /**
     * Converts the target's framework PlaybackState into a compat state on the local session and
     * returns with no change if the target has none. Seek support is read from the source's action
     * bitmask. The jump custom actions are added only when seeking is supported and the duration
     * is known and positive.
     */
    private fun updateState(controller: MediaController) {
        val state = controller.playbackState ?: return
        val metadata = controller.metadata
        val duration = metadata?.getLong(MediaMetadata.METADATA_KEY_DURATION) ?: 0L
        
        // ACTION_SEEK_TO = 1 << 8
        val supportsSeek = (state.actions and PlaybackState.ACTION_SEEK_TO) != 0L

        val builder = PlaybackStateCompat.Builder()

        // SEEK_TO is advertised only when the source supports it; the other actions are always
        // advertised.
        val compatActions = if (supportsSeek) {
             PlaybackStateCompat.ACTION_PLAY_PAUSE or
             PlaybackStateCompat.ACTION_PLAY or
             PlaybackStateCompat.ACTION_PAUSE or
             PlaybackStateCompat.ACTION_SEEK_TO or
             PlaybackStateCompat.ACTION_SKIP_TO_NEXT or
             PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS
        } else {
             PlaybackStateCompat.ACTION_PLAY_PAUSE or
             PlaybackStateCompat.ACTION_PLAY or
             PlaybackStateCompat.ACTION_PAUSE or
             PlaybackStateCompat.ACTION_SKIP_TO_NEXT or
             PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS
        }

        // Only playing, paused and buffering carry over; stopped, error, none and every other
        // state show as paused.
        val compatState = when (state.state) {
            PlaybackState.STATE_PLAYING -> PlaybackStateCompat.STATE_PLAYING
            PlaybackState.STATE_PAUSED -> PlaybackStateCompat.STATE_PAUSED
            PlaybackState.STATE_BUFFERING -> PlaybackStateCompat.STATE_BUFFERING
            else -> PlaybackStateCompat.STATE_PAUSED 
        }
        
        if (supportsSeek && duration > 0) {
             // Preset 1 gives -10s/+10s, 2 gives -30s/+30s, 3 gives -15s/+45s, and any other value
             // gives -10s/+30s; these labels must match getJumpDurationsMs.
             val pref = PrefsManager.getJumpPreset()
             
             // Define Resources based on preference
             val (backIcon, backLabel) = when(pref) {
                 2 -> R.drawable.ic_replay_30 to "-30s"
                 3 -> R.drawable.ic_replay_15 to "-15s"
                 else -> R.drawable.ic_replay_10 to "-10s" // Default 1
             }
             
             val (fwdIcon, fwdLabel) = when(pref) {
                 1 -> R.drawable.ic_forward_10 to "+10s"
                 3 -> R.drawable.ic_forward_45 to "+45s"
                 else -> R.drawable.ic_forward_30 to "+30s" // Default 2
             }

             builder.addCustomAction(
                 PlaybackStateCompat.CustomAction.Builder(ACTION_JUMP_BACK, backLabel, backIcon).build()
             )
             builder.addCustomAction(
                 PlaybackStateCompat.CustomAction.Builder(ACTION_JUMP_FORWARD, fwdLabel, fwdIcon).build()
             )
        }
        
        // Position, speed and last update time are copied so clients can extrapolate the position
        // between updates.
        builder.setState(compatState, state.position, state.playbackSpeed, state.lastPositionUpdateTime)
        builder.setActions(compatActions)
        mediaSession.setPlaybackState(builder.build())
    }

    /**
     * Copies title, artist, album, duration and album art into compat metadata; if the target has
     * no metadata it returns, leaving the previous metadata shown.
     */
    private fun updateMetadata(controller: MediaController) {
        val metadata = controller.metadata ?: return
        val builder = MediaMetadataCompat.Builder()
        builder.putString(MediaMetadataCompat.METADATA_KEY_TITLE, metadata.getString(MediaMetadata.METADATA_KEY_TITLE))
        builder.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, metadata.getString(MediaMetadata.METADATA_KEY_ARTIST))
        builder.putString(MediaMetadataCompat.METADATA_KEY_ALBUM, metadata.getString(MediaMetadata.METADATA_KEY_ALBUM))
        // Framework getLong yields 0 when no duration is present.
        builder.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, metadata.getLong(MediaMetadata.METADATA_KEY_DURATION))
        val art = metadata.getBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART)
        if (art != null) builder.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, art)
        mediaSession.setMetadata(builder.build())
    }
    
    // Back and forward jump lengths in milliseconds for the current preset
    private fun getJumpDurationsMs(): Pair<Long, Long> {
        // For example, preset 3 returns (15000, 45000) and an unrecognised preset returns (10000,
        // 30000).
        val idx = PrefsManager.getJumpPreset()
        
        val backMs = when(idx) {
            2 -> 30000L
            3 -> 15000L
            else -> 10000L
        }
        
        val fwdMs = when(idx) {
            1 -> 10000L
            3 -> 45000L
            else -> 30000L
        }
        
        return Pair(backMs, fwdMs)
    }

    /**
     * Receives client commands on mediaSession and forwards them to targetController; with no
     * target set, commands are dropped.
     */
    private inner class MySessionCallback : MediaSessionCompat.Callback() {
        override fun onPlay() { targetController?.transportControls?.play() }
        override fun onPause() { targetController?.transportControls?.pause() }
        
        override fun onSkipToNext() {
             val controller = targetController ?: return
             // In seek mode for this package, next jumps forward by the preset length: at position
             // 60000 with preset 1 it seeks to 70000.
             if (PrefsManager.getCarButtonsMode(controller.packageName) == PrefsManager.CAR_BUTTONS_MODE_SEEK) {
                 val state = controller.playbackState ?: return
                 val (_, fwd) = getJumpDurationsMs()
                 controller.transportControls.seekTo(state.position + fwd)
             } else {
                 controller.transportControls.skipToNext()
             }
        }

        override fun onSkipToPrevious() {
             val controller = targetController ?: return
             if (PrefsManager.getCarButtonsMode(controller.packageName) == PrefsManager.CAR_BUTTONS_MODE_SEEK) {
                 val state = controller.playbackState ?: return
                 val (back, _) = getJumpDurationsMs()
                 // Clamped at zero: at position 5000 with a 10000 back jump it seeks to 0.
                 controller.transportControls.seekTo((state.position - back).coerceAtLeast(0))
             } else {
                 controller.transportControls.skipToPrevious()
             }
        }

        override fun onSeekTo(pos: Long) { targetController?.transportControls?.seekTo(pos) }
        
        override fun onPlayFromMediaId(mediaId: String?, extras: Bundle?) {
            // The media ID is the package name set in onLoadChildren and is handed to the
            // repository to choose that session.
            mediaId?.let { ActiveSessionRepository.selectController(it) }
        }

        /**
         * Unknown action strings are ignored. state.position is the last reported position, not
         * extrapolated to now, so jumps count from that point.
         */
        override fun onCustomAction(action: String?, extras: Bundle?) {
            val controller = targetController ?: return
            val state = controller.playbackState ?: return
            val (back, fwd) = getJumpDurationsMs()
            if (action == ACTION_JUMP_BACK) controller.transportControls.seekTo((state.position - back).coerceAtLeast(0))
            else if (action == ACTION_JUMP_FORWARD) controller.transportControls.seekTo(state.position + fwd)
        }
    }
}
