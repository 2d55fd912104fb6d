/*
 * Holds the latest readings of one battery management system and derives capacity and charge
 * values from them. Raw capacities go into the underscore fields. The public getters snap a
 * full-charge capacity that lies within 5% below the design capacity up to the design capacity,
 * and they rescale the remaining capacity by the same ratio, so soc stays consistent.
 */
package de.dortavik.app.model

import java.util.UUID

const val BMS_CAPACITY_THRESHOLD = 0.95f

class Bms(
    val name: String = "",
    val deviceType: DeviceTypes
) {
    var _fullChargeCapacity : Int? = null
    // A reported full-charge capacity slightly below the design capacity counts as the design capacity
    val fullChargeCapacity : Int?
        get() {
            val pfcc = _fullChargeCapacity
            if (pfcc != null) {
                val dc = designCapacity
                if (dc != null) {
                    // For example, with dc 1000 and pfcc 960, 960 is at least 950, so 1000 is
                    // returned; with pfcc 940 the reading 940 is kept.
                    if (pfcc < dc && pfcc.toFloat() >= dc*BMS_CAPACITY_THRESHOLD) {
                        return dc
                    }
                }
                return pfcc
            }
            return null
        }

    var _remainingCapacity : Int? = null
    // Scaled to the design capacity whenever the full-charge capacity is
    val remainingCapacity : Int?
        get() {
            val prc = _remainingCapacity
            val pfcc = _fullChargeCapacity
            if (prc != null && pfcc != null) {
                val dc = designCapacity
                if (dc != null && pfcc < dc && pfcc.toFloat() >= dc*BMS_CAPACITY_THRESHOLD) {
                    // For example, prc 480, pfcc 960 and dc 1000 give 480*1000/960 = 500, so soc
                    // is 500/1000 = 0.5, the same as 480/960.
                    return((prc.toFloat()*dc)/pfcc).toInt()
                }
                return prc
            }
            return null
        }


    /**
     * Returns 0 when either capacity is unknown.
     */
    val soc: Float get() = (remainingCapacity ?: return 0f).toFloat()/(fullChargeCapacity ?: return 0f)

    var designCapacity : Int? = null
    var id: UUID = UUID.randomUUID()
    var cellVoltages: ArrayList<Float> = arrayListOf()
    var cellTemperatures: ArrayList<Float> = arrayListOf()
    var cellTemperatureMax: Float? = null
    var fetTemperature: Float? = null
    var vScale: Int = 1
    var iScale: Int = 1
    var current: Float? = null
    var voltage: Float? = null
    /**
     * A missing current or voltage counts as 0, which makes power 0.
     */
    val power: Float get() = (current ?: 0f)*(voltage ?: 0f)

    var runTimeToEmpty: Int? = null
    var cycleCount: Int? = null

    /**
     * Set once every message key of a polling round has been answered.
     */
    var fullyLoaded = false
}
