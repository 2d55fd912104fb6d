/*
 * Builds a demo set of four mock peripherals and four preloaded Bms records so the app can run
 * without hardware. The activity constructor creates a BmsCommunicator, gives it the mocks as scan
 * results and fills in the Bms fixtures. connectTestBms and disconnectTestBms then add or remove
 * the matching record in its bmsArr, keyed by peripheral address, and set the mock's connected
 * flag. All of this state lives in the companion object, so every instance shares it, and the
 * activity constructor must run before either method.
 */
package de.dortavik.app.model

import android.app.Activity

class TestBmsCommunicator {
    /**
     * Leaves the shared lateinit fields unset, so connecting or disconnecting before any
     * activity-constructed instance exists throws UninitializedPropertyAccessException.
     */
    constructor()

    constructor(contextActivity: Activity) : this() {
        testBmsCommunicator = BmsCommunicator(contextActivity)
        // The mocks are listed in the same order as the indices 0 to 3 that connectTestBms and
        // disconnectTestBms use.
        testBmsCommunicator.bleConnector.scannedMockDevices = arrayListOf(myPeripheral1, myPeripheral2, myPeripheral3, myPeripheral4)

        // Each fixture gets the same id string as its mock peripheral: bms1 pairs with "050", bms2
        // with "189", bms3 with "221" and bms4 with "223".
        bms1 = Bms("050", DeviceTypes.BMS2021)
        bms1.fullyLoaded = true
        bms1.cellTemperatures = arrayListOf(25.0f, 23.9f, 24.5f)
        bms1.current = -2.6f
        bms1.voltage = 13.24f
        bms1.designCapacity = 120000
        // This full-charge capacity is below the 120000 design value, while bms3's (122200) is
        // above it, so the demo data covers both cases.
        bms1._fullChargeCapacity = 117600
        bms1._remainingCapacity = 90000
        bms1.cycleCount = 57
        bms1.cellVoltages = arrayListOf(3.321f, 3.301f, 3.395f, 3.336f)
        bms1.fetTemperature = 18.459f

        bms2 = Bms("189", DeviceTypes.BMS2021)
        bms2.fullyLoaded = true
        bms2.cellTemperatures = arrayListOf(20.0f, 21.9f, 22.5f)
        bms2.current = 5.1f
        bms2.voltage = 13.75f
        bms2.designCapacity = 120000
        bms2._fullChargeCapacity = 113200
        bms2._remainingCapacity = 23000
        bms2.cycleCount = 95
        bms2.cellVoltages = arrayListOf(3.421f, 3.401f, 3.495f, 3.436f)
        bms2.fetTemperature = 19.459f

        bms3 = Bms("221", DeviceTypes.BMS2021)
        bms3.fullyLoaded = true
        bms3.cellTemperatures = arrayListOf(14.0f, 17.9f, 18.5f)
        bms3.current = 7.4f
        bms3.voltage = 17.06f
        bms3.designCapacity = 120000
        bms3._fullChargeCapacity = 122200
        bms3._remainingCapacity = 56700
        bms3.cycleCount = 122
        bms3.cellVoltages = arrayListOf(3.121f, 3.101f, 3.195f, 3.136f)
        bms3.fetTemperature = 20.459f

        bms4 = Bms("223", DeviceTypes.BMS2021)
        // This is the only fixture not marked fully loaded.
        bms4.fullyLoaded = false
        bms4.cellTemperatures = arrayListOf(18.0f, 19.9f, 20.5f)
        bms4.current = 2.21f
        bms4.voltage = 8.67f
        bms4.designCapacity = 120000
        bms4._fullChargeCapacity = 116200
        bms4._remainingCapacity = 55555
        bms4.cycleCount = 197
        bms4.cellVoltages = arrayListOf(3.621f, 3.601f, 3.695f, 3.636f)
        bms4.fetTemperature = 21.459f
    }

    /**
     * Index 0 to 3 selects a peripheral and fixture pair, and any other index does nothing.
     * Calling it twice with the same index just writes the same map entry again.
     */
    fun connectTestBms(index: Int) {
        when (index) {
            0 -> {
                myPeripheral1.connected = true
                testBmsCommunicator.bmsArr.put(myPeripheral1.address, bms1)
            }
            1 -> {
                myPeripheral2.connected = true
                testBmsCommunicator.bmsArr.put(myPeripheral2.address, bms2)
            }
            2 -> {
                myPeripheral3.connected = true
                testBmsCommunicator.bmsArr.put(myPeripheral3.address, bms3)
            }
            3 -> {
                myPeripheral4.connected = true
                testBmsCommunicator.bmsArr.put(myPeripheral4.address, bms4)
            }
        }
    }

    /**
     * If the entry is already absent, the map is left unchanged and only the mock's flag is
     * cleared.
     */
    fun disconnectTestBms(index: Int) {
        when (index) {
            0 -> {
                myPeripheral1.connected = false
                testBmsCommunicator.bmsArr.remove(myPeripheral1.address)
            }
            1 -> {
                myPeripheral2.connected = false
                testBmsCommunicator.bmsArr.remove(myPeripheral2.address)
            }
            2 -> {
                myPeripheral3.connected = false
                testBmsCommunicator.bmsArr.remove(myPeripheral3.address)
            }
            3 -> {
                myPeripheral4.connected = false
                testBmsCommunicator.bmsArr.remove(myPeripheral4.address)
            }
        }
    }

    companion object {
        /**
         * Each run of the activity constructor replaces this, so the most recent activity's
         * communicator is the one used.
         */
        lateinit var testBmsCommunicator: BmsCommunicator

        var myPeripheral1: BluetoothDeviceMock
        val myPeripheral2: BluetoothDeviceMock
        val myPeripheral3: BluetoothDeviceMock
        val myPeripheral4: BluetoothDeviceMock

        lateinit var bms1: Bms
        lateinit var bms2: Bms
        lateinit var bms3: Bms
        lateinit var bms4: Bms

        /**
         * The mocks are created once per process, so their connected flags carry over between
         * instances.
         */
        init {
            myPeripheral1 = BluetoothDeviceMock("050", false)
            myPeripheral2 = BluetoothDeviceMock("189", false)
            myPeripheral3 = BluetoothDeviceMock("221", false)
            myPeripheral4 = BluetoothDeviceMock("223", false)
        }
    }
}
