/*
 * Drives MainActivity through Robolectric and checks each part of its screen against what
 * PrefsManager stores, in both directions: stored values must show on start, and taps must be
 * written back. Every test begins with resetApp, so the singletons hold only what the test puts
 * there. Every test ends by draining the main looper, so nothing posted leaks into the next test.
 * start builds a fully resumed activity and idles. Tests that call start a second time prove that
 * a stored value reaches a fresh screen.
 */
package com.bridera.streambridge

import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.TextView
import java.time.Duration
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.bridera.streambridge.data.PrefsManager
import com.google.android.material.card.MaterialCardView
import com.google.android.material.materialswitch.MaterialSwitch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Before
    fun setUp() = resetApp()

    @After
    fun tearDown() = idle()

    /**
     * With the default false, first run is marked done first, so the setup dialog never covers the
     * screen; with true, the stored flag is left alone, so the dialog shows only if first run was
     * never cleared.
     */
    private fun start(firstRun: Boolean = false): ActivityController<MainActivity> {
        if (!firstRun) PrefsManager.setFirstRun(false)
        // setup() runs create, start, postCreate, resume and visible; the idle() after it runs
        // whatever those steps posted to the main looper before the test reads any view.
        return Robolectric.buildActivity(MainActivity::class.java).setup().also { idle() }
    }

    /** Lets the list lay out its rows again after a change. */
    private fun nextFrame() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))

    /**
     * The cast fails with ClassCastException if the newest dialog is not an appcompat AlertDialog,
     * so a caller needs the activity to have just shown one.
     */
    private fun latestDialog() = ShadowDialog.getLatestDialog() as AlertDialog

    /**
     * Checks the status card as a whole: its text, the drawable resource the icon was inflated
     * from as the shadow records it, and the card's default background colour.
     */
    private fun assertStatus(activity: MainActivity, text: String, icon: Int, color: Int) {
        assertEquals(text, activity.findViewById<TextView>(R.id.status_text).text.toString())
        assertEquals(icon, shadowOf(activity.findViewById<ImageView>(R.id.status_icon).drawable).createdFromResId)
        assertEquals(color, activity.findViewById<MaterialCardView>(R.id.status_card).cardBackgroundColor.defaultColor)
    }

    @Test
    fun startDropsUninstalledAppsAndShowsNotificationAccess() {
        // com.music is installed but com.gone is not, and both are known and blocked, so start
        // must forget com.gone in both lists while keeping com.music.
        install("com.music", "Music")
        listOf("com.music", "com.gone").forEach { PrefsManager.addKnownApp(it); PrefsManager.setBlocked(it, true) }

        val controller = start()
        val activity = controller.get()

        assertEquals(setOf("com.music"), PrefsManager.getKnownApps())
        assertEquals(setOf("com.music"), PrefsManager.getBlacklist())
        // No app has been granted notification listener access yet, so the card reports the
        // permission as missing.
        assertStatus(activity, "Status: Permission Missing", R.drawable.ic_error_circle, Color.parseColor("#F9DEDC"))

        // Grants access by writing the secure setting as package/service class; the card only
        // changes after pause().resume(), so the check is expected on resume and not from a
        // settings observer.
        Settings.Secure.putString(activity.contentResolver, "enabled_notification_listeners",
            "com.bridera.streambridge/com.bridera.streambridge.services.NotificationCollectorService")
        controller.pause().resume()
        assertStatus(activity, "Status: Active & Ready", R.drawable.ic_check_circle, activity.getColor(R.color.primaryContainer))
    }

    @Test
    fun setupDialogShowsOnFirstStartOnly() {
        // After resetApp the first-run flag was never cleared, so this start shows the setup
        // dialog, which back or an outside touch cannot dismiss.
        start(firstRun = true)
        val dialog = latestDialog()
        assertTrue(dialog.isShowing)
        assertFalse(shadowOf(dialog as Dialog).isCancelable)

        // The positive button clears the flag once its click has run on the main looper.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertFalse(PrefsManager.isFirstRun())

        // ShadowDialog's list of shown dialogs spans the whole test, so a count still at 1 means
        // this second start showed no dialog.
        start(firstRun = true)
        assertEquals(1, ShadowDialog.getShownDialogs().size)
    }

    @Test
    fun notificationAccessOpensListenerSettingsOnlyFromOpenSettings() {
        val activity = start().get()
        val button = activity.findViewById<Button>(R.id.permission_button)

        // Cancel must start nothing: nextStartedActivity returns the newest started intent and
        // removes it, so null means no activity was launched.
        button.performClick()
        latestDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        idle()
        assertNull(shadowOf(activity).nextStartedActivity)

        button.performClick()
        // Open Settings goes to the system's notification listener settings screen; the action
        // string is the value of Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS.
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS", shadowOf(activity).nextStartedActivity.action)
    }

    @Test
    fun kofiButtonOpensItsAddress() {
        val activity = start().get()
        // The button hands a VIEW intent to the system instead of opening a screen of the app.
        activity.findViewById<Button>(R.id.kofi_button).performClick()

        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals(Uri.parse("https://ko-fi.com/example"), intent.data)
    }

    @Test
    fun settingsHeaderShowsAndHidesSettings() {
        val activity = start().get()
        val content = activity.findViewById<View>(R.id.settings_content)
        val arrow = activity.findViewById<TextView>(R.id.settings_arrow)

        // Settings start collapsed; each header tap toggles the content between VISIBLE and GONE
        // and turns the arrow to 180 degrees or back to 0.
        activity.findViewById<View>(R.id.settings_header).performClick()
        assertEquals(View.VISIBLE, content.visibility)
        assertEquals(180f, arrow.rotation)

        activity.findViewById<View>(R.id.settings_header).performClick()
        assertEquals(View.GONE, content.visibility)
        assertEquals(0f, arrow.rotation)
    }

    @Test
    fun autoResumeSwitchShowsAndStoresTheSetting() {
        val switch = start().get().findViewById<MaterialSwitch>(R.id.auto_resume_switch)
        // Auto-resume is on when nothing has been stored.
        assertTrue(switch.isChecked)

        // The click flips the switch and its listener writes the new value straight to
        // PrefsManager; the second start checks that a fresh activity reads it back.
        switch.performClick()
        assertFalse(PrefsManager.isAutoResumeEnabled())
        assertFalse(start().get().findViewById<MaterialSwitch>(R.id.auto_resume_switch).isChecked)
    }

    @Test
    fun jumpPresetShowsStoredChoiceAndStoresNewOne() {
        // Preset 2 must check preset_2 on start, and tapping preset_3 stores 3.
        PrefsManager.setJumpPreset(2)
        val activity = start().get()
        assertTrue(activity.findViewById<RadioButton>(R.id.preset_2).isChecked)

        activity.findViewById<RadioButton>(R.id.preset_3).performClick()
        assertEquals(3, PrefsManager.getJumpPreset())

        // A stored preset of 7 has no radio button, so the screen falls back to preset_0.
        PrefsManager.setJumpPreset(7)
        assertTrue(start().get().findViewById<RadioButton>(R.id.preset_0).isChecked)
    }

    @Test
    @Config(qualifiers = "h1200dp") // room for every row
    fun appListShowsKnownAppsAndStoresTheirSettings() {
        // Package names and labels sort in opposite orders, and zeta is added first, so the rows
        // must follow labels: Alpha Music before Zeta Player, whatever the package or insertion
        // order.
        install("z.alpha", "Alpha Music")
        install("a.zeta", "Zeta Player")
        PrefsManager.addKnownApp("a.zeta")
        PrefsManager.addKnownApp("z.alpha")
        val activity = start().get()
        // A session of an app that the package manager cannot see becomes known while the screen is open.
        PrefsManager.addKnownApp("com.hidden")
        // The screen must refresh while open; nextFrame gives the list time to rebind and lay out
        // the new row.
        nextFrame()

        val list = activity.findViewById<RecyclerView>(R.id.recycler_view)
        val rows = (0 until list.childCount).map { list.getChildAt(it) }
        assertEquals(listOf("Alpha Music", "Zeta Player", "com.hidden"),
            rows.map { it.findViewById<TextView>(R.id.app_name).text.toString() })
        // Installed apps show their icon; com.hidden has no package manager entry, so its row
        // shows the package name and no icon.
        assertNotNull(rows[0].findViewById<ImageView>(R.id.app_icon).drawable)
        assertNull(rows[2].findViewById<ImageView>(R.id.app_icon).drawable)

        // Blocking writes to PrefsManager at once; after nextFrame the row is fetched again
        // because the list may have rebound its children.
        rows[0].findViewById<MaterialSwitch>(R.id.block_switch).performClick()
        assertTrue(PrefsManager.isBlocked("z.alpha"))
        nextFrame()
        list.getChildAt(0).findViewById<MaterialSwitch>(R.id.block_switch).performClick()
        assertFalse(PrefsManager.isBlocked("z.alpha"))

        // Car buttons start in skip mode; each tap flips between skip and seek, updates the label
        // and stores the mode for z.alpha.
        val mode = list.getChildAt(0).findViewById<Button>(R.id.car_buttons_mode_button)
        assertEquals("Car Buttons: Skip", mode.text.toString())
        mode.performClick()
        assertEquals("Car Buttons: Seek", mode.text.toString())
        assertEquals(PrefsManager.CAR_BUTTONS_MODE_SEEK, PrefsManager.getCarButtonsMode("z.alpha"))
        mode.performClick()
        assertEquals("Car Buttons: Skip", mode.text.toString())
        assertEquals(PrefsManager.CAR_BUTTONS_MODE_SKIP, PrefsManager.getCarButtonsMode("z.alpha"))
    }
}
