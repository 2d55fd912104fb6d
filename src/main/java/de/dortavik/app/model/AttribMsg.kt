package de.dortavik.app.model

import de.dortavik.app.substr

// type of a function updating a Bms from a response
typealias UpdateResponseFunction = (response: String, updateBms: Bms) -> Unit

/**
 * The sent request is requestHead + requestMsg. The base class matches no response; subclasses
 * define matching.
 */
open class AttribMsg(
    val requestMsg: String,
    val updateBmsFromResponseFun: UpdateResponseFunction
) {
    open val requestHead: String = ""
    var request: String = ""
        get() = requestHead + requestMsg

    fun updateBmsFromResponse(response: String, bms: Bms) {
        updateBmsFromResponseFun(response, bms)
    }

    open fun matchesResponse(response: String): Boolean {
        return false
    }

    companion object {
        fun msbToLsb(byteString: String): String {
            var returnStr = ""
            // Reverses byte order, e.g. "1234" -> "3412".
            byteString.chunked(2) {
                returnStr = "$it$returnStr"
            }
            return returnStr
        }
        fun getIntFromResponseSection(response: String, from: Int, to: Int, lsbConversion: Boolean = true, signConversion: Boolean = false): Int {
            val hexString = response.substr(from, to).let {
                if (lsbConversion) {
                    msbToLsb(it)
                } else {
                    it
                }
            }.toInt(radix = 16)
            // 32767. With signConversion, larger values have 65536 subtracted, e.g. "ffff" -> -1,
            // "8000" -> -32768.
            val hexStringMax = ("ffff".toInt(radix = 16) - 1)/2
            val returnVal = if (signConversion && hexString > hexStringMax) (hexString - (hexStringMax+1)*2) else hexString
            return returnVal
        }
    }
}
