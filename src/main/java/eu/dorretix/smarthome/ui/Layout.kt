package eu.dorretix.smarthome.ui

import android.content.Context
import androidx.compose.runtime.Composable

// ── Adaptivní layout: phone × tablet ─────────────────────────────────────────
//
// Přepínač mezi kompaktní (mobil) a rozšířenou (tablet) úpravou aplikace.
// Detekce je momentálně vypnutá — vždy se použije rozšířená úprava.

/** Hranice šířky okna (dp) mezi mobilem a tabletem. */
internal const val TABLET_MIN_DP = 600

/** Composable varianta — vždy false (kompaktní úprava je vypnutá). */
@Composable
fun isCompact(): Boolean = false

/** Kontextová varianta — shodná s [isPhoneScreen]. */
fun isCompact(context: Context): Boolean = isPhoneScreen(context)

/** Zda jde o obrazovku mobilu; vždy false. */
fun isPhoneScreen(context: Context): Boolean = false
