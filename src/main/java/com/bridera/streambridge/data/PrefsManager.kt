/*
 * Persists the app's user settings in one private SharedPreferences file: a set of known media-app
 * packages, a blacklist of hidden packages, and global and per-package playback options. init must
 * run first; until then every getter returns its default and every setter does nothing. Blacklist
 * changes, newly discovered packages and jump preset changes each call
 * ActiveSessionRepository.refreshFilter, so the exposed app lists and selection are recomputed
 * from the new values. validateApps prunes packages that the PackageManager no longer finds.
 */
package com.bridera.streambridge.data

import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager

object PrefsManager {

    private const val PREFS_NAME = "streambridge_prefs"
    private const val KEY_BLACKLIST = "blacklist"
    private const val KEY_KNOWN_APPS = "known_apps"
    private const val KEY_AUTO_RESUME = "auto_resume"
    private const val KEY_JUMP_PRESET = "jump_preset"
    private const val KEY_CAR_BUTTONS_MODE_PREFIX = "car_buttons_mode_"
    private const val KEY_FIRST_RUN = "first_run"

    const val CAR_BUTTONS_MODE_SKIP = "skip"
    const val CAR_BUTTONS_MODE_SEEK = "seek"
    private var prefs: SharedPreferences? = null

    fun init(context: Context) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    }

    // Remove apps from known and blacklist if they no longer are installed
    fun validateApps(context: Context) {
        if (prefs == null) return
        val pm = context.packageManager
        val knownApps = getKnownApps().toMutableSet()
        val blacklist = getBlacklist().toMutableSet()

        // Remove any known apps that are not installed
        val iterator = knownApps.iterator()
        var changed = false

        while (iterator.hasNext()) {
            val pkg = iterator.next()
            try {
                // getApplicationInfo throws NameNotFoundException for a package that is not
                // installed. That package is then dropped from both sets, while blacklist entries
                // absent from the known set are left untouched.
                pm.getApplicationInfo(pkg, 0)
            } catch (e: PackageManager.NameNotFoundException) {
                iterator.remove()
                blacklist.remove(pkg)
                changed = true
            }
        }

        // Save updated sets to preferences
        if (changed) {
            // Writes only when something was removed, and stores both sets in a single edit.
            prefs?.edit()
                ?.putStringSet(KEY_KNOWN_APPS, knownApps)
                ?.putStringSet(KEY_BLACKLIST, blacklist)
                ?.apply()
        }
    }

    // --- BLACKLIST (Hiding Apps) ---

    fun getBlacklist(): Set<String> {
        return prefs?.getStringSet(KEY_BLACKLIST, emptySet()) ?: emptySet()
    }

    fun isBlocked(packageName: String): Boolean {
        return getBlacklist().contains(packageName)
    }

    fun setBlocked(packageName: String, blocked: Boolean) {
        if (prefs == null) return
        // Copies the stored set into a new mutable set before changing it, then writes the whole
        // set back.
        val current = getBlacklist().toMutableSet()

        if (blocked) {
            current.add(packageName)
        } else {
            current.remove(packageName)
        }

        prefs?.edit()?.putStringSet(KEY_BLACKLIST, current)?.apply()
        ActiveSessionRepository.refreshFilter()
    }

    // --- KNOWN APPS ---

    fun getKnownApps(): Set<String> {
        return prefs?.getStringSet(KEY_KNOWN_APPS, emptySet()) ?: emptySet()
    }

    fun addKnownApp(packageName: String) {
        if (prefs == null) return
        val current = getKnownApps().toMutableSet()
        // add returns false for a package already stored, so a repeat causes no write and no
        // refresh.
        if (current.add(packageName)) {
            prefs?.edit()?.putStringSet(KEY_KNOWN_APPS, current)?.apply()
            // Because updateControllers assigns its controller list before registering packages,
            // this refresh already sees the new controllers.
            ActiveSessionRepository.refreshFilter()
        }
    }

    // --- APP SETTINGS ---

    fun isAutoResumeEnabled(): Boolean {
        // Defaults to true both when the key is absent and before init.
        return prefs?.getBoolean(KEY_AUTO_RESUME, true) ?: true
    }

    fun setAutoResumeEnabled(enabled: Boolean) {
        prefs?.edit()?.putBoolean(KEY_AUTO_RESUME, enabled)?.apply()
    }

    fun getJumpPreset(): Int {
        // Preset 0 is returned when nothing was stored or prefs is missing.
        return prefs?.getInt(KEY_JUMP_PRESET, 0) ?: 0
    }

    fun setJumpPreset(preset: Int) {
        if (prefs == null) return
        prefs?.edit()?.putInt(KEY_JUMP_PRESET, preset)?.apply()
        ActiveSessionRepository.refreshFilter()
    }

    // --- CAR BUTTONS MODE PER APP ---

    fun getCarButtonsMode(packageName: String): String {
        // Defaults to skip mode
        return prefs?.getString("$KEY_CAR_BUTTONS_MODE_PREFIX$packageName", CAR_BUTTONS_MODE_SKIP)
            ?: CAR_BUTTONS_MODE_SKIP
    }

    fun setCarButtonsMode(packageName: String, mode: String) {
        if (prefs == null) return
        // Validate mode value
        val validMode = if (mode == CAR_BUTTONS_MODE_SEEK) CAR_BUTTONS_MODE_SEEK else CAR_BUTTONS_MODE_SKIP
        prefs?.edit()?.putString("$KEY_CAR_BUTTONS_MODE_PREFIX$packageName", validMode)?.apply()
    }

    // --- FIRST RUN ---
    fun isFirstRun(): Boolean {
        // Reads true until setFirstRun stores false.
        return prefs?.getBoolean(KEY_FIRST_RUN, true) ?: true
    }

    fun setFirstRun(isFirst: Boolean) {
        prefs?.edit()?.putBoolean(KEY_FIRST_RUN, isFirst)?.apply()
    }
}
