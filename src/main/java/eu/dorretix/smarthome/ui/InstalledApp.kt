package eu.dorretix.smarthome.ui

import android.content.ComponentName
import androidx.compose.ui.graphics.ImageBitmap

/** Informace o jedné nainstalované aplikaci; [component] je komponenta aktivity, která se spouští. */
data class InstalledApp(val label: String, val component: ComponentName, val icon: ImageBitmap?, val isLauncher: Boolean)
