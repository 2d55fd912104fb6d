/*
 * Describes each request sent to a device and how its response is decoded into a Bms. An AttribMsg
 * pairs a request body with an update function, and subclasses supply the request prefix and the
 * rule for recognizing their own response through matchesResponse. The companion helpers turn a
 * hex section of the response into an Int, optionally reversing byte order and applying 16-bit
 * sign handling. attribMsgsByDeviceTypes holds the named messages for each device type in
 * insertion order, each decoding its fields with getIntFromResponseSection.
 */
package de.dortavik.app.model

import de.dortavik.app.model.AttribMsg.Companion.getIntFromResponseSection
import de.dortavik.app.substr
import kotlin.math.pow

// type of a function updating a Bms from a response
typealias UpdateResponseFunction = (response: String, updateBms: Bms) -> Unit

/**
 * Holds one request body and the function that writes its decoded response into a Bms;
 * updateBmsFromResponse only forwards to that function, so callers pick the right message through
 * matchesResponse first.
 */
open class AttribMsg(
    val requestMsg: String,
    val updateBmsFromResponseFun: UpdateResponseFunction
) {
    /**
     * Empty here and overridden by subclasses; because request reads it in a getter rather than at
     * construction, the subclass prefix is the one used.
     */
    open val requestHead: String = ""
    /**
     * Each read rebuilds head plus body, e.g. head "0303" and body "00CE00076415" give
     * "030300CE00076415".
     */
    var request: String = ""
        get() = requestHead + requestMsg

    fun updateBmsFromResponse(response: String, bms: Bms) {
        updateBmsFromResponseFun(response, bms)
    }

    /**
     * The base class matches no response; only subclasses recognize one.
     */
    open fun matchesResponse(response: String): Boolean {
        return false
    }

    companion object {
        /**
         * Reverses the order of two-character pairs, e.g. "12ab34" becomes "34ab12"; with odd
         * length the trailing single character becomes the first pair, so "123" becomes "312".
         */
        fun msbToLsb(byteString: String): String {
            var returnStr = ""
            byteString.chunked(2) {
                returnStr = "$it$returnStr"
            }
            return returnStr
        }
        /**
         * Cuts the section with substr, reorders bytes when littleEndian is set, then parses base
         * 16; an empty or non-hex section makes toInt throw NumberFormatException, which reaches
         * the caller. Example: "e803" little-endian becomes "03e8", which is 1000.
         */
        fun getIntFromResponseSection(response: String, from: Int, to: Int, littleEndian: Boolean = true, signed: Boolean = false): Int {
            val value = substr(response, from, to).let {
                if (littleEndian) {
                    msbToLsb(it)
                } else {
                    it
                }
            }.toInt(radix = 16)
            // 32767. With signed, larger values have 65536 subtracted, e.g. "ffff" -> -1,
            // "8000" -> -32768.
            val signedMax = ("ffff".toInt(radix = 16) - 1)/2
            // Example for a signed little-endian section "18fc": reordered to "fc18" it is 64536,
            // above 32767, so the result is 64536 - 65536 = -1000.
            return if (signed && value > signedMax) (value - (signedMax+1)*2) else value
        }
    }
}

/**
 * LinkedHashMap keeps each device type's messages in the listed order; the 2021 conversions read
 * bms.iScale and bms.vScale, which only the specificationInfo entry sets.
 */
val attribMsgsByDeviceTypes: Map<DeviceTypes, LinkedHashMap<String, out AttribMsg>> =
    mapOf(
        DeviceTypes.BMS2020 to
                linkedMapOf(
                    "socCollection" to
                            AttribMsgBms2020(
                                "00CE00076415",
                                "0e",
                                { response: String, bms: Bms ->
                                    bms.voltage = getIntFromResponseSection(response, 10, 14, littleEndian = false
                                    ) / 10f
                                    // Reads the same section as the first element of
                                    // cellTemperatures below, minus 40, e.g. raw 65 gives 25.0.
                                    bms.cellTemperatureMax = getIntFromResponseSection(response, 14, 18, littleEndian = false) - 40f
                                    // Two values from consecutive four-character sections: i=0
                                    // reads 14 to 18, i=1 reads 18 to 22.
                                    bms.cellTemperatures =
                                        ArrayList((0..1).map { i ->
                                            getIntFromResponseSection(response, 14 + i * 4, 14 + 4 * (i + 1), littleEndian = false) - 40f
                                        })
                                    // Subtracting 30000 and dividing by -10 maps raw 29900 to 10.0
                                    // and 30100 to -10.0; adding 0.0f turns the -0.0f from raw
                                    // 30000 into 0.0f.
                                    bms.current = (getIntFromResponseSection(response, 22, 26, littleEndian = false
                                    ) - 30_000) / -10f + 0.0f
                                    bms.fetTemperature = getIntFromResponseSection(response, 26, 30, littleEndian = false) - 40f
                                    bms.cycleCount = getIntFromResponseSection(response, 30, 34, littleEndian = false)
                                }),
                    "capCollection" to
                            AttribMsgBms2020(
                                "00D6000565D3",
                                "0a",
                                { response: String, bms: Bms ->
                                    bms._remainingCapacity = getIntFromResponseSection(response, 10, 14, littleEndian = false) * 100
                                    bms._fullChargeCapacity = getIntFromResponseSection(response, 14, 18, littleEndian = false) * 100
                                }),
                    "volCollection" to
                            AttribMsgBms2020(
                                "00DE000425D1",
                                "08",
                                { response: String, bms: Bms ->
                                    bms.cellVoltages =
                                        ArrayList((0..3).map { i ->
                                            (getIntFromResponseSection(
                                                response,
                                                6 + i * 4, 6 + 4 * (i + 1),
                                                littleEndian = false
                                            ) - 40) / 1_000f
                                        })
                                }),
                ),
        DeviceTypes.BMS2021 to
                linkedMapOf(
                    "specificationInfo" to
                            AttribMsgBms2021("003400000002d7",
                                { response: String, bms: Bms ->
                                    bms.iScale = getIntFromResponseSection(response, -4, -3, littleEndian=false)
                                    // vScale scales the 2021 voltage as raw × 10^vScale / 1000,
                                    // e.g. raw 5000 with vScale 1 gives 50.0; iScale scales
                                    // capacities and current the same way, and both stay at their
                                    // prior values until this response arrives.
                                    bms.vScale = getIntFromResponseSection(response, -3, -2, littleEndian=false)
                                }),
                    "voltage" to AttribMsgBms2021(
                        "001200000002f8",
                        { response: String, bms: Bms ->
                            bms.voltage = getIntFromResponseSection(response, -6, -2).toFloat() * 10.0.pow(bms.vScale).toFloat() / 1_000f
                        }),
                    "cellVoltages" to AttribMsgBms2021(
                        "01000000000e03",
                        { response: String, bms: Bms ->
                            bms.cellVoltages =
                                ArrayList((0..3).map { i ->
                                    getIntFromResponseSection(response, -4 * (i + 1), -4 * i) / 1_000f
                                })
                        }),
                    "remainingCapacity" to AttribMsgBms2021(
                        "001e000000026e",
                        { response: String, bms: Bms ->
                            bms._remainingCapacity = (getIntFromResponseSection(response, -6, -2).toFloat() * 10.0f.pow(bms.iScale)).toInt()
                        }),
                    "fullChargeCapacity" to AttribMsgBms2021(
                        "0020000000026a",
                        { response: String, bms: Bms ->
                            bms._fullChargeCapacity = (getIntFromResponseSection(response, -6, -2).toFloat() * 10.0f.pow(bms.iScale)).toInt()
                        }),
                    "current" to AttribMsgBms2021(
                        "001400000002b3",
                        { response: String, bms: Bms ->
                            bms.current = (getIntFromResponseSection(response, -6, -2,
                                signed = true, littleEndian=true) * 10.0.pow(bms.iScale) / 1_000.0)
                                .toFloat()
                        }),
                    "cycleCount" to AttribMsgBms2021(
                        "002e0000000238",
                        { response: String, bms: Bms ->
                            bms.cycleCount = getIntFromResponseSection(response, -6, -2)
                        }),
                    "cellTemperatureMax" to AttribMsgBms2021(
                        "020e000000020e",
                        { response: String, bms: Bms ->
                            bms.cellTemperatureMax = (getIntFromResponseSection(response, -6, -2) - 2731) / 10.0f
                        }),
                    "cellTemperatures" to AttribMsgBms2021(
                        "02000000001630",
                        { response: String, bms: Bms ->
                            bms.cellTemperatures =
                                ArrayList((1..3).map { i ->
                                    (getIntFromResponseSection(response, -4 * (i + 1), -4 * i) - 2731) / 10.0f
                                })
                        }),
                    "fetTemperature" to AttribMsgBms2021(
                        "021200000002aa",
                        { response: String, bms: Bms ->
                            bms.fetTemperature = (getIntFromResponseSection(response, -6, -2) - 2731) / 10.0f
                        }),
                    "runTimeToEmpty" to AttribMsgBms2021(
                        "00180000000225",
                        { response: String, bms: Bms ->
                            bms.runTimeToEmpty = getIntFromResponseSection(response, -6, -2)
                        }),
                    "designCapacity" to AttribMsgBms2021(
                        "00300000000258",
                        { response: String, bms: Bms ->
                            bms.designCapacity = (getIntFromResponseSection(response, -6, -2).toFloat() * 10.0f.pow(bms.iScale)).toInt()
                        }),
                ),
        DeviceTypes.BMS2022 to
                linkedMapOf(
                    "socCollection" to
                            AttribMsgBms2022(
                                "0300FFFD77",
                                "03",
                                { response: String, bms: Bms ->
                                    bms.voltage = getIntFromResponseSection(response, 8, 12, littleEndian = false) / 100.0f
                                    // Signed big-endian read: a raw section "fc18" is -1000,
                                    // giving -10.0.
                                    bms.current =
                                        getIntFromResponseSection(
                                            response,
                                            12, 16,
                                            littleEndian = false,
                                            signed = true
                                        ) / 100.0f
                                    // Capacities here scale by 10, not the 100 used for the 2020
                                    // type.
                                    bms._remainingCapacity = getIntFromResponseSection(response, 16, 20, littleEndian = false) * 10
                                    bms._fullChargeCapacity = getIntFromResponseSection(response, 20, 24, littleEndian = false) * 10
                                    bms.cycleCount = getIntFromResponseSection(response, 24, 28, littleEndian = false)
                                    // Three temperatures from sections 54 to 58, 58 to 62 and 62
                                    // to 66, each (raw - 2731) / 10, e.g. raw 2981 gives 25.0;
                                    // volCollection reads four cell voltages from 8 to 24 the same
                                    // way, divided by 1000.
                                    bms.cellTemperatures =
                                        ArrayList((0..2).map { i ->
                                            (getIntFromResponseSection(
                                                response,
                                                54 + i * 4, 54 + 4 * (i + 1),
                                                littleEndian = false
                                            ) - 2731) / 10.0f
                                        })
                                }),
                    "volCollection" to
                            AttribMsgBms2022(
                                "0400FFFC77",
                                "04",
                                { response: String, bms: Bms ->
                                    bms.cellVoltages =
                                        ArrayList((0..3).map { i ->
                                            getIntFromResponseSection(
                                                response,
                                                8 + i * 4, 8 + 4 * (i + 1),
                                                littleEndian = false
                                            ) / 1000.0f
                                        })
                                })
                ),
    )
