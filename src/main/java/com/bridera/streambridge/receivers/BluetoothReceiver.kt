/*
 * Resumes playback on the currently selected media session when a Bluetooth device's ACL link
 * connects, but only if the auto-resume preference is on; the preference comes from PrefsManager
 * and the controller from ActiveSessionRepository.
 */
package com.bridera.streambridge.receivers

import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import com.bridera.streambridge.data.ActiveSessionRepository
import com.bridera.streambridge.data.PrefsManager

class BluetoothReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action == BluetoothDevice.ACTION_ACL_CONNECTED) {
            Log.d("StreamBridgeBT", "Bluetooth connected")
            
            try {
                PrefsManager.init(context) // Safe init
            } catch (e: Exception) {}

            if (PrefsManager.isAutoResumeEnabled()) {
                Log.d("StreamBridgeBT", "Auto-Resume triggered")
                // If no controller is current, the ?. chain stops and nothing is played.
                ActiveSessionRepository.getCurrentController()?.transportControls?.play()
            }
        }
    }
}
