/*
 * The start, not a test: runs the app from MainActivity under Robolectric, its Android host here,
 * with three stand-in batteries (StandInBms, one per generation), as a user would, and prints what
 * the screen shows. `mvn -q test -Dtest=AppStart` shows the list after a scan; with
 * `-Dtap="Garage 2020,Boat 2021"` it taps those entries first and shows their loaded cards.
 */
package de.dortavik.app.stubs

import android.app.Activity
import android.bluetooth.BluetoothManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import de.dortavik.app.MainActivity
import de.dortavik.app.R
import de.dortavik.app.batteryView.BatteryCard
import de.dortavik.app.batteryView.MyCardItemsAdapter
import de.dortavik.app.model.DeviceTypes
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppStart {

    @Test
    fun start() {
        switchBluetoothOn()
        val batteries = listOf(
            StandInBms(DeviceTypes.BMS2020, "Garage 2020", "C0:00:00:00:20:20", voltage = 12.9f, current = 2.3f,
                remainingCapacity = 45000, fullChargeCapacity = 98000, designCapacity = 100000, cycles = 17),
            StandInBms(DeviceTypes.BMS2021, "Boat 2021", "C0:00:00:00:20:21"),
            StandInBms(DeviceTypes.BMS2022, "Van 2022", "C0:00:00:00:20:22", voltage = 26.4f, current = -8.2f,
                remainingCapacity = 21000, fullChargeCapacity = 200000, designCapacity = 200000, cycles = 311,
                cellVoltages = listOf(3.301f, 3.297f, 3.305f, 3.299f, 3.302f, 3.300f, 3.298f, 3.304f)),
        )
        batteries.forEach { println("stand-in $it") }
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        allowLocationWhenAsked(activity)
        batteries.forEach { it.advertise() }
        val list = activity.findViewById<LinearLayout>(R.id.scroll_ble_list)
        idleUntil { list.childCount == batteries.size }
        System.getProperty("tap")?.split(",")?.map(String::trim)?.filter(String::isNotEmpty)?.forEach { label ->
            println("tap '$label'")
            listEntry(activity, label).performClick()
            idleUntil(20_000) { cards(activity).any { it.name == label && it.fullyLoaded } }
        }
        printScreen(activity)
    }

    private fun printScreen(activity: Activity) {
        val list = activity.findViewById<LinearLayout>(R.id.scroll_ble_list)
        println("list:")
        for (i in 0 until list.childCount) println("  " + texts(list.getChildAt(i)).joinToString(" | "))
        println("hint 'no battery found': " + shown(activity.findViewById(R.id.no_battery_in_list)))
        println("placeholder 'no batteries': " + shown(activity.findViewById(R.id.view_no_batteries)))
        val tabs = activity.findViewById<TabLayout>(R.id.tab_layout)
        println("tabs: ${tabs.tabCount}, selected ${tabs.selectedTabPosition + 1}")
        val fragments = (activity.findViewById<ViewPager>(R.id.view_card_slider).adapter as MyCardItemsAdapter?)?.mFragments
        for (i in 0 until tabs.tabCount) {
            tabs.getTabAt(i)!!.select()
            idleUntil { fragments!![i].view != null }
            println("card ${i + 1}: " + texts(fragments!![i].requireView()).joinToString(" | "))
        }
    }

    private fun shown(view: View) = if (view.visibility == View.VISIBLE) "shown" else "hidden"

    private fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> listOf()
        view is TextView -> listOf(view.text.toString()).filter(String::isNotEmpty)
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> listOf()
    }
}

fun switchBluetoothOn() =
    shadowOf(RuntimeEnvironment.getApplication().getSystemService(BluetoothManager::class.java).adapter).setEnabled(true)

/** Grants the location permission the app asked for and hands the result to the activity, as the system does. */
fun allowLocationWhenAsked(activity: Activity) {
    val request = shadowOf(activity).lastRequestedPermission ?: return
    shadowOf(activity.application).grantPermissions(*request.requestedPermissions)
    activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(request.requestedPermissions.size))
}

fun listEntry(activity: Activity, label: String): View {
    val list = activity.findViewById<LinearLayout>(R.id.scroll_ble_list)
    return (0 until list.childCount).map(list::getChildAt)
        .first { it.findViewById<TextView>(R.id.list_item_text).text == label }
}

/** The cards the slider holds now, in tab order. */
fun cards(activity: Activity): List<BatteryCard> =
    (activity.findViewById<ViewPager>(R.id.view_card_slider).adapter as MyCardItemsAdapter?)?.mFragments
        ?.map { it.requireArguments().getParcelable<BatteryCard>("batteryCard")!! } ?: listOf()

/**
 * Runs the main looper's posts (the app's worker threads post their UI work there) until the
 * condition holds; fails after the time limit.
 */
fun idleUntil(timeoutMillis: Long = 5_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMillis
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        check(System.currentTimeMillis() < end) { "condition not met within $timeoutMillis ms" }
        Thread.sleep(20)
    }
}
