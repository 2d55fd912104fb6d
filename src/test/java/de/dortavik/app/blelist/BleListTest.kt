package de.dortavik.app.blelist

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.android.material.tabs.TabLayout
import de.dortavik.app.MainActivity
import de.dortavik.app.R
import de.dortavik.app.communicator
import de.dortavik.app.connect
import de.dortavik.app.model.DeviceTypes
import de.dortavik.app.startScanning
import de.dortavik.app.stubs.StandInBms
import de.dortavik.app.stubs.cards
import de.dortavik.app.stubs.idleUntil
import de.dortavik.app.stubs.listEntry
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class BleListTest {

    /**
     * The text of each list entry, in the order the list shows them.
     */
    private fun labels(activity: MainActivity): List<String> {
        val list = activity.findViewById<ViewGroup>(R.id.scroll_ble_list)
        return (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.list_item_text).text.toString() }
    }

    private fun entryView(activity: MainActivity, bms: StandInBms, id: Int) = listEntry(activity, bms.name!!).findViewById<View>(id)

    /**
     * The GATT opened last to that device; after a retry, earlier ones remain in the list.
     */
    private fun gattOf(bms: StandInBms): BluetoothGatt = shadowOf(bms.device).bluetoothGatts.last()

    @Test
    fun scanListsEachBmsAdvertiserOnceSortedByNameWhileTheReloadIconRotates() {
        val activity = startScanning().get()
        val reload = activity.findViewById<View>(R.id.reloadBleListButton)
        // The reload icon carries an animation only while a scan runs.
        assertTrue(reload.animation != null)
        // Advertising twice must still give a single entry.
        StandInBms(DeviceTypes.BMS2021, "Zeta", "C0:00:00:00:00:01").apply { advertise(); advertise() }
        // An advertiser with this name is listed under a replacement label, and one without a name
        // under the no-name label.
        StandInBms(DeviceTypes.BMS2022, "xiaoxiang BMS", "C0:00:00:00:00:02").advertise()
        StandInBms(DeviceTypes.BMS2020, null, "C0:00:00:00:00:03").advertise()
        val adapter = RuntimeEnvironment.getApplication().getSystemService(BluetoothManager::class.java).adapter
        val foreign = adapter.getRemoteDevice("C0:00:00:00:00:04")
        // A device with an unrelated scan record is fed to every registered callback and must stay
        // out of the list.
        val record = ScanRecord.parseFromBytes(byteArrayOf(3, 0x03, 0x0f, 0x18))
        shadowOf(adapter.bluetoothLeScanner).scanCallbacks.forEach {
            it.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, ScanResult(foreign, record, -50, 0))
        }
        // Three entries, because the foreign device is not listed.
        idleUntil { labels(activity).size == 3 }
        assertEquals(listOf(activity.getString(R.string.battery_no_name), "Zeta", activity.getString(R.string.battery_xiaoxiang_replacement)),
            labels(activity))
        // The no-battery hint hides once something is listed.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.no_battery_in_list).visibility)
    }

    @Test
    fun scanStopsAfter18SecondsAndShowsTheHintWhenNothingWasFound() {
        val activity = startScanning().get()
        val reload = activity.findViewById<View>(R.id.reloadBleListButton)
        // While the scan runs, the hint stays hidden even though the list is empty.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.no_battery_in_list).visibility)
        val start = System.currentTimeMillis()
        // Waits up to 25 s for the animation to clear, which must take more than 17 s.
        idleUntil(25_000) { reload.animation == null }
        assertTrue(System.currentTimeMillis() - start > 17_000)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.no_battery_in_list).visibility)
    }

    @Test
    fun tapConnectsSubscribesAndAddsASelectedCard() {
        val activity = startScanning().get()
        val bms = StandInBms(DeviceTypes.BMS2021, "Alpha", "C0:00:00:00:00:11")
        // The first request goes unanswered, so the card cannot be fully loaded when it first
        // appears.
        bms.leaveOutNextAnswer = true
        bms.advertise()
        idleUntil { labels(activity) == listOf("Alpha") }
        listEntry(activity, "Alpha").performClick()
        // The progress bar shows at once, before any connection callback.
        assertEquals(View.VISIBLE, entryView(activity, bms, R.id.connectProgressBar).visibility)
        idleUntil { cards(activity).map { it.name } == listOf("Alpha") }
        val card = activity.findViewById<ViewGroup>(R.id.view_card_slider)
        idleUntil { card.findViewById<TextView>(R.id.text_battery_id)?.text == "Battery Alpha" }
        // Without a full load the front offers no details button.
        assertTrue(card.findViewById<View>(R.id.button_battery_details) == null)
        // The tab of the new and only card is selected, and the no-batteries view hides.
        assertEquals(0, activity.findViewById<TabLayout>(R.id.tab_layout).selectedTabPosition)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.view_no_batteries).visibility)
        idleUntil { entryView(activity, bms, R.id.list_item_connected_label).let { it is TextView && it.text == "connected" } }
        assertEquals(View.VISIBLE, entryView(activity, bms, R.id.ble_disconnect_button).visibility)
        // Subscription is checked on the 00002902 descriptor of that characteristic, which must
        // hold the enable-notification value.
        val notify = gattOf(bms).getService(UUID.fromString("0000fee0-0000-1000-8000-00805f9b34fb"))
            .getCharacteristic(UUID.fromString("0000fee1-0000-1000-8000-00805f9b34fb"))
            .getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"))
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, notify.value)
    }

    @Test
    fun status133RetriesAndOtherErrorsDisconnect() {
        val activity = startScanning().get()
        val bms = StandInBms(DeviceTypes.BMS2022, "Beta", "C0:00:00:00:00:21")
        // The first connection attempt fails; connect() still finishes because a second GATT is
        // opened, hence two GATT objects.
        bms.failNextConnection = true
        connect(activity, bms)
        assertEquals(2, shadowOf(bms.device).bluetoothGatts.size)
        val gatt = gattOf(bms)
        // A disconnect reported with another failure status removes the card, marks the device as
        // not connected and closes the GATT.
        shadowOf(gatt).gattCallback.onConnectionStateChange(gatt, BluetoothGatt.GATT_FAILURE, BluetoothProfile.STATE_DISCONNECTED)
        idleUntil { cards(activity).isEmpty() }
        assertFalse(communicator(activity).bleConnector.isDeviceConnected(bms.address))
        assertTrue(shadowOf(gatt).isClosed)
    }

    @Test
    fun tappingAConnectedEntrySelectsItsTabAndTheTabFollowsAdditions() {
        val activity = startScanning().get()
        val tabs = activity.findViewById<TabLayout>(R.id.tab_layout)
        val b = StandInBms(DeviceTypes.BMS2021, "B", "C0:00:00:00:00:31")
        val c = StandInBms(DeviceTypes.BMS2021, "C", "C0:00:00:00:00:32")
        // C connects first, then B, yet the cards are ordered B, C.
        connect(activity, c)
        connect(activity, b)
        assertEquals(listOf("B", "C"), cards(activity).map { it.name })
        // The latest addition, B at position 0, ends up selected.
        idleUntil { tabs.selectedTabPosition == 0 }
        // Tapping an entry that is already connected only selects its tab, here C at 1.
        listEntry(activity, "C").performClick()
        assertEquals(1, tabs.selectedTabPosition)
        connect(activity, StandInBms(DeviceTypes.BMS2021, "A", "C0:00:00:00:00:33"))
        // A is added in front, and its tab 0 is selected.
        idleUntil { tabs.selectedTabPosition == 0 && cards(activity).size == 3 }
    }

    @Test
    fun disconnectButtonAndADroppedLinkRemoveTheBatteryAndItsCard() {
        val activity = startScanning().get()
        val kept = StandInBms(DeviceTypes.BMS2020, "Kept", "C0:00:00:00:00:41")
        val dropped = StandInBms(DeviceTypes.BMS2021, "Dropped", "C0:00:00:00:00:42")
        connect(activity, kept)
        connect(activity, dropped)
        // Losing the link without a tap removes only that battery's card and hides its disconnect
        // button.
        dropped.dropLink()
        idleUntil { cards(activity).map { it.name } == listOf("Kept") }
        assertEquals(View.GONE, entryView(activity, dropped, R.id.ble_disconnect_button).visibility)
        // After a reload, only Kept is listed.
        activity.findViewById<View>(R.id.reloadBleListButton).performClick()
        idleUntil { labels(activity) == listOf("Kept") }
        // The disconnect button removes the last battery from bmsArr and from the slider, so the
        // no-batteries view returns.
        entryView(activity, kept, R.id.ble_disconnect_button).performClick()
        idleUntil { cards(activity).isEmpty() }
        assertTrue(communicator(activity).bmsArr.isEmpty())
        assertEquals(View.GONE, entryView(activity, kept, R.id.ble_disconnect_button).visibility)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.view_no_batteries).visibility)
    }
}
