/*
 * Builds the scrolling list of scanned Bluetooth batteries and keeps the reload button in step
 * with the scan state. populateBleList first calls initReloadButton, then clears the list
 * container and inflates one row per scanned device. Each row either jumps to the battery's tab
 * and offers disconnect, or starts a connection. Both row actions call updateCardSlider, and
 * disconnect rebuilds the whole list by calling populateBleList again. createListDivider draws a
 * separator at the bottom of every row except the last.
 */
package de.dortavik.app.blelist

import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.Intent
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.content.ContextCompat
import com.google.android.material.tabs.TabLayout
import de.dortavik.app.R
import de.dortavik.app.batteryView.updateCardSlider
import de.dortavik.app.model.BmsCommunicator
import de.dortavik.app.toDp

/**
 * Runs on every list rebuild: each call replaces the click listener and brings the rotation in
 * line with isScanning.
 */
fun initReloadButton(
    context: AppCompatActivity,
    bmsCommunicator: BmsCommunicator,
    scanDeviceListWithPermissionCheck: () -> Unit
) {
    val animRotate = AnimationUtils.loadAnimation(context, R.anim.rotate)
    val reloadBleButton: ImageView = context.findViewById(R.id.reloadBleListButton)
    reloadBleButton.setOnClickListener {
        if (!bmsCommunicator.bleConnector.isBluetoothEnabled()) {
            // Request code 1; when Bluetooth is off, a click asks the user to enable it instead of
            // scanning.
            context.startActivityForResult(Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), 1, null)
        } else {
            scanDeviceListWithPermissionCheck()
        }
    }
    // The animation checks keep a rebuild during a scan from restarting the rotation, and clear it
    // only when one is attached.
    if (bmsCommunicator.bleConnector.isScanning && reloadBleButton.animation == null) {
        Log.i("bleDebug", "rotation starting")
        reloadBleButton.startAnimation(animRotate)
    } else if (!bmsCommunicator.bleConnector.isScanning && reloadBleButton.animation != null) {
        Log.i("bleDebug", "rotation stopping")
        reloadBleButton.setAnimation(null)
        reloadBleButton.animate().cancel()
    }

}

fun populateBleList(
    context: AppCompatActivity,
    bmsCommunicator: BmsCommunicator,
    scanDeviceListWithPermissionCheck: () -> Unit
) {
    initReloadButton(context, bmsCommunicator, scanDeviceListWithPermissionCheck)

    val bleList = context.findViewById<LinearLayout>(R.id.scroll_ble_list)
    // renew entries
    bleList.removeAllViews()
    val inflater = LayoutInflater.from(context)
    // sortedBy puts devices with a null name before named ones; the loop index decides which rows
    // get a divider.
    val scannedDevices = bmsCommunicator.bleConnector.scannedBLEDevices.sortedBy { it.name }
    for ((i, device) in scannedDevices.withIndex()) {
        val listItem = inflater.inflate(R.layout.ble_list_item, bleList, false)
        val listItemText = listItem.findViewById<TextView>(R.id.list_item_text)
        val connectedLabel = listItem.findViewById<TextView>(R.id.list_item_connected_label)
        val disconnectBtn = listItem.findViewById<Button>(R.id.ble_disconnect_button)
        var deviceName = device.name ?: context.getString(R.string.battery_no_name)
        // The replacement applies only to an exact, case-sensitive match, and the replaced name is
        // what the tab lookup below compares against.
        if (deviceName == "xiaoxiang BMS") {
            deviceName = context.getString(R.string.battery_xiaoxiang_replacement)
        }
        val deviceAdress = device.address

        val progressBar = listItem.findViewById<ProgressBar>(R.id.connectProgressBar)

        val isCon = bmsCommunicator.bleConnector.isDeviceConnected(deviceAdress)
        progressBar.visibility = View.GONE

        listItemText.text = deviceName
        if (isCon) {
            connectedLabel.text = context.getString(R.string.connected_label)
            // The tab index comes from bmsArr sorted by name, so it is right only when the tabs
            // follow that same order; an unmatched name gives -1, getTabAt returns null and
            // nothing is selected.
            listItem.setOnClickListener {
                // navigate to the battery's tab
                val pos = bmsCommunicator.bmsArr.values.toList()
                    .sortedBy { it.name }.indexOfFirst { it.name == deviceName }
                val tabLayout = context.findViewById<TabLayout>(R.id.tab_layout)
                val tab = tabLayout.getTabAt(pos)
                tab?.select()
            }
            disconnectBtn.visibility = View.VISIBLE
            // The list is rebuilt at once, so this row and its listeners are discarded right after
            // the disconnect call.
            disconnectBtn.setOnClickListener {
                if (deviceAdress != null) {
                    bmsCommunicator.bleConnector.disconnectFromDevice(deviceAdress)
                }
                // reload list
                populateBleList(context, bmsCommunicator, scanDeviceListWithPermissionCheck)
                // update card slider
                updateCardSlider(context, bmsCommunicator, isAdded = false, isDeleted = true)
            }
        } else {
            // The spinner stays visible until the next populateBleList call hides it again; the
            // card slider is updated even when the address is null.
            listItem.setOnClickListener {
                if (deviceAdress != null) {
                    bmsCommunicator.bleConnector.connect(deviceAdress)
                    progressBar.visibility = View.VISIBLE
                }
                // update card slider
                updateCardSlider(context, bmsCommunicator, isAdded = true)
            }
        }
        // add divider
        if (i < scannedDevices.size - 1) {
            createListDivider(context, listItem)
        }
        bleList.addView(listItem)
    }
    val noBatteryInList: LinearLayout = context.findViewById(R.id.no_battery_in_list)
    // While a scan is running, an empty list shows no placeholder.
    if (scannedDevices.isEmpty() && !bmsCommunicator.bleConnector.isScanning) {
        noBatteryInList.visibility = View.VISIBLE
    } else {
        noBatteryInList.visibility = View.GONE
    }

}

fun createListDivider(
    context: Context,
    listItem: View
) {
    val listItemLayoutConst =
        listItem.findViewById<ConstraintLayout>(R.id.ble_list_item_constraint_layout)
    val listDivider = View(context)
    // The divider is added and given an id before the set is cloned, so the clone holds the
    // layout's existing constraints and applyTo keeps them while pinning the divider to the
    // bottom, start and end of the row.
    listItemLayoutConst.addView(listDivider)
    listDivider.id = View.generateViewId()
    listDivider.setBackgroundColor(ContextCompat.getColor(context, R.color.grey2))
    val params = ConstraintLayout.LayoutParams(
        ConstraintLayout.LayoutParams.MATCH_PARENT,
        toDp(1, context)   // thickness
    )
    listDivider.layoutParams = params
    val constraintSet = ConstraintSet()
    constraintSet.clone(listItemLayoutConst)
    constraintSet.connect(
        listDivider.id,
        ConstraintSet.BOTTOM,
        ConstraintSet.PARENT_ID,  // bottom of
        ConstraintSet.BOTTOM
    )
    constraintSet.connect(
        listDivider.id,
        ConstraintSet.START,
        ConstraintSet.PARENT_ID,
        ConstraintSet.START
    )
    constraintSet.connect(
        listDivider.id,
        ConstraintSet.END,
        ConstraintSet.PARENT_ID,
        ConstraintSet.END
    )
    constraintSet.applyTo(listItemLayoutConst)

}
