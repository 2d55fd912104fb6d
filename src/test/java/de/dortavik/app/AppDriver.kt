package de.dortavik.app

import android.Manifest
import android.app.Activity
import de.dortavik.app.model.Bms
import de.dortavik.app.model.BmsCommunicator
import de.dortavik.app.stubs.StandInBms
import de.dortavik.app.stubs.cards
import de.dortavik.app.stubs.idleUntil
import de.dortavik.app.stubs.listEntry
import de.dortavik.app.stubs.switchBluetoothOn
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** MainActivity with Bluetooth on and location held: it scans from its first resume. */
fun startScanning(): ActivityController<MainActivity> {
    switchBluetoothOn()
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
    return Robolectric.buildActivity(MainActivity::class.java).setup()
}

/** Advertises the stand-in, taps its list entry and waits until its card is fully loaded. */
fun connect(activity: Activity, bms: StandInBms) {
    bms.advertise()
    idleUntil { runCatching { listEntry(activity, bms.name!!) }.isSuccess }
    listEntry(activity, bms.name!!).performClick()
    idleUntil(15_000) { cards(activity).any { it.name == bms.name && it.fullyLoaded } }
}

/** The activity's communicator, as MainActivity holds it. */
fun communicator(activity: MainActivity): BmsCommunicator =
    MainActivity::class.java.getDeclaredField("bmsCommunicator").apply { isAccessible = true }.get(activity) as BmsCommunicator

fun bmsOf(activity: MainActivity, bms: StandInBms): Bms = communicator(activity).bmsArr[bms.address]!!
