/*
 * Main screen that joins the BLE device list and the battery card slider to one BmsCommunicator.
 * Connector and communicator callbacks are moved onto the UI thread before they rebuild views.
 * onResume prompts to enable Bluetooth, scans after a location permission check and starts
 * updates. onPause stops the updates. Two flags let one cancelled Bluetooth prompt or one
 * permission denial skip its request on the next resume only.
 */
package de.dortavik.app

import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.os.Bundle
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import de.dortavik.app.batteryView.updateCardSlider
import de.dortavik.app.blelist.populateBleList
import de.dortavik.app.model.BmsCommunicator
import permissions.dispatcher.PermissionUtils

class MainActivity : AppCompatActivity() {

    private lateinit var bmsCommunicator: BmsCommunicator
    private var bluetoothDenied: Boolean = false
    private var locationDenied: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        // Set before super.onCreate and setContentView, so the layout inflates in day mode.
        AppCompatDelegate.setDefaultNightMode(
            AppCompatDelegate.MODE_NIGHT_NO);
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        bmsCommunicator = BmsCommunicator(this)
        // runOnUiThread keeps the list rebuild on the main thread, whichever thread the connector
        // calls from.
        bmsCommunicator.bleConnector.listener = { runOnUiThread {
            populateBleList(this, bmsCommunicator) {
                scanDeviceListWithPermissionCheck()
            }
        } }

        bmsCommunicator.listener = { reason -> Log.i("bleDebug", "bmsCommunicator.listener with reason: $reason"); runOnUiThread {
            // The reason string chooses how the slider refreshes: "addDevice" and "removeDevice"
            // pass their own flags, and any other reason uses the defaults.
            when (reason) {
                "addDevice" -> updateCardSlider(this, bmsCommunicator, true)
                "removeDevice" -> updateCardSlider(this, bmsCommunicator, false, true)
                else -> updateCardSlider(this, bmsCommunicator)
            }
        }
        }

        populateBleList(this, bmsCommunicator){
            scanDeviceListWithPermissionCheck()
        }
    }

    fun scanDeviceList() {
        bmsCommunicator.bleConnector.scan()
    }

    /**
     * After a cancelled prompt this skips asking once, then clears the flag so the next resume
     * asks again.
     */
    private fun promptEnableBluetooth() {
        if (!bluetoothDenied) {
            if (!bmsCommunicator.bleConnector.isBluetoothEnabled()) {
                val enableBtIntent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
                startActivityForResult(enableBtIntent, 1, null)
            }
        }
        bluetoothDenied = false
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The request code is not checked, so every activity result updates this flag.
        bluetoothDenied = resultCode == RESULT_CANCELED
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Like a cancelled Bluetooth prompt, a denial skips the request on the resume that follows.
        locationDenied = !PermissionUtils.verifyPermissions(*grantResults)
        // Calls the two-argument extension, not this method, which scans only when every
        // permission was granted.
        onRequestPermissionsResult(requestCode, grantResults)
    }

    override fun onResume() {
        super.onResume()
        promptEnableBluetooth()
        // onActivityResult runs before the resume that follows the enable prompt, so scanning
        // starts then if Bluetooth was turned on.
        if (bmsCommunicator.bleConnector.isBluetoothEnabled()) {
            if (!locationDenied) scanDeviceListWithPermissionCheck()
            bmsCommunicator.startUpdating()
        }
        locationDenied = false
        Log.i("bleDebug", "onResume.......................................")
    }

    override fun onPause() {
        super.onPause()
        // Stops the polling begun in onResume while the screen is not shown.
        bmsCommunicator.stopUpdating()
        Log.i("bleDebug", "onPause........................................")
    }
}
