/*
 * Wraps an open GATT connection with its read and write characteristics and a device type,
 * identifying the device by its Bluetooth address.
 */
package de.dortavik.app.model

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic

class ConnectedDevice(peripheral: BluetoothGatt, readCharacteristic: BluetoothGattCharacteristic, writeCharacteristic: BluetoothGattCharacteristic, deviceType: DeviceTypes) {
    var peripheral: BluetoothGatt
    var readCharacteristic: BluetoothGattCharacteristic
    var writeCharacteristic: BluetoothGattCharacteristic
    var id: String
    var deviceType: DeviceTypes

    /**
     * Equality and hashCode both use id alone, so id must not change while the object is a set
     * member or map key.
     */
    override fun equals(other: Any?): Boolean {
        return id == (other as? ConnectedDevice)?.id
    }

    override fun hashCode(): Int = id.hashCode()

    init {
        this.peripheral = peripheral
        // The id is copied once, at construction, from the peripheral's device address.
        id = peripheral.device.address
        this.readCharacteristic = readCharacteristic
        this.writeCharacteristic = writeCharacteristic
        this.deviceType = deviceType
    }
}
