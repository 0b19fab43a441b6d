/*
 * Collects the device's startable activities and shows them as a tappable grid. loadInstalledApps
 * queries activities for ACTION_MAIN with the LAUNCHER category and then the HOME category on the
 * IO dispatcher. It drops duplicates, then sorts by label. AppsPage loads that list once through
 * produceState and shows a spinner, an empty message or a grid of AppTile. A tap calls launchApp,
 * which allows the package in Kiosk and then starts it. The isLauncher flag, set only for entries
 * from the HOME group, picks both the launch category and the tile's extra caption.
 */
package eu.dorretix.smarthome.ui

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.util.Log
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.graphics.drawable.toBitmap
import eu.dorretix.smarthome.R
import eu.dorretix.smarthome.kiosk.Kiosk
import java.text.Collator
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Načte ikony všech (launcher) aplikací a kandidátů na „domovský“ launcher. */
suspend fun loadInstalledApps(context: Context): List<InstalledApp> =
    withContext(Dispatchers.IO) {
        val pm = context.packageManager
        // Keyed by "package/activity", so each component appears at most once; the final sort
        // replaces the insertion order.
        val byComponent = LinkedHashMap<String, InstalledApp>()

        // Dvě skupiny: běžné aplikace (CATEGORY_LAUNCHER) a kandidáti na domovský launcher
        // (CATEGORY_HOME). Vlastní balíček vynecháme.
        val groups = listOf(
            Intent.CATEGORY_LAUNCHER to false,
            Intent.CATEGORY_HOME to true,
        )

        for ((category, isLauncherGroup) in groups) {
            // A failed query counts as an empty group, so the other group still loads.
            val infos = runCatching {
                pm.queryIntentActivities(
                    Intent(Intent.ACTION_MAIN).addCategory(category),
                    PackageManager.MATCH_ALL,
                )
            }.getOrDefault(emptyList())

            for (ri in infos) {
                val ai = ri.activityInfo ?: continue
                if (ai.packageName == context.packageName) continue
                // Aktivitu FallbackHome vynecháme.
                if (ai.name.endsWith("FallbackHome")) continue
                val key = "${ai.packageName}/${ai.name}"
                // The first entry for a component wins, so an activity in both groups keeps
                // isLauncher = false.
                if (key in byComponent) continue
                // Z „kandidátů“ jen balíčky, které už nejsou mezi běžnými aplikacemi.
                if (isLauncherGroup && byComponent.values.any { it.component.packageName == ai.packageName }) continue
                // A null or blank label falls back to the package name; for example, a label of "
                // " trims to "" and becomes the package name.
                val label = ri.loadLabel(pm)?.toString()?.trim()
                    ?.takeIf { it.isNotEmpty() } ?: ai.packageName
                // The icon is rasterised to a 144×144 px bitmap; if loading fails it stays null
                // and the tile draws a generic icon instead.
                val icon = runCatching { ri.loadIcon(pm).toBitmap(144, 144).asImageBitmap() }.getOrNull()
                byComponent[key] = InstalledApp(label, ComponentName(ai.packageName, ai.name), icon, isLauncherGroup)
            }
        }

        val collator = Collator.getInstance(Locale.getDefault())
        // Orders labels by the current locale's collation, with package name as the tie-breaker.
        // For example, two apps both labelled "Mail" from packages a.x and b.y come out a.x first.
        byComponent.values.sortedWith { a, b ->
            val c = collator.compare(a.label, b.label)
            if (c != 0) c else a.component.packageName.compareTo(b.component.packageName)
        }
    }

fun launchApp(context: Context, app: InstalledApp) {
    // Balíček nejdřív povolíme v kiosk režimu.
    Kiosk.allowPackage(context, app.component.packageName)

    // NEW_TASK is needed because the Context may not be an Activity. The category mirrors the
    // group the entry came from.
    val launch = Intent(Intent.ACTION_MAIN)
        .addCategory(if (app.isLauncher) Intent.CATEGORY_HOME else Intent.CATEGORY_LAUNCHER)
        .setComponent(app.component)
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
    // A failed start is only logged; the user gets no feedback.
    runCatching {
        context.startActivity(launch)
    }.onFailure { e -> Log.w("ImApps", "Start ${app.component}: ${e.message}") }
}

@Composable
fun AppsPage() {
    val context = LocalContext.current
    // Starts as null, which means "loading". With no keys, the load runs once while AppsPage stays
    // in composition, so newly installed apps appear only after it re-enters.
    val apps by produceState<List<InstalledApp>?>(null) {
        value = loadInstalledApps(context)
    }

    Column(Modifier.fillMaxSize()) {
        Text(stringResource(R.string.apps_title), fontSize = 22.sp, color = ImColors.goldLight)
        Spacer(Modifier.height(4.dp))
        Text(stringResource(R.string.apps_hint), fontSize = 13.sp, color = ImColors.muted)
        Spacer(Modifier.height(16.dp))

        // A local copy of the delegated state lets the null and empty checks smart-cast.
        val list = apps
        when {
            list == null -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = ImColors.gold)
            }
            list.isEmpty() -> Text(
                stringResource(R.string.apps_empty),
                color = ImColors.muted
            )
            else -> LazyVerticalGrid(
                columns = GridCells.Adaptive(minSize = 128.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
                contentPadding = PaddingValues(bottom = 18.dp)
            ) {
                // The grid key matches the deduplication key, so it is unique for each tile.
                items(list, key = { it.component.flattenToShortString() }) { app ->
                    AppTile(app, onClick = { launchApp(context, app) })
                }
            }
        }
    }
}

@Composable
private fun AppTile(app: InstalledApp, onClick: () -> Unit) {
    val shape = RoundedCornerShape(14.dp)
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(ImColors.panel.copy(alpha = 0.55f))
            .border(1.dp, ImColors.gold.copy(alpha = 0.18f), shape)
            .clickable(onClick = onClick)
            .padding(horizontal = 8.dp, vertical = 14.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        if (app.icon != null) {
            Image(
                bitmap = app.icon,
                contentDescription = null,
                modifier = Modifier.size(56.dp)
            )
        } else {
            ImIcon("apps", ImColors.muted, 56.dp)
        }
        Spacer(Modifier.height(8.dp))
        // minLines equal to maxLines keeps every label two lines tall, so tiles in a row line up.
        Text(
            text = app.label,
            fontSize = 13.sp,
            lineHeight = 16.sp,
            textAlign = TextAlign.Center,
            maxLines = 2,
            minLines = 2,
            overflow = TextOverflow.Ellipsis
        )
        // Non-launcher tiles still get an empty caption row, so their height matches the launcher
        // tiles.
        Text(
            text = if (app.isLauncher) stringResource(R.string.apps_launcher) else "",
            fontSize = 11.sp,
            lineHeight = 13.sp,
            color = ImColors.gold,
        )
    }
}
