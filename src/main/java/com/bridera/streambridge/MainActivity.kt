/*
 * Builds the main settings screen, where values are read from PrefsManager and written straight
 * back by the listeners. onCreate calls PrefsManager.init before any other PrefsManager use in
 * this class. On first run it shows a setup dialog that cannot be dismissed. It then wires the
 * accordion, the auto-resume switch and the jump preset group. The app list is a SessionAdapter
 * fed by ActiveSessionRepository.allAppPackages. The status card shows whether notification
 * listener access is granted, and is recomputed in onCreate and on every onResume because access
 * is granted outside the app.
 */
package com.bridera.streambridge

import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView

import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.card.MaterialCardView
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.materialswitch.MaterialSwitch
import com.bridera.streambridge.data.ActiveSessionRepository
import com.bridera.streambridge.data.PrefsManager

class MainActivity : AppCompatActivity() {

    private lateinit var adapter: SessionAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        // Called before super.onCreate and setContentView, so the window is set to draw behind the
        // system bars before any content exists.
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // --- Initialize Prefs & Validation ---
        PrefsManager.init(this)
        PrefsManager.validateApps(this)

        // --- First Run Check ---
        if (PrefsManager.isFirstRun()) {
            // show() does not block, so the rest of onCreate keeps setting up the screen
            // underneath the dialog.
            showSetupDialog()
        }

        val statusText = findViewById<TextView>(R.id.status_text)
        val statusIcon = findViewById<ImageView>(R.id.status_icon)
        val permButton = findViewById<Button>(R.id.permission_button)
        val autoResumeSwitch = findViewById<MaterialSwitch>(R.id.auto_resume_switch)
        val jumpPresetGroup = findViewById<RadioGroup>(R.id.jump_preset_group)
        val recyclerView = findViewById<RecyclerView>(R.id.recycler_view)

        // --- Ko-fi Button ---
        val kofiButton = findViewById<Button>(R.id.kofi_button)
        kofiButton.setOnClickListener {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://ko-fi.com/example"))
            startActivity(intent)
        }

        // --- Settings Accordion ---
        val settingsHeader = findViewById<View>(R.id.settings_header)
        val settingsContent = findViewById<View>(R.id.settings_content)
        val settingsArrow = findViewById<TextView>(R.id.settings_arrow)

        // Toggles the section between shown and gone. The arrow is at 0 degrees when collapsed and
        // 180 when expanded. The starting state comes from the layout.
        settingsHeader.setOnClickListener {
            if (settingsContent.visibility == View.VISIBLE) {
                settingsContent.visibility = View.GONE
                settingsArrow.rotation = 0f
            } else {
                settingsContent.visibility = View.VISIBLE
                settingsArrow.rotation = 180f
            }
        }

        // Initial Status Check
        val statusCard = findViewById<MaterialCardView>(R.id.status_card)
        updateStatus(statusText, statusIcon, statusCard)

        // --- Auto Resume Setup ---
        autoResumeSwitch.isChecked = PrefsManager.isAutoResumeEnabled()
        // The listener is attached after the stored value is applied, so restoring the switch does
        // not write the same value back.
        autoResumeSwitch.setOnCheckedChangeListener { _, isChecked ->
            PrefsManager.setAutoResumeEnabled(isChecked)
        }

        // --- Jump Preset Setup ---
        when (PrefsManager.getJumpPreset()) {
            // Stored presets 1 to 3 select their matching button. Any other value, such as 0 or an
            // out-of-range 7, falls back to preset_0.
            1 -> findViewById<RadioButton>(R.id.preset_1).isChecked = true
            2 -> findViewById<RadioButton>(R.id.preset_2).isChecked = true
            3 -> findViewById<RadioButton>(R.id.preset_3).isChecked = true
            else -> findViewById<RadioButton>(R.id.preset_0).isChecked = true
        }

        // Attached after the restore above, so restoring the checked button does not store it
        // again. Choosing preset_2 stores 2, and any id not listed here stores 0.
        jumpPresetGroup.setOnCheckedChangeListener { _, checkedId ->
            val presetIndex = when (checkedId) {
                R.id.preset_1 -> 1
                R.id.preset_2 -> 2
                R.id.preset_3 -> 3
                else -> 0
            }
            PrefsManager.setJumpPreset(presetIndex)
        }

        // Permission Button
        permButton.setOnClickListener {
            // From API 33 (TIRAMISU) on, the user first sees instructions for the
            // restricted-settings step and then opens the listener settings from the dialog. Older
            // versions go straight to the settings.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                MaterialAlertDialogBuilder(this)
                    .setTitle("Enable Notification Access")
                    .setMessage("1. Find 'StreamBridge' in the list.\n2. Toggle the switch ON.\n\nUNABLE TO GRANT PERMISSIONS?\nAndroid 13+ restricts this for sideloaded apps.\n\nTO FIX:\n1. Go to Phone Settings -> Apps -> StreamBridge.\n2. Tap the 3-dot menu (top right).\n3. Select 'Allow restricted settings'.\n4. Return here and try again.")
                    .setPositiveButton("Open Settings") { _, _ ->
                        startActivity(Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS))
                    }
                    .setNegativeButton("Cancel", null)
                    .show()
            } else {
                startActivity(Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS))
            }
        }

        // App List Setup
        // The callbacks write straight to PrefsManager. The adapter reads the current values back
        // from PrefsManager when it binds rows.
        adapter = SessionAdapter(
            packageManager,
            { pkg, isBlocked -> PrefsManager.setBlocked(pkg, isBlocked) },
            { pkg, mode -> PrefsManager.setCarButtonsMode(pkg, mode) }
        )
        
        recyclerView.layoutManager = LinearLayoutManager(this)
        // The observer below replaces the whole list on each emission of package names. It is tied
        // to this activity's lifecycle.
        recyclerView.adapter = adapter

        // Observe
        ActiveSessionRepository.allAppPackages.observe(this) { packages ->
            adapter.submitList(packages)
        }
    }

    override fun onResume() {
        super.onResume()
        val statusText = findViewById<TextView>(R.id.status_text)
        val statusIcon = findViewById<ImageView>(R.id.status_icon)
        val statusCard = findViewById<MaterialCardView>(R.id.status_card)
        // Repeats the onCreate check, because access may have changed while the user was in the
        // listener settings opened by permButton.
        updateStatus(statusText, statusIcon, statusCard)
        ActiveSessionRepository.refreshFilter()
    }

    private fun updateStatus(textView: TextView, imageView: ImageView, cardView: MaterialCardView) {
        if (isNotificationServiceEnabled()) {
            textView.text = "Status: Active & Ready"
            imageView.setImageResource(R.drawable.ic_check_circle)
            cardView.setCardBackgroundColor(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.primaryContainer)))
        } else {
            textView.text = "Status: Permission Missing"
            imageView.setImageResource(R.drawable.ic_error_circle)
            cardView.setCardBackgroundColor(ColorStateList.valueOf(Color.parseColor("#F9DEDC")))
        }
    }

    /**
     * Reads the secure setting as one flat string. It returns false when the setting is null, and
     * true when this app's package name appears anywhere in that string.
     */
    private fun isNotificationServiceEnabled(): Boolean {
        val flat = Settings.Secure.getString(contentResolver, "enabled_notification_listeners")
        return flat != null && flat.contains(packageName)
    }

    private fun showSetupDialog() {
        MaterialAlertDialogBuilder(this)
            .setTitle("One-Time Setup Required")
            .setMessage("To use this app in your car, you MUST enable Developer Mode in Android Auto:\n\n1. Open Android Auto settings on your phone.\n2. Scroll to 'Version' and tap it 10 times.\n3. Tap the 3-dot menu -> Developer Settings.\n4. Check 'Unknown Sources'.\n\nIf you skip this, the app will NOT appear on your car screen!")
            .setPositiveButton("Got it") { dialog, _ ->
                PrefsManager.setFirstRun(false)
                // First run is cleared only here. Because the dialog is not cancelable, it comes
                // back on every launch until "Got it" is tapped.
                dialog.dismiss()
            }
            .setCancelable(false)
            .show()
    }
}
