/*
 * Shows one row per package name, sorted by app label. Each row reads its block state and car
 * buttons mode from PrefsManager when it is bound. It reports changes through the constructor
 * callbacks and does not update stored values itself. submitList replaces the list and redraws
 * every row.
 */
package com.bridera.streambridge

import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.button.MaterialButton
import com.google.android.material.materialswitch.MaterialSwitch
import com.bridera.streambridge.data.PrefsManager

class SessionAdapter(
    private val packageManager: PackageManager,
    private val onBlockChanged: (String, Boolean) -> Unit,
    private val onCarButtonsModeChanged: (String, String) -> Unit
) : RecyclerView.Adapter<SessionAdapter.ViewHolder>() {

    private var items: List<String> = emptyList()

    fun submitList(newItems: Set<String>) {
        // Sorts by the app label. If the lookup throws, for example for an uninstalled package,
        // the package name is used, so raw names sort among the labels. A Set input already has no
        // duplicate rows.
        items = newItems.toList().sortedBy { pkg ->
            try {
                val info = packageManager.getApplicationInfo(pkg, 0)
                packageManager.getApplicationLabel(info).toString()
            } catch (e: Exception) { pkg }
        }
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_session, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(items[position])
    }

    override fun getItemCount(): Int = items.size

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val nameText: TextView = itemView.findViewById(R.id.app_name)
        private val iconImage: ImageView = itemView.findViewById(R.id.app_icon)
        private val blockSwitch: MaterialSwitch = itemView.findViewById(R.id.block_switch)
        private val carButtonsModeButton: MaterialButton = itemView.findViewById(R.id.car_buttons_mode_button)

        fun bind(pkg: String) {
            var appInfo: ApplicationInfo? = null
            try {
                appInfo = packageManager.getApplicationInfo(pkg, 0)
            } catch (e: Exception) {
                // App might be uninstalled
            }
            
            // If the package is not found, the row shows the package name and no icon.
            val appName = appInfo?.let { packageManager.getApplicationLabel(it) } ?: pkg
            val appIcon = appInfo?.let { packageManager.getApplicationIcon(it) }
            
            nameText.text = appName
            // A null icon clears what a recycled row showed for its previous package.
            iconImage.setImageDrawable(appIcon)

            // Setup Block Switch
            blockSwitch.setOnCheckedChangeListener(null)
            // The old listener is removed first, so setting the stored state on a recycled row
            // does not fire the callback for the package it showed before.
            blockSwitch.isChecked = PrefsManager.isBlocked(pkg)
            blockSwitch.setOnCheckedChangeListener { _, isChecked ->
                onBlockChanged(pkg, isChecked)
            }

            // Setup Car Buttons Mode Selector
            val mode = PrefsManager.getCarButtonsMode(pkg)
            carButtonsModeButton.text = "Car Buttons: ${mode.replaceFirstChar { it.uppercase() }}"
            carButtonsModeButton.setOnClickListener {
                // Reads the stored mode on each click instead of using the mode from bind time, so
                // repeated taps alternate correctly as long as the callback stores the new mode.
                val currentMode = PrefsManager.getCarButtonsMode(pkg)
                // skip becomes seek, and any other stored value becomes skip.
                val newMode = if (currentMode == PrefsManager.CAR_BUTTONS_MODE_SKIP) PrefsManager.CAR_BUTTONS_MODE_SEEK else PrefsManager.CAR_BUTTONS_MODE_SKIP
                onCarButtonsModeChanged(pkg, newMode)
                // The label is updated here because the adapter is not notified of the change. The
                // first character is capitalized, so a mode value of "seek" would show "Car
                // Buttons: Seek".
                carButtonsModeButton.text = "Car Buttons: ${newMode.replaceFirstChar { it.uppercase() }}"
            }
        }
    }
}
