/*
 * Tracks battery devices connected over BLE and polls each one's attribute messages as a chain. A
 * request is sent, the notification it matches updates the Bms, and then the next unanswered key
 * is requested. When every key is answered, the listener gets "update" and the next round is
 * scheduled updateFrequency ms later. bmsArr and bmsKeysUpdated share device ids as keys.
 * Unanswered requests are retried every second while the round id stays the same.
 */
package de.dortavik.app.model

import android.app.Activity
import android.os.Handler
import android.util.Log
import de.dortavik.app.R
import java.util.Timer
import java.util.TimerTask

class BmsCommunicator(
    private val contextActivity: Activity,
) {
    /**
     * Re-rolled at the start of each scheduled round; retry timers compare it so that requests
     * from an older round are not resent.
     */
    var currentUpdateId: Int = 0

    var bmsArr: HashMap<String, Bms> = hashMapOf()

    var listener: (key: String) -> Unit = {}

    /**
     * Per device, maps each message key to whether it has been answered in the current round.
     */
    lateinit var bmsKeysUpdated: HashMap<String,HashMap<String,Boolean>>

    private val updateHandler: Handler = Handler()

    /**
     * Starts as true, so startUpdating does nothing until stopUpdating has been called.
     */
    private var updating = true

    init {
        bmsKeysUpdated = hashMapOf()

    }

    val updateFrequency: Long = 10000

    // ble

    private fun bmsMsgs(deviceId: String): Map<String, AttribMsg>? {
        return attribMsgsByDeviceTypes[bmsArr[deviceId]?.deviceType]
    }

    var bleConnector: BleConnector = BleConnector(contextActivity, ::onDeviceComplete, ::onDeviceDisconnect, ::onDeviceNotification)

    // ---- ---- ---- ---- updating

    fun startUpdating() {
        // Only restarts when stopped, so a second polling chain is not started alongside a running
        // one.
        if (!updating) { update() }
        updating = true
    }

    fun stopUpdating() {
        updating = false
        updateHandler.removeCallbacksAndMessages(null)
    }

    private fun resetUpdateHandler() {
        updateHandler.removeCallbacksAndMessages(null)
        updateHandler.postDelayed({
            // A round that ends after stopUpdating schedules nothing; startUpdating starts the next.
            if (!updating) return@postDelayed
            currentUpdateId = (0..1000).random()
            update()
        }, updateFrequency)
    }

    private fun update() {
        val keySet = bmsArr.keys
        for(key in keySet) {
            // Devices without a key map get no requests.
            if (bmsKeysUpdated.containsKey(key)) {
                Log.i("bleDebug", "updating device: " + key)
                // All keys are reset to false before the chain starts again.
                bmsMsgs(key)?.keys?.forEach {
                    bmsKeysUpdated[key]!![it] = false
                }
                iterateOverAttrs(key);
            } else {
                Log.i("bleDebug", "not updating dummy device: " + key)
            }
        }
        resetUpdateHandler()
    }

    private fun iterateOverAttrs(deviceId: String, response: String = "") {
        // Returns only when both maps lack the device.
        if (bmsKeysUpdated[deviceId] == null && bmsArr[deviceId] == null) {
            return;
        }
        if (response == "") {
            // An empty response starts the chain with the first key in map iteration order.
            val key = bmsMsgs(deviceId)?.entries?.iterator()?.next()?.key ?: return
            sendRequestMsg(deviceId, key)
        } else {
            val key = bmsMsgs(deviceId)?.keys?.find {bmsMsgs(deviceId)!![it]!!.matchesResponse(
                response
            )}
            // A response for an unknown or already answered key is ignored, so a duplicate reply
            // caused by a retry cannot advance the chain twice.
            if (key != null && bmsKeysUpdated[deviceId]!![key] != true) {
                bmsMsgs(deviceId)?.get(key)
                    ?.updateBmsFromResponse(response, bmsArr[deviceId]!!)
                bmsKeysUpdated[deviceId]!![key] = true;
                val unansweredKey =
                    bmsKeysUpdated[deviceId]?.entries?.firstOrNull { (_, value) -> value == false }?.key
                if (unansweredKey != null) {
                    sendRequestMsg(deviceId, unansweredKey)
                } else {
                    Log.i("bleDebug", "request Data finished")
                    // The next round is timed from completion, replacing the timer set in update.
                    resetUpdateHandler()
                    val bms = bmsArr[deviceId]
                    bms!!.fullyLoaded = true
                    listener("update")
                }
            }
        }
    }

    private fun retryIfWeDontGetAnAnswer(deviceId: String, key: String, awaitFor: Long = 1000) {
        val startUpdateId = currentUpdateId
        Timer().schedule(object : TimerTask() {
            override fun run() {
                // Resends only while the round is unchanged, the device is still present and the
                // key is still unanswered.
                if (startUpdateId == currentUpdateId &&
                    bmsKeysUpdated[deviceId] != null &&
                    bmsArr[deviceId] != null && bmsKeysUpdated[deviceId]!![key] == false) {
                    Log.i("bleDebug", "retrying for: " + key)
                    sendRequestMsg(deviceId, key)
                }
            }
        }, awaitFor)
    }

    internal fun sendRequestMsg(deviceId: String, msgKey: String) {
        val request = bmsMsgs(deviceId)?.get(msgKey)?.request ?: return
        Log.i("bleDebug", "sending request " + msgKey + " " + request)

        bleConnector.writeToDevice(deviceId, request)
        // Every send schedules its own retry, so an unanswered key is re-requested every second.
        retryIfWeDontGetAnAnswer(deviceId, msgKey)
    }

    // ---- ---- ---- ---- listener

    internal fun onDeviceComplete(deviceId: String) {
        val device = bleConnector.connectedDevices.find { it.id == deviceId }?: return
        var name = device.peripheral.device?.name ?: contextActivity.getString(R.string.battery_no_name)
        if (name == "xiaoxiang BMS") {
            name = contextActivity.getString(R.string.battery_xiaoxiang_replacement)
        }
        bmsArr[deviceId] = Bms(name, device.deviceType);
        // Every known key starts as unanswered before the first chain runs.
        bmsKeysUpdated[deviceId] = hashMapOf<String, Boolean>();
        bmsMsgs(deviceId)?.keys?.forEach {
            bmsKeysUpdated[deviceId]!![it] = false
        }
        listener("addDevice")
        resetUpdateHandler()
        iterateOverAttrs(deviceId)
    }

    /**
     * Removing both entries stops pending retries for this device, because they check for its
     * presence.
     */
    internal fun onDeviceDisconnect(deviceId: String) {
        bmsArr.remove(deviceId)
        bmsKeysUpdated.remove(deviceId)
        listener("removeDevice")
    }

    internal fun onDeviceNotification(deviceId: String, data: String) {
        iterateOverAttrs(deviceId, data)
    }
}
