/*
 * Request messages for the 2020 device type: a response matches when its lowercased characters 4
 * to 6 equal responseCode, and a shorter response fails to match.
 */
package de.dortavik.app.model

// BMS Type 2020
class AttribMsgBms2020(
    requestMsg: String,
    val responseCode: String,
    updateBmsFromResponseFun: UpdateResponseFunction
) : AttribMsg(requestMsg, updateBmsFromResponseFun) {
    override val requestHead: String = "0303"

    override fun matchesResponse(response: String): Boolean {
        return try {
            val subscribeResponse = response.lowercase()
            val evalResponseCode = subscribeResponse.substring(4, 6)
            evalResponseCode == responseCode
        } catch (e: Exception) {
            false
        }
    }
}
