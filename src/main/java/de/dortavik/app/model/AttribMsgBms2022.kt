/*
 * Request messages for the 2022 device type: a response matches when its lowercased characters 2
 * to 4 equal responseCode, and a response shorter than four characters fails to match.
 */
package de.dortavik.app.model

// BMS Type 2022
class AttribMsgBms2022(
    requestMsg: String,
    val responseCode: String,
    updateBmsFromResponseFun: UpdateResponseFunction
) : AttribMsg(requestMsg, updateBmsFromResponseFun) {
    override val requestHead: String = "DDA5"

    override fun matchesResponse(response: String): Boolean {
        return try {
            val subscribeResponse = response.lowercase()
            val evalResponseCode = subscribeResponse.substring(2, 4)
            evalResponseCode == responseCode
        } catch (e: Exception) {
            false
        }
    }
}
