package com.bridera.streambridge.data

import android.media.session.MediaController
import android.media.session.PlaybackState
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

object ActiveSessionRepository {
    // STATE
    private var liveControllers: List<MediaController> = emptyList()
    /**
     * Delayed refreshes run on the main thread.
     */
    private val handler = Handler(Looper.getMainLooper())

    // OUTPUTS
    private val _allAppPackages = MutableLiveData<Set<String>>()
    val allAppPackages: LiveData<Set<String>> = _allAppPackages

    private val _activeControllers = MutableLiveData<List<MediaController>>()
    val activeControllers: LiveData<List<MediaController>> = _activeControllers

    private val _selectedController = MutableLiveData<MediaController?>()
    val selectedController: LiveData<MediaController?> = _selectedController

    // --- PUBLIC INPUTS ---

    fun updateControllers(controllers: List<MediaController>) {
        // This must be set before the loop, because addKnownApp runs refreshFilter at once for a
        // new package, and that refresh reads liveControllers.
        liveControllers = controllers
        // 1. Discovery: Save app packages immediately
        controllers.forEach {
            PrefsManager.addKnownApp(it.packageName)
        }
        // 2. Cancel any pending updates
        handler.removeCallbacksAndMessages(null)
        // 3. Schedule new update in 1000ms (1 second)
        handler.postDelayed({
            refreshFilter()
        }, 1000)
    }

    /**
     * Computes the Active List based on current Controllers + Prefs.
     * CRITICAL: Preserves the current selection if it is still valid!
     */
    fun refreshFilter() {
        // 0. Cancel any pending delayed refresh
        handler.removeCallbacksAndMessages(null)

        // 1. UPDATE SETTINGS LIST
        _allAppPackages.postValue(PrefsManager.getKnownApps())

        // 2. UPDATE ACTIVE LIST
        // Filter out blocked apps
        val potentialControllers = liveControllers.filter { controller ->
            !PrefsManager.isBlocked(controller.packageName)
        }

        // The .value reads here only see what the main thread has already applied, so a postValue
        // still queued is not visible when comparing.
        val currentActive = _activeControllers.value ?: emptyList()

        // Update UI tabs only if packages changed
        if (currentActive.map { it.packageName }.toSet() != potentialControllers.map { it.packageName }.toSet()) {
            // Membership is compared by package set, so reordering, or a new controller object for
            // the same package, does not repost the list.
            _activeControllers.postValue(potentialControllers)
        }

        // 3. SELECTION LOGIC (Smart Selection)
        val currentSelection = _selectedController.value

        // If we have a valid selection still in the list, DO NOT CHANGE THE APP.
        if (currentSelection != null && potentialControllers.any { it.packageName == currentSelection.packageName }) {
            // The selection is kept by package name, but a new session of that app takes over
            // from the old controller.
            potentialControllers.find {
                it.packageName == currentSelection.packageName && it.sessionToken != currentSelection.sessionToken
            }?.let { _selectedController.postValue(it) }
            return
        }

        // Otherwise, pick a new one safely.
        // Prefer a playing app (State 3), else the first one
        val bestMatch = potentialControllers.find {
            it.playbackState?.state == PlaybackState.STATE_PLAYING
        } ?: potentialControllers.firstOrNull()

        // Only post update if the package actually changed
        if (bestMatch?.packageName != currentSelection?.packageName) {
            // If the list is empty, bestMatch is null, which clears an existing selection.
            _selectedController.postValue(bestMatch)
        }
    }

    /**
     * This searches the unfiltered list, so a blocked package can still be selected. An unknown
     * name changes nothing.
     */
    fun selectController(packageName: String) {
        // Allow selecting ANY available controller
        val controller = liveControllers.find { it.packageName == packageName }
        if (controller != null) {
             _selectedController.postValue(controller)
        }
    }

    fun getCurrentController(): MediaController? = _selectedController.value
}
