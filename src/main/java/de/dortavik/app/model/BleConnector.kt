/*
 * Scans for Bluetooth LE battery devices that advertise one of three known service UUIDs, connects
 * to them over GATT, and passes their notifications and disconnections to callbacks supplied by
 * the caller. A scan fills scannedBLEDevices. connect looks the address up there and opens a GATT
 * link. gattCallback then discovers services, builds a ConnectedDevice for the matching type, adds
 * it to connectedDevices and subscribes to notifications, after which onDeviceComplete fires.
 * Notifications reach onDeviceNotification as hex strings, and writeToDevice sends hex strings
 * back. The listener hook is called whenever the scan state or a device list changes.
 */
package de.dortavik.app.model

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.bluetooth.le.ScanSettings.MATCH_MODE_AGGRESSIVE
import android.bluetooth.le.ScanSettings.SCAN_MODE_LOW_LATENCY
import android.content.Context
import android.util.Log
import de.dortavik.app.decodeHex
import de.dortavik.app.toHexString
import java.util.Timer
import java.util.TimerTask
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread

/**
 * Every callback receives the device's Bluetooth address as deviceId. contextActivity supplies the
 * Bluetooth system service and is the context for every connectGatt call.
 */
class BleConnector(
    private val contextActivity: Activity,
    private val onDeviceComplete: (deviceId: String) -> Unit,
    private val onDeviceDisconnect: (deviceId: String) -> Unit,
    private val onDeviceNotification: (deviceId: String, msg: String) -> Unit,
) {
    /**
     * For each device type, holds the service UUID that identifies it in scan results and after
     * discovery. BMS2020 has no characteristic UUIDs because onServicesDiscovered picks its
     * characteristic by position.
     */
    val devicesUUIDS = mapOf(
        DeviceTypes.BMS2020 to mapOf(
            "serviceUUID" to UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb"),
        ),
        DeviceTypes.BMS2021 to mapOf(
            "serviceUUID" to UUID.fromString("0000fee0-0000-1000-8000-00805f9b34fb"),
            "readCharUUID" to UUID.fromString("0000fee1-0000-1000-8000-00805f9b34fb"),
            "writeCharUUID" to UUID.fromString("0000fee2-0000-1000-8000-00805f9b34fb"),
        ),
        DeviceTypes.BMS2022 to mapOf(
            "serviceUUID" to UUID.fromString("0000ff00-0000-1000-8000-00805f9b34fb"),
            "readCharUUID" to UUID.fromString("0000ff01-0000-1000-8000-00805f9b34fb"),
            "writeCharUUID" to UUID.fromString("0000ff02-0000-1000-8000-00805f9b34fb")
        )
    )

    /**
     * Devices whose services were discovered and matched, looked up by comparing id against a
     * Bluetooth address. The copy-on-write list gives forEach and firstOrNull a snapshot while
     * GATT callback threads add or remove entries.
     */
    var connectedDevices: CopyOnWriteArrayList<ConnectedDevice> = CopyOnWriteArrayList()

    /**
     * Called with no arguments after scan start and stop, each new scan hit, each connection added
     * or removed, and 10 seconds after connect. It does nothing until replaced.
     */
    var listener: (() -> Unit) = {}

    /**
     * Resolved from the activity's BluetoothManager on first use, whether that use comes from
     * isBluetoothEnabled or from the scanner.
     */
    private val bluetoothAdapter: BluetoothAdapter by lazy {
        val bluetoothManager = contextActivity.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
        bluetoothManager.adapter
    }

    /**
     * Cached on first access. The adapter returns null here while Bluetooth is off, so null can be
     * cached; getBleScannerOrNull asks the adapter again in that case.
     */
    private val bleScanner by lazy {
        bluetoothAdapter.bluetoothLeScanner
    }

    /**
     * Scan hits plus the devices already connected when the scan started. connect only accepts
     * addresses found here.
     */
    var scannedBLEDevices: ArrayList<BluetoothDevice> = arrayListOf()

    var scannedMockDevices: ArrayList<BluetoothDeviceMock> = arrayListOf()

    fun isBluetoothEnabled(): Boolean {
        return bluetoothAdapter.isEnabled
    }

    /**
     * Stays false if startScan found no scanner.
     */
    var isScanning = false



    // scan management functions
    // ------------------------------------------------------------------------------------------------------------------------------------------------------------------

    fun scan() {
        // start scanning and stop after 18 seconds
        startScan()

        // One-shot timer that runs stopScan 18000 ms later on the timer's thread, whether or not
        // startScan succeeded. Each call to scan schedules its own stop.
        Timer().schedule(object : TimerTask() {
            override fun run() {
                stopScan()
            }
        }, 18000)
    }

    /**
     * With an empty filter list and CALLBACK_TYPE_ALL_MATCHES, the same device is reported
     * repeatedly, so hits are first checked against known addresses.
     */
    private val scanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            // Holds the index of an earlier hit with the same address, or -1. The loop stops at
            // the first match.
            var inTheList = -1
            for ((index, device) in scannedBLEDevices.withIndex()) {
                if (device.address == result.device.address)
                    inTheList = index
                else
                    continue
                break
            }

            if (inTheList != -1)
                return

            // only add the device to the list if it has the service UUID
            result.scanRecord?.serviceUuids?.firstOrNull {
                // Keeps the result only when an advertised service UUID equals one of the three
                // known ones. A missing scan record or service list yields null, so the device is
                // ignored and may be checked again on its next advertisement.
                it.uuid == devicesUUIDS[DeviceTypes.BMS2020]!!["serviceUUID"]!! ||
                    it.uuid == devicesUUIDS[DeviceTypes.BMS2021]!!["serviceUUID"]!! ||
                    it.uuid == devicesUUIDS[DeviceTypes.BMS2022]!!["serviceUUID"]!!
            }?.let {
                // list of scanned BLE devices
                scannedBLEDevices.add(result.device)

                listener()
            }
        }

        // Failures are only logged; isScanning keeps the value set by startScan.
        override fun onScanFailed(errorCode: Int) {
            Log.e("bleDebug", "onScanFailed: code $errorCode")
        }
    }

    /**
     * Returns null while Bluetooth is off. If bleScanner was cached as null, a fresh scanner from
     * the adapter is returned, so scanning works after Bluetooth is turned on.
     */
    private fun getBleScannerOrNull() : BluetoothLeScanner? {
        return if (isBluetoothEnabled()) {
            if (bleScanner == null && bluetoothAdapter.bluetoothLeScanner != null) {
                bluetoothAdapter.bluetoothLeScanner
            } else {
                bleScanner
            }
        } else {
            null
        }
    }

    private fun startScan() {
        // With no filters, the system reports every LE advertisement, and filtering by service
        // happens in scanCallback.
        val filters: MutableList<ScanFilter> = mutableListOf()

        // Low latency with aggressive matching gives the fastest discovery during the 18 second
        // window, at the highest scan power.
        val settings = ScanSettings.Builder()
            .setScanMode(SCAN_MODE_LOW_LATENCY)
            .setMatchMode(MATCH_MODE_AGGRESSIVE)
            .setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
            .build()

        getBleScannerOrNull()?.let {
            Log.i("bleDebug", "---------------------scanning---------------------")
            // clear leftover results from previous scans
            scannedBLEDevices.clear()

            // then add devices that are currently connected
            connectedDevices.forEach {
                // Seeding connected devices keeps them listed even if they stop advertising, and
                // makes scanCallback treat them as already seen.
                scannedBLEDevices.add(it.peripheral.device)
            }

            getBleScannerOrNull()!!.startScan(filters, settings, scanCallback)

            isScanning = true
            listener()
        } ?: run {
            Log.e("bleDebug", "could not get scanner object")
        }
    }

    private fun stopScan() {
        Log.i("bleDebug", "---------------------stop scanning---------------------")
        // While Bluetooth is off the stop request is skipped, yet isScanning is still cleared and
        // listener still called.
        getBleScannerOrNull()?.stopScan(scanCallback)

        isScanning = false
        listener()
    }

    // connection to device functions
    // ------------------------------------------------------------------------------------------------------------------------------------------------------------------

    fun connect(deviceId: String) {
        // we don't want to reconnect to already connected device
        if (isDeviceConnected(deviceId))
            return

        // An address not in the current scan list does nothing.
        scannedBLEDevices.firstOrNull {
            it.address == deviceId
        }?.let {
            Log.i("bleDebug", "---------------------connecting---------------------")
            Log.i("bleDebug", "connecting to: ${it.name}")
            // connectGatt runs on a new thread after 100 ms. Its outcome arrives later in
            // gattCallback.onConnectionStateChange.
            thread {
                    Thread.sleep(100)
                    // autoConnect = false (always)
                    it.connectGatt(contextActivity, false, gattCallback, BluetoothDevice.TRANSPORT_LE)
            }

            // Calls listener 10 seconds later, whether or not the connection succeeded.
            Timer().schedule(object : TimerTask() {
                override fun run() {
                    listener()
                }
            }, 10000)
        }
    }

    /**
     * Removes the entry and notifies first, then closes the GATT client. Once the client is closed
     * the callback is released, so this path cannot rely on onConnectionStateChange for cleanup.
     */
    fun disconnectFromDevice(deviceId: String) {
        connectedDevices.firstOrNull {
            it.id == deviceId
        }?.let {
            disconnectionHelper(deviceId)
            it.peripheral.close()
        }
    }

    /**
     * Shared by explicit disconnects and every disconnected or failing state in gattCallback. An
     * id not in connectedDevices is ignored, so onDeviceDisconnect fires at most once per listed
     * entry.
     */
    fun disconnectionHelper(deviceId: String) {
        connectedDevices.firstOrNull {
            it.id == deviceId
        }?.let {
            Log.i("bleDebug", "---------------------disconnecting---------------------")
            connectedDevices.remove(it)

            onDeviceDisconnect(deviceId)

            listener()
        }
    }

    /**
     * True when any connected entry has this id; an empty list gives false directly.
     */
    fun isDeviceConnected(deviceId: String) : Boolean { // device == peripheral
        return if (connectedDevices.isNotEmpty()) {
            connectedDevices.firstOrNull {
                it.id == deviceId
            } != null
        } else {
            false
        }
    }

    /**
     * Turns on notifications locally, then writes the descriptor to the device. Does nothing if
     * the entry has already been removed.
     */
    private fun subscribeNotification(deviceId: String) {
        connectedDevices.firstOrNull {
            it.id == deviceId
        }?.let {
            it.peripheral.setCharacteristicNotification(it.readCharacteristic, true)

            // load 2902 Client Configuration UUID and enable notification on the descriptor
            val uuid: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
            val descriptor = it.readCharacteristic.getDescriptor(uuid)
            descriptor.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
            it.peripheral.writeDescriptor(descriptor)

            // onDeviceComplete runs 50 ms later on another thread. It does not wait for the
            // descriptor write result, since gattCallback has no onDescriptorWrite.
            thread {
                Thread.sleep(50)

                onDeviceComplete(deviceId)
            }
        }
    }

    /**
     * decodeHex turns the hex string into bytes, which are sent without response on a background
     * thread after 50 ms. An id not in connectedDevices is ignored. For BMS2020 the write
     * characteristic is the same object as the read one.
     */
    fun writeToDevice(deviceId: String, value: String) {
        thread {
            Thread.sleep(50)

            connectedDevices.firstOrNull {
                it.id == deviceId
            }?.let {
                val msg = value.decodeHex()

                it.writeCharacteristic.writeType = BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE

                it.writeCharacteristic.value = msg
                it.peripheral.writeCharacteristic(it.writeCharacteristic)
            }
        }
    }

    /**
     * One instance serves every connection, so firstPartOfMessage is shared by all devices.
     */
    private val gattCallback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            super.onConnectionStateChange(gatt, status, newState)

            val deviceAddress = gatt.device.address

            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    Log.i("bleDebug", "Successfully connected to $deviceAddress")
                    // Service discovery starts from a separate thread after 50 ms, and its result
                    // comes in onServicesDiscovered.
                    thread {
                        Thread.sleep(50)
                        gatt.discoverServices()
                    }
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    Log.i("bleDebug", "Successfully disconnected from $deviceAddress")

                    // Removes the entry and notifies only if discovery had added it, then releases
                    // the client.
                    disconnectionHelper(deviceAddress)
                    gatt.close()
                }
            } else if (status == 133) {
                // Status 133 tears down the entry and client, then issues a fresh connectGatt with
                // this same callback after 100 ms. Each further 133 repeats this.
                Log.i("bleDebug", "retrying...")

                disconnectionHelper(deviceAddress)
                gatt.disconnect()
                gatt.close()

                thread {
                    Thread.sleep(100)
                    // autoConnect = false (always)
                    gatt.device.connectGatt(
                        contextActivity,
                        false,
                        this,
                        BluetoothDevice.TRANSPORT_LE
                    )
                }
            } else {
                // disconnect on error
                Log.i("bleDebug", "Error $status encountered for $deviceAddress! Disconnecting...")

                // Any other status removes the entry and releases the client without retrying.
                disconnectionHelper(deviceAddress)
                gatt.close()
            }
        }

        // Picks the device type from the first known service found, checking 2020, then 2021, then
        // 2022. The status argument is not examined.
        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
            var connectedDevice: ConnectedDevice? = null

            if (gatt.getService(devicesUUIDS[DeviceTypes.BMS2020]!!["serviceUUID"]!!) != null) {
                // For BMS2020, the first characteristic of the second service in discovery order
                // serves as both the read and the write characteristic.
                val characteristic = gatt.services[1].characteristics[0]

                connectedDevice = ConnectedDevice(
                    gatt,
                    characteristic,
                    characteristic,
                    deviceType = DeviceTypes.BMS2020
                )
            } else if (gatt.getService(devicesUUIDS[DeviceTypes.BMS2021]!!["serviceUUID"]!!) != null) {
                val parentServiceUuid = devicesUUIDS[DeviceTypes.BMS2021]!!["serviceUUID"]!!

                val service = gatt.getService(parentServiceUuid)

                val readCharacteristic = service.getCharacteristic(devicesUUIDS[DeviceTypes.BMS2021]!!["readCharUUID"]!!)
                val writeCharacteristic = service.getCharacteristic(devicesUUIDS[DeviceTypes.BMS2021]!!["writeCharUUID"]!!)

                connectedDevice = ConnectedDevice(
                    gatt,
                    readCharacteristic,
                    writeCharacteristic,
                    deviceType = DeviceTypes.BMS2021
                )
            } else if (gatt.getService(devicesUUIDS[DeviceTypes.BMS2022]!!["serviceUUID"]!!) != null) {
                val parentServiceUuid = devicesUUIDS[DeviceTypes.BMS2022]!!["serviceUUID"]!!

                val service = gatt.getService(parentServiceUuid)

                val readCharacteristic = service.getCharacteristic(devicesUUIDS[DeviceTypes.BMS2022]!!["readCharUUID"]!!)
                val writeCharacteristic = service.getCharacteristic(devicesUUIDS[DeviceTypes.BMS2022]!!["writeCharUUID"]!!)

                connectedDevice = ConnectedDevice(
                    gatt,
                    readCharacteristic,
                    writeCharacteristic,
                    deviceType = DeviceTypes.BMS2022
                )
            }
            else {
                Log.e("bleDebug", "required service not detected on device")
                // The disconnect callback then closes the connection.
                gatt.disconnect()
            }

            // add connected device to the list
            connectedDevice?.let {
                // A repeated discovery for an id already listed is ignored, so subscription and
                // onDeviceComplete happen once per connection.
                val found = connectedDevices.firstOrNull { d ->
                    d.id == it.id
                }

                if (found == null) {
                    connectedDevices.add(it)
                    listener()

                    // subscribeNotification looks the entry up in connectedDevices, so it must run
                    // after the add above.
                    thread {
                        Thread.sleep(50)

                        // wait for some time before subscribing to notifications
                        subscribeNotification(it.id)
                    }
                }
            }
        }

        // Holds a pending fragment of a 2022 message. A fragment not ending in 77 replaces any
        // held one. Example: "dd03" then "0a77" delivers "dd030a77", while "aa", "bb", "cc77"
        // delivers "bbcc77".
        var firstPartOfMessage = ""

        override fun onCharacteristicChanged(
            gatt: BluetoothGatt,
            characteristic: BluetoothGattCharacteristic
        ) {
            // The byte array is captured before handing off to a new thread, which converts it and
            // delivers it 50 ms later.
            characteristic.value?.let { bytes ->

                thread {
                    Thread.sleep(50)

                    var msg = bytes.toHexString()
                    Log.i("bleDebug", "receiving response " + msg)

                    // Connections without the 2022 service pass every notification through
                    // unchanged.
                    if (gatt.getService(devicesUUIDS[DeviceTypes.BMS2022]!!["serviceUUID"]!!) == null) {
                        onDeviceNotification(gatt.device.address, msg)
                    } else {

                        // data for 2022 firmware may arrive split across multiple notifications;
                        // a complete message ends with "77"
                        if (!msg.endsWith("77")) {
                            firstPartOfMessage = msg
                        } else {
                            // An empty fragment means the notification was complete on its own and
                            // is delivered as it is.
                            if (firstPartOfMessage.isNotEmpty()) {
                                msg = "$firstPartOfMessage$msg"
                                firstPartOfMessage = ""
                            }

                            onDeviceNotification(gatt.device.address, msg)
                        }

                    }
                }
            }
        }
    }
}
