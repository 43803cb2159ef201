/*
 * Uses notification events only as a signal to re-read the system's active media sessions and pass
 * the list to ActiveSessionRepository. Holding notification-listener access is what lets
 * getActiveSessions accept this component. Every connect, post and removal rescans the full list
 * instead of tracking the single notification that changed.
 */
package com.bridera.streambridge.services

import android.content.ComponentName
import android.content.Context
import android.media.session.MediaSessionManager
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import android.util.Log
import com.bridera.streambridge.data.ActiveSessionRepository
import com.bridera.streambridge.data.PrefsManager

class NotificationCollectorService : NotificationListenerService() {
    private val TAG = "StreamBridgeListener"

    override fun onCreate() {
        super.onCreate()
        // Ensure PrefsManager is initialized with Application Context
        PrefsManager.init(applicationContext)
    }

    override fun onListenerConnected() {
        super.onListenerConnected()
        Log.d(TAG, "Notification Listener Connected")
        scanForMediaSessions()
    }

    override fun onNotificationPosted(sbn: StatusBarNotification?) {
        super.onNotificationPosted(sbn)
        scanForMediaSessions()
    }

    override fun onNotificationRemoved(sbn: StatusBarNotification?) {
        super.onNotificationRemoved(sbn)
        scanForMediaSessions()
    }

    /**
     * Failures are logged and leave the repository's previous list unchanged. This includes the
     * SecurityException thrown when listener access has not been granted.
     */
    private fun scanForMediaSessions() {
        try {
            val mediaSessionManager = getSystemService(Context.MEDIA_SESSION_SERVICE) as MediaSessionManager
            val componentName = ComponentName(this, NotificationCollectorService::class.java)
            val controllers = mediaSessionManager.getActiveSessions(componentName)
            
            Log.d(TAG, "Found ${controllers.size} active sessions")
            
            ActiveSessionRepository.updateControllers(controllers)
        } catch (e: SecurityException) {
            Log.e(TAG, "Security exception accessing media sessions", e)
        } catch (e: Exception) {
            Log.e(TAG, "Error scanning sessions", e)
        }
    }
}
