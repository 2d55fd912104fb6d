/*
 * Stand-in for a BMS device, not the real battery: one battery of a given generation on
 * Robolectric's Bluetooth LE shadows. It advertises its generation's service and its name, offers
 * the services and characteristics the app looks for, and answers each request written to it with
 * a response encoded from its readings (checksums are left zero: the app checks none). It can
 * leave out its next answer, fail its next connection with GATT status 133 and drop the link.
 */
package de.dortavik.app.stubs

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import de.dortavik.app.model.DeviceTypes
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.UUID
import kotlin.concurrent.thread
import kotlin.math.roundToInt

class StandInBms(
    val type: DeviceTypes,
    val name: String?,
    val address: String,
    val voltage: Float = 13.28f,
    val current: Float = -1.5f,
    val remainingCapacity: Int = 60000,
    val fullChargeCapacity: Int = 100000,
    val designCapacity: Int = 100000,
    val cycles: Int = 42,
    val cellVoltages: List<Float> = listOf(3.312f, 3.325f, 3.318f, 3.321f),
    val cellTemperatures: List<Float> = listOf(21.5f, 22.0f, 22.4f),
    val fetTemperature: Float = 24.1f,
    val runTimeToEmpty: Int = 2400,
) {
    @Volatile var leaveOutNextAnswer = false
    @Volatile var failNextConnection = false
    /** Every request written to it, as upper-case hex, in order. */
    val requests: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())

    private val adapter = RuntimeEnvironment.getApplication().getSystemService(BluetoothManager::class.java).adapter
    val device: BluetoothDevice = adapter.getRemoteDevice(address)
    @Volatile private var gatt: BluetoothGatt? = null

    private val serviceUuid = uuid16(when (type) { DeviceTypes.BMS2020 -> 0xffe0; DeviceTypes.BMS2021 -> 0xfee0; DeviceTypes.BMS2022 -> 0xff00 })
    private val readChar = characteristic(uuidShort(serviceUuid) + 1,
        BluetoothGattCharacteristic.PROPERTY_NOTIFY or BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)
    private val writeChar = if (type == DeviceTypes.BMS2020) readChar
        else characteristic(uuidShort(serviceUuid) + 2, BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)
    private val services = listOf(BluetoothGattService(serviceUuid, BluetoothGattService.SERVICE_TYPE_PRIMARY).apply {
        addCharacteristic(readChar)
        if (writeChar !== readChar) addCharacteristic(writeChar)
    }) + if (type == DeviceTypes.BMS2020) {
        // The app takes BMS2020's data characteristic as services[1].characteristics[0], and
        // Robolectric lists services in no fixed order: both services start with it.
        listOf(BluetoothGattService(uuid16(0x1800), BluetoothGattService.SERVICE_TYPE_PRIMARY).apply { addCharacteristic(readChar) })
    } else listOf()

    init {
        readChar.addDescriptor(BluetoothGattDescriptor(uuid16(0x2902), BluetoothGattDescriptor.PERMISSION_WRITE))
        name?.let { shadowOf(device).setName(it) }
        shadowOf(device).setGattConnectionInterceptor(::onNewConnection)
    }

    /** Sends one advertisement (service UUID and name) to every running scan. */
    fun advertise() {
        val nameBytes = name?.toByteArray() ?: ByteArray(0)
        val uuidBytes = java.nio.ByteBuffer.allocate(16).putLong(serviceUuid.mostSignificantBits)
            .putLong(serviceUuid.leastSignificantBits).array().reversedArray()
        var data = byteArrayOf(17, 0x07) + uuidBytes
        if (name != null) data += byteArrayOf((nameBytes.size + 1).toByte(), 0x09) + nameBytes
        val result = ScanResult(device, ScanRecord.parseFromBytes(data), -60, System.nanoTime())
        shadowOf(adapter.bluetoothLeScanner).scanCallbacks.toList()
            .forEach { it.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result) }
    }

    /** The device ends the link, as when it is switched off or out of range. */
    fun dropLink() {
        gatt?.let { shadowOf(it).notifyDisconnection(address) }
    }

    private fun onNewConnection(gatt: BluetoothGatt) {
        val shadow = shadowOf(gatt)
        val app = shadow.gattCallback
        services.forEach(shadow::addDiscoverableService)
        shadow.allowCharacteristicNotification(readChar)
        // Writes reach the callback only: this one hears them and hands all else to the app's.
        shadow.setGattCallback(object : BluetoothGattCallback() {
            override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) =
                app.onConnectionStateChange(gatt, status, newState)

            override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) = app.onServicesDiscovered(gatt, status)

            override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) =
                answer(gatt, app, characteristic.value)
        })
        thread {
            Thread.sleep(50)
            if (failNextConnection) {
                failNextConnection = false
                app.onConnectionStateChange(gatt, 133, BluetoothProfile.STATE_DISCONNECTED)
            } else {
                this.gatt = gatt
                shadow.notifyConnection(address)
            }
        }
    }

    private fun answer(gatt: BluetoothGatt, app: BluetoothGattCallback, request: ByteArray) {
        requests.add(request.joinToString("") { "%02X".format(it) })
        if (leaveOutNextAnswer) {
            leaveOutNextAnswer = false
            return
        }
        val response = when (type) {
            DeviceTypes.BMS2020 -> response2020(request)
            DeviceTypes.BMS2021 -> response2021(request)
            DeviceTypes.BMS2022 -> response2022(request)
        } ?: return
        // BMS2022 answers come as two notifications, the first not ending in 0x77.
        var cut = response.size
        if (type == DeviceTypes.BMS2022) {
            cut = minOf(20, response.size - 1)
            while (response[cut - 1] == 0x77.toByte()) cut--
        }
        thread {
            listOf(response.copyOfRange(0, cut), response.copyOfRange(cut, response.size)).filter { it.isNotEmpty() }.forEach {
                Thread.sleep(100)
                readChar.value = it
                app.onCharacteristicChanged(gatt, readChar, it)
            }
        }
    }

    /** Modbus-like: address, function 3, first register and count; registers big-endian. */
    private fun response2020(request: ByteArray): ByteArray? {
        if (request.size != 8 || request[1].toInt() != 3) return null
        val first = u16(request, 2)
        val registers = mapOf(
            0xce to socPercent(), 0xcf to (voltage * 10).roundToInt(), 0xd0 to temperatureRaw(cellTemperatures[0], 1f, 40),
            0xd1 to temperatureRaw(cellTemperatures[1], 1f, 40), 0xd2 to 30_000 - (current * 10).roundToInt(),
            0xd3 to temperatureRaw(fetTemperature, 1f, 40), 0xd4 to cycles,
            0xd6 to designCapacity / 100, 0xd7 to remainingCapacity / 100, 0xd8 to fullChargeCapacity / 100,
        ) + cellVoltages.withIndex().associate { (i, v) -> 0xde + i to (v * 1000).roundToInt() + 40 }
        val asked = first until first + u16(request, 4)
        if (asked.none { it in registers }) return null
        return byteArrayOf(request[0], request[1], (asked.count() * 2).toByte()) +
            asked.flatMap { be16(registers[it] ?: 0) } + ByteArray(2)
    }

    /**
     * Echoes the 7-byte head and the 5-byte page and address; the values, little-endian in units
     * of 10 mA, 10 mAh and 10 mV (the scales it reports), end an answer of the asked length.
     */
    private fun response2021(request: ByteArray): ByteArray? {
        if (request.size != 14) return null
        val temperatures = cellTemperatures.map { temperatureRaw(it, 10f, 2731) }
        val one = { value: Int -> le16(value) + 0 }
        val tail = when (u16(request, 7)) {
            0x0034 -> listOf<Byte>((I_SCALE shl 4 or V_SCALE).toByte(), 0)
            0x0012 -> one((voltage * 1000 / 10).roundToInt())
            0x0100 -> cellVoltages.take(4).reversed().flatMap { le16((it * 1000).roundToInt()) }
            0x001e -> one(remainingCapacity / 10)
            0x0020 -> one(fullChargeCapacity / 10)
            0x0014 -> one((current * 1000 / 10).roundToInt())
            0x002e -> one(cycles)
            0x020e -> one(temperatures.max())
            0x0200 -> temperatures.take(3).reversed().flatMap { le16(it) } + listOf<Byte>(0, 0)
            0x0212 -> one(temperatureRaw(fetTemperature, 10f, 2731))
            0x0018 -> one(runTimeToEmpty)
            0x0030 -> one(designCapacity / 10)
            else -> return null
        }
        val length = (request[12].toInt() and 0xff) + 1
        return request.copyOfRange(0, 12) + ByteArray(maxOf(0, length - tail.size)) + tail
    }

    /** Frame DD, command, status, length, big-endian data, checksum, 77. */
    private fun response2022(request: ByteArray): ByteArray? {
        if (request.size != 7 || request[0] != 0xdd.toByte() || request[1] != 0xa5.toByte()) return null
        val data = when (request[2].toInt()) {
            3 -> listOf((voltage * 100).roundToInt(), (current * 100).roundToInt(), remainingCapacity / 10,
                fullChargeCapacity / 10, cycles).flatMap { be16(it) } + List(13) { 0.toByte() } +
                cellTemperatures.take(3).flatMap { be16(temperatureRaw(it, 10f, 2731)) }
            4 -> cellVoltages.flatMap { be16((it * 1000).roundToInt()) }
            else -> return null
        }
        return byteArrayOf(0xdd.toByte(), request[2], 0, data.size.toByte()) + data + byteArrayOf(0, 0, 0x77)
    }

    private fun socPercent() = remainingCapacity * 100 / fullChargeCapacity
    private fun temperatureRaw(celsius: Float, scale: Float, offset: Int) = (celsius * scale).roundToInt() + offset
    private fun characteristic(short: Int, properties: Int) = BluetoothGattCharacteristic(uuid16(short), properties,
        BluetoothGattCharacteristic.PERMISSION_READ or BluetoothGattCharacteristic.PERMISSION_WRITE)

    override fun toString() = "$type '$name' $address: $voltage V, $current A, $remainingCapacity/$fullChargeCapacity " +
        "(design $designCapacity) mAh, $cycles cycles, cells $cellVoltages V, cells $cellTemperatures °C, " +
        "FET $fetTemperature °C, $runTimeToEmpty min to empty"

    private companion object {
        const val I_SCALE = 1
        const val V_SCALE = 1
        fun uuid16(short: Int): UUID = UUID.fromString("%08x-0000-1000-8000-00805f9b34fb".format(short))
        fun uuidShort(uuid: UUID) = (uuid.mostSignificantBits ushr 32).toInt()
        fun u16(bytes: ByteArray, at: Int) = (bytes[at].toInt() and 0xff shl 8) or (bytes[at + 1].toInt() and 0xff)
        fun be16(value: Int) = listOf((value shr 8).toByte(), value.toByte())
        fun le16(value: Int) = listOf(value.toByte(), (value shr 8).toByte())
    }
}
